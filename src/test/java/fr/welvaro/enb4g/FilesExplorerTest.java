/*
 * Tests Activity_Files_Explorer and Activity_Files_Explorer_Reader on files written under the
 * app's external files dir with JournalTest.file, reusing JournalTest's dialog helpers and its
 * FileProvider cache reset. names reads the shown entries by building each row view from the
 * adapter, tap clicks the entry with a given name and idles the looper, and reader starts the
 * reader with path, name and csv extras. The explorer test walks one folder through viewing,
 * sharing, deleting and importing; the reader test covers long text, search highlights and CSV
 * tables.
 */
package fr.welvaro.enb4g;

import static fr.welvaro.enb4g.JournalTest.choose;
import static fr.welvaro.enb4g.JournalTest.file;
import static fr.welvaro.enb4g.JournalTest.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(AppTestRunner.class)
public class FilesExplorerTest {

    @Before
    public void newProcess() throws Exception {
        // Clears the FileProvider cache as JournalTest does, so share Uris resolve for this test's
        // files.
        new JournalTest().newProcess();
    }

    static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // getView with no convertView builds a new row, so the text read is that of position
            // i.
            names.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.name)).getText().toString());
        }
        return names;
    }

    static void tap(ListView list, String name) {
        int i = names(list).indexOf(name);
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        ShadowLooper.idleMainLooper();
    }

    static Activity_Files_Explorer_Reader reader(String path, String name, boolean csv) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Activity_Files_Explorer_Reader.class)
                .putExtra("path", path).putExtra("name", name).putExtra("csv", csv);
        return Robolectric.buildActivity(Activity_Files_Explorer_Reader.class, intent).setup().get();
    }

    static int highlights(TextView view) {
        // Each search match is marked with one BackgroundColorSpan, so the span count is the
        // number of highlights.
        return new SpannableString(view.getText()).getSpans(0, view.length(), BackgroundColorSpan.class).length;
    }

    @Test
    public void explorerListsOpensSharesDeletesAndImportsFiles() throws Exception {
        File export = file("Exports/ExportV5_1.csv", "a;b\n");
        file("notes.txt", "hello");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Activity_Files_Explorer.class).putExtra("path", "/");
        Activity_Files_Explorer explorer = Robolectric.buildActivity(Activity_Files_Explorer.class, intent).setup().get();
        ListView list = explorer.findViewById(R.id.listView);
        // Folders come before files; syslog is listed although the test does not write it.
        assertEquals(List.of("Exports", "syslog", "notes.txt"), names(list));
        tap(list, "Exports");
        // Inside a folder the first entry is "..", which goes back up.
        assertEquals(List.of("..", "ExportV5_1.csv"), names(list));
        tap(list, "ExportV5_1.csv");
        choose("Voir (CSV)");
        Intent open = shadowOf(explorer).getNextStartedActivity();
        assertEquals(Activity_Files_Explorer_Reader.class.getName(), open.getComponent().getClassName());
        // The path extra holds the folder with slashes and name the file name, so joined they read
        // "/Exports/ExportV5_1.csv".
        assertEquals("/Exports/ExportV5_1.csv true", open.getStringExtra("path") + open.getStringExtra("name") + " " + open.getBooleanExtra("csv", false));
        tap(list, "ExportV5_1.csv");
        choose("Partager");
        Intent share = shadowOf(explorer).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared stream is the provider's content Uri under its files root.
        assertEquals(Uri.parse("content://fr.welvaro.enb4g.provider/files/Exports/ExportV5_1.csv"), share.getParcelableExtra(Intent.EXTRA_STREAM));
        tap(list, "ExportV5_1.csv");
        choose("Supprimer");
        press(Dialog.BUTTON_POSITIVE);
        assertFalse(export.exists());
        assertEquals(List.of(".."), names(list));
        explorer.onOptionsItemSelected(new RoboMenuItem(R.id.action_import));
        // JournalTest.pick writes the file under picked/ and answers the picker; the import copies
        // it into the folder shown.
        JournalTest.pick(explorer, "cells.ntm", "4G;208;20\n");
        assertEquals(List.of("..", "cells.ntm"), names(list));
        tap(list, "..");
        // picked is listed at the root because pick wrote the source file there.
        assertEquals(List.of("Exports", "picked", "syslog", "notes.txt"), names(list));
    }

    @Test
    public void readerShowsHeadOrTailAndCsvAsATable() throws Exception {
        StringBuilder text = new StringBuilder();
        // 1100 lines, more than the reader shows at once.
        for (int i = 0; i < 1100; i++) text.append("line ").append(i).append('\n');
        file("Snapshots/big.txt", text.toString());
        Activity_Files_Explorer_Reader reader = reader("/Snapshots/", "big.txt", false);
        TextView shown = reader.findViewById(R.id.textViewReaderHoriz);
        String[] lines = shown.getText().toString().split("\n");
        assertEquals("1024 line 0 line 1023", lines.length + " " + lines[0] + " " + lines[1023]);
        View tail = reader.findViewById(R.id.textViewScrDown);
        assertEquals(View.VISIBLE, tail.getVisibility());
        tail.performClick();
        lines = shown.getText().toString().split("\n");
        assertEquals("1024 line 76 line 1099", lines.length + " " + lines[0] + " " + lines[1023]);
        assertEquals(View.VISIBLE, reader.findViewById(R.id.textViewScrUp).getVisibility());

        file("find.txt", "abcd abce\n");
        reader = reader("/", "find.txt", false);
        reader.onOptionsItemSelected(new RoboMenuItem(R.id.action_reader_search));
        EditText search = reader.findViewById(R.id.srcEditText);
        shown = reader.findViewById(R.id.textViewReaderHoriz);
        search.setText("abc");
        // "abc" matches both words, "abcd" only the first.
        assertEquals(2, highlights(shown));
        search.setText("abcd");
        assertEquals(1, highlights(shown));
        reader.findViewById(R.id.srcCancelBtn).performClick();
        assertEquals(0, highlights(shown));

        file("a.csv", "OP;eNB\nSFR;20001\n");
        file("b.csv", "OP,eNB,CID\n");
        TableLayout table = reader("/", "a.csv", true).findViewById(R.id.table1);
        assertEquals(2, table.getChildCount());
        TableRow row = (TableRow) table.getChildAt(1);
        // Each cell text ends with a space, so the two cells of the data row read "SFR 20001 ".
        assertEquals("SFR 20001 ", ((TextView) row.getChildAt(0)).getText() + "" + ((TextView) row.getChildAt(1)).getText());
        table = reader("/", "b.csv", true).findViewById(R.id.table1);
        // A comma-separated header is also split, into three columns.
        assertEquals(3, ((TableRow) table.getChildAt(0)).getChildCount());
    }
}
