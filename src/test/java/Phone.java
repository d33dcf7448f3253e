import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.fail;

/**
 * Starts DCTriangle in MicroEmulator without a window, from target/classes with a JAD of the
 * test's settings and file records under target/phone, and drives it with key events.
 */
final class Phone
{
    static final int LEFT = -6, RIGHT = -7, UP = -1, DOWN = -2, FIRE = -5;
    static final File HOME = new File("target/phone").getAbsoluteFile();

    static
    {
        // Set before any start, so the file record store and the SMS outbox go under target/phone.
        System.setProperty("user.home", HOME.getPath());
        System.setProperty("sms.outbox", new File(HOME, "outbox.txt").getPath());
    }

    /** A new phone: no records, no outbox. */
    static void wipe () throws Exception
    {
        // Stopped first so no record file is in use while deleted.
        stop();
        delete(HOME);
        HOME.mkdirs();
    }

    private static void delete (File f)
    {
        File[] files = f.listFiles();
        for (int i = 0; files != null && i < files.length; i++)
            delete(files[i]);
        // Children go first because a directory that is not empty is not deleted.
        f.delete();
    }

    /** Start the game with JAD settings such as "Config-11: 1", ending a game still running. */
    static void start (String... settings) throws Exception
    {
        stop();
        File jad = new File(HOME, "test.jad");
        try (FileWriter out = new FileWriter(jad))
        {
            // Settings are added after the required midlet lines, so getConfig(n) finds a line
            // such as "Config-11: 1".
            out.write("MIDlet-1: DCTriangle, , DCTriangle\nMIDlet-Name: DCTriangle\nMIDlet-Vendor: DCTriangle\nMIDlet-Version: 1.0\n");
            for (String s : settings)
                out.write(s + "\n");
        }
        // The file record store keeps records under user.home, so wipe removes them between tests.
        Headless.main(new String[] { "--rms", "file", "--appclasspath", "target/classes", "DCTriangle", "--propertiesjad", jad.getPath() });
        // Both checks, as currentScreen is read only once the midlet is current.
        until("the game starts", () -> running() && get("DCTriangle", "currentScreen") != null);
    }

    static boolean running ()
    {
        return MIDletBridge.getCurrentMIDlet() != null && MIDletBridge.getCurrentMIDlet().getClass().getName().equals("DCTriangle");
    }

    static void stop () throws Exception
    {
        if (running())
            MIDletBridge.getMIDletAccess().destroyApp(true);
    }

