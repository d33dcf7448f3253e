/*
 * Tests the trial screen, shown as screen 9 and read through PlatformUtil.getScreen, whose state
 * field is 0 on the started screen and 1 on the expired one. Phone.firstStart and Phone.start are
 * given extra strings such as Config-11 and Config-12 with a limit of 1. Config-10 carries a link,
 * and its opening is observed through MicroEmulator's Message listeners.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.app.ui.Message;

import static org.junit.Assert.*;

public class TrialTest
{
    /**
     * Reads a field of whatever screen PlatformUtil.getScreen returns at the time of the call, so
     * each poll inside Phone.until sees the current screen.
     */
    private static Object trial (String field)
    {
        return Phone.get(Phone.call("PlatformUtil", "getScreen"), field);
    }

    @Test
    public void theTimeRunsOutDuringPlayAndBackReturnsToTheMenu () throws Exception
    {
        Phone.firstStart("Config-11: 1");
        Phone.choose(108);
        Phone.until("the started screen", () -> Phone.screen() == 9 && (Boolean)trial("active"));
        assertEquals(0, trial("state"));
        assertEquals("You can play for 1 seconds.", Phone.get("TrialScreen", "detail"));
        Phone.key(Phone.LEFT);
        Phone.until("the game", () -> Phone.screen() == 5);
        // With the 1 second limit, the wait on game screen 5 lets the time run out, after which
        // screen 9 returns with state 1; RIGHT then leads back to menu screen 3.
        Phone.until("the expired screen", () -> Phone.screen() == 9 && (Integer)trial("state") == 1);
        Phone.key(Phone.RIGHT);
        Phone.untilSub(3);
    }

    @Test
    public void aLaunchPastTheLimitIsExpiredWhenAGameIsAskedFor () throws Exception
    {
        Phone.firstStart("Config-12: 1");
        Phone.choose(108);
        Phone.until("the started screen", () -> Phone.screen() == 9 && (Integer)trial("state") == 0);

        // Second launch with the same limit of 1: asking for a game is now past the limit, so
        // screen 9 opens with state 1 instead of 0.
        Phone.start("Config-12: 1");
        Phone.untilSub(2);
        Phone.key(Phone.LEFT);
        Phone.skipSplashes();
        Phone.choose(108);
        Phone.until("the expired screen", () -> Phone.screen() == 9 && (Integer)trial("state") == 1);
        Phone.key(Phone.RIGHT);
        Phone.untilSub(3);
    }

    @Test
    public void theStartedScreenIsDrawnWithTheDeviceFontWhenTheImageFontFailedToLoad () throws Exception
    {
        Phone.firstStart();
        Object screen = Phone.call("PlatformUtil", "getScreen");
        // Passing null as the target works only because customFont is static; clearing it makes
        // the paint call below draw with the device font.
        screen.getClass().getField("customFont").set(null, null);
        Phone.choose(108);
        Phone.until("the started screen", () -> Phone.screen() == 9 && (Boolean)trial("active"));
        // Paints onto a 240 by 320 image; the test passes as long as paint throws nothing.
        screen.getClass().getMethod("paint", Graphics.class).invoke(screen, Image.createImage(240, 320).getGraphics());
    }

    @Test
    public void theTrialRowOpensTheLink () throws Exception
    {
        Vector<String> messages = new Vector<>();
        // The listener collects the text of every message MicroEmulator reports, and the test
        // waits until one contains the link given in Config-10.
        Message.addListener((level, title, text, e) -> messages.add(text));
        Phone.firstStart("Config-10: http://localhost/buy");
        Phone.choose(109);
        Phone.until("the link", () -> messages.toString().contains("http://localhost/buy"));
        Phone.untilSub(3);
    }
}
