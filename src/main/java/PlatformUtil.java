import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * The app manager: the canvas and its softkeys, texts by id and language, images, sounds,
 * records, settings from the JAD and vibration.
 */
public final class PlatformUtil extends Canvas
{
    private static BaseMidlet midlet;
    private static PlatformUtil canvas;
    private static TrialScreen screen;
    /** 0 paused, 1 resuming, 2 running (set by BaseMidlet). */
    private static int mode = 1;
    /** Whether the canvas is the midlet's display. */
    private static boolean busy;
    /** Whether refresh repaints. */
    private static boolean painting = true;
    /** Whether a written record store is left open. */
    private static boolean storeOpen;
    /** Softkey ids shown on the left and right (-1 none), their labels and pressed states. */
    static int[] softKeys = { -1, -1 };
    private static String[] softLabels = new String[2];
    private static int[] softStates = new int[2];
    /** Label text, image and position of each bound softkey id. */
    private static int[] keyTexts = new int[26];
    private static Image[] keyImages = new Image[26];
    private static int[] keyPositions = new int[26];
    private static Font softFont = Font.getDefaultFont();
    /** The languages: name, select label, file code. */
    private static String[][] languages;
    private static Hashtable strings;
    /** Loaded sounds by id, the looping one and the one-shot one. */
    static Hashtable players = new Hashtable();
    private static Player music;
    private static Player effect;
    private static int level;
    private static boolean vibration;

    /**
     * Attach the midlet and create its canvas.
     * @param m The midlet.
     */
    public static void attach (BaseMidlet m)
    {
        midlet = m;
        canvas = new PlatformUtil();
        canvas.setFullScreenMode(true);
    }

    /**
     * Start the app manager: the languages, the default texts and the trial.
     */
    public static void start ()
    {
        // Each row is "name|select label|file code"; the file code at index 2 is matched against
        // the locale and names the strings file.
        String[] rows = split(read("/languages.txt"), '\n');
        languages = new String[rows.length][];

        //for each language
        for (int i = 0; i < rows.length; i++)
            languages[i] = split(rows[i], '|');

        // setLanguage reads languages, so it must come after they are split.
        setLanguage(getPhoneLanguage());
        screen = new TrialScreen();
    }

    /**
     * Get the trial screen ticked every frame.
     * @return The trial screen.
     */
    public static TrialScreen getScreen ()
    {
        return screen;
    }

    /**
     * Set the midlet's run mode.
     * @param m 0 paused, 1 resuming, 2 running.
     */
    public static void setMode (int m)
    {
        mode = m;
    }

    /**
     * Paint any pending repaint now.
     */
    public static void flush ()
    {
        // Blocks until pending paints are done, so the next step sees the canvas drawn.
        canvas.serviceRepaints();
    }

    /**
     * Ask for the canvas to be repainted.
     */
    public static void refresh ()
    {
        // With painting off the request is dropped, not kept for later.
        if (painting)
            canvas.repaint();
    }

    /**
     * Set whether the canvas is the midlet's display, and show it when it is.
     * @param on True when the canvas is shown.
     */
    public static void setBusy (boolean on)
    {
        busy = on;
        if (on)
            BaseMidlet.setDisplayable(canvas);
    }

    /**
     * Free the players' resources, keeping the players.
     */
    public static void release ()
    {
        //for each loaded sound
        for (java.util.Enumeration e = players.elements(); e.hasMoreElements();)
            ((Player)e.nextElement()).deallocate();
    }

    /**
     * Stop all sound.
     */
    public static void stop ()
    {
        stopMusic();
        stopEffect();
    }

    /**
     * Suspend the platform: stop any vibration.
     */
    public static void suspend ()
    {
        vibrate(0);
    }

    /**
     * Hide the softkeys and clear their states.
     */
    public static void resetState ()
    {
        hideKeys();
        clearKeyStates();
    }

    /**
     * Hide the softkeys.
     */
    public static void hideKeys ()
    {
        softKeys[0] = softKeys[1] = -1;
    }

