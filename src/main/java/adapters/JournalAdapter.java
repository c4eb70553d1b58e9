/*
 * Turns each JournalRow into a row_journal view for a list. getView reuses the recycled row view
 * when the list offers one and inflates a new one otherwise. It then writes every text field from
 * the row at that position. Since every field is rewritten on each call, a recycled view never
 * keeps text, colour or weight from the row it showed before.
 */
package adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import fr.welvaro.enb4g.R;

/**
 * Fills row_journal: the click handlers read the row back from dbid, enb_cid, tac, operateur and
 * name. The row colour and highlight (bold) apply to enb_cid and name.
 */
public class JournalAdapter extends ArrayAdapter<JournalRow> {

    /**
     * The layout id given to the superclass is not used by getView below, which inflates
     * row_journal itself.
     */
    public JournalAdapter(Context context, List<JournalRow> rows) {
        super(context, R.layout.row_journal, rows);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null)
            view = LayoutInflater.from(getContext()).inflate(R.layout.row_journal, parent, false);
        JournalRow row = getItem(position);
        ((TextView) view.findViewById(R.id.dbid)).setText(String.valueOf(row.id));
        ((TextView) view.findViewById(R.id.tac)).setText(row.tac);
        ((TextView) view.findViewById(R.id.pci)).setText(row.pci);
        ((TextView) view.findViewById(R.id.operateur)).setText(row.operator);
        ((TextView) view.findViewById(R.id.date)).setText(row.date);
        TextView enbCid = view.findViewById(R.id.enb_cid);
        TextView name = view.findViewById(R.id.name);
        enbCid.setText(row.enbCid);
        name.setText(row.name);
        for (TextView tv : new TextView[]{enbCid, name}) {
            tv.setTextColor(row.color);
            tv.setTypeface(null, row.highlight ? Typeface.BOLD : Typeface.NORMAL);
        }
        return view;
    }
}
