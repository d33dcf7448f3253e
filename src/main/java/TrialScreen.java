import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Handles the trial state flow (trial started/expired).
 */
public final class TrialScreen implements Runnable
{
    /** Current UI state (0=started, 1=expired). */
    private int state = -1;
    /** Pending state change to apply on update. */
    private int pendingState = -1;
    /** URL opened from the trial screen. */
    private String exitUrl;
    /** Elapsed time tracked for the time-limited trial mode (ms). */
    private int elapsed;
    /** Trial time limit in ms (0 disables time limit). */
    private int timeLimit;
    /** Whether time-based trial tracking is active. */
    private boolean timing;
    /** Current launch count from persistence. */
    private int launchCount;
    /** Max launch count before expiry (0 disables). */
    private int maxLaunches;
    /** Static images used for the trial screen artwork. */
    private static Image[] images;
    /** Wrapped header text lines. */
    private static String[] lines;
    /** Secondary title text (may be null). */
    private static String footer;
    /** Message title for the current state. */
    private static String title;
    /** Message body for the current state. */
    private static String detail;
    /** Animation time accumulator (ms). */
    private static int animTime = 0;
    /** Pending key event code for update processing. */
    private int pendingKey = -1;
    /** Whether resources are currently loaded. */
    private boolean active = false;
    /** Whether the user requested to quit. */
    private boolean quitRequested = false;
    /** Bold font reference. */
    private static Font boldFont;
    /** Plain font reference. */
    private static Font plainFont;
    /** Custom image font when available. */
    public static ImageFont customFont;

    /**
     * Create the trial screen and evaluate trial counters from persistence.
     */
    public TrialScreen ()
    {
        // Fonts must exist before any state loads, because loadState wraps the header with
        // customFont or boldFont.
        initFonts();

        //get the exit url
        this.exitUrl = PlatformUtil.getConfig(10);

        //get the time limit
        String val;
        // Config 11 is in seconds and is kept in ms, so "30" gives 30000. With no value it stays
        // 0, which tick treats as no time limit.
        if ((val = PlatformUtil.getConfig(11)) != null)
            this.timeLimit = Integer.parseInt(val) * 1000;

        //get launch count
        if ((val = PlatformUtil.getConfig(12)) != null)
        {
            // A limit of 0 skips the launch record entirely, so launches are neither read nor
            // counted.
            this.maxLaunches = Integer.parseInt(val);
            if (this.maxLaunches != 0)
            {
                //get the launch count
                byte[] data;
                // The count sits in the first byte of record "pc". With no record, a fresh
                // one-byte buffer is used, so the first launch counts as 1.
                if ((data = PlatformUtil.readRecord("pc")) != null)
                    this.launchCount = data[0];
                else
                    data = new byte[1];

                //increase
                this.launchCount++;
                // Only the low 8 bits of the count are written back.
                data[0] = (byte)this.launchCount;

                //save
                PlatformUtil.setStoreOpen(false);
                // The record is saved on every construction, before the expiry check. With
                // maxLaunches 3, launches 1 to 3 pass, and the fourth reads 3, stores 4 and
                // expires.
                PlatformUtil.writeRecord("pc", data, 1);

                //check if expired
                if (this.launchCount > this.maxLaunches)
                    this.pendingState = 1;
            }
        }
    }

    /**
     * Handle menu commands for the trial screen.
     * @param cmd Command id.
     * @return True if handled.
     */
    public final boolean handleCommand (int cmd)
    {
        // Command 2 is always reported as not handled.
        if (cmd == 2)
            return false;

        // Restart: elapsed is cleared and state 0 is queued, so the started-state resources reload
        // on the next update. Past the launch limit the expired state is queued instead.
        if (cmd == 3)
        {
            this.elapsed = 0;
            this.pendingState = (this.maxLaunches != 0 && this.launchCount > this.maxLaunches) ? 1 : 0;
            return true;
        }

        // Command 4 stops timing and opens the URL, but still reports the command as not handled.
        if (cmd == 4)
        {
            //stop the countdown
            this.timing = false;

            //go to the exit URL
            openUrl();
        }

        return false;
    }