    /**
     * Clear the softkeys' pressed states.
     */
    public static void clearKeyStates ()
    {
        softStates[0] = softStates[1] = 0;
    }

    /**
     * Bind a softkey id to its label, image and position.
     * @param id Softkey id.
     * @param textId Label text id.
     * @param img Label image, or null.
     * @param position 0 and 1 are on the left, 2 to 4 on the right.
     */
    public static void bindKey (int id, int textId, Image img, int position)
    {
        // Ids index arrays of 26, so they must be 0 to 25.
        keyTexts[id] = textId;
        keyImages[id] = img;
        keyPositions[id] = position;
    }

    /**
     * Show a bound softkey on its side with a cleared state.
     * @param id Softkey id.
     * @param state Pressed state (0 up).
     */
    public static void clearKey (int id, int state)
    {
        // Positions 0 and 1 go on the left (side 0) and any higher one on the right, replacing
        // what that side showed.
        int side = keyPositions[id] < 2 ? 0 : 1;
        softKeys[side] = id;
        // The label is looked up once, in the current language; after setLanguage the key must be
        // shown again to change it.
        softLabels[side] = getString(keyTexts[id]);
        softStates[side] = state;
    }

    /**
     * Replace the label of a softkey.
     * @param side 0 left, 1 right.
     * @param label The label.
     */
    public static void setSoftLabel (int side, String label)
    {
        softLabels[side] = label;
    }

    /**
     * Set the softkey font.
     * @param font The font.
     */
    public static void setSoftFont (Font font)
    {
        softFont = font;
    }

    /**
     * Map a key code to the keypad: digits stay, the directions give 2, 8, 4, 6 and fire 5.
     * @param key Key code.
     * @return The keypad character code.
     */
    public static int mapKey (int key)
    {
        // KEY_NUM0 to KEY_NUM9 are the consecutive codes of '0' to '9', so one range test keeps
        // every digit.
        if (key >= KEY_NUM0 && key <= KEY_NUM9)
            return key;

        // getGameAction throws for a code that is no key, and such a code is returned unchanged.
        try
        {
            switch (canvas.getGameAction(key))
            {
                case UP:
                    return KEY_NUM2;
                case DOWN:
                    return KEY_NUM8;
                case LEFT:
                    return KEY_NUM4;
                case RIGHT:
                    return KEY_NUM6;
                case FIRE:
                    return KEY_NUM5;
            }
        }
        catch (Exception e)
        {
        }

        return key;
    }

    /**
     * @return The screen width.
     */
    public static int screenWidth ()
    {
        return canvas.getWidth();
    }

    /**
     * @return The screen height.
     */
    public static int screenHeight ()
    {
        return canvas.getHeight();
    }

    /**
     * @return The height of the softkey strip kept free at the bottom.
     */
    public static int getMargin ()
    {
        // The strip is one line of the softkey font plus 2 pixels, and paint draws the labels 1
        // pixel above the bottom.
        return softFont.getHeight() + 2;
    }

    /**
     * Read a setting from the application descriptor.
     * @param n Setting number.
     * @return The value, or null.
     */
    public static String getConfig (int n)
    {
        // For example getConfig(3) reads "Config-3", and is null when the descriptor has no such
        // line.
        return midlet.getAppProperty("Config-" + n);
    }

    /**
     * Read the first record of a record store.
     * @param name Store name.
     * @return The record, or null.
     */
    public static byte[] readRecord (String name)
    {
        try
        {
            RecordStore rs = RecordStore.openRecordStore(name, false);
            // Record ids start at 1, so this is the first record written; a missing store or
            // record gives null.
            byte[] data = rs.getRecord(1);
            rs.closeRecordStore();
            return data;
        }
        catch (Exception e)
        {
            return null;
        }
    }

    /**
     * Set whether a written record store is left open.
     * @param open True to leave it open.
     */
    public static void setStoreOpen (boolean open)
    {
        storeOpen = open;
    }

