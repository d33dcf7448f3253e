import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The list of results, best first, as many as setting 3 allows.
 */
public final class ScoreList
{
    /** The entries: their values, and their names (may be null). */
    private Vector values = new Vector();
    private Vector names = new Vector();
    private int max;
    private MenuScreen screen;

    public ScoreList ()
    {
        // Setting 3 must be present and a number, or this throws.
        this.max = Integer.parseInt(PlatformUtil.getConfig(3));
    }

    /**
     * Add an entry.
     * @param index Where, or -1 for its place by its first value.
     * @param entry Its values.
     * @param name Its name, or null.
     */
    public void add (int index, int[] entry, String name)
    {
        if (index < 0)
        {
            index = 0;
            // Using >= puts a new entry after equal values, so older entries rank above ties; with
            // 50 and 30, a new 30 goes to index 2.
            while (index < this.values.size() && ((int[])this.values.elementAt(index))[0] >= entry[0])
                index++;
        }

        this.values.insertElementAt(entry, index);
        // A name keeps a trailing space so the row reads "name value"; a null name shows the value
        // alone.
        this.names.insertElementAt(name == null ? "" : name + " ", index);
        // One insert exceeds max by at most one, so removing the entry at max trims it, and a new
        // entry ranked last is dropped.
        if (this.values.size() > this.max)
        {
            this.values.removeElementAt(this.max);
            this.names.removeElementAt(this.max);
        }
    }

    /**
     * Build the screen of the list and show it.
     */
    public void show ()
    {
        int n = this.values.size();
        this.screen = new MenuScreen();
        this.screen.setLayout(0, n, 0);
        this.screen.setHeader(PlatformUtil.getString(6), null, 1);
        for (int i = 0; i < n; i++)
            this.screen.addItem(i, 0, (i + 1) + ". " + this.names.elementAt(i) + ((int[])this.values.elementAt(i))[0], (Icon)null, -1);
        this.screen.setSoftKey(5, 1);
        this.screen.setSize(PlatformUtil.screenWidth(), PlatformUtil.screenHeight() - PlatformUtil.getMargin());
        this.screen.reset();
    }

    /**
     * Choose a row.
     */
    public void select (int row)
    {
        // Rows past the end select the last one; an empty list gives -1.
        this.screen.selected = Math.min(row, this.values.size() - 1);
    }

    /**
     * Advance the list.
     * @return 1 when back was pressed.
     */
    public int update (int step)
    {
        int[] r = this.screen.update(step);
        return r != null && r[0] == 0 ? 1 : 0;
    }

    /**
     * Take a key.
     */
    public void keyEvent (int key, int action)
    {
        this.screen.keyEvent(key, action);
    }

    /**
     * Draw the list.
     */
    public void paint (Graphics gr)
    {
        // The list's bottom sits on the softkey strip: y is screen height minus margin minus list
        // height.
        this.screen.paint(gr, 0, PlatformUtil.screenHeight() - PlatformUtil.getMargin() - this.screen.height);
    }
}
