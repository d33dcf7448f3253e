import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Sub-mode 2: building the triangle. A block moves above the row being built and is dropped
 * with fire; landing over a free place fills it, otherwise a try is lost.
 */
public final class Game
{
    /** The large font (language list, sound question) and the small one (softkeys, game). */
    public static Font largeFont;
    public static Font smallFont;
    /**
     * 0 to 8 the block speed of each row (hundredths of a block a second), 9 to 17 the points of a
     * landing, 18 to 26 the bonus of a perfect landing, 27 to 35 the bonus of each step of the
     * streak, 36 the tries, 37 the pixels of a perfect landing; 38 to 44 the figures, times 768:
     * blocks placed, perfect landings, misses, best streak, score, seconds played, tries left.
     */
    public static int[] data = new int[45];
    /** The places of the triangle. */
    public static int placeCount = 45;
    /** Percent built. */
    public static int percent;
    /** Perfect landings in a row. */
    public static int streak;
    /** 1 once the figures of the completed triangle were shown. */
    public static int figuresShown;
    /** A triangle was completed (saved with the settings). */
    public static boolean completed;
    /** The game was left for a menu: the next pause request is dropped. */
    public static boolean leftForMenu;
    /** A drop was asked for. */
    public static boolean dropAsked;
    /** The message: shown, text id, values, and box width, box height, x, y, colour. */
    public static int messageShown;
    public static int messageId;
    public static String[] messageValues;
    public static int[] messageBox = new int[5];
    private static String[] message;
    /** places[row][place]: row 0 at the bottom has 9 places, each row above one fewer. */
    static boolean[][] places = new boolean[9][];
    /**
     * The lowest row with a free place, set by count. It is 9 only when every place is filled.
     */
    private static int row;
    /** Block centre (1/256 px) and direction. */
    private static int x;
    private static int direction;
    /**
     * Milliseconds played since newGame.
     */
    private static int time;
    /** Block width, left of the bottom row, bottom of the triangle. */
    private static int size;
    private static int left;
    private static int base;

    /**
     * Create the fonts.
     */
    public static void initFonts ()
    {
        largeFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
        smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    }

    /**
     * Take the tuning values.
     * @param values The values.
     * @param count How many.
     */
    public static void setData (int[] values, int count)
    {
        System.arraycopy(values, 0, data, 0, count);
    }

    /**
     * Lay the triangle out for the screen size.
     */
    public static void layout ()
    {
        int w = PlatformUtil.screenWidth();
        int h = PlatformUtil.screenHeight() - PlatformUtil.getMargin();
        // Ten blocks fit across: the nine places of the bottom row plus half a block of travel
        // past each end. For example, 176 by 200 gives min(17, 25) = 17.
        size = Math.min(w / 10, h / 8);
        // Centres the bottom row. A width of 176 and a size of 17 start it at (176 - 153) / 2 =
        // 11.
        left = (w - 9 * size) >> 1;
        base = h - 2;
    }

    /**
     * Set every place to filled or free, and put the block at the left.
     * @param filled True to fill.
     */
    public static void fill (boolean filled)
    {
        for (int r = 0; r < 9; r++)
        {
            // Each row holds one place fewer than the row below, so 9 + 8 + ... + 1 = 45 places,
            // matching placeCount.
            places[r] = new boolean[9 - r];
            for (int p = 0; p < 9 - r; p++)
                places[r][p] = filled;
        }

        count();
        x = left << 8;
        direction = 1;
    }

    /**
     * Count the filled places: blocks placed, percent built and the row being built.
     */
    static void count ()
    {
        int n = 0;
        // Scanning from the top row down leaves row at the lowest row that has a free place.
        row = 9;
        for (int r = 8; r >= 0; r--)
            for (int p = 0; p < 9 - r; p++)
                if (places[r][p])
                    n++;
                else
                    row = r;

        data[38] = n * 768;
        // Integer division, so 44 of 45 places shows 97, and only a full triangle reaches 100.
        percent = (n * 100) / placeCount;
    }

