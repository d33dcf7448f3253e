import javax.microedition.lcdui.Graphics;

/**
 * Sub-mode 1: the triangle of Game, kept across launches in a_5; and the backdrop behind the menus.
 */
public final class f
{
    /** The kept game: places 0 to 5 (a bit each), tries 6, streak 7, kept 8, score 9 to 12. */
    public static byte[] a_5 = new byte[13];
    /** A kept game exists. */
    public static boolean a_7;
    /** 6 new game asked, 0 kept game lost, 11 playing, 4 paused and kept. */
    public static int a_6;
    /** 2 while blocks were placed since the game was kept. */
    public static int f_3;
    /** Percent built. */
    public static int g_2;
    /** The backdrop's clock (ms). */
    public static int i_2;
    /** Whether the backdrop's block moves. */
    public static boolean c_7;
    /** The game has ended. */
    public static boolean b_10;
    /** Blocks placed when the game was last kept (-1 not kept), and blocks placed now. */
    public static int k;
    public static int j;

    /**
     * Take a key.
     */
    public static void a_5 (int key, int action)
    {
        Game.keyEvent(key, action);
    }

    /**
     * Advance the game.
     * @param step Time passed (ms).
     */
    public static void a (int step)
    {
        Game.update(step);
        g_2 = Game.percent;
        j = Game.data[38] / 768;
        b_10 = Game.messageShown != 0;
        f_3 = j != k ? 2 : 0;
    }

    /**
     * Draw the game.
     */
    public static void b (Graphics gr)
    {
        Game.paint(gr);
    }

    /**
     * Draw the backdrop: a gradient, the triangle and a block crossing it.
     */
    public static void a (Graphics gr)
    {
        int w = PlatformUtil.screenWidth();
        MenuScreen.a(gr, 0, 0x99CCFF, 0xFFFFFF, 4);
        Game.board(gr);
        if (c_7)
        {
            gr.setColor(0xCC3300);
            gr.fillRect((i_2 / 40) % (w + 16) - 16, 8, 16, 8);
        }
    }

    /**
     * The midlet runs again: the backdrop moves.
     */
    public static void a ()
    {
        c_7 = true;
    }

    /**
     * Restart the backdrop's clock.
     */
    public static void b ()
    {
        i_2 = 0;
    }

    /**
     * Read whether a game is kept.
     */
    public static void j ()
    {
        a_7 = a_5[8] != 0;
    }

    /**
     * Read the percent built of the kept game.
     */
    public static void g_3 ()
    {
        int n = 0;
        for (int i = 0; i < 45; i++)
            n += (a_5[i >> 3] >> (i & 7)) & 1;
        g_2 = (n * 100) / 45;
    }

    /**
     * Set up the game: a new one when asked for or when the kept one is lost.
     */
    public static void l ()
    {
        if (a_6 == 6 || a_6 == 0)
            Game.newGame();
    }

    /**
     * Start playing.
     */
    public static void k ()
    {
        a_6 = 11;
    }

    /**
     * Continue playing.
     */
    public static void c_2 ()
    {
        Game.resume();
        a_6 = 11;
    }

    /**
     * Show the triangle as complete.
     */
    public static void f_3 ()
    {
        Game.complete();
    }

    /**
     * Keep the game in a_5.
     */
    public static void d_3 ()
    {
        int score = Game.data[42] / 768;
        places(true);
        a_5[6] = (byte)(Game.data[44] / 768);
        a_5[7] = (byte)Game.streak;
        a_5[8] = 1;
        for (int s = 0; s < 4; s++)
            a_5[9 + s] = (byte)(score >> (s << 3));
        k = j;
        f_3 = 0;
        a_7 = true;
    }

    /**
     * Take the kept game back into Game.
     * @return False when it has no tries left.
     */
    public static boolean a_3 ()
    {
        int score = 0;
        Game.newGame();
        places(false);
        Game.count();
        Game.data[44] = a_5[6] * 768;
        Game.streak = a_5[7];
        for (int s = 0; s < 4; s++)
            score |= (a_5[9 + s] & 255) << (s << 3);
        Game.data[42] = score * 768;
        k = j = Game.data[38] / 768;
        return a_5[6] > 0;
    }

    /**
     * Drop the kept game.
     */
    public static void e_3 ()
    {
        a_5[8] = 0;
        a_7 = false;
    }

    /**
     * Before the settings are saved: keep a sub-mode 1 game, or drop it once it has ended.
     */
    public static void i ()
    {
        if (a_6 == 11 || a_6 == 4)
        {
            if (b_10)
                e_3();
            else
                d_3();
        }
    }

    /**
     * Copy the places between Game and a_5.
     * @param keep True from Game to a_5.
     */
    private static void places (boolean keep)
    {
        int i = 0;
        for (int r = 0; r < 9; r++)
        {
            for (int p = 0; p < 9 - r; p++, i++)
            {
                if (keep)
                    a_5[i >> 3] = (byte)(Game.places[r][p] ? a_5[i >> 3] | (1 << (i & 7)) : a_5[i >> 3] & ~(1 << (i & 7)));
                else
                    Game.places[r][p] = ((a_5[i >> 3] >> (i & 7)) & 1) != 0;
            }
        }
    }
}
