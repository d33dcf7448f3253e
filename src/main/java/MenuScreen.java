import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A screen of rows (menu rows, option rows, texts and pictures) under a header, with two softkeys.
 */
public final class MenuScreen
{
    /** The chosen row (-1 when no row can be chosen). */
    public int selected;
    /** The laid-out height. */
    public int height;
    /** The colour of the chosen row's bar. */
    public int barColour = 0xFFCC66;
    /** The result waiting for update: {0, softkey} or {1, row id}. */
    private static int[] result;
    private boolean fill;
    private int anchor;
    private String header;
    private Image headerImage;
    private int headerAnchor;
    /** Row type (-1 empty, 0 chosen by the player, 1 text), text, id, pictures, icon. */
    private int[] types;
    private String[] texts;
    private int[] ids;
    private Image[][] images;
    private Icon[] icons;
    /** The choices and chosen value of option rows. */
    private String[][] choices;
    private int[] values;
    private String[][] lines;
    private int[] heights;
    private int[] softKeys = { -1, -1 };
    private Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    private int width;
    private int content;
    private int top;
    private int time;

    /**
     * Set the layout.
     * @param fill Not 0 to fill the height given to setSize.
     * @param rows Number of rows.
     * @param anchor 1 centres the rows across, 2 centres them down.
     */
    public void setLayout (int fill, int rows, int anchor)
    {
        this.fill = fill != 0;
        this.anchor = anchor;
        this.types = new int[rows];
        this.texts = new String[rows];
        this.ids = new int[rows];
        this.images = new Image[rows][];
        this.icons = new Icon[rows];
        this.choices = new String[rows][];
        this.values = new int[rows];
        this.lines = new String[rows][];
        this.heights = new int[rows];

        //every row starts empty
        for (int i = 0; i < rows; i++)
            this.types[i] = -1;
    }

    /**
     * Set the header.
     * @param text Header text.
     * @param img Header picture, or null.
     * @param anchor 1 centres it.
     */
    public void setHeader (String text, Image img, int anchor)
    {
        this.header = text;
        this.headerImage = img;
        this.headerAnchor = anchor;
    }

    /**
     * Set a row of text and pictures.
     * @param row Row index.
     * @param type 0 a row to choose, 1 text.
     * @param text Row text, where the two characters \n break the line.
     * @param imgs Pictures drawn side by side, or null.
     * @param id Id reported when the row is chosen.
     */
    public void addItem (int row, int type, String text, Image[] imgs, int id)
    {
        this.set(row, type, text, imgs, null, id);
    }

    /**
     * Set a row of text with an icon.
     */
    public void addItem (int row, int type, String text, Icon icon, int id)
    {
        this.set(row, type, text, null, icon, id);
    }

    /**
     * Set an option row: choosing it moves to the next choice.
     */
    public void addOption (int row, String label, Icon icon, String[] choices, Image[] imgs, int id)
    {
        this.set(row, 0, label, imgs, icon, id);
        this.choices[row] = choices;
    }

    private void set (int row, int type, String text, Image[] imgs, Icon icon, int id)
    {
        this.types[row] = type;
        this.texts[row] = text;
        this.images[row] = imgs;
        this.icons[row] = icon;
        this.ids[row] = id;
    }

    /**
     * @return The chosen value of an option row.
     */
    public int getValue (int row)
    {
        return this.values[row];
    }

    /**
     * Set the chosen value of an option row.
     */
    public void setValue (int row, int value)
    {
        this.values[row] = value;
    }

    /**
     * Put a softkey on a side while this screen is shown.
     * @param id Softkey id.
     * @param side 0 left, 1 right.
     */
    public void setSoftKey (int id, int side)
    {
        this.softKeys[side] = id;
    }

    /**
     * Set the font.
     */
    public void setFont (Font f)
    {
        this.font = f;
    }

    /**
     * Lay the rows out.
     * @param w Width.
     * @param h Height available.
     */
    public void setSize (int w, int h)
    {
        this.width = w;
        // The header takes a line plus 6 px; without one, 2 px of margin remain.
        this.content = this.header != null ? this.font.getHeight() + 6 : 2;

        //for each row
        for (int row = 0; row < this.types.length; row++)
        {
            if (this.types[row] == -1)
                continue;

            int iconWidth = this.icons[row] != null ? this.icons[row].getWidth() + 4 : 0;
            // Four pixels of margin on each side, and an icon takes its width plus a 4 px gap.
            this.lines[row] = this.texts[row] == null ? new String[0] : wrapText(this.texts[row], this.font, w - 8 - iconWidth);
            int height = this.lines[row].length * this.font.getHeight();
            if (this.icons[row] != null)
                height = Math.max(height, this.icons[row].getHeight());

            //for each picture
            for (int i = 0; this.images[row] != null && i < this.images[row].length; i++)
                height = Math.max(height, this.images[row][i] == null ? 0 : this.images[row][i].getHeight());

            // Two pixels above and below each row; paint draws its content at cy + 2.
            this.heights[row] = height + 4;
            this.content += this.heights[row];
        }

        // Without fill the screen shrinks to its content, but never grows past h.
        this.height = this.fill ? h : Math.min(h, this.content);
    }

