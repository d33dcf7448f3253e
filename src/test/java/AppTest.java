/*
 * JUnit tests that drive the emulated midlet through Phone: each begins at main menu sub-screen 3
 * after a fresh first start, presses keys, waits for sub-screens and reads the game's static
 * fields by reflection.
 */
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.*;

public class AppTest
{
    @Before
    public void toMenu () throws Exception
    {
        Phone.firstStart();
    }

    @Test
    public void helpAndAboutGoBack () throws Exception
    {
        Phone.choose(9);
        Phone.untilSub(9);
        Phone.key(Phone.RIGHT);
        Phone.untilSub(3);
        Phone.choose(10);
        Phone.untilSub(10);
        // Row 1 of screen 10's images holds its picture, and text 2 holds the version line.
        Object about = ((Object[])Phone.get("DCTriangle", "screens"))[10];
        assertNotNull(((Object[][])Phone.get(about, "images"))[1][0]);
        assertEquals("Version 1.0", ((String[])Phone.get(about, "texts"))[2]);
        Phone.key(Phone.RIGHT);
        Phone.untilSub(3);
    }

    @Test
    public void exitDeclinedReturnsAndConfirmedQuits () throws Exception
    {
        Phone.key(Phone.RIGHT);
        Phone.untilSub(4);
        Phone.key(Phone.RIGHT);
        Phone.untilSub(3);
        Phone.key(Phone.RIGHT);
        Phone.untilSub(4);
        Phone.key(Phone.LEFT);
        // Pressing left on exit screen 4 confirms, so the midlet stops being current.
        Phone.until("the game quits", () -> !Phone.running());
    }

    @Test
    public void pausingStopsTheLoopAndResumingShowsThePauseMenuOfAGame () throws Exception
    {
        Phone.toGame();
        MIDletBridge.getMIDletAccess().pauseApp();
        // While paused, now must not change for half a second; after resuming it must pass its old
        // value.
        long now = (Long)Phone.get("DCTriangle", "now");
        Thread.sleep(500);
        assertEquals(now, Phone.get("DCTriangle", "now"));
        MIDletBridge.getMIDletAccess().startApp();
        Phone.untilSub(5);
        assertTrue((Long)Phone.get("DCTriangle", "now") > now);
    }

    @Test
    public void theKeyCodeOpensItsScreenAndThenZeroPauses () throws Exception
    {
        // Digit characters equal the keypad key codes, so these are number keys.
        Phone.key('2', '6', '2', '4', '3', '6', '8');
        Phone.untilSub(20);
        Phone.key(Phone.RIGHT);
        Phone.untilSub(3);
        Phone.toGame();
        Phone.key('0');
        Phone.untilSub(5);
    }
}
