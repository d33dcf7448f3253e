import javax.microedition.io.Connector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * MenuScreen-style SMS UI with a native text prompt for the phone number.
 */
public final class SmsScreen implements CommandListener, Runnable
{
    private static MenuScreen[] screens;
    private static MenuScreen currentScreen;
    private static String phoneNumber;
    private static String messageText;
    private static String defaultTitle;
    //0=intro, 1=number form, 2=sending, 3=sent, 4=failed, 5=empty number, -1=cancelled
    private static int stage = 0;
    private static Form form;
    private static TextField phoneField;
    private static Command okCommand;
    private static Command cancelCommand;
    private static SmsScreen instance;
    private static MessageConnection connection;

    /**
     * Set the message body to send.
     */
    public static void setMessage (String text)
    {
        // The text is sent as the SMS payload and also shown on the number form.
        messageText = text;
    }

    /**
     * Update the SMS MenuScreen flow.
     */
    public static int update (int delta)
    {
        //skip this frame
        BaseMidlet.skipFrame();

        // 0 keeps the flow running, 1 means sent, and 2 means cancelled or failed.
        int ret = 0;

        //reset and leave if the form was cancelled
        if (stage == -1)
        {
            // Stage -1 is set by commandAction when the form's other command is used.
            reset();
            return 2;
        }

        //if the screens are not initialized
        if (screens == null)
            initScreens();

        //if the screen of the current stage is active
        if (currentScreen != null && currentScreen == screens[stage])
        {
            //if we're at the sending stage
            if (stage == 2)
            {
                // Sending runs on this frame only. sendSms moves stage to 3 or 4, or an empty
                // number moves it to 5, and the next frame switches to the matching screen.
                try
                {
                    //get the phone number from the form
                    phoneNumber = phoneField.getString();

                    //if the phone number is valid
                    if (phoneNumber != null && !phoneNumber.equals(""))
                    {
                        //commit any pending updates
                        PlatformUtil.flush();
                        
                        //send the text message
                        sendSms();
                    }
                    else
                    {
                        //show the empty number screen
                        stage = 5;
                    }
                }
                catch (Exception e)
                {
                }
            }
            else
            {
                int[] results;

                //update the current MenuScreen
                if ((results = currentScreen.update(delta)) != null)
                {
                    //if on the first screen
                    if (stage == 0)
                    {
                        //if cancel was pressed
                        if (results[1] == 5)
                            ret = 2;
                        else
                            stage = 1;
                    }

                    //if the SMS was sent successfully
                    if (stage == 3)
                        ret = 1;

                    //if the message text was not sent successfully
                    if (stage == 4)
                        ret = 2;

                    //return to the text form
                    if (stage == 5)
                        stage = 1;
                }
            }

            // reset returns to stage 0 and drops the screens, so the next entry rebuilds them.
            if (ret != 0)
                reset();

            return ret;
        }

        //if we're at the form stage
        if (stage == 1)
        {
            //if the form has not been shown yet
            if (currentScreen != null)
            {
                // Clearing currentScreen makes this block run once per form visit. Later frames
                // only sleep until commandAction changes stage.
                currentScreen = null;
                PlatformUtil.resetState();
                PlatformUtil.setBusy(false);

                //create the phone input form
                phoneField = new TextField(PlatformUtil.getString(226), "", 15, TextField.PHONENUMBER);
                // The number field above accepts at most 15 characters.
                form = new Form(PlatformUtil.getString(175));
                form.append(phoneField);
                form.append(messageText);
                okCommand = new Command(PlatformUtil.getString(155), Command.SCREEN, 0);
                cancelCommand = new Command(PlatformUtil.getString(163), Command.BACK, 0);
                form.addCommand(okCommand);
                form.addCommand(cancelCommand);
                
                //reuse a single CommandListener instance
                if (instance == null)
                	instance = new SmsScreen();
                // commandAction only changes stage, and update acts on it on a later frame.
                form.setCommandListener(instance);

                //switch to the input form
                BaseMidlet.setDisplayable(form);
            }

            // The loop waits 30 ms per frame while the native form is shown.
            try
            {
                //yield cpu to the main thread
                Thread.sleep(30);
            }
            catch (Exception e)
            {
            }
        }
        else
        {
            //set the screens to the current screen
            currentScreen = screens[stage];
            // Each stage's screen is reset when it becomes current.
            currentScreen.reset();
        }

        return 0;
    }