    /**
     * Make this the shown screen: choose the first row and show the softkeys.
     */
    public void reset ()
    {
        this.selected = -1;
        // With selected at -1, move(1) starts looking at row 0.
        this.move(1);
        // Set after move, so a newly shown screen starts at its head.
        this.top = 0;
        this.time = 0;
        // A result left from the previous screen is not reported.
        result = null;
        PlatformUtil.resetState();

        //for each side
        for (int side = 0; side < 2; side++)
            if (this.softKeys[side] != -1)
                PlatformUtil.clearKey(this.softKeys[side], 0);
    }

    /**
     * Take a key: up and down move, fire and the select softkey (0) choose, other softkeys report.
     * @param key Key code, or the softkey id with type 3.
     * @param type 0 press, 1 repeat, 3 softkey.
     */
    public void keyEvent (int key, int type)
    {
        // Softkey 0 acts like fire. Repeats still move but never choose.
        int action = type == 3 ? (key == 0 ? Canvas.KEY_NUM5 : 0) : PlatformUtil.mapKey(key);
        if (type == 3 && key != 0)
            result = new int[] { 0, key };
        else if (action == Canvas.KEY_NUM2 || action == Canvas.KEY_NUM8)
            this.move(action == Canvas.KEY_NUM2 ? -1 : 1);
        else if (action == Canvas.KEY_NUM5 && type != 1)
        {
            if (this.selected >= 0)
            {
                if (this.choices[this.selected] != null)
                    this.values[this.selected] = (this.values[this.selected] + 1) % this.choices[this.selected].length;
                result = new int[] { 1, this.ids[this.selected] };
            }
            else if (this.softKeys[0] != -1)
                result = new int[] { 0, this.softKeys[0] };
        }
    }

    /**
     * Choose the next row to choose in a direction, or scroll a screen that has none.
     */
    private void move (int step)
    {
        int n = this.types.length;

        //for each other row in the direction
        for (int i = 1; i <= n; i++)
        {
            // The double modulo keeps the index positive going up: selected 0 with 5 rows gives 4.
            // The last pass returns to the same row.
            int row = (((this.selected + step * i) % n) + n) % n;
            if (this.types[row] == 0)
            {
                this.selected = row;
                int y = this.rowTop(row);
                // Scrolls only as far as needed to show the whole row: down until its bottom is
                // visible, or up to its top.
                this.top = Math.min(y, Math.max(this.top, y + this.heights[row] - this.height));
                return;
            }
        }

        // max is applied last, so content shorter than the screen scrolls to 0.
        this.top = Math.max(0, Math.min(this.content - this.height, this.top + step * this.font.getHeight()));
    }

    private int rowTop (int row)
    {
        // Counts back from the end. Empty rows keep height 0, and the header is part of content.
        int y = this.content;
        while (row < this.heights.length)
            y -= this.heights[row++];
        return y;
    }

    /**
     * Advance the screen.
     * @param delta Time passed (ms).
     * @return null, {0, softkey} or {1, row id}.
     */
    public int[] update (int delta)
    {
        this.time += delta;
        // result is static, shared by all screens and reported by one update only.
        int[] r = result;
        result = null;
        return r;
    }