    /**
     * Update the trial screen and handle user input.
     * @param delta Delta time (ms).
     * @return Scene action result.
     */
    public final int update (int delta)
    {
        // 0 stays on this screen, 4 goes on from the started state, and 3 exits or goes back.
        int ret = 0;

        //if a state change is pending
        this.applyPendingState();

        //if a screen is currently active
        if (this.active)
        {
            //update the animation clock
            addAnimTime(delta);

            // Keys are stored by keyEvent and acted on here, at most one per update. The stored
            // key is cleared even when it matches no branch.
            if (this.pendingKey != -1)
            {
                //if select is pressed
                if (this.pendingKey == 19)
                {
                    //if in started state
                    if (this.state == 0)
                    {
                        //start the countdown
                        this.timing = true;
                        // Only the started state restarts the countdown from zero. Select in any
                        // state leaves for the menu.
                        this.elapsed = 0;
                    }

                    //go to the main menu
                    ret = 4;
                }
                //if the link key is pressed
                else if (this.pendingKey == 24)
                    openUrl();
                //if back is pressed
                else if (this.pendingKey == 13)
                {
                    //stop the countdown
                    this.timing = false;

                    //go to the main menu
                    ret = 3;
                }
                //if exit is pressed
                else if (this.pendingKey == 6)
                {
                    //stop the countdown
                    this.timing = false;

                    //exit from the midlet
                    ret = 3;
                    // Once set, this flag makes every later update call raise the midlet's quit
                    // flag again.
                    this.quitRequested = true;
                }
            }

            //clear the previous key event
            this.pendingKey = -1;
        }

        //if a state change occurred
        if (ret != 0)
        {
            //reset the screen state
            this.state = -1;

            //release any resources
            PlatformUtil.resetState();
            
            // After leaving, state is -1, and nothing is drawn until a new pendingState is
            // applied.
            if (this.active)
                this.clearResources();
        }

        //if the user requested to exit
        if (quitRequested)
            ((BaseMidlet)BaseMidlet.getInstance()).quitRequested = true;

        return ret;
    }

    /**
     * Paint the trial screen.
     * @param g Graphics context.
     */
    public final void paint (Graphics g)
    {
        //if the screen is active
        if (this.active)
            this.drawScreen(g);
    }

    /**
     * Handle key events for the trial screen.
     * @param key Key code.
     * @param type Key event type.
     */
    public final void keyEvent (int key, int type)
    {
        //store the key for the next update
        if (type == 3)
            this.pendingKey = key;
        else if (type == 0)
        {
            //get the mapped action
            int action = PlatformUtil.mapKey(key);

            //if fire is used
            if (action == 53)
            {
                //if in the first state
                if (this.state == 0)
                    this.pendingKey = 19;
                //if in the second state
                else if (this.state == 1)
                    this.pendingKey = 24;
            }
        }
    }

    /**
     * Background thread for trial timing (no-op).
     */
    public final void run ()
    {
        //the trial screen does not update in the background
    }

    /**
     * Tick the trial countdown timer.
     * @param delta Delta time (ms).
     */
    public final void tick (int delta)
    {
        //if the countdown is running
        if (this.timing && this.timeLimit != 0)
        {
            //increase the elapsed time
            this.elapsed += delta;

            //if the time is up
            if (this.elapsed > this.timeLimit)
            {
                //move to the ended state
                this.pendingState = 1;
                // The state switch happens on the next update, not here. Event 5 is sent to the
                // midlet before the expired resources load.
                this.elapsed = 0;

                //stop the countdown
                this.timing = false;

                //notify the midlet
                BaseMidlet.getInstance().update(5);
            }
        }
    }

    /**
     * Get help text for the trial screen.
     * @return Help text string.
     */
    public final String getHelpText ()
    {
        return PlatformUtil.getString(235);
    }