    /**
     * Write the first record of a record store.
     * @param name Store name.
     * @param data Record data.
     * @param length Bytes to write.
     */
    public static void writeRecord (String name, byte[] data, int length)
    {
        try
        {
            RecordStore rs = RecordStore.openRecordStore(name, true);
            // A new store gets record 1 through addRecord and later writes overwrite it, so the
            // store keeps one record.
            if (rs.getNumRecords() == 0)
                rs.addRecord(data, 0, length);
            else
                rs.setRecord(1, data, 0, length);

            // A store opened n times closes only after n closes, so with storeOpen each write
            // leaves one more open.
            if (!storeOpen)
                rs.closeRecordStore();
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Write a whole record.
     * @param name Store name.
     * @param data Record data.
     */
    public static void writeRecord (String name, byte[] data)
    {
        writeRecord(name, data, data.length);
    }

    /**
     * @return The languages: name, select label and file code of each.
     */
    public static String[][] getLanguages ()
    {
        return languages;
    }

    /**
     * @return The index of the phone's language, or 0.
     */
    public static int getPhoneLanguage ()
    {
        // A locale such as "en-US" is matched by prefix against each file code.
        String locale = System.getProperty("microedition.locale");
        int i = languages.length;

        //find the language of the locale
        while (--i > 0 && (locale == null || !locale.startsWith(languages[i][2])))
            ;

        return i;
    }

    /**
     * Switch the texts to a language.
     * @param index Language index.
     */
    public static void setLanguage (int index)
    {
        strings = new Hashtable();
        // Rows are "id=text"; a row without '=' or starting with it is skipped, a later duplicate
        // id replaces the earlier text, and an id that is not a number throws.
        String[] rows = split(read("/strings_" + languages[index][2] + ".txt"), '\n');

        //for each id=text row
        for (int i = 0; i < rows.length; i++)
        {
            int at = rows[i].indexOf('=');
            if (at > 0)
                strings.put(Integer.valueOf(rows[i].substring(0, at)), rows[i].substring(at + 1));
        }
    }

    /**
     * Get a text of the current language.
     * @param id Text id.
     * @return The text, or null.
     */
    public static String getString (int id)
    {
        // Keys are Integer objects, so a new Integer of the same value finds the entry through
        // equals.
        return (String)strings.get(new Integer(id));
    }

    /**
     * Put values in place of {0}, {1} and so on.
     * @param text The text.
     * @param values The values.
     * @return The formatted text.
     */
    public static String format (String text, String[] values)
    {
        //for each value
        for (int i = 0; i < values.length; i++)
        {
            // For example "{0} of {1}" with { "3", "5" } gives "3 of 5", every occurrence being
            // replaced.
            String key = "{" + i + "}";
            int at;
            while ((at = text.indexOf(key)) >= 0)
                text = text.substring(0, at) + values[i] + text.substring(at + key.length());
        }

        return text;
    }

    /**
     * Load an image resource.
     * @param id Resource id.
     * @return The image, or null.
     */
    public static Image loadImage (int id)
    {
        try
        {
            return Image.createImage("/" + id + ".png");
        }
        catch (Exception e)
        {
            return null;
        }
    }

    /**
     * Load a text resource.
     * @param id Resource id.
     * @return The text.
     */
    public static String loadString (int id)
    {
        return read("/" + id + ".txt");
    }

    /**
     * Load a data resource of numbers.
     * @param id Resource id.
     * @return The numbers.
     */
    public static int[] loadNumbers (int id)
    {
        // Line ends become spaces, and split drops empty parts and trims, so runs of spaces or CR
        // characters do no harm; any item that is not a number throws.
        String[] items = split(loadString(id).replace('\n', ' ').trim(), ' ');
        int[] values = new int[items.length];

        //for each number
        for (int i = 0; i < items.length; i++)
            values[i] = Integer.parseInt(items[i].trim());

        return values;
    }

    /**
     * Load a sound, or with -1 close every loaded sound.
     * @param id Resource id.
     */
    public static void loadSound (int id)
    {
        try
        {
            // Sounds are stopped before being closed, and the music and effect fields still refer
            // to the closed players.
            if (id == -1)
            {
                stop();
                for (java.util.Enumeration e = players.elements(); e.hasMoreElements();)
                    ((Player)e.nextElement()).close();
                players.clear();
            }
            else
            {
                // A sound that fails to load is not stored, so later play and stop calls with its
                // id do nothing.
                Player p = Manager.createPlayer(canvas.getClass().getResourceAsStream("/" + id + ".wav"), "audio/x-wav");
                // Realized on load so starting it later has less to do.
                p.realize();
                players.put(new Integer(id), p);
            }
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Play a loaded sound.
     * @param id Resource id.
     * @param loops Times to play, -1 looping (the music).
     */
    public static void playSound (int id, int loops)
    {
        // An unknown id gives null, and the exception this causes inside the try is swallowed, so
        // nothing plays.
        Player p = (Player)players.get(new Integer(id));
        try
        {
            p.setLoopCount(loops);
            // The level is set before start so the sound begins at the current level.
            volume(p, level);
            p.start();
            // Loop count -1 repeats without end, and only such a player is remembered as the
            // music.
            if (loops == -1)
                music = p;
            else
                effect = p;
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Stop the looping sound.
     */
    public static void stopMusic ()
    {
        // halt returns the player it got, so the field keeps the stopped player; a null one is
        // passed over without error.
        music = halt(music);
    }

    /**
     * Stop the one-shot sound.
     */
    public static void stopEffect ()
    {
        effect = halt(effect);
    }

    /**
     * Stop a sound.
     * @param id Resource id.
     * @param rewind Not 0 to rewind it to the start.
     */
    public static void stopSound (int id, int rewind)
    {
        // An unknown id gives null here and the rewind then fails silently.
        Player p = halt((Player)players.get(new Integer(id)));
        try
        {
            if (rewind != 0)
                p.setMediaTime(0);
        }
        catch (Exception e)
        {
        }
    }

    private static Player halt (Player p)
    {
        try
        {
            p.stop();
        }
        catch (Exception e)
        {
        }

        return p;
    }

    /**
     * Set the sound level, 0 (off) to 3.
     * @param l The level.
     */
    public static void setSoundLevel (int l)
    {
        // Only stored; playing sounds change with applySoundLevel, and playSound uses this level
        // on each start.
        level = l;
    }

    /**
     * @return The sound level.
     */
    public static int getSoundLevel ()
    {
        return level;
    }

    /**
     * Apply a sound level to the loaded sounds.
     * @param l The level.
     */
    public static void applySoundLevel (int l)
    {
        for (java.util.Enumeration e = players.elements(); e.hasMoreElements();)
            volume((Player)e.nextElement(), l);
    }

    private static void volume (Player p, int l)
    {
        VolumeControl vc = (VolumeControl)p.getControl("VolumeControl");
        if (vc != null)
            vc.setLevel(l * 100 / 3);
    }

    /**
     * Switch vibration on or off.
     * @param on True for on.
     */
    public static void setVibration (boolean on)
    {
        vibration = on;
    }

    /**
     * @return Whether vibration is on.
     */
    public static boolean isVibration ()
    {
        return vibration;
    }

    /**
     * Vibrate, when vibration is on.
     * @param ms Duration, 0 to stop.
     */
    public static void vibrate (int ms)
    {
        // A zero duration stops a running vibration, but only while vibration is on.
        if (vibration)
            Display.getDisplay(midlet).vibrate(ms);
    }

    /**
     * Set whether refresh repaints.
     * @param on True to repaint.
     */
    public static void setPainting (boolean on)
    {
        painting = on;
    }

    /**
     * @return A new list screen.
     */
    public static ScoreList newScoreList ()
    {
        return new ScoreList();
    }

    /**
     * Read a UTF-8 resource.
     * @param path Resource path.
     * @return The text, or "" when missing.
     */
    private static String read (String path)
    {
        try
        {
            // A missing resource gives a null stream, and the exception it causes returns "".
            InputStream in = canvas.getClass().getResourceAsStream(path);
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            int c;
            while ((c = in.read()) != -1)
                out.write(c);
            in.close();
            // Decoded as UTF-8 only after all bytes are read, so a multi-byte character is never
            // split.
            return new String(out.toByteArray(), "UTF-8");
        }
        catch (Exception e)
        {
            return "";
        }
    }

    /**
     * Split a text at a character, dropping empty parts.
     * @param text The text.
     * @param c The character.
     * @return The parts.
     */
    static String[] split (String text, char c)
    {
        Vector parts = new Vector();
        int from = 0;
        int at;

        //for each part
        while (from <= text.length())
        {
            if ((at = text.indexOf(c, from)) < 0)
                at = text.length();
            // Only zero-length parts are dropped; a part of spaces is kept as "" after trim.
            if (at > from)
                parts.addElement(text.substring(from, at).trim());
            from = at + 1;
        }

        String[] out = new String[parts.size()];
        parts.copyInto(out);
        return out;
    }

    protected void paint (Graphics gr)
    {
        // The clip is reset after the midlet paints because it may have narrowed it, and the strip
        // is drawn last so it is always on top.
        midlet.paint(gr);
        int w = getWidth();
        int h = getHeight();
        gr.setClip(0, 0, w, h);
        gr.setColor(0xFFFFFF);
        gr.fillRect(0, h - getMargin(), w, getMargin());
        gr.setFont(softFont);

        //for each side
        for (int side = 0; side < 2; side++)
        {
            if (softKeys[side] != -1)
            {
                int x = side == 0 ? 2 : w - 2;
                int anchor = Graphics.BOTTOM | (side == 0 ? Graphics.LEFT : Graphics.RIGHT);
                // A pressed softkey is drawn in another colour until it is released.
                gr.setColor(softStates[side] != 0 ? 0xCC6600 : 0x000000);
                // A bound image replaces the text label.
                if (keyImages[softKeys[side]] != null)
                    gr.drawImage(keyImages[softKeys[side]], x, h - 1, anchor);
                else
                    gr.drawString(softLabels[side], x, h - 1, anchor);
            }
        }
    }

    protected void keyPressed (int key)
    {
        key(key, 0);
    }

    protected void keyRepeated (int key)
    {
        key(key, 1);
    }

    protected void keyReleased (int key)
    {
        key(key, 2);
    }

    /**
     * Pass a key to the midlet: a softkey as its bound id with type 3.
     */
    private void key (int key, int type)
    {
        // Codes -6 and -7 are taken as the left and right softkeys; other keys reach the midlet as
        // press 0, repeat 1, release 2.
        int side = key == -6 ? 0 : key == -7 ? 1 : -1;
        if (side == -1)
            midlet.keyEvent(key, type);
        else if (softKeys[side] != -1)
        {
            // A softkey reaches the midlet once, on press, as its bound id with type 3; repeat
            // keeps it drawn pressed and release clears it.
            softStates[side] = type == 2 ? 0 : 1;
            if (type == 0)
                midlet.keyEvent(softKeys[side], 3);
        }
    }

    /**
     * The phone hid the canvas: pause, unless the midlet showed another screen itself.
     */
    protected void hideNotify ()
    {
        // Pauses only when the canvas is the display and the midlet is not paused already.
        if (busy && mode != 0)
            midlet.pauseApp();
    }

    /**
     * The canvas is shown again: resume a paused midlet.
     */
    protected void showNotify ()
    {
        try
        {
            // Only a paused midlet is started, and an exception from startApp is swallowed.
            if (mode == 0)
                midlet.startApp();
        }
        catch (Exception e)
        {
        }
    }
}
