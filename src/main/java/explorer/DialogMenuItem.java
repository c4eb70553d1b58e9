/*
 * Immutable pair of a label and an icon resource for a dialog menu; only the label reaches the
 * list text.
 */
package explorer;

/**
 * Entry of a dialog menu: the ArrayAdapter shows toString(), the caller draws icon beside it.
 */
public class DialogMenuItem {
    public final String text;
    public final int icon;

    public DialogMenuItem(String text, int icon) {
        this.text = text;
        this.icon = icon;
    }

    @Override
    public String toString() {
        return text;
    }
}
