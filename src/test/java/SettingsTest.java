/*
 * Drives the game through the Phone helper and checks the settings screen. It checks that the
 * sound level, vibration and language chosen in one launch are still in force after Phone.start
 * launches it again. It also checks that DCTriangle.playSound starts no Player while the level is
 * zero. Results are read back from fields of PlatformUtil and of the screens held by DCTriangle.
 */
import java.lang.reflect.Proxy;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.media.Player;

import org.junit.Test;

import static org.junit.Assert.*;

public class SettingsTest
{
    /**
     * Takes entry sub of the DCTriangle.screens array and returns the named field of that screen,
     * so a test can see what a given screen currently holds.
     */
    private static Object screen (int sub, String field) throws Exception
    {
        return Phone.get(((Object[])Phone.get("DCTriangle", "screens"))[sub], field);
    }

    @Test
    public void soundVibrationAndLanguageAreKeptAcrossLaunches () throws Exception
    {
        Phone.firstStart();
        Phone.choose(6);
        Phone.untilSub(6);
        Phone.choose(106);
        assertEquals(0, Phone.get("PlatformUtil", "level"));
        Phone.choose(114);
        assertEquals(false, Phone.get("PlatformUtil", "vibration"));
        Phone.choose(7);
        Phone.untilSub(7);
        // After DOWN then FIRE on screen 7, the menu header and string 5 are expected in German,
        // which shows the language choice took effect before the relaunch.
        Phone.key(Phone.DOWN, Phone.FIRE);
        Phone.untilSub(6);
        assertEquals("Optionen", screen(6, "header"));
        Phone.key(Phone.RIGHT);
        Phone.untilSub(3);
        assertEquals("Weiterspielen", Phone.call("PlatformUtil", "getString", 5));

        // Second launch without wiping storage: level and vibration are checked before any key is
        // pressed, so they must come from what the first launch stored, and the settings values at
        // indices 2 and 3 must both read 0.
        Phone.start();
        Phone.untilSub(2);
        assertEquals("Mit Ton spielen?", ((String[])screen(2, "texts"))[1]);
        assertEquals(0, Phone.get("PlatformUtil", "level"));
        assertEquals(false, Phone.get("PlatformUtil", "vibration"));
        Phone.key(Phone.RIGHT);
        Phone.skipSplashes();
        Phone.choose(6);
        Phone.untilSub(6);
        assertEquals(0, ((int[])screen(6, "values"))[2]);
        assertEquals(0, ((int[])screen(6, "values"))[3]);
    }

    @Test
    public void noSoundIsStartedWhileTheLevelIsZero () throws Exception
    {
        Phone.firstStart();
        Vector<String> calls = new Vector<>();
        // A dynamic proxy takes the place of the Player stored under key 65556 in
        // PlatformUtil.players; it records the name of each method called on it and returns null,
        // so the test can see whether start was reached.
        Player player = (Player)Proxy.newProxyInstance(Player.class.getClassLoader(), new Class[] { Player.class }, (p, m, a) -> {
            calls.add(m.getName());
            return null;
        });
        ((Hashtable)Phone.get("PlatformUtil", "players")).put(65556, player);
        Phone.choose(6);
        Phone.untilSub(6);
        Phone.choose(106);
        // The first choice of 106 left the level at 0, so this playSound call must not reach
        // start; the second choice of 106 raises the level to 1, and with no further playSound
        // call start must then appear among the recorded calls.
        Phone.call("DCTriangle", "playSound", 65556, 1);
        assertFalse(calls.contains("start"));
        Phone.choose(106);
        assertEquals(1, Phone.get("PlatformUtil", "level"));
        assertTrue(calls.contains("start"));
    }
}
