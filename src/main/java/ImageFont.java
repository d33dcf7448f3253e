import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A font drawn from a strip of equally wide glyphs; characters without a glyph use a device font.
 */
public final class ImageFont
{
    private Image image;
    /** The characters of the strip, in order. */
    private String chars;
    private Font font;
    private int glyphWidth;

    /**
     * Create the font.
     * @param image The glyph strip.
     * @param chars Its characters, in order.
     * @param font The font for the other characters.
     */
    public ImageFont (Image image, String chars, Font font)
    {
        this.image = image;
        this.chars = chars;
        this.font = font;
        // An empty character list gives width 0 instead of dividing by zero. An 80 px strip of 10
        // characters gives 8 px glyphs.
        this.glyphWidth = chars.length() == 0 ? 0 : image.getWidth() / chars.length();
    }

    /**
     * @return The line height.
     */
    public int getHeight ()
    {
        // The taller of the strip and the fallback font, so mixed lines share one height.
        return Math.max(this.chars.length() == 0 ? 0 : this.image.getHeight(), this.font.getHeight());
    }

    /**
     * @return The width of a string.
     */
    public int stringWidth (String s)
    {
        int w = 0;
        for (int i = 0; i < s.length(); i++)
            w += this.charWidth(s.charAt(i));
        return w;
    }

    private int charWidth (char c)
    {
        return this.chars.indexOf(c) >= 0 ? this.glyphWidth : this.font.charWidth(c);
    }

    /**
     * Draw a string.
     * @param g Graphics context.
     * @param s The string.
     * @param x X location.
     * @param y Y location.
     * @param anchor Anchor flags.
     */
    public void drawString (Graphics g, String s, int x, int y, int anchor)
    {
        // Glyphs and characters are drawn TOP | LEFT one by one, so the anchor is applied here.
        // Baseline anchoring is treated as top.
        if ((anchor & Graphics.HCENTER) != 0)
            x -= this.stringWidth(s) >> 1;
        else if ((anchor & Graphics.RIGHT) != 0)
            x -= this.stringWidth(s);

        if ((anchor & Graphics.BOTTOM) != 0)
            y -= this.getHeight();
        else if ((anchor & Graphics.VCENTER) != 0)
            y -= this.getHeight() >> 1;

        // Used by drawChar for characters missing from the strip.
        g.setFont(this.font);
        // clipRect only narrows the clip, so the clip is saved here and restored after each glyph.
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();

        //for each character
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            int at = this.chars.indexOf(c);
            if (at >= 0)
            {
                g.clipRect(x, y, this.glyphWidth, this.image.getHeight());
                // Shifting the strip left by at glyphs puts the wanted glyph at x, and the
                // narrowed clip hides the rest.
                g.drawImage(this.image, x - at * this.glyphWidth, y, Graphics.TOP | Graphics.LEFT);
                g.setClip(cx, cy, cw, ch);
            }
            else
                g.drawChar(c, x, y, Graphics.TOP | Graphics.LEFT);

            x += this.charWidth(c);
        }
    }
}
