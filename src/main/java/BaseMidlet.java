import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * MIDP entry point and main loop.
 */
public abstract class BaseMidlet extends MIDlet implements Runnable
{
    private long lastTimeMillis;
    private int frameIndex;
    private int[] frameTimes;
    private int totalFrameTime;
    private boolean started;
    private boolean initialized;
    public boolean quitRequested;
    private boolean unconditional;
    private boolean paused;
    private boolean resumePending;
    private boolean runScheduled;
    private static BaseMidlet instance;
    private static Thread thread;
    private static boolean frameSkip;

    /**
     * Initialize the MIDlet instance and attach it to the app manager.
     */
    public BaseMidlet ()
    {
        // Set first, so getInstance returns this midlet from construction on.
        instance = this;

        //attach this midlet to the app manager
        PlatformUtil.attach(this);
    }

    /**
     * Access the single MIDlet instance.
     * @return Active BaseMidlet instance.
     */
    public static BaseMidlet getInstance ()
    {
        return instance;
    }

    /**
     * Main loop executed on the EDT.
     */
    public void run ()
    {
        // One pass per frame. The finally block requeues run on the display thread with
        // callSerially.
        try
        {
            //if the app is uninitialized
            if (!this.initialized)
            {
                // The size 8 must stay a power of two, because the index wraps with & 7 and the
                // average divides with >> 3.
                this.frameTimes = new int[8];

                //reset the app timer
                this.resetTiming();

                //start the app manager
                PlatformUtil.start();

                //notify the game that the app has started
                this.update(2);

                //the app is now initialized
                this.initialized = true;
            }

            //if the user is resuming the game
            if (this.resumePending)
            {
                //reactivate the screen
                this.update(1);
                // Mode 1 follows the resume event, and mode 2 is set on each drawn frame.
                PlatformUtil.setMode(1);

                this.paused = false;
                this.resumePending = false;
                
                //commit any pending screen updates
                PlatformUtil.flush();
            }

            //if the app is not paused
            if (!this.paused && !this.quitRequested)
            {
                //get the average ticks per frame
                int ticks = this.getAverageFrameTime();
                
                //if not skipping frames
                if (!frameSkip)
                    PlatformUtil.getScreen().tick(this.getLastFrameTime());

                // A skip drops only this frame's tick. setScreen still runs.
                frameSkip = false;

                //draw the current screen
                this.setScreen(ticks);
                PlatformUtil.setMode(2);

                //commit any pending screen updates
                PlatformUtil.flush();

                //refresh the display
                PlatformUtil.refresh();
            }

            Thread.yield();
        }
        catch (Exception e)
        {
        }
        finally
        {
            // Requeuing stops on quit or pause. runScheduled is cleared under the same lock
            // startApp uses, so startApp can queue a new pass.
            if (!quitRequested && !paused)
                Display.getDisplay(this).callSerially(this);
            else
            {
                synchronized (this)
                {
                    runScheduled = false;
                }
            }
        }

        //if this is not an unconditional exit
        if (this.quitRequested && !this.unconditional)
        {
            //release any resources to allow the app to exit gracefully
            PlatformUtil.release();

            //stop all sound
            PlatformUtil.stop();

            // Only the graceful quit path sends event 3 here. destroyApp already sent it when the
            // exit is unconditional.
            this.update(3);
            this.notifyDestroyed();
        }
    }

    /**
     * Clean up resources and stop the app manager.
     * @param unconditional Unconditional flag.
     * @throws MIDletStateChangeException If the midlet cannot be destroyed.
     */
    public void destroyApp (boolean unconditional) throws MIDletStateChangeException
    {
        //try to release any resources
        //but don't destroy the current state
        PlatformUtil.release();

        //stop all sound
        PlatformUtil.stop();

        // Setting quitRequested stops the loop at its next pass.
        this.unconditional = unconditional;
        this.quitRequested = true;

        //if unconditionally shutting down
        if (unconditional)
        {
            //notify the game that the app is about to exit
            this.update(3);

            try
            {
                //wait until the app has exited gracefully
                if (thread != null)
                {
                    thread.join();
                    thread = null;
                }
            }
            catch (Exception e)
            {
            }
        }
    }

    /**
     * Pause the app and suspend resources.
     */
    public void pauseApp ()
    {
        //if the app is not paused
        if (!this.paused)
        {
            //suspend the platform
            PlatformUtil.suspend();
            
            //try to release any resources
            //but don't destroy the current state
            PlatformUtil.release();

            //pause the update function
            this.update(0);
            // Mode 0 marks the paused state until resume sets mode 1.
            PlatformUtil.setMode(0);

            this.paused = true;
        }
    }

