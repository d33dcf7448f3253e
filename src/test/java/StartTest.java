/*
 * Checks a first launch on wiped storage: loading screen 0, the language list on screen 1, screen
 * 2, the splashes and the main menu ids of screen 3. A second launch must then go straight to
 * screen 2.
 */
import org.junit.Test;

import static org.junit.Assert.*;

public class StartTest
{
    @Test
    public void firstStartWalksToTheMainMenuAndTheNextStartSkipsTheLanguages () throws Exception
    {
        Phone.wipe();
        Phone.start();
        Phone.until("loading", () -> Phone.screen() == 0);
        Phone.untilSub(1);
        assertEquals("Select", ((String[])Phone.get("PlatformUtil", "softLabels"))[0]);
        // Moving DOWN in the language list changes the soft label to German at once; UP returns to
        // the first entry before LEFT selects it.
        Phone.key(Phone.DOWN);
        assertEquals("Auswählen", ((String[])Phone.get("PlatformUtil", "softLabels"))[0]);
        Phone.key(Phone.UP, Phone.LEFT);
        Phone.untilSub(2);
        Phone.key(Phone.LEFT);
        Phone.skipSplashes();
        assertArrayEquals(new int[] { 109, 108, 6, 9, 105, 10, -1, -1, -1, -1 }, Phone.ids(3));
        int[] softKeys = (int[])Phone.get("PlatformUtil", "softKeys");
        assertEquals(0, softKeys[0]);
        assertEquals(6, softKeys[1]);

        Phone.start();
        Phone.untilSub(2);
        // The second launch reads counters[1] as 1, the count kept from the first launch.
        assertEquals(1, ((int[])Phone.get("DCTriangle", "counters"))[1]);
    }
}
