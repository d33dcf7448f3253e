import javax.microedition.lcdui.Graphics;

/**
 * Sub-mode 1: the triangle of Game, kept across launches in the bytes of saved; and the backdrop
 * behind the menus.
 */
public final class KeptGame
{
    /** The kept game: places 0 to 5 (a bit each), tries 6, streak 7, kept 8, score 9 to 12. */
    public static byte[] saved = new byte[13];
    /** A kept game exists. */
    public static boolean kept;
    /** 6 new game asked, 0 kept game lost, 11 playing, 4 paused and kept. */
    public static int state;
    /** 2 while blocks were placed since the game was kept. */
    public static int changed;
    /** Percent built. */
    public static int percent;
    /** The backdrop's clock (ms). */
    public static int backdropTime;
    /** Whether the backdrop's block moves. */
    public static boolean backdropMoving;
    /** The game has ended. */
    public static boolean ended;
    /** Blocks placed when the game was last kept (-1 not kept), and blocks placed now. */
    public static int keptBlocks;
    public static int blocks;

    /**
     * Take a key.
     */
    public static void keyEvent (int key, int action)
    {
        Game.keyEvent(key, action);
    }

    /**
     * Advance the game.
     * @param step Time passed (ms).
     */
    public static void update (int step)
    {
        Game.update(step);
        percent = Game.percent;
        blocks = Game.data[38] / 768;
        ended = Game.messageShown != 0;
        // Set on every update, so it follows the blocks placed since keep or restore.
        changed = blocks != keptBlocks ? 2 : 0;
    }

    /**
     * Draw the game.
     */
    public static void paint (Graphics gr)
    {
        Game.paint(gr);
    }

    /**
     * Draw the backdrop: a gradient, the triangle and a block crossing it.
     */
    public static void paintBackdrop (Graphics gr)
    {
        int w = PlatformUtil.screenWidth();
        MenuScreen.fillGradient(gr, 0, 0x99CCFF, 0xFFFFFF, 4);
        Game.board(gr);
        if (backdropMoving)
        {
            gr.setColor(0xCC3300);
            // One pixel every 40 ms, wrapping over w + 16 so the 16 px block enters from off the
            // left. With a width of 176 a crossing takes 7680 ms.
            gr.fillRect((backdropTime / 40) % (w + 16) - 16, 8, 16, 8);
        }
    }

    /**
     * The midlet runs again: the backdrop moves.
     */
    public static void moveBackdrop ()
    {
        backdropMoving = true;
    }

    /**
     * Restart the backdrop's clock.
     */
    public static void resetBackdrop ()
    {
        backdropTime = 0;
    }

    /**
     * Read whether a game is kept.
     */
    public static void readKept ()
    {
        kept = saved[8] != 0;
    }

    /**
     * Read the percent built of the kept game.
     */
    public static void readPercent ()
    {
        int n = 0;
        // The 45 places use one bit each in bytes 0 to 5: bit i & 7 of byte i >> 3.
        for (int i = 0; i < 45; i++)
            n += (saved[i >> 3] >> (i & 7)) & 1;
        percent = (n * 100) / 45;
    }

    /**
     * Set up the game: a new one when asked for or when the kept one is lost.
     */
    public static void setUp ()
    {
        // Any other state keeps the game already in Game.
        if (state == 6 || state == 0)
            Game.newGame();
    }

    /**
     * Start playing.
     */
    public static void play ()
    {
        state = 11;
    }

    /**
     * Continue playing.
     */
    public static void resume ()
    {
        Game.resume();
        state = 11;
    }

    /**
     * Show the triangle as complete.
     */
    public static void complete ()
    {
        Game.complete();
    }

    /**
     * Keep the game in saved.
     */
    public static void keep ()
    {
        int score = Game.data[42] / 768;
        places(true);
        saved[6] = (byte)(Game.data[44] / 768);
        saved[7] = (byte)Game.streak;
        saved[8] = 1;
        for (int s = 0; s < 4; s++)
            saved[9 + s] = (byte)(score >> (s << 3));
        keptBlocks = blocks;
        changed = 0;
        kept = true;
    }

    /**
     * Take the kept game back into Game.
     * @return False when it has no tries left.
     */
    public static boolean restore ()
    {
        int score = 0;
        // newGame clears the figures. The places read next then overwrite the empty board it laid.
        Game.newGame();
        places(false);
        // Recounts row, percent and blocks placed for the restored places; fill counted an empty
        // board.
        Game.count();
        Game.data[44] = saved[6] * 768;
        Game.streak = saved[7];
        for (int s = 0; s < 4; s++)
            score |= (saved[9 + s] & 255) << (s << 3);
        Game.data[42] = score * 768;
        keptBlocks = blocks = Game.data[38] / 768;
        return saved[6] > 0;
    }

    /**
     * Drop the kept game.
     */
    public static void drop ()
    {
        saved[8] = 0;
        kept = false;
    }

    /**
     * Before the settings are saved: keep a sub-mode 1 game, or drop it once it has ended.
     */
    public static void save ()
    {
        // Only a game being played or paused in sub-mode 1 is kept or dropped.
        if (state == 11 || state == 4)
        {
            if (ended)
                drop();
            else
                keep();
        }
    }

    /**
     * Copy the places between Game and saved.
     * @param keep True from Game to saved.
     */
    private static void places (boolean keep)
    {
        int i = 0;
        for (int r = 0; r < 9; r++)
        {
            for (int p = 0; p < 9 - r; p++, i++)
            {
                if (keep)
                    saved[i >> 3] = (byte)(Game.places[r][p] ? saved[i >> 3] | (1 << (i & 7)) : saved[i >> 3] & ~(1 << (i & 7)));
                else
                    Game.places[r][p] = ((saved[i >> 3] >> (i & 7)) & 1) != 0;
            }
        }
    }
}
