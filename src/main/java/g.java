import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Sub-mode 2: building the triangle. A block moves above the row being built and is dropped
 * with fire; landing over a free place fills it, otherwise a try is lost.
 */
public final class g
{
    /** The large font (language list, sound question) and the small one (softkeys, game). */
    public static Font d;
    public static Font a_11;
    /**
     * 0 to 8 the block speed of each row (hundredths of a block a second), 9 to 17 the points of a
     * landing, 18 to 26 the bonus of a perfect landing, 27 to 35 the bonus of each step of the
     * streak, 36 the tries, 37 the pixels of a perfect landing; 38 to 44 the figures, times 768:
     * blocks placed, perfect landings, misses, best streak, score, seconds played, tries left.
     */
    public static int[] c_8 = new int[45];
    /** The places of the triangle. */
    public static int c_3 = 45;
    /** Percent built. */
    public static int g_4;
    /** Perfect landings in a row. */
    public static int b_2;
    /** 1 once the figures of the completed triangle were shown. */
    public static int f_5;
    /** A triangle was completed (saved with the settings). */
    public static boolean b_6;
    /** The game was left for a menu: the next pause request is dropped. */
    public static boolean a_2;
    /** A drop was asked for. */
    public static boolean d_9;
    /** The message: shown, text id, values, and box width, box height, x, y, colour. */
    public static int a_6;
    public static int a_9;
    public static String[] a_8;
    public static int[] a_10 = new int[5];
    private static String[] message;
    /** places[row][place]: row 0 at the bottom has 9 places, each row above one fewer. */
    static boolean[][] places = new boolean[9][];
    private static int row;
    /** Block centre (1/256 px) and direction. */
    private static int x;
    private static int direction;
    private static int time;
    /** Block width, left of the bottom row, bottom of the triangle. */
    private static int size;
    private static int left;
    private static int base;

    /**
     * Create the fonts.
     */
    public static void a ()
    {
        d = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
        a_11 = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    }

    /**
     * Take the tuning values.
     * @param data The values.
     * @param count How many.
     */
    public static void a (int[] data, int count)
    {
        System.arraycopy(data, 0, c_8, 0, count);
    }

    /**
     * Lay the triangle out for the screen size.
     */
    public static void e ()
    {
        int w = PlatformUtil.screenWidth();
        int h = PlatformUtil.screenHeight() - PlatformUtil.getMargin();
        size = Math.min(w / 10, h / 8);
        left = (w - 9 * size) >> 1;
        base = h - 2;
    }