    /**
     * Draw the screen.
     */
    public void paint (Graphics g, int x, int y)
    {
        g.setClip(x, y, this.width, this.height);
        g.setColor(0xFFFFFF);
        g.fillRect(x, y, this.width, this.height);
        g.setColor(0x66390D);
        g.drawRect(x, y, this.width - 1, this.height - 1);
        g.setFont(this.font);
        int fh = this.font.getHeight();
        int cy = y + 2 - this.top;

        //draw the header
        if (this.header != null)
        {
            if (this.headerImage != null)
                g.drawImage(this.headerImage, x + 2, cy, Graphics.TOP | Graphics.LEFT);
            text(g, this.header, x + 4, cy, this.width - 8, this.headerAnchor);
            cy += fh + 4;
        }

        //centre the rows down
        if ((this.anchor & 2) != 0 && this.content < this.height)
            cy += (this.height - this.content) >> 1;

        //for each row
        for (int row = 0; row < this.types.length; row++)
        {
            if (this.types[row] == -1)
                continue;

            int tx = x + 4;
            if (row == this.selected)
            {
                g.setColor(this.barColour);
                g.fillRect(x + 2, cy, this.width - 4, this.heights[row]);
            }

            if (this.icons[row] != null)
            {
                this.icons[row].draw(g, tx, cy + 2, row == this.selected ? 1 : 0, this.time);
                tx += this.icons[row].getWidth() + 4;
            }

            if (this.images[row] != null)
            {
                int n = this.images[row].length;
                for (int i = 0; i < n; i++)
                    if (this.images[row][i] != null)
                        g.drawImage(this.images[row][i], x + (this.width * (2 * i + 1)) / (2 * n), cy + 2, Graphics.TOP | Graphics.HCENTER);
            }

            g.setColor(0x000000);
            for (int i = 0; i < this.lines[row].length; i++)
                text(g, this.lines[row][i], tx, cy + 2 + i * fh, x + this.width - 4 - tx, this.anchor);

            if (this.choices[row] != null)
                g.drawString(this.choices[row][this.values[row]], x + this.width - 4, cy + 2, Graphics.TOP | Graphics.RIGHT);

            cy += this.heights[row];
        }
    }

    private static void text (Graphics g, String s, int x, int y, int w, int anchor)
    {
        if ((anchor & 1) != 0)
            g.drawString(s, x + (w >> 1), y, Graphics.TOP | Graphics.HCENTER);
        else
            g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Wrap a text to a width; the two characters \n break the line.
     * @param text The text.
     * @param font A Font or an ImageFont.
     * @param width The width.
     * @return The lines.
     */
    public static String[] wrapText (String text, Object font, int width)
    {
        Vector out = new Vector();
        int from = 0;
        int end;

        //for each part between breaks
        do
        {
            // Looks for the two characters backslash and n, not a newline.
            end = text.indexOf("\\n", from);
            String[] words = PlatformUtil.split(text.substring(from, end < 0 ? text.length() : end), ' ');
            String line = "";

            //for each word
            for (int i = 0; i < words.length; i++)
            {
                String next = line.length() == 0 ? words[i] : line + " " + words[i];
                int w = font instanceof Font ? ((Font)font).stringWidth(next) : ((ImageFont)font).stringWidth(next);
                // A word wider than the line is still kept, alone on its own line.
                if (w > width && line.length() > 0)
                {
                    out.addElement(line);
                    next = words[i];
                }
                line = next;
            }

            out.addElement(line);
            // Skips both characters of the break. After the last part end is -1, which ends the
            // loop.
            from = end + 2;
        }
        while (end >= 0);

        String[] result = new String[out.size()];
        out.copyInto(result);
        return result;
    }

    /**
     * Drop a key result that waits for the next update (the midlet is paused).
     */
    public static void dropResult ()
    {
        result = null;
    }

    /**
     * Fill from y to the bottom with a gradient between two colours.
     * @param g Graphics context.
     * @param y Top.
     * @param c1 Colour at the top.
     * @param c2 Colour at the bottom.
     * @param step Height of each band.
     */
    public static void fillGradient (Graphics g, int y, int c1, int c2, int step)
    {
        int w = PlatformUtil.screenWidth();
        int h = PlatformUtil.screenHeight();

        //for each band
        for (int by = y; by < h; by += step)
        {
            // t runs from 0 at y toward 256 at the bottom. The loop runs only while by < h, so h -
            // y is never zero.
            int t = ((by - y) << 8) / (h - y);
            int c = 0;
            for (int s = 0; s <= 16; s += 8)
                c |= ((((c1 >> s) & 255) * (256 - t) + ((c2 >> s) & 255) * t) >> 8) << s;
            g.setColor(c);
            g.fillRect(0, by, w, step);
        }
    }

    /**
     * Draw a progress bar across the middle of the screen.
     * @param g Graphics context.
     * @param percent 0 to 100.
     * @param frame True to draw its frame.
     */
    public static void drawProgress (Graphics g, int percent, boolean frame)
    {
        int w = PlatformUtil.screenWidth() * 2 / 3;
        int x = (PlatformUtil.screenWidth() - w) >> 1;
        int y = PlatformUtil.screenHeight() >> 1;
        g.setColor(0x66390D);
        if (frame)
            g.drawRect(x - 2, y - 2, w + 3, 11);
        // A 100 px bar at 50 percent fills 50 px.
        g.fillRect(x, y, (w * percent) / 100, 8);
    }
}