    /**
     * Start the app or resume from pause.
     * @throws MIDletStateChangeException If the start fails.
     */
    public void startApp () throws MIDletStateChangeException
    {
        //if resuming from a pause
        if (this.started && this.paused)
        {
            // The clock is reset so the time spent paused is not counted as one long frame.
            this.lastTimeMillis = System.currentTimeMillis();
            this.resumePending = true;
            
            synchronized (this)
            {
                // Checked under the lock, so a pass is queued only when the loop has stopped.
                if (this.paused && !this.runScheduled)
                {
                    this.runScheduled = true;
                    Display.getDisplay(this).callSerially(this);
                }
            }
        }
        else if (!this.started)
        {
            PlatformUtil.setBusy(true);
            synchronized (this)
            {
                if (!this.runScheduled)
                {
                    this.runScheduled = true;
                    Display.getDisplay(this).callSerially(this);
                }
            }

            // started is set only after the first pass is queued. Later startApp calls take the
            // resume branch.
            this.started = true;
        }
    }

    /**
     * Paint the current screen.
     * @param g Graphics context.
     */
    public abstract void paint (Graphics g);

    /**
     * Update the active screen and advance the scene.
     * @param ticks Elapsed tick count.
     */
    public abstract void setScreen (int ticks);

    /**
     * Handle key events for the active screen.
     * @param key Key code.
     * @param eventType Event type.
     */
    public abstract void keyEvent (int key, int eventType);

    /**
     * Handle an application state event.
     * @param scene Event id.
     */
    public abstract void update (int scene);

    /**
     * Return the menu items for the title screen.
     * @return Menu item list.
     */
	public abstract String[][] getMenuItems ();

    /**
     * Return the default text for a menu item index.
     * @param index Menu item index.
     * @return Menu text.
     */
	public abstract String getText (int index);

    /**
     * Create a new MenuScreen instance.
     * @return New MenuScreen.
     */
    public static MenuScreen newScreen ()
    {
        return new MenuScreen();
    }

    /**
     * Reset the frame timing buffers.
     */
    public final void resetTiming ()
    {
        this.lastTimeMillis = System.currentTimeMillis();
        this.frameIndex = 0;

        //for each time in the buffer
        for (int i = 0; i < 8; i++)
        {
            // Every slot is seeded with 40 ms, so the average starts at 40 until real frames
            // replace them.
            this.frameTimes[i] = 40;
        }

        //initialize the average frame time
        this.totalFrameTime = 40 * 8;
    }

    /**
     * Compute the average frame time from the sliding window buffer.
     * @return Average frame time in milliseconds.
     */
    public final int getAverageFrameTime ()
    {
        //get the current time, and the number of milliseconds that have elapsed
        long time = System.currentTimeMillis();
        int delta = (int)(time - this.lastTimeMillis);
        this.lastTimeMillis = time;

        //replace the oldest stored frame time with the newest one in the total
        this.totalFrameTime -= Math.min(this.frameTimes[this.frameIndex], 500);
        // Each frame adds at most 500 ms to the total, and removal clamps the same way. A 2000 ms
        // stall raises the average by 500 / 8 = 62.
        this.totalFrameTime += Math.min(delta, 500);
        // The raw, unclamped delta is stored and is what getLastFrameTime returns.
        this.frameTimes[this.frameIndex] = delta;

        //bitwise increment the frame index
        this.frameIndex = (this.frameIndex + 1) & (8 - 1);

        // Shifting right by 3 divides the total by the 8 slots.
        return this.totalFrameTime >> 3;
    }

    /**
     * Get the most recent frame time.
     * @return Last frame time in milliseconds.
     */
    public final int getLastFrameTime ()
    {
        // The newest entry is one slot behind frameIndex, wrapping from 0 to 7.
        int index = this.frameIndex - 1;

        //if the index is invalid
        if (index < 0)
            index = 8 - 1;

        return this.frameTimes[index];
    }

    /**
     * Set the active Displayable item.
     * @param displayable Displayable item.
     */
	public static void setDisplayable (Displayable displayable)
	{
		Display.getDisplay(instance).setCurrent(displayable);
	}
	
    /**
     * Open an external URL and request app destroy.
     * @param link URL to open.
     * @return False if the request failed with an exception.
     */
	public static boolean openUrl (String link)
	{
		// This stays true even when platformRequest returns false. Only an exception yields false.
		boolean ret = true;
		try
		{
			//launch the URL
			if (instance.platformRequest(link))
			    //exit gracefully from the app
			    instance.destroyApp(false);
		}
		catch (Exception e)
		{
			ret = false;
		}
		
		return ret;
	}
	
    /**
     * Request that the current frame be skipped.
     */
    public static void skipFrame ()
    {
    	// This is cleared after the next run pass, so it affects one tick.
    	frameSkip = true;
    }

}