    /**
     * Draw the current trial state.
     * @param g Graphics context.
     */
    private final void drawScreen (Graphics g)
    {
        int w = PlatformUtil.screenWidth();
        int h = PlatformUtil.screenHeight();

        // Line height follows the font drawText will actually use: the image font when loaded,
        // otherwise bold.
        int charHeight;

        //get the character height
        if (customFont != null)
            charHeight = customFont.getHeight();
        else
            charHeight = boldFont.getHeight();

        g.setFont(boldFont);

        // oy is the top of the message box: the header height plus 4 px. For example, 2 lines of
        // 14 px give 32.
        int oy = (charHeight * lines.length) + 4;

        //clear the screen
        g.setColor(0x000000);
        g.fillRect(0, 0, w, h);

        //draw the screen background
        g.setColor(0x555555);
        // Image 0 fills the whole screen.
        drawNinePatch(g, images[0], 0, 0, w, h, Graphics.TOP | Graphics.LEFT);

        //draw the screen lines
        if (lines != null)
        {
            //for each line
            for (int i = 0; i < lines.length; i++)
            {
                //draw the character string
                drawText(g, lines[i], (w >> 1), (2 * (3 - lines.length)) + (i * (charHeight + 2)),
                        Graphics.HCENTER | Graphics.TOP);
            }
        }

        //draw the message box
        g.setFont(plainFont);
        // The message box is inset 12 px on each side.
        int boxWidth = w - 24;
        // The box runs from oy down to the bottom margin.
        drawNinePatch(g, images[1], (w >> 1), oy, boxWidth, (h - oy) - PlatformUtil.getMargin(),
                Graphics.HCENTER | Graphics.TOP);

        //get the information box coordinates
        int hpad = images[1].getWidth() / 9;
        // Tiles are as tall as the image. iy, the bottom of the info box, sits 3/4 of a tile above
        // the bottom margin. With h 320, margin 10 and a 16 px image, iy = 310 - 12 = 298.
        int vpad = images[1].getHeight();
        int iy = (h - PlatformUtil.getMargin()) - (vpad - (vpad >> 2));

        //get the width
        int iw = boxWidth - ((hpad << 1) - (hpad >> 1));

        //get the height
        int ih = (images[2].getHeight() << 1) > (charHeight + 2) ? (images[2].getHeight() << 1) : (charHeight + 2);

        //draw the information box
        drawNinePatch(g, images[2], (w >> 1), iy, iw, ih, Graphics.BOTTOM | Graphics.HCENTER);

        //get how far the detail exceeds the visible width
        int dw = (customFont != null) ? customFont.stringWidth(detail) : plainFont.stringWidth(detail);
        // overflow is how far the detail text exceeds the info box width minus 8 px of padding.
        int overflow = dw - (iw - 8);
        // The scroll offset advances 8 px per second. Even passes move left and odd passes move
        // back. With overflow 40, dx reaches 40 at 5 s and returns to 0 at 10 s.
        int dx = 0;
        // va centres one text line vertically inside the info box.
        int va = (ih - charHeight) >> 1;

        //get the top of the information box
        int cy = iy - ih;

        //if the detail is too long to draw
        if (overflow > 0)
        {
            //get the offset
            int off = (animTime * 8) / 1000;

            //scroll back and forth
            if (((off / overflow) % 2) == 0)
                dx = off % overflow;
            else
                dx = overflow - (off % overflow);

            //set the clipping region
            g.setClip((w - (iw - 8)) >> 1, cy, iw - 8, ih);

            //draw the scrolling detail
            drawText(g, detail, ((w - (iw - 8)) >> 1) - dx, cy + va, Graphics.TOP | Graphics.LEFT);

            //clean the clipping region
            g.setClip(0, 0, PlatformUtil.screenWidth(), PlatformUtil.screenHeight());
        }
        else
            drawText(g, detail, (w >> 1), cy + va, Graphics.HCENTER | Graphics.TOP);

        //draw a message title
        cy--;
        // After cy--, the title's bottom sits 1 px above the info box.
        drawText(g, title, (w >> 1), cy, Graphics.HCENTER | Graphics.BOTTOM);

        //adjust the y offset
        int ty = cy - (charHeight + 1);

        // The footer is set only in the expired state.
        if (footer != null)
        {
            g.setFont(plainFont);

            //draw the second title
            drawText(g, footer, (w >> 1), ty, Graphics.HCENTER | Graphics.BOTTOM);
        }

        //draw the state icon
        g.drawImage(images[3], (w >> 1), oy + ((ty - charHeight - oy) >> 1), Graphics.HCENTER | Graphics.VCENTER);
    }

