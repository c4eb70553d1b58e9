/*
 * Opens a file from the app's external files directory and shows it read-only, as plain text or,
 * when the intent marks it as CSV, as a striped table. onCreate reads the path, name and CSV flag
 * and wires the listeners. onStart applies theme colors and font, measures the file, counts its
 * lines and calls refreshView, which sets the up/down links and picks loadCsvTable or
 * loadTextLines. Each loader re-reads the file from its start and keeps a window of at most 256
 * CSV or 1024 text lines, the first lines or, when showEnd is set, the last.
 */
package fr.welvaro.enb4g;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.BackgroundColorSpan;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.snackbar.Snackbar;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public class Activity_Files_Explorer_Reader extends AppCompatActivity {
    private final String logTag = "[EA] Files Exp_View";

    /**
     * Set once from the "csv" intent extra; it chooses table versus text and disables wrap and
     * search in the menu.
     */
    private boolean isCsv = false;
    /**
     * Toggled from the menu; the loaders and onStart read it to pick typeface and size.
     */
    private boolean isMonospace = false; // police non MONOSPACE
    private float textSize = 12.0F;
    private float monospaceTextSize = 11.5F;

    /**
     * Picks the last window instead of the first when the file exceeds the line cap; the scroll
     * links and the snackbar action flip it and then call refreshView.
     */
    private boolean showEnd = false;
    /**
     * Caps on how many lines each loader keeps; the CSV cap is lower because each line becomes a
     * row of views.
     */
    private final int maxLinesText = 1024;
    private final int maxLinesCsv = 256;

    /**
     * Light-theme defaults; onStart overwrites all three from the dark-mode string resource before
     * any load. colorTL and colorTR alternate as row backgrounds.
     */
    private int textColor = Color.BLACK;
    private int colorTL = Color.WHITE;
    private int colorTR = Color.rgb(222, 222, 222);

    /**
     * readerTextView holds the text when line wrap is on, horizontalTextView when it is off; only
     * one of them is visible at a time.
     */
    private TextView readerTextView, horizontalTextView, scrollUpView, scrollDownView;
    private EditText searchEditText;
    private ImageButton searchCancelButton;
    private TableLayout tableLayout;
    private ScrollView scrollView;

    /**
     * filePath and fileName come from the intent; the loaders read
     * externalFilesDir/filePath/fileName.
     */
    private String searchQuery, fileName, filePath;
    private long fileSizeKb;
    /**
     * Set in onStart from MainActivity.countLines. Both loaders size their window from it
     * rather than from what they read, so lines past it are never shown.
     */
    private int lineCount;


    private void loadCsvTable(boolean fromDeepLink) {
        String line;
        String[] columns;
        String sep = ";"; // Par defaut
        int startLine, endLine;

        if(lineCount > maxLinesCsv) {
            if(showEnd) {
                startLine = lineCount - maxLinesCsv;
                endLine = lineCount;
            }
            else {
                startLine = 0;
                endLine = maxLinesCsv;
            }
        }
        else {
            startLine = 0;
            endLine= lineCount;
        }
        Log.d(logTag, "start=" + startLine + " end=" + endLine + " nb=" + (endLine - startLine));
        // Clearing first keeps rows from piling up when the menu or a scroll link reloads the
        // table.
        tableLayout.removeAllViews();
        File root = new File(this.getExternalFilesDir(null), this.filePath + "/" + this.fileName);
        int count = 0;

        try {
            InputStream is = new FileInputStream(root.getAbsolutePath());
            BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));

            while((line = reader.readLine()) != null) {
                // The separator is chosen once from the first line, even when that line is outside
                // the window, so every row is split the same way; a first line with no semicolon
                // switches to comma.
                if (count == 0) {
                    // Si une seule colonne detectee, alors separation par virgule et non point virgule
                    if (line.split(sep).length == 1)
                        sep = ",";
                }

                if (count >= startLine && count < endLine) {
                    columns = line.split(sep);
                    // Stripes follow the line's index in the file, not its row position, so a line
                    // keeps its color in either window.
                    int backgroundColor = (count % 2 == 0) ? this.colorTL : this.colorTR;
                    TableRow tableRow = new TableRow(this);

                    for (String column : columns) {
                        TextView cell = new TextView(this);
                        // The trailing space keeps adjacent cell texts apart.
                        cell.setText(column + " ");
                        cell.setTextColor(this.textColor);
                        cell.setBackgroundColor(backgroundColor);
                        // Typeface and size are fixed per cell when it is created, which is why
                        // toggling monospace must reload the table.
                        if (isMonospace) {
                            cell.setTextSize(this.monospaceTextSize);
                            cell.setTypeface(Typeface.MONOSPACE);
                        } else {
                          cell.setTextSize(this.textSize);
                        }
                        tableRow.addView(cell);
                    }
                    this.tableLayout.addView(tableRow);
                }

                count++;
            }

            reader.close();
            is.close();

            // Only the load from onStart passes true, so this notice shows on opening but not
            // after later reloads.
            if (this.lineCount > maxLinesCsv && fromDeepLink) {
                Log.v(logTag, "count > " + maxLinesCsv);
                Snackbar.make(findViewById(android.R.id.content), "Fichier volumineux. Seules les " + maxLinesCsv+ " premières lignes sont affichées", Snackbar.LENGTH_LONG).show();
            }

            Log.d(logTag, "count=" + count);
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
            Toast.makeText(this, "fichier introuvable", Toast.LENGTH_SHORT).show();
        } catch (IOException e2) {
            e2.printStackTrace();
            Toast.makeText(this, "Erreur de lecture", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Whole kilobytes by integer division, so a 130000-byte file gives 126. File.length returns 0
     * for a file that does not exist, which passes the 128 KB search check.
     */
    private long getFileSizeKb(String fullPath) {
        File file = new File(this.getExternalFilesDir(null) + fullPath);
        return file.length() / 1024;
    }


    /**
     * Showing the bar clears the field. That change has length 0, below the 3-character threshold,
     * so it highlights nothing. Hiding the bar resets searchQuery and clears the highlights.
     */
    private void toggleSearchBar() {
       if(this.searchEditText.getVisibility() == View.GONE) {
            this.searchEditText.setVisibility(View.VISIBLE);
            this.searchCancelButton.setVisibility(View.VISIBLE);
            this.searchEditText.requestFocus();
            this.searchEditText.setText("");
        }
        else {
            this.searchEditText.setVisibility(View.GONE);
            this.searchCancelButton.setVisibility(View.GONE);
            this.searchQuery = "";
            // Replacing each view's text with its plain String form is what drops the spans; both
            // views are reset because the wrap mode may have changed since the highlight.
            this.readerTextView.setText(this.readerTextView.getText().toString());
            this.horizontalTextView.setText(this.horizontalTextView.getText().toString());
        }
    }

    /**
     * Shared reload path for start-up, the scroll links, the wrap toggle and the snackbar action.
     * The flag is true only from onStart; then the scroll position is kept and the loaders may
     * show their long-file notices.
     */
    private void refreshView(boolean fromLoadDeepLinking) {
        if (!fromLoadDeepLinking) {
            this.scrollView.fullScroll(View.FOCUS_UP);
        }

        final int max_lines = this.isCsv ? maxLinesCsv : maxLinesText;

        // Links appear only when lineCount reaches the cap of the current mode; with showEnd the
        // link offers the first lines, otherwise the last. Example: a 300-line CSV first shows the
        // "dernières lignes" link.
        if (this.lineCount < max_lines) {
            this.scrollUpView.setVisibility(View.GONE);
            this.scrollDownView.setVisibility(View.GONE);
        }
        else if (this.showEnd) {
            this.scrollUpView.setVisibility(View.VISIBLE);
            this.scrollUpView.setText(" - - -  Voir les " + max_lines + " premières lignes  - - -");
            this.scrollDownView.setVisibility(View.GONE);
        }
        else {
            this.scrollUpView.setVisibility(View.GONE);
            this.scrollDownView.setVisibility(View.VISIBLE);
            this.scrollDownView.setText(" - - -  Voir les " + max_lines + " dernières lignes  - - -");
        }

        if (this.isCsv) {
            this.readerTextView.setVisibility(View.GONE);
            loadCsvTable(fromLoadDeepLinking);
        }
        else {
            // Exactly one text view is made visible, matching the one loadTextLines writes to.
            if (Activity_Files_Explorer.lineWrap) {
                this.horizontalTextView.setVisibility(View.GONE);
                this.readerTextView.setVisibility(View.VISIBLE);
            }
            else {
                this.horizontalTextView.setVisibility(View.VISIBLE);
                this.readerTextView.setVisibility(View.GONE);
            }
            loadTextLines(fromLoadDeepLinking, this.showEnd);
        }
    }

    private void loadTextLines(boolean fromDeepLinking, boolean goToEnd) {
        String line;
        StringBuilder text = new StringBuilder();
        int count = 0, countReal = 0;
        int startLine, endLine;

        if(lineCount > maxLinesText) {
            if(goToEnd) {
                startLine = lineCount - maxLinesText;
                endLine = lineCount;
            }
            else {
                startLine = 0;
                endLine = maxLinesText;
            }
        }
        else {
            startLine = 0;
            endLine= lineCount;
        }

        Log.d(logTag, "start=" + startLine + " end=" + endLine + " nb=" + (endLine - startLine));
        File root = new File(this.getExternalFilesDir(null), this.filePath + "/" + this.fileName);

        try {
            InputStream is = new FileInputStream(root.getAbsolutePath());
            BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));

            while((line = reader.readLine()) != null) {
                // count is the line's index in the file; countReal counts only the lines kept.
                if (count >= startLine && count < endLine) {
                    countReal++;
                    text.append(line);

                    // A newline follows each kept line until the 1024th kept one, so a full window
                    // ends without a trailing newline while a shorter file keeps one after its
                    // last line.
                    if (countReal < maxLinesText) { // Pas de saut de ligne apres la derniere ligne possible
                        text.append('\n');
                    }
                }
                count++;
            }

            reader.close();
            is.close();
            Log.w(logTag, "count=" + count + "  countReal=" + countReal);

            // Only the visible view is written, so a wrap-mode change must reload, which
            // onOptionsItemSelected does through refreshView.
            if (Activity_Files_Explorer.lineWrap) {
                this.readerTextView.setText(text);
            }
            else {
                this.horizontalTextView.setText(text);
            }

            // Offered only on the first load of a long file shown from its start; the action moves
            // to the last window with a normal refresh, which scrolls to the top and does not
            // repeat the snackbar.
            if (fromDeepLinking && this.lineCount > maxLinesText && !goToEnd) {
                Snackbar.make(findViewById(android.R.id.content), "Seules les " + maxLinesText + " premières lignes sont affichées", Snackbar.LENGTH_SHORT)
                        .setActionTextColor(getResources().getColor(R.color.colorAccentNight))
                        .setAction("Voir la fin", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Activity_Files_Explorer_Reader.this.showEnd = true;
                                refreshView(false);
                            }
                        }).show();
            }
        }
        catch(FileNotFoundException e) {
            (Activity_Files_Explorer.lineWrap ? this.readerTextView : this.horizontalTextView).setText("fichier introuvable");
        }
        catch(IOException io) {
            // The error text replaces the content of the view the wrap flag selects.
            io.printStackTrace();
            (Activity_Files_Explorer.lineWrap ? this.readerTextView : this.horizontalTextView).setText("Erreur de lecture");
        }
    }

    @Override
    public void finish() {
        super.finish();
        // No closing animation, matching the opening set in onCreate.
        overridePendingTransition(0, 0);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_file_reader);
        // Disables the opening animation.
        overridePendingTransition(0, 0);

        this.readerTextView = findViewById(R.id.textViewReader);
        this.horizontalTextView = findViewById(R.id.textViewReaderHoriz);
        this.tableLayout = findViewById(R.id.table1);
        this.searchEditText = findViewById(R.id.srcEditText);
        this.searchCancelButton = findViewById(R.id.srcCancelBtn);
        this.scrollUpView = findViewById(R.id.textViewScrUp);
        this.scrollDownView = findViewById(R.id.textViewScrDown);
        this.scrollView = findViewById(R.id.ScrollView);

        final Intent intent = getIntent();
        this.filePath = intent.getStringExtra("path");
        this.fileName = intent.getStringExtra("name");
        // A missing "csv" extra gives false, so the file is shown as text.
        this.isCsv = intent.getBooleanExtra("csv",false);  // valeur par defaut false

        this.setTitle(this.fileName);
        if (this.getSupportActionBar() != null) {
            this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            this.getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        // Highlighting acts only on the text views, never on the CSV table.
        this.searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Queries under 3 characters change nothing, so earlier highlights and searchQuery
                // stay until the query reaches 3 again or the bar closes.
                if (s.length() >= 3) {
                    Activity_Files_Explorer_Reader.this.searchQuery = s.toString();

                    if (Activity_Files_Explorer.lineWrap)
                        highlightMatches(Activity_Files_Explorer_Reader.this.readerTextView, Activity_Files_Explorer_Reader.this.searchQuery);
                    else
                        highlightMatches(Activity_Files_Explorer_Reader.this.horizontalTextView, Activity_Files_Explorer_Reader.this.searchQuery);
                }
            }
        });

        // The button is visible only while the bar is, so toggleSearchBar here always hides it.
        this.searchCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleSearchBar();
            }
        });

        this.scrollUpView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both links set showEnd and reload with false, so the view scrolls to the top of
                // the new window.
                Activity_Files_Explorer_Reader.this.showEnd = false;
                refreshView(false);
            }
        });

        this.scrollDownView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Activity_Files_Explorer_Reader.this.showEnd = true;
                refreshView(false);
            }
        });
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.acy_files_explorer_reader, menu);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every branch falls through to the superclass call, whose result is returned.
        if(item.getItemId() == android.R.id.home) {
            this.finish();
        }
        else if(item.getItemId() == R.id.action_cr) {
            // The wrap flag is static on Activity_Files_Explorer, so the choice is shared with
            // that class and outlives this activity.
            Activity_Files_Explorer.lineWrap = !Activity_Files_Explorer.lineWrap;
            refreshView(false);
        }
        else if(item.getItemId() == R.id.action_monospace) {
            this.isMonospace = !this.isMonospace;

            // Text views are restyled in place without a reload; the CSV table is rebuilt because
            // its cells take their style at creation.
            if(this.isMonospace) {
                this.readerTextView.setTypeface(Typeface.MONOSPACE);
                this.horizontalTextView.setTypeface(Typeface.MONOSPACE);
                this.readerTextView.setTextSize(this.monospaceTextSize);
                this.horizontalTextView.setTextSize(this.monospaceTextSize);
            }
            else {
                this.readerTextView.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
                this.horizontalTextView.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
                this.readerTextView.setTextSize(this.textSize);
                this.horizontalTextView.setTextSize(this.textSize);
            }

            if(this.isCsv)
                loadCsvTable(false);
        }
        else if(item.getItemId() == R.id.action_reader_search) {
            // The search bar opens only for files under 128 KB; larger files get a toast instead.
            if(this.fileSizeKb < 128) {
                toggleSearchBar();
                Toast.makeText(this, "Fonction en cours de developpement", Toast.LENGTH_SHORT).show();
            }
            else {
                Toast.makeText(this, "Fichier trop volumineux pour cette fonction", Toast.LENGTH_SHORT).show();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Wrap and search are disabled for CSV because both act on the text views only; checked
        // states mirror the two flags each time the menu is prepared.
        MenuItem item = menu.findItem(R.id.action_cr);
        item.setChecked(Activity_Files_Explorer.lineWrap);
        item.setEnabled(!this.isCsv);
        menu.findItem(R.id.action_monospace).setChecked(this.isMonospace);
        menu.findItem(R.id.action_reader_search).setEnabled(!this.isCsv);
        return true;
    }


    @Override
    protected void onStart() {
        super.onStart();
        // onStart runs each time the activity becomes visible, so the search bar is closed and the
        // file is re-measured and reloaded each time.
        this.searchEditText.setVisibility(View.GONE);
        this.searchCancelButton.setVisibility(View.GONE);

        if (this.isMonospace) {
            this.readerTextView.setTypeface(Typeface.MONOSPACE);
            this.horizontalTextView.setTypeface(Typeface.MONOSPACE);
            this.readerTextView.setTextSize(this.monospaceTextSize);
            this.horizontalTextView.setTextSize(this.monospaceTextSize);
        }
        else {
            this.readerTextView.setTextSize(this.textSize);
            this.horizontalTextView.setTextSize(this.textSize);
        }

        String isDarkModeEnabledStr = getString(R.string.isDarkModeEnabled);
        // Only the exact string "true" selects the dark palette.
        if (isDarkModeEnabledStr.equals("true")) {
            this.colorTL = Color.BLACK;
            this.colorTR = Color.rgb(50, 50, 50);
            this.textColor = Color.rgb(192, 192, 192);
        }
        else {
            this.colorTL = Color.WHITE;
            this.colorTR = Color.rgb(222, 222, 222);
            this.textColor = Color.BLACK;
        }

        // fileSizeKb and lineCount must be set before refreshView, which windows both loaders by
        // lineCount.
        this.fileSizeKb = getFileSizeKb(this.filePath + this.fileName);
        this.lineCount = MainActivity.countLines(this, this.filePath + "/" + this.fileName, false);
        // Passing true keeps the scroll position and lets the loaders show their long-file
        // snackbars.
        refreshView(true);
    }


    /**
     * Puts a yellow background on every occurrence of query in the view's current text, in place
     * of the earlier highlights. Matching is case-sensitive and overlapping: "aaaa" with "aa"
     * marks positions 0, 1 and 2.
     */
    public void highlightMatches(TextView textView, String query) {

        String textWithHighlight = textView.getText().toString();
        // start is primed so the loop condition holds on entry; inside, each search begins one
        // character past the previous match.
        int start = textWithHighlight.indexOf(query, 0);
        Spannable spannable = new SpannableString(textWithHighlight);
        // Setting a fresh SpannableString of the plain text first removes older highlights, even
        // when nothing matches.
        textView.setText(spannable, TextView.BufferType.SPANNABLE);

        for(int from = 0; from < textWithHighlight.length() && start != -1; from = start + 1) {
            start = textWithHighlight.indexOf(query, from);

            if (start == -1) {
                return;
            }

            BackgroundColorSpan backgroundColor = new BackgroundColorSpan(Color.YELLOW);
            // Text inserted at either edge does not
            // extend the highlight.
            spannable.setSpan(backgroundColor, start, start + query.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            textView.setText(spannable, TextView.BufferType.SPANNABLE);
        }
    }
}
