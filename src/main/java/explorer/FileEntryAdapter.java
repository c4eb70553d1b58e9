/*
 * Binds a list of FileEntry rows to the row_file_entry layout for a list view, writing each
 * entry's four fields into TextViews.
 */
package explorer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import fr.welvaro.enb4g.R;

/**
 * Fills row_file_entry: the click handler reads the row back from name, type and size.
 */
public class FileEntryAdapter extends ArrayAdapter<FileEntry> {

    public FileEntryAdapter(Context context, List<FileEntry> entries) {
        super(context, R.layout.row_file_entry, entries);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row from the list is reused, and a new row is inflated only when none is
        // offered; attachToRoot is false so the list attaches it itself.
        View view = convertView;
        if (view == null)
            view = LayoutInflater.from(getContext()).inflate(R.layout.row_file_entry, parent, false);
        // Every field is set on each call because a recycled row still holds the previous entry's
        // text; the type code is written with String.valueOf, so a parent row shows "2".
        FileEntry entry = getItem(position);
        ((TextView) view.findViewById(R.id.name)).setText(entry.name);
        ((TextView) view.findViewById(R.id.type)).setText(String.valueOf(entry.type));
        ((TextView) view.findViewById(R.id.size)).setText(entry.size);
        ((TextView) view.findViewById(R.id.info)).setText(entry.info);
        return view;
    }
}