    /**
     * Load resources and labels for the current trial state.
     * @param state Trial state to activate.
     */
    private void loadState (int state)
    {
        //intialize the image array
        images = new Image[4];

        //load the screen background and message box images
        images[0] = PlatformUtil.loadImage(131078);
        // Images 0 to 2 are the same for both states. Only images[3] depends on the state.
        images[1] = PlatformUtil.loadImage(131079);
        images[2] = PlatformUtil.loadImage(131080);

        //reset the timer
        animTime = 0;

        //set the header
        try
        {
            //if a custom font exists
            if (customFont != null)
                lines = MenuScreen.wrapText(PlatformUtil.getString(2), customFont, PlatformUtil.screenWidth() - 8);
            else
                lines = MenuScreen.wrapText(PlatformUtil.getString(2), boldFont, PlatformUtil.screenWidth() - 8);
        }
        catch (Exception e)
        {
        }

        //switch the state
        switch (state)
        {
            //trial started
            case 0:
                //clear the message
                footer = null;
                title = PlatformUtil.getString(171);
                // timeLimit is converted back to whole seconds for the message.
                detail = PlatformUtil.format(PlatformUtil.getString(179), new String[] { "" + (this.timeLimit / 1000) });

                //load the state icon
                images[3] = PlatformUtil.loadImage(131077);

                //set the soft keys
                try
                {
                    // The started state binds select (19) and exit (6). These are the keys update
                    // reacts to in this state.
                    PlatformUtil.bindKey(19, 166, null, 0);
                    PlatformUtil.bindKey(6, 160, null, 3);
                }
                catch (Exception e)
                {
                }

                // Both keys are cleared right after binding.
                PlatformUtil.clearKey(19, 0);
                PlatformUtil.clearKey(6, 0);
                break;

            //trial expired
            case 1:
                footer = PlatformUtil.getString(171);
                title = PlatformUtil.getString(230);
                detail = PlatformUtil.getString(232);

                //load the state icon
                images[3] = PlatformUtil.loadImage(131076);

                //set the soft keys
                try
                {
                    // The expired state binds the link key (24) and back (13) instead.
                    PlatformUtil.bindKey(24, 176, null, 0);
                    PlatformUtil.bindKey(13, 165, null, 2);
                }
                catch (Exception e)
                {
                }

                // Both keys are cleared right after binding, as in the started state.
                PlatformUtil.clearKey(24, 0);
                PlatformUtil.clearKey(13, 0);
                break;
        }

        //set the active state
        this.active = true;
    }

    /**
     * Draw a nine-patch image with optional anchoring.
     * @param g Graphics context.
     * @param img Nine-patch image.
     * @param x X location.
     * @param y Y location.
     * @param width Target width.
     * @param height Target height.
     * @param anchor Anchor flags.
     */
    private final void drawNinePatch (Graphics g, Image img, int x, int y, int width, int height, int anchor)
    {
        //make sure the image exists
        if (img != null)
        {
            //determine the drawing position
            int dx = x;
            // The anchor flags are resolved into a top-left origin before tiling.
            int dy = y;

            //get the dimensions of the image
            int hpad = img.getWidth() / 9;
            // The image is a strip of 9 equal tiles, each hpad wide and the full image height.
            // drawTile selects one by shifting the image left by index * hpad.
            int vpad = img.getHeight();

            //if the anchor is right
            if ((anchor & Graphics.RIGHT) != 0)
                dx -= width;
            //if the anchor is centered
            else if ((anchor & Graphics.HCENTER) != 0)
                dx -= width >> 1;

            //if the anchor is bottom
            if ((anchor & Graphics.BOTTOM) != 0)
                dy -= height;
            //if the anchor is centered
            if ((anchor & Graphics.VCENTER) != 0)
                dy -= height >> 1;

            //determine ending patch positions
            int ex = dx + width - hpad;
            // ex and ey are the left and top edges of the right and bottom corner tiles.
            int ey = dy + height - vpad;

            //draw the four corners
            drawTile(g, img, dx, dy, hpad, vpad, hpad, vpad, 0);
            // Tile indices are: 0 to 3 for the corners (TL, TR, BL, BR), 4 and 5 for left and
            // right, 6 and 7 for top and bottom, and 8 for the centre. Every drawTile leaves its
            // clip in place, so the clip is reset to the full screen at the end.
            drawTile(g, img, ex, dy, hpad, vpad, hpad, vpad, 1);
            drawTile(g, img, dx, ey, hpad, vpad, hpad, vpad, 2);
            drawTile(g, img, ex, ey, hpad, vpad, hpad, vpad, 3);

            //for each column between the corners
            int tx = dx + hpad;
            // Full tiles are drawn while another full tile fits before ex. With width 50 and hpad
            // 8, columns start at 8, 16, 24 and 32, and a 2 px remainder at 40 meets the right
            // corner at 42.
            while (tx < ex - hpad)
            {
                //draw the top and bottom patches
                drawTile(g, img, tx, dy, hpad, vpad, hpad, vpad, 6);
                drawTile(g, img, tx, ey, hpad, vpad, hpad, vpad, 7);

                //update the x position
                tx += hpad;
            }

            //get the width of the last column
            int lastWidth = ex - tx;

            //draw the last top and bottom tiles
            drawTile(g, img, tx, dy, hpad, vpad, lastWidth, vpad, 6);
            // The remainder column is clipped to lastWidth. The centre rows reuse the same width.
            drawTile(g, img, tx, ey, hpad, vpad, lastWidth, vpad, 7);

            //for each row between the corners
            int ty = dy + vpad;
            // Rows are one full image height each. The final partial row is clipped to lastHeight
            // below.
            while (ty < ey - vpad)
            {
                //reset the x position
                int lx = dx + hpad;

                //draw the left and right patches
                drawTile(g, img, dx, ty, hpad, vpad, hpad, vpad, 4);
                drawTile(g, img, ex, ty, hpad, vpad, hpad, vpad, 5);

                while (lx < ex - hpad)
                {
                    //draw the horizontal center
                    drawTile(g, img, lx, ty, hpad, vpad, hpad, vpad, 8);

                    //update the x position
                    lx += hpad;
                }

                //draw the last center tile
                drawTile(g, img, lx, ty, hpad, vpad, lastWidth, vpad, 8);

                //update the y position
                ty += vpad;
            }

            //reset the x position
            int lx = dx + hpad;

            //get the height of the last row
            int lastHeight = ey - ty;

            //draw the last left and right tiles
            drawTile(g, img, dx, ty, hpad, vpad, hpad, lastHeight, 4);
            // The last row repeats the row pattern with its height clipped to lastHeight.
            drawTile(g, img, ex, ty, hpad, vpad, hpad, lastHeight, 5);

            while (lx < ex - hpad)
            {
                //draw the horizontal center
                drawTile(g, img, lx, ty, hpad, vpad, hpad, lastHeight, 8);

                //update the x position
                lx += hpad;
            }

            //draw the last center tile
            drawTile(g, img, lx, ty, hpad, vpad, lastWidth, lastHeight, 8);

            //reset the clipping region
            g.setClip(0, 0, PlatformUtil.screenWidth(), PlatformUtil.screenHeight());
        }
    }

