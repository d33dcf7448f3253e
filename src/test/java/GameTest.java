/*
 * Tests that play through Phone.drop and read Game's static fields: percent, streak, message ids
 * and the figures array, whose entries are compared in multiples of 768.
 */
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.*;

public class GameTest
{
    @Before
    public void toMenu () throws Exception
    {
        Phone.firstStart();
    }

    /**
     * Phone.drop treats index 38 as changing on a hit and index 40 on a miss.
     */
    private static int[] figures ()
    {
        return (int[])Phone.get("Game", "data");
    }

    @Test
    public void dropsFillPlacesAndThePauseMenuResumes () throws Exception
    {
        Phone.toGame();
        Phone.drop(true);
        Phone.drop(true);
        // Each hit adds 2 percent: two hits give 4, and a third after resuming gives 6.
        assertEquals(4, Phone.game("percent"));
        Phone.key(Phone.LEFT);
        Phone.untilSub(5);
        Phone.choose(107);
        Phone.until("the game again", () -> Phone.screen() == 5);
        Phone.drop(true);
        assertEquals(6, Phone.game("percent"));
        assertEquals(3 * 768, figures()[38]);
    }

    @Test
    public void aMissCostsATryAndTheThirdEndsTheGame () throws Exception
    {
        Phone.toGame();
        Phone.drop(true);
        assertTrue(figures()[42] > 0);
        Phone.drop(false);
        // A miss sets index 44 to 2 * 768, keeps index 38 at the one hit and clears the streak.
        assertEquals(2 * 768, figures()[44]);
        assertEquals(768, figures()[38]);
        assertEquals(0, Phone.game("streak"));
        Phone.drop(false);
        // The second miss shows no message; the third shows message 236, and fire leads back to
        // the menu.
        assertEquals(0, Phone.game("messageShown"));
        Phone.drop(false);
        assertEquals(236, Phone.game("messageId"));
        Phone.key(Phone.FIRE);
        Phone.untilSub(3);
    }

    @Test
    public void theLastBlockCompletesTheTriangleAndTheFiguresFollow () throws Exception
    {
        Phone.toGame();
        boolean[][] places = (boolean[][])Phone.get("Game", "places");
        // Row r has 9 - r places, and all but the single place of row 8 are filled; count is then
        // called before the last hit, which makes 9 + 8 + ... + 1 = 45 blocks.
        for (int r = 0; r < 9; r++)
            for (int p = 0; p < 9 - r; p++)
                places[r][p] = r < 8;
        Phone.call("Game", "count");
        Phone.drop(true);
        assertEquals(100, Phone.game("percent"));
        assertEquals(237, Phone.game("messageId"));
        Phone.key(Phone.FIRE);
        Phone.untilSub(19);
        String text = (String)((Object[])Phone.get(((Object[])Phone.get("DCTriangle", "screens"))[19], "texts"))[0];
        assertTrue(text, text.startsWith("Blocks placed: 45\\nPerfect landings: " + figures()[39] / 768 + "\\nMisses: 0\\n"));
        assertTrue(text, text.endsWith("Tries left: 3"));
        Phone.key(Phone.RIGHT);
        Phone.untilSub(3);
    }

    @Test
    public void leavingThroughThePauseMenuOffersContinue () throws Exception
    {
        Phone.toGame();
        Phone.drop(true);
        Phone.key(Phone.LEFT);
        Phone.untilSub(5);
        Phone.key(Phone.RIGHT);
        Phone.untilSub(3);
        assertEquals(107, Phone.ids(3)[1]);
        Phone.choose(107);
        Phone.until("the game again", () -> Phone.screen() == 5);
        assertEquals(2, Phone.game("percent"));
    }
}