    /**
     * Start a new game.
     */
    public static void newGame ()
    {
        fill(false);
        for (int i = 39; i < 45; i++)
            data[i] = 0;
        // Set after the clear above. data[36] holds the tries as a plain count.
        data[44] = data[36] * 768;
        time = 0;
        streak = 0;
        figuresShown = 0;
        messageShown = 0;
        leftForMenu = false;
        dropAsked = false;
    }

    /**
     * Pause: forget a drop not yet made and stop its sound.
     */
    public static void pause ()
    {
        dropAsked = false;
        PlatformUtil.stopEffect();
    }

    /**
     * Resume.
     */
    public static void resume ()
    {
        leftForMenu = false;
        dropAsked = false;
    }

    /**
     * Take a key: fire or 5 drops, a softkey pauses; with the message shown, a key leaves.
     */
    public static void keyEvent (int key, int action)
    {
        // Any action but 1 leaves a shown message, softkeys included, so the message takes the key
        // before pausing can.
        if (messageShown != 0 && action != 1)
        {
            // a completed triangle goes on to its figures, a lost game back to the main menu
            leftForMenu = true;
            if (percent >= 100)
            {
                figuresShown = 1;
                DCTriangle.loadScreen(2, 19);
            }
            else
                DCTriangle.loadScreen(2, 3);
        }
        else if (action == 3)
            DCTriangle.startGame();
        else if (action == 0 && PlatformUtil.mapKey(key) == Canvas.KEY_NUM5)
            dropAsked = true;
    }

    /**
     * Advance the game.
     * @param step Time passed (ms).
     */
    public static void update (int step)
    {
        //show the pause softkey
        if (PlatformUtil.softKeys[0] != 3)
            PlatformUtil.clearKey(3, 0);

        //the game waits for a key while the message is shown
        if (messageShown != 0)
            return;

        time += step;
        // Whole seconds only, so this figure changes once a second.
        data[43] = (time / 1000) * 768;

        //move the block back and forth over the row, half a block past its ends
        x += (direction * data[row] * size * 256 / 100) * step / 1000;
        // Each row starts half a block further in, and min lies half a block outside the row's
        // left edge. Row 0 with left 11 and size 17 gives limits of 3 px and 173 px.
        int min = (left + (row * size) / 2 - (size >> 1)) << 8;
        int max = min + (((10 - row) * size) << 8);
        if (x < min || x > max)
        {
            // Clamping before turning keeps the block inside the limits even after a long step.
            x = x < min ? min : max;
            direction = -direction;
        }

        // The drop uses the position just reached, not the one at the key press.
        if (dropAsked)
        {
            dropAsked = false;
            drop();
        }
    }

    /**
     * Drop the block on the row being built.
     */
    private static void drop ()
    {
        int best = -1;
        int dist = 0;

        //find the nearest free place
        for (int p = 0; p < 9 - row; p++)
        {
            int d = Math.abs((x >> 8) - centre(row, p));
            // The strict compare keeps the leftmost of two equally near free places.
            if (!places[row][p] && (best < 0 || d < dist))
            {
                best = p;
                dist = d;
            }
        }

        // The block lands only within half a block of a free place's centre, for example 8 px with
        // a size of 16.
        if (dist * 2 <= size)
        {
            //the block lands: closer scores more, within a few pixels it is perfect
            boolean perfect = dist <= data[37];
            streak = perfect ? streak + 1 : 0;
            // Points fall linearly from the full value at the centre to 0 at half a block: a value
            // of 100, a size of 16 and a distance of 4 give 50. The streak was raised just above,
            // so the first perfect landing already earns one streak step.
            data[42] += (data[9 + row] * (size - 2 * dist) / size + (perfect ? data[18 + row] + streak * data[27 + row] : 0)) * 768;
            data[39] += perfect ? 768 : 0;
            data[41] = Math.max(data[41], streak * 768);
            places[row][best] = true;
            count();
            DCTriangle.playSound(perfect ? 131073 : 131072, 1);
            if (percent >= 100)
            {
                complete();
                DCTriangle.addValue(data[42] / 768);
            }
        }
        else
        {
            //the block falls away and a try is lost
            streak = 0;
            data[40] += 768;
            data[44] -= 768;
            PlatformUtil.vibrate(200);
            DCTriangle.playSound(131074, 1);
            // With no tries left the message is shown, and update then does nothing until a key is
            // pressed.
            if (data[44] <= 0)
            {
                message(236, 0xCC0000);
                DCTriangle.addValue(data[42] / 768);
            }
        }
    }

