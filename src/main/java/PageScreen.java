import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Pages of a title, a picture and a text, shown one after another.
 */
public final class PageScreen
{
    private static String[] titles;
    private static String[] notes;
    private static String[] texts;
    private static Image[] images;
    private static int page;
    private static MenuScreen screen;

    /**
     * Set the pages and show the first; all null to clear them.
     * @param t Titles.
     * @param n Notes added under the texts, or null.
     * @param x Texts.
     * @param i Pictures.
     */
    public static void setPages (String[] t, String[] n, String[] x, Image[] i)
    {
        titles = t;
        notes = n;
        texts = x;
        images = i;
        page = 0;
        // With null pages the screen stays null, so update, keyEvent and paint must not be called
        // until pages are set again.
        screen = null;
        if (t != null)
            show();
    }

    private static void show ()
    {
        screen = new MenuScreen();
        screen.setLayout(1, 2, 1);
        screen.setHeader(titles[page], null, 1);
        screen.addItem(0, 1, null, new Image[] { images[page] }, -1);
        // Notes, when given, need an entry for every page, since they are indexed by the same page
        // number as the texts.
        screen.addItem(1, 1, texts[page] + (notes != null ? "\\n" + notes[page] : ""), (Image[])null, -1);
        screen.setSoftKey(1, 0);
        screen.setSoftKey(5, 1);
        screen.setSize(PlatformUtil.screenWidth(), PlatformUtil.screenHeight() - PlatformUtil.getMargin());
        screen.reset();
    }

    /**
     * Advance the pages.
     * @return 0 showing, 1 all pages seen, 2 back.
     */
    public static int update (int step)
    {
        int[] r = screen.update(step);
        if (r == null)
            return 0;
        // Id 5 is the softkey bound on the right above, and it ends the pages before page is
        // advanced, so page keeps the page shown.
        if (r[1] == 5)
            return 2;
        // Titles set the page count, so texts and images must be at least as long; after the last
        // page the last screen stays in place.
        if (++page == titles.length)
            return 1;
        show();
        return 0;
    }

    /**
     * Take a key.
     */
    public static void keyEvent (int key, int action)
    {
        screen.keyEvent(key, action);
    }

    /**
     * Draw the page.
     */
    public static void paint (Graphics gr)
    {
        screen.paint(gr, 0, 0);
    }
}