    /**
     * Draw a tile from a nine-patch image.
     * @param g Graphics context.
     * @param img Source image.
     * @param x X location.
     * @param y Y location.
     * @param iw Full tile width.
     * @param ih Full tile height.
     * @param dw Draw width.
     * @param dh Draw height.
     * @param type Tile index.
     */
    private static void drawTile (Graphics g, Image img, int x, int y, int iw, int ih, int dw, int dh, int type)
    {
        //set the clipping region
        g.setClip(x, y, dw < iw ? dw : iw, dh < ih ? dh : ih);

        //draw the tile
        g.drawImage(img, x - (type * iw), y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Advance the animation timer.
     * @param delta Delta time (ms).
     */
    private static void addAnimTime (int delta)
    {
        // animTime is reset only by loadState, so the scroll position restarts with each state.
        animTime += delta;
    }

    /**
     * Release loaded resources and strings.
     */
    private void clearResources ()
    {
        //disable the active flag
        this.active = false;

        //release any resources
        lines = null;
        footer = null;
        title = null;
        detail = null;
        // paint draws only while active, and active is cleared above before these are released.
        images = null;
    }

    /**
     * Get the scene type for the trial screen.
     * @return Scene id 4.
     */
    public final int getSceneId ()
    {
        return 4;
    }

    /**
     * Apply a pending state change and load new resources.
     */
    private void applyPendingState ()
    {
        //if a pending state exists
        if (this.pendingState != -1)
        {
            //clear the current state
            this.clearResources();

            //release any resources
            PlatformUtil.resetState();

            //set the new state and load its resources
            this.state = this.pendingState;
            // Old resources are released before loading, and loadState sets active again.
            this.loadState(this.state);

            //clear the pending state flag
            this.pendingState = -1;
        }
    }

    /**
     * Open the configured URL and request application exit.
     */
    private void openUrl ()
    {
        //stop all sound
        PlatformUtil.stop();

        //launch the exit url
        BaseMidlet.openUrl(this.exitUrl);
    }

    /**
     * Initialize fonts and optional bitmap font.
     */
    private static void initFonts ()
    {
        //create the fonts
        boldFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        plainFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        
        // Any failure while loading the image font leaves customFont null. drawText then falls
        // back to device fonts.
        try
        {
            //load the bitmap font just in case
            Image img = PlatformUtil.loadImage(131081);
            customFont = new ImageFont(img, PlatformUtil.loadString(131082), plainFont);
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Draw text using a custom font when available.
     * @param g Graphics context.
     * @param text Text to draw.
     * @param x X location.
     * @param y Y location.
     * @param anchor Anchor flags.
     */
    private static void drawText (Graphics g, String text, int x, int y, int anchor)
    {
        //if a custom font exists
        if (customFont != null)
            customFont.drawString(g, text, x, y, anchor);
        else
            g.drawString(text, x, y, anchor);
    }
}