    private static int centre (int r, int p)
    {
        // Pixel centre of place p in row r. Left 11, size 17, row 1 and place 0 give 11 + 8 + 8 =
        // 27.
        return left + (r * size) / 2 + p * size + (size >> 1);
    }

    /**
     * Show the triangle as complete.
     */
    public static void complete ()
    {
        completed = true;
        message(237, 0x006600);
    }

    private static void message (int textId, int colour)
    {
        showMessage(textId, PlatformUtil.screenWidth() >> 1, PlatformUtil.screenHeight() >> 1, new String[] { "" + data[42] / 768 }, colour);
    }

    /**
     * Show a message over the game until a key is pressed.
     * @param textId Text id.
     * @param mx Centre x.
     * @param my Centre y.
     * @param values Values for the text.
     * @param colour Text colour.
     */
    public static void showMessage (int textId, int mx, int my, String[] values, int colour)
    {
        messageShown = 1;
        messageId = textId;
        messageValues = values;
        messageBox[0] = PlatformUtil.screenWidth() - 16;
        message = MenuScreen.wrapText(PlatformUtil.format(PlatformUtil.getString(textId), values), largeFont, messageBox[0] - 8);
        // Four pixels of padding above and below, matching the top + 4 used by paint.
        messageBox[1] = message.length * largeFont.getHeight() + 8;
        messageBox[2] = mx;
        messageBox[3] = my;
        messageBox[4] = colour;
    }

    /**
     * Draw the places of the triangle.
     */
    static void board (Graphics gr)
    {
        for (int r = 0; r < 9; r++)
        {
            for (int p = 0; p < 9 - r; p++)
            {
                int bx = centre(r, p) - (size >> 1);
                // Places are half a block high, so row r's top lies r + 1 half blocks above base.
                int by = base - (r + 1) * (size >> 1);
                if (places[r][p])
                {
                    gr.setColor(0x996633);
                    gr.fillRect(bx, by, size, size >> 1);
                }
                gr.setColor(0x66390D);
                gr.drawRect(bx, by, size - 1, (size >> 1) - 1);
            }
        }
    }

    /**
     * Draw the game.
     */
    public static void paint (Graphics gr)
    {
        int w = PlatformUtil.screenWidth();
        MenuScreen.fillGradient(gr, 0, 0x99CCFF, 0xFFFFFF, 4);
        board(gr);
        gr.setFont(smallFont);
        gr.setColor(0x000000);
        gr.drawString(PlatformUtil.format(PlatformUtil.getString(238), new String[] { "" + data[42] / 768, "" + data[44] / 768, "" + percent }), w >> 1, 2, Graphics.TOP | Graphics.HCENTER);

        if (messageShown == 0)
        {
            gr.setColor(0xCC3300);
            // The block's bottom sits one place height above the top of the row being built.
            gr.fillRect((x >> 8) - (size >> 1), base - (row + 3) * (size >> 1), size, size >> 1);
        }
        else
        {
            int top = messageBox[3] - (messageBox[1] >> 1);
            gr.setColor(0xFFFFFF);
            gr.fillRect(messageBox[2] - (messageBox[0] >> 1), top, messageBox[0], messageBox[1]);
            gr.setColor(messageBox[4]);
            gr.drawRect(messageBox[2] - (messageBox[0] >> 1), top, messageBox[0] - 1, messageBox[1] - 1);
            gr.setFont(largeFont);
            for (int i = 0; i < message.length; i++)
                gr.drawString(message[i], messageBox[2], top + 4 + i * largeFont.getHeight(), Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * Cover an area with an image.
     */
    public static void drawTiled (Graphics gr, Image img, int x, int y, int w, int h)
    {
        for (int ty = y; ty < y + h; ty += img.getHeight())
            for (int tx = x; tx < x + w; tx += img.getWidth())
                gr.drawImage(img, tx, ty, Graphics.TOP | Graphics.LEFT);
    }
}
