/*
 * Shows today's log file, read from the app's external files directory, in a text view. reloadLog
 * builds the path from todayLogFileName and reads it through readLogFile. It runs on every resume
 * and whenever the line filter is toggled, because filtering happens while reading. The options
 * menu toggles the tag filter and the monospace font and opens the search box. Typing at least
 * three characters highlights matches in the shown text. Views are bound in onViewCreated, before
 * onStart and onResume use them, and the back key returns to MainActivity's main page.
 */
package app.analytics;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.BackgroundColorSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import fr.welvaro.enb4g.MainActivity;
import fr.welvaro.enb4g.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SysLogFragment extends Fragment {

    private final String logTag = "[EA] Fra_SysLog    ";

    /**
     * Set by the text watcher once three or more characters are typed, and cleared when srcClic
     * hides the search box.
     */
    private String searchText;
    private EditText searchEdit;
    private ImageButton searchCancelButton;
    private TextView readerView, readerHorizView, scrollUpView, scrollDownView;

    /**
     * Size follows the font: 10.5 with monospace, 12.0 otherwise. mnsp starts true, and onResume applies
     * the 10.5 size.
     */
    private float textSize = 12.0f;
    /**
     * With crfilter true, readLogFile keeps only lines containing "[EA]" or "[EA_LIB]"; false
     * keeps every line.
     */
    private boolean crfilter = true, mnsp = true;

    public SysLogFragment() {
        // Required empty public constructor
    }

    /**
     * Toggles the search box. Showing it focuses the field and empties it; hiding it clears
     * searchText.
     */
    private void srcClic(){
        if(searchEdit.getVisibility() == View.GONE){
            searchEdit.setVisibility(View.VISIBLE);
            searchCancelButton.setVisibility(View.VISIBLE);
            searchEdit.requestFocus();
            searchEdit.setText("");
        } else {
            searchEdit.setVisibility(View.GONE);
            searchCancelButton.setVisibility(View.GONE);
            searchText = "";
        }
    }

    private void reloadLog(){
        // Output always goes to the horizontal reader; the vertical one is hidden. The current
        // textSize is applied before the text is set.
        readerHorizView.setVisibility(View.VISIBLE);
        readerView.setVisibility(View.GONE);
        readerHorizView.setTextSize(textSize);
        // The path is relative to the external files directory, e.g. "/syslog/logcat_" followed by
        // a yyyy-MM-dd date and ".log".
        readerHorizView.setText(readLogFile("/syslog/logcat_" + todayLogFileName()));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requireActivity().setTitle("SysLog");
        // Needed for onCreateOptionsMenu and onPrepareOptionsMenu to be called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first drops items added by other fragments before this fragment's menu is
        // inflated.
        menu.clear();
        inflater.inflate(R.menu.fra_syslog, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_file_reader, container, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_syslog_cr) {
            // The filter is applied while reading, so toggling it has to reread the file.
            crfilter = !crfilter;
            reloadLog();
        } else if (item.getItemId() == R.id.action_syslog_monospace) {
            // The font toggle only restyles the loaded text; the file is not reread.
            mnsp = !mnsp;
            if(mnsp){
                textSize = 10.5f;
                readerHorizView.setTypeface(Typeface.MONOSPACE);
            } else {
                textSize = 12.0f;
                readerHorizView.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
            }
            readerHorizView.setTextSize(textSize);
        } else if (item.getItemId() == R.id.action_syslog_search) {
            srcClic();
            Toast.makeText(requireContext(), "Fonction en cours de developpement", Toast.LENGTH_SHORT).show();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Check marks are refreshed from the current flags each time the menu is prepared, so they
        // follow the toggles above.
        menu.findItem(R.id.action_syslog_cr).setChecked(crfilter);
        menu.findItem(R.id.action_syslog_monospace).setChecked(mnsp);
    }

    @Override
    public void onResume(){
        super.onResume();
        // The monospace style and its 10.5 size are reapplied before reloadLog, which uses
        // textSize. When mnsp is false the last chosen size is kept.
        if(mnsp){
            readerHorizView.setTypeface(Typeface.MONOSPACE);
            textSize = 10.5f;
        }
        reloadLog();
    }

    @Override
    public void onStart(){
        super.onStart();
        // Each start hides the search box and the scroll indicators; the views exist here because
        // onViewCreated ran first.
        searchEdit.setVisibility(View.GONE);
        searchCancelButton.setVisibility(View.GONE);
        scrollUpView.setVisibility(View.GONE);
        scrollDownView.setVisibility(View.GONE);
    }

    @Override
    public void onStop(){
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState){
        super.onViewCreated(view, savedInstanceState);

        // requireView is valid here because onViewCreated runs after onCreateView returned the
        // inflated layout.
        readerView = requireView().findViewById(R.id.textViewReader);
        readerHorizView = requireView().findViewById(R.id.textViewReaderHoriz);
        searchEdit = requireView().findViewById(R.id.srcEditText);
        searchCancelButton = requireView().findViewById(R.id.srcCancelBtn);
        scrollUpView = requireView().findViewById(R.id.textViewScrUp);
        scrollDownView = requireView().findViewById(R.id.textViewScrDown);

        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Shorter input neither updates searchText nor highlights anything.
                if(s.length() >= 3){
                    searchText = s.toString();
                    highlightMatches(readerHorizView, searchText);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });
        searchCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                srcClic();
            }
        });
        // The root must be focusable and hold focus to receive key events. A back key press goes
        // to showMainPage and is consumed, while other keys return false and pass on. The host
        // must be a MainActivity or the cast throws ClassCastException.
        requireView().setFocusableInTouchMode(true);
        requireView().requestFocus();
        requireView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                        (keyCode == KeyEvent.KEYCODE_BACK)) {
                    ((MainActivity) requireContext()).showMainPage();
                    return true;
                } else {
                    return false;
                }
            }
        });
        // Same back handling on the reader view, for when it holds focus instead of the root.
        readerHorizView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_BACK)) {
                    ((MainActivity) requireContext()).showMainPage();
                    return true;
                } else {
                    return false;
                }
            }
        });
    }

    /**
     * Reads the file as UTF-8 line by line from the external files directory and appends each kept
     * line with a newline. A missing file returns "fichier introuvable" and a read error returns
     * "erreur de lecture" in place of the text.
     */
    private String readLogFile(String logFile){
        File dir = requireContext().getExternalFilesDir(null);
        File file = new File(dir, logFile);
        String line, data = "";
        try {
            InputStream fi = new FileInputStream(file.getAbsolutePath());
            BufferedReader reader = new BufferedReader(new InputStreamReader(fi, StandardCharsets.UTF_8));
            int i = 0;
            try {
                // i counts only kept lines, so reading stops at end of file or after 600 kept
                // lines. With the filter on, a 10000-line file holding 50 tagged lines yields
                // those 50.
                while ((line = reader.readLine()) != null && i < 600) {
                    if(!crfilter || (line.contains("[EA]") || line.contains("[EA_LIB]"))){
                        i++;
                        data += line + "\n";
                    }

                }
                reader.close();
                fi.close();
            } catch (IOException e) {
                e.printStackTrace();
                return "erreur de lecture";
            }
        } catch (FileNotFoundException ex) {
            ex.printStackTrace();
            return "fichier introuvable";
        }
        return data;
    }

    /**
     * Uses the device's current date in the default time zone, giving a name such as yyyy-MM-dd
     * followed by ".log".
     */
    public String todayLogFileName(){
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis())) + ".log";
    }

    /**
     * Case-sensitive search. Each found start gets a yellow background span, and the next search
     * begins one character past that start, so overlapping matches count. For "abcabc" and "abc",
     * spans cover 0–3 and 3–6, then indexOf returns -1 and the loop ends. In "aaaa", "aaa" matches
     * at 0 and 1.
     */
    public void highlightMatches(TextView textView, String pattern) {
        String tv_text = textView.getText().toString();
        int ofe = tv_text.indexOf(pattern, 0);
        Spannable span = new SpannableString(textView.getText());
        for (int ofs = 0; ofs < tv_text.length() && ofe != - 1; ofs = ofe + 1) {
            ofe = tv_text.indexOf(pattern, ofs);
            if (ofe == - 1)
                break;
            else {
                span.setSpan(new BackgroundColorSpan(Color.YELLOW),
                        ofe, ofe + pattern.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                textView.setText(span, TextView.BufferType.SPANNABLE);
            }
        }
    }
}
