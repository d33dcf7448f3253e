/*
 * Exercises the SMS screen. The @Before step reaches its form, and each test types a number,
 * issues the form's OK command and waits until SmsScreen.currentScreen is the entry of
 * SmsScreen.screens for the expected stage. A valid number must end in stage 3 with one line in
 * outbox.txt under Phone.HOME. An empty number leads to stage 5, and a short number leads to stage
 * 4 with no outbox file written.
 */
import java.io.File;
import java.nio.file.Files;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.*;

public class SmsTest
{
    @Before
    public void toForm () throws Exception
    {
        Phone.firstStart();
        Phone.choose(105);
        // Waits for screen 6 with an SmsScreen screen set, after which LEFT opens the Form where
        // the number is typed.
        Phone.until("the intro", () -> Phone.screen() == 6 && Phone.get("SmsScreen", "currentScreen") != null);
        Phone.key(Phone.LEFT);
        Phone.until("the form", () -> Phone.display().getCurrent() instanceof Form);
    }

    /** Type the number in the form and choose OK; wait for a screen of that stage. */
    private static void send (String number, int stage) throws Exception
    {
        Form form = (Form)Phone.display().getCurrent();
        ((TextField)form.get(0)).setString(number);
        // Calls commandAction directly with the okCommand read from SmsScreen, as pressing OK on
        // the form would.
        Phone.display().commandAction((Command)Phone.get("SmsScreen", "okCommand"), form);
        Phone.until("stage " + stage, () -> Phone.get("SmsScreen", "currentScreen") == ((Object[])Phone.get("SmsScreen", "screens"))[stage]);
    }

    @Test
    public void theMessageIsSent () throws Exception
    {
        send("5551234", 3);
        String outbox = new String(Files.readAllBytes(new File(Phone.HOME, "outbox.txt").toPath()), "UTF-8");
        // The expected content is the number, a tab, the text and a newline, the same line the SMS
        // Connection appends for each sent message.
        assertEquals("5551234\tI am building triangles in DCTriangle. Try it too!\n", outbox);
        Phone.key(Phone.LEFT);
        Phone.untilSub(3);
    }

    @Test
    public void anEmptyNumberReturnsToTheFormAndAFailedSendIsShown () throws Exception
    {
        send("", 5);
        Phone.key(Phone.LEFT);
        Phone.until("the form again", () -> Phone.display().getCurrent() instanceof Form);
        // "12" has two digits, fewer than the three the SMS Connection accepts, so sending fails,
        // stage 4 is reached and no outbox file is created.
        send("12", 4);
        assertFalse(new File(Phone.HOME, "outbox.txt").exists());
        Phone.key(Phone.LEFT);
        Phone.untilSub(3);
    }
}
