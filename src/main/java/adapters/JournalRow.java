/*
 * Holds the values that JournalAdapter writes into one list row.
 */
package adapters;

/**
 * One row of the cell journal, hypotheses and collection lists. Id -1 is the empty-list
 * placeholder, -2 the "show more" row. The type, xG and last values are not shown by the row.
 */
public class JournalRow {
    final int id;
    final String enbCid;
    final String tac;
    final String pci;
    final String name;
    final int color;
    final boolean highlight;
    final String operator;
    final String date;

    /**
     * Only nine of the twelve arguments are kept, and type, xG and extra are dropped. The fields
     * are final and package-private, so JournalAdapter reads them directly and a row never changes
     * after it is built.
     */
    public JournalRow(int id, int type, String enbCid, String tac, String pci, String name, int color,
                      boolean highlight, String operator, String date, int xG, int extra) {
        this.id = id;
        this.enbCid = enbCid;
        this.tac = tac;
        this.pci = pci;
        this.name = name;
        this.color = color;
        this.highlight = highlight;
        this.operator = operator;
        this.date = date;
    }
}
