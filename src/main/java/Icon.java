import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A row icon: pictures from the shared image cache for the normal, chosen and disabled states,
 * or frames shown in turn.
 */
public final class Icon
{
    /** The loaded pictures and the cache index of each resource id. */
    private static Vector images;
    /**
     * Maps each resource id to its position in images, so each id is loaded only once.
     */
    private static Hashtable indexes;
    /** Cache indexes of the icon's pictures. */
    private int[] frames;
    /** Whether the pictures are frames shown in turn. */
    private boolean animated;

    /**
     * Create an icon.
     * @param frames Cache indexes (from load).
     * @param animated True to show them in turn, false to show one per state.
     */
    public Icon (int[] frames, boolean animated)
    {
        this.frames = frames;
        this.animated = animated;
    }

    /**
     * Empty the image cache.
     */
    public static void clearCache ()
    {
        // load and getImage need this first. Indexes held by icons made earlier refer to the old
        // cache.
        images = new Vector();
        indexes = new Hashtable();
    }

    /**
     * Load images into the cache.
     * @param ids Resource ids.
     * @return Their cache indexes.
     */
    public static int[] load (int[] ids)
    {
        int[] out = new int[ids.length];

        //for each id
        for (int i = 0; i < ids.length; i++)
        {
            Integer key = new Integer(ids[i]);
            Integer index = (Integer)indexes.get(key);
            if (index == null)
            {
                // The size before the add is the position the new image takes.
                index = new Integer(images.size());
                images.addElement(PlatformUtil.loadImage(ids[i]));
                indexes.put(key, index);
            }
            out[i] = index.intValue();
        }

        return out;
    }

    /**
     * Get an image through the cache.
     * @param id Resource id.
     * @return The image.
     */
    public static Image getImage (int id)
    {
        return (Image)images.elementAt(load(new int[] { id })[0]);
    }

    private Image image (int state, int time)
    {
        // Animated icons ignore the state and change frame every 100 ms; with 3 frames, 250 ms
        // shows frame 2. Other icons need a picture for each state they are drawn in.
        return (Image)images.elementAt(this.frames[this.animated ? (time / 100) % this.frames.length : state]);
    }

    /**
     * @return The icon's width.
     */
    public int getWidth ()
    {
        // Measured from the first picture.
        return this.image(0, 0).getWidth();
    }

    /**
     * @return The icon's height.
     */
    public int getHeight ()
    {
        return this.image(0, 0).getHeight();
    }

    /**
     * Draw the icon.
     * @param g Graphics context.
     * @param x Left.
     * @param y Top.
     * @param state 0 normal, 1 chosen, 2 disabled.
     * @param time Time shown (ms).
     */
    public void draw (Graphics g, int x, int y, int state, int time)
    {
        g.drawImage(this.image(state, time), x, y, Graphics.TOP | Graphics.LEFT);
    }
}