    /**
     * Initialize SMS MenuScreen items and text.
     */
    public static void initScreens ()
    {
        if (defaultTitle == null)
            defaultTitle = PlatformUtil.getString(221);

        // Screens are indexed by stage. Screen 1 gets null text, because stage 1 shows the native
        // form instead.
        screens = new MenuScreen[6];
        String header = PlatformUtil.getString(175);

        //create the screens
        for (int i = 0; i < 6; i++)
        {
            String text = null;
            int leftKey = -1;
            int rightKey = -1;
            if (i == 0) { text = defaultTitle; leftKey = 1; rightKey = 5; }
            if (i == 2) { text = PlatformUtil.getString(222); }
            if (i == 3) { text = PlatformUtil.getString(223); leftKey = 1; }
            if (i == 4) { text = PlatformUtil.getString(224); leftKey = 1; }
            if (i == 5) { text = PlatformUtil.getString(225); leftKey = 1; }

            screens[i] = BaseMidlet.newScreen();
            screens[i].setLayout(1, 1, 0);
            screens[i].setHeader(header, null, 1);
            screens[i].addItem(0, 1, text, (Image[])null, 0);
            screens[i].setSize(PlatformUtil.screenWidth(), PlatformUtil.screenHeight());
            if (leftKey != -1)
                screens[i].setSoftKey(leftKey, 0);
            if (rightKey != -1)
                screens[i].setSoftKey(rightKey, 1);
        }
    }

    /**
     * Paint the SMS MenuScreen.
     */
    public static void paint (Graphics g)
    {
        //if a current screen exists
        if (currentScreen != null)
            currentScreen.paint(g, 0, 0);
    }

    /**
     * Forward input events to the SMS MenuScreen.
     * @param key Key code.
     * @param type Key event type.
     */
    public static void keyEvent (int key, int type)
    {
        //if the current MenuScreen exists
        if (currentScreen != null)
            currentScreen.keyEvent(key, type);
    }

    /**
     * Reset SMS scene state and resources.
     */
    private static void reset ()
    {
        PlatformUtil.resetState();
        stage = 0;
        screens = null;
        currentScreen = null;
        messageText = null;
        defaultTitle = null;
        okCommand = null;
        cancelCommand = null;
        form = null;
        phoneField = null;
        instance = null;
    }

    /**
     * Handle form commands from the Form.
     */
    public final void commandAction (Command c, Displayable d)
    {
        // Commands arriving outside the form stage are ignored.
        if (stage == 1)
        {
            //go to the next stage
            if (c == okCommand)
                stage = 2;
            else
                //abort the SMS send
                stage = -1;

            // Busy was cleared when the form was shown and is set again on leaving it.
            PlatformUtil.setBusy(true);
        }
    }

    /**
     * Background thread entry point (no-op).
     */
    public final void run ()
    {
        //the SMS screen does not update in the background
    }

    /**
     * Send the SMS via MessageConnection and advance the screen stage.
     */
    private static void sendSms ()
    {
        try
        {
            //open a message connection to the phone number
            connection = (MessageConnection)Connector.open("sms://" + phoneNumber);

            //create a text message
            TextMessage message = (TextMessage)connection.newMessage(MessageConnection.TEXT_MESSAGE);
            message.setAddress("sms://" + phoneNumber);
            message.setPayloadText(messageText);
            
            //send the message to the phone number
            connection.send(message);

            //go to the success screen
            stage = 3;
        }
        catch (Exception e)
        {
            //go to the failure screen
            stage = 4;
        }
        finally
        {
            // This also runs after a failure. If Connector.open threw, connection is null here,
            // and that exception is swallowed.
            try
            {
                //close the connection
                connection.close();
                connection = null;
            }
            catch (Exception ex)
            {
            }
        }
    }
}