    /** A static field of one of the game's classes. */
    static Object get (String cls, String name)
    {
        try
        {
            // Loaded through the running midlet's class loader, so the statics read are those of
            // the game being tested.
            Field f = Class.forName(cls, true, MIDletBridge.getCurrentMIDlet().getClass().getClassLoader()).getDeclaredField(name);
            f.setAccessible(true);
            return f.get(null);
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
    }

    /** Call a static method of one of the game's classes. */
    static Object call (String cls, String name, Object... args)
    {
        try
        {
            // The first method with that name and number of arguments is called; overloads of the
            // same count are not told apart.
            for (Method m : Class.forName(cls, true, MIDletBridge.getCurrentMIDlet().getClass().getClassLoader()).getDeclaredMethods())
                if (m.getName().equals(name) && m.getParameterCount() == args.length)
                {
                    m.setAccessible(true);
                    return m.invoke(null, args);
                }
            throw new NoSuchMethodException(name);
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
    }

    /** A field of an object of the game. */
    static Object get (Object o, String name)
    {
        try
        {
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
    }

    static int screen ()
    {
        return (Integer)get("DCTriangle", "currentScreen");
    }

    /** The sub-screen shown inside top-level screen 2, or -1. */
    static int sub ()
    {
        return screen() == 2 ? (Integer)get("DCTriangle", "activeIndex") : -1;
    }

    static DisplayAccess display ()
    {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** Press and release keys, waiting after each until the game has taken it. */
    static void key (int... codes) throws Exception
    {
        for (int code : codes)
        {
            // Before pressing, waits until counters[7] is not positive and no key is pending, so
            // the press is not lost.
            until("keys are taken", () -> ((int[])get("DCTriangle", "counters"))[7] <= 0 && !(Boolean)get("DCTriangle", "keyPending"));
            display().keyPressed(code);
            display().keyReleased(code);
            until("the key is taken", () -> !(Boolean)get("DCTriangle", "keyPending"));
            Thread.sleep(60);
        }
    }

    static void until (String what, BooleanSupplier test) throws Exception
    {
        // Polls every 20 ms for up to 20 seconds; a RuntimeException, such as a read while the
        // midlet changes state, counts as not yet.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(20))
        {
            try
            {
                if (test.getAsBoolean())
                    return;
            }
            catch (RuntimeException e)
            {
            }
        }
        fail("timed out waiting until " + what);
    }

    static void untilSub (int n) throws Exception
    {
        // pendingScreen must also be 0, so a switch to the sub-screen has finished.
        until("sub-screen " + n, () -> sub() == n && (Integer)get("DCTriangle", "pendingScreen") == 0);
    }

    /** On a new phone: choose English, answer the sound question, skip both splash screens. */
    static void firstStart (String... settings) throws Exception
    {
        wipe();
        start(settings);
        untilSub(1);
        key(LEFT);
        untilSub(2);
        key(LEFT);
        skipSplashes();
    }

    static void skipSplashes () throws Exception
    {
        until("splash 1", () -> screen() == 3);
        key(FIRE);
        until("splash 2", () -> screen() == 4);
        key(FIRE);
        untilSub(3);
    }

    /** The row ids of a sub-screen, row by row (-1 where there is no row). */
    static int[] ids (int sub) throws Exception
    {
        Object screen = ((Object[])get("DCTriangle", "screens"))[sub];
        // Cloned so marking rows -1 leaves the screen's own array as it is.
        int[] ids = ((int[])get(screen, "ids")).clone();
        int[] types = (int[])get(screen, "types");
        for (int i = 0; i < ids.length; i++)
            if (types[i] == -1)
                ids[i] = -1;
        return ids;
    }

    /** From the main menu: New game, then select on the trial started screen. */
    static void toGame () throws Exception
    {
        choose(108);
        until("the trial screen", () -> screen() == 9);
        key(LEFT);
        until("the game", () -> screen() == 5);
    }

    static int game (String name)
    {
        return (Integer)get("Game", name);
    }

    /** Drop the block over a free place (hit) or near an end of its path (miss). */
    static void drop (boolean hit) throws Exception
    {
        int placed = ((int[])get("Game", "data"))[38];
        int misses = ((int[])get("Game", "data"))[40];
        until("the block is in place", () -> {
            int size = game("size");
            int row = game("row");
            // x is compared with positions after shifting out its low 8 bits.
            int x = game("x") >> 8;
            // Centre of the first place in the row, each row set in by half a block; left 10, size
            // 16 and row 2 give 10 + 16 + 8 = 34.
            int first = game("left") + row * size / 2 + size / 2;
            boolean[] places = ((boolean[][])get("Game", "places"))[row];
            for (int p = 0; hit && p < places.length; p++)
                if (!places[p] && Math.abs(x - (first + p * size)) < 2)
                    return true;
            // A miss waits until x is beyond half the row width plus a quarter block from the row
            // centre; 3 places of size 16 give 24 + 4 = 28.
            return !hit && Math.abs(x - first - (places.length - 1) * size / 2) > places.length * size / 2 + size / 4;
        });
        key(FIRE);
        // The drop has happened once either the placed count or the miss count changes.
        until("the drop", () -> ((int[])get("Game", "data"))[38] != placed || ((int[])get("Game", "data"))[40] != misses);
    }

    /** Choose the row with this id on the shown sub-screen. */
    static void choose (int id) throws Exception
    {
        int sub = sub();
        Object screen = ((Object[])get("DCTriangle", "screens"))[sub];
        // After at most 20 presses FIRE is pressed anyway, whatever row is then selected.
        for (int i = 0; i < 20 && ((int[])get(screen, "ids"))[(Integer)get(screen, "selected")] != id; i++)
            key(DOWN);
        key(FIRE);
    }
}