    /**
     * Set every place to filled or free, and put the block at the left.
     * @param filled True to fill.
     */
    public static void a (boolean filled)
    {
        for (int r = 0; r < 9; r++)
        {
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
        row = 9;
        for (int r = 8; r >= 0; r--)
            for (int p = 0; p < 9 - r; p++)
                if (places[r][p])
                    n++;
                else
                    row = r;

        c_8[38] = n * 768;
        g_4 = (n * 100) / c_3;
    }

    /**
     * Start a new game.
     */
    public static void c ()
    {
        a(false);
        for (int i = 39; i < 45; i++)
            c_8[i] = 0;
        c_8[44] = c_8[36] * 768;
        time = 0;
        b_2 = 0;
        f_5 = 0;
        a_6 = 0;
        a_2 = false;
        d_9 = false;
    }

    /**
     * Pause: forget a drop not yet made and stop its sound.
     */
    public static void g_4 ()
    {
        d_9 = false;
        PlatformUtil.c();
    }

    /**
     * Resume.
     */
    public static void h ()
    {
        a_2 = false;
        d_9 = false;
    }

    /**
     * Take a key: fire or 5 drops, a softkey pauses; with the message shown, a key leaves.
     */
    public static void a_5 (int key, int action)
    {
        if (a_6 != 0 && action != 1)
        {
            // a completed triangle goes on to its figures, a lost game back to the main menu
            a_2 = true;
            if (g_4 >= 100)
            {
                f_5 = 1;
                DCTriangle.loadScreen(2, 19);
            }
            else
                DCTriangle.loadScreen(2, 3);
        }
        else if (action == 3)
            DCTriangle.startGame();
        else if (action == 0 && PlatformUtil.mapKey(key) == 53)
            d_9 = true;
    }

    /**
     * Advance the game.
     * @param step Time passed (ms).
     */
    public static void a (int step)
    {
        //show the pause softkey
        if (PlatformUtil.softKeys[0] != 3)
            PlatformUtil.clearKey(3, 0);

        //the game waits for a key while the message is shown
        if (a_6 != 0)
            return;

        time += step;
        c_8[43] = (time / 1000) * 768;

        //move the block back and forth over the row, half a block past its ends
        x += (direction * c_8[row] * size * 256 / 100) * step / 1000;
        int min = (left + (row * size) / 2 - (size >> 1)) << 8;
        int max = min + (((10 - row) * size) << 8);
        if (x < min || x > max)
        {
            x = x < min ? min : max;
            direction = -direction;
        }

        if (d_9)
        {
            d_9 = false;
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
            if (!places[row][p] && (best < 0 || d < dist))
            {
                best = p;
                dist = d;
            }
        }

        if (dist * 2 <= size)
        {
            //the block lands: closer scores more, within a few pixels it is perfect
            boolean perfect = dist <= c_8[37];
            b_2 = perfect ? b_2 + 1 : 0;
            c_8[42] += (c_8[9 + row] * (size - 2 * dist) / size + (perfect ? c_8[18 + row] + b_2 * c_8[27 + row] : 0)) * 768;
            c_8[39] += perfect ? 768 : 0;
            c_8[41] = Math.max(c_8[41], b_2 * 768);
            places[row][best] = true;
            count();
            DCTriangle.sendCommand(perfect ? 131073 : 131072, 1);
            if (g_4 >= 100)
            {
                d();
                DCTriangle.addValue(c_8[42] / 768);
            }
        }
        else
        {
            //the block falls away and a try is lost
            b_2 = 0;
            c_8[40] += 768;
            c_8[44] -= 768;
            PlatformUtil.f(200);
            DCTriangle.sendCommand(131074, 1);
            if (c_8[44] <= 0)
            {
                message(236, 0xCC0000);
                DCTriangle.addValue(c_8[42] / 768);
            }
        }
    }

    private static int centre (int r, int p)
    {
        return left + (r * size) / 2 + p * size + (size >> 1);
    }

    /**
     * Show the triangle as complete.
     */
    public static void d ()
    {
        b_6 = true;
        message(237, 0x006600);
    }

    private static void message (int textId, int colour)
    {
        a(textId, PlatformUtil.screenWidth() >> 1, PlatformUtil.screenHeight() >> 1, new String[] { "" + c_8[42] / 768 }, colour);
    }

    /**
     * Show a message over the game until a key is pressed.
     * @param textId Text id.
     * @param mx Centre x.
     * @param my Centre y.
     * @param values Values for the text.
     * @param colour Text colour.
     */
    public static void a (int textId, int mx, int my, String[] values, int colour)
    {
        a_6 = 1;
        a_9 = textId;
        a_8 = values;
        a_10[0] = PlatformUtil.screenWidth() - 16;
        message = MenuScreen.wrapText(PlatformUtil.format(PlatformUtil.getString(textId), values), d, a_10[0] - 8);
        a_10[1] = message.length * d.getHeight() + 8;
        a_10[2] = mx;
        a_10[3] = my;
        a_10[4] = colour;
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
    public static void b (Graphics gr)
    {
        int w = PlatformUtil.screenWidth();
        MenuScreen.a(gr, 0, 0x99CCFF, 0xFFFFFF, 4);
        board(gr);
        gr.setFont(a_11);
        gr.setColor(0x000000);
        gr.drawString(PlatformUtil.format(PlatformUtil.getString(238), new String[] { "" + c_8[42] / 768, "" + c_8[44] / 768, "" + g_4 }), w >> 1, 2, Graphics.TOP | Graphics.HCENTER);

        if (a_6 == 0)
        {
            gr.setColor(0xCC3300);
            gr.fillRect((x >> 8) - (size >> 1), base - (row + 3) * (size >> 1), size, size >> 1);
        }
        else
        {
            int top = a_10[3] - (a_10[1] >> 1);
            gr.setColor(0xFFFFFF);
            gr.fillRect(a_10[2] - (a_10[0] >> 1), top, a_10[0], a_10[1]);
            gr.setColor(a_10[4]);
            gr.drawRect(a_10[2] - (a_10[0] >> 1), top, a_10[0] - 1, a_10[1] - 1);
            gr.setFont(d);
            for (int i = 0; i < message.length; i++)
                gr.drawString(message[i], a_10[2], top + 4 + i * d.getHeight(), Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * Cover an area with an image.
     */
    public static void a (Graphics gr, Image img, int x, int y, int w, int h)
    {
        for (int ty = y; ty < y + h; ty += img.getHeight())
            for (int tx = x; tx < x + w; tx += img.getWidth())
                gr.drawImage(img, tx, ty, Graphics.TOP | Graphics.LEFT);
    }
}
