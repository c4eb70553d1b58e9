/*
 * Shows the app's external files folder as a browsable list and lets the user open, share, delete
 * or import files in it. The current folder is kept as a path relative to
 * getExternalFilesDir(null), and every list rebuild goes through loadDirectory with that path. A
 * row click either changes the path and reloads, or opens a dialog menu whose entries start the
 * reader activity, share the file through a FileProvider, or delete it after confirmation.
 * Importing goes through the system document picker, and the result is copied into the current
 * folder. Scroll state is saved before the list is replaced and on pause, then restored in onStart
 * and after a delete.
 */
package fr.welvaro.enb4g;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import explorer.DialogMenuItem;
import explorer.FileEntry;
import explorer.FileEntryAdapter;

public class Activity_Files_Explorer extends androidx.appcompat.app.AppCompatActivity {
    // static
    protected static boolean lineWrap = false;
    // private common variables
    private final String logTag = "[EA] Files Explorer";
    // views
    private ListView listView;
    /**
     * Search field and its cancel button from the shared layout; onStart hides both each time the
     * activity starts.
     */
    private EditText searchEditText;
    private ImageButton searchCancelButton;
    private FloatingActionButton scrollToTopButton;
    // current folder & scroll state
    private String currentPath = "/";
    /**
     * Index of the first visible row and its pixel offset, written by saveScrollState and
     * reapplied with setSelectionFromTop.
     */
    private int scrollPosition = 0;
    private int scrollOffset = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // layout & animations
        setContentView(R.layout.fragment_journal);
        // Entry slide animation; finish plays the right-side pair for the way back.
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);

        // views
        listView = findViewById(R.id.listView);
        searchEditText = findViewById(R.id.srcEditText);
        searchCancelButton = findViewById(R.id.srcCancelBtn);
        scrollToTopButton = findViewById(R.id.fab);
        currentPath = getIntent().getStringExtra("path");
        // action bar
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        // Scroll to top button actions
        scrollToTopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listView.smoothScrollToPosition(0);
            }
        });
        // list item click: open a folder, go up, or show the file menu
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // save scroll position
                saveScrollState();
                TextView name = view.findViewById(R.id.name);
                TextView type = view.findViewById(R.id.type);
                TextView size = view.findViewById(R.id.size);
                String fileName =  name.getText().toString();
                String fileSize =  size.getText().toString();
                // The type text is compared with the codes that loadDirectory passes as the first
                // FileEntry argument: 0 for a folder, 2 for the parent row, 1 for a file.
                if (type.getText().toString().equals("0")) { // folder
                    currentPath = currentPath + fileName + "/";
                    loadDirectory(currentPath);
                }
                else if (type.getText().toString().equals("2")) { // folder backward
                    // Going up from "/a/b/": split gives ["", "a", "b"] because trailing empty
                    // strings are dropped, so the loop rebuilds "/a/". From "/a/" the split has
                    // only two elements, which leads back to root.
                    String[] pathList = currentPath.split("/");
                    if (pathList.length < 3) { // root folder
                        currentPath = "/";
                    }
                    else {
                        currentPath = "";
                        for (int i = 0; i < pathList.length - 1; i++) {
                            currentPath += pathList[i] + "/";
                        }
                    }
                    loadDirectory(currentPath);
                }
                else {
                    // A label such as "12.3 kio" becomes 12.3 and rounds to 12. A "Mio" label is
                    // not stripped, so parsing fails and the size passed on stays 0.
                    fileSize = fileSize.replace(" kio", "");
                    int iSize = 0;
                    try {
                        iSize = (int)(Double.parseDouble(fileSize) + 0.5);
                    } catch (NumberFormatException e) {
                        Log.v(logTag, "catch NumberFormatException " + fileSize);
                    }
                    // menu file
                    showFileMenu(fileName, iSize);
                }
            }
        });
        // show the scroll to top button only when scrolled down
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {}

            @Override
            public void onScroll(AbsListView view,
                                 int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                 // The button stays visible whenever row 0 is not the first visible row.
                 if (firstVisibleItem == 0) scrollToTopButton.setVisibility(View.INVISIBLE);
                 else scrollToTopButton.setVisibility(View.VISIBLE);
            }
        });
    }

    // back to calling activity
    @Override
    public void finish() {
        super.finish();
        // Reverse slide so leaving mirrors the entry animation from onCreate.
        overridePendingTransition(R.anim.slide_in_rignt, R.anim.slide_out_right);
    }

    @Override
    protected void onStart() {
        super.onStart();
        searchEditText.setVisibility(View.GONE);
        searchCancelButton.setVisibility(View.GONE);
        // Reloaded on every start so that changes made while another activity was in front show
        // up, then the saved scroll is reapplied.
        loadDirectory(currentPath);
        listView.setSelectionFromTop(scrollPosition, scrollOffset);
    }

    // taking care of scroll position
    private void saveScrollState() {
        // Offset is the first child's top minus the list padding, negative when that row is partly
        // scrolled off. An empty list has no child and gives 0.
        scrollPosition = listView.getFirstVisiblePosition();
        View view = listView.getChildAt(0);
        scrollOffset = (view == null) ? 0 : view.getTop() - listView.getPaddingTop();
    }

    // menu bar
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.acy_files_explorer, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home arrow closes the activity and the import item opens the picker; the super call
        // runs in both cases.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        else if (item.getItemId() == R.id.action_import) {
            openFilePicker();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saved here so that returning from the reader or the share chooser restores the same
        // position in onStart.
        saveScrollState();
    }

    // effacer
    private void confirmDelete(String fileName){
        new androidx.appcompat.app.AlertDialog.Builder(this)
                .setTitle("Éffacer ?")
                .setMessage("\nÉffacer le fichier " + fileName + " ?")
                .setIcon(R.drawable.ic_action_trash_black)
                .setPositiveButton("Effacer", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Builds the absolute path from the external files dir plus currentPath
                        // plus the name. requireNonNull throws if external storage is unavailable.
                        File appDirPath = getExternalFilesDir(null);
                        Objects.requireNonNull(appDirPath);
                        String absoluteFileName = appDirPath.getAbsolutePath() + currentPath + fileName ;
                        new File(absoluteFileName).delete();
                        // The list is reread from disk, so the row disappears only if the file was
                        // actually removed.
                        loadDirectory(currentPath);
                        listView.setSelectionFromTop(scrollPosition, scrollOffset);
                    }
                })
                .setNegativeButton("Annuler", null)
                .show();
    }
    //share file
    private void shareFile(String fileName) {
        String filePath = "";
        File appDirPath = getExternalFilesDir(null);
        filePath = appDirPath + currentPath;
        File file = new File(filePath+fileName);
        // The authority is the package name plus ".provider" and must match a FileProvider
        // declared in the manifest. The file must also sit under one of that provider's configured
        // paths, or getUriForFile throws IllegalArgumentException.
        Uri contentUri = FileProvider.getUriForFile(this, getPackageName() + ".provider", file);
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        // The MIME type is text/plain whatever the file actually holds.
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
        String title = "Partager "+fileName;
        Intent chooser = Intent.createChooser(shareIntent, title);
        // Each package resolved for the chooser intent gets read and write access to the content
        // URI before the chooser starts.
        List<ResolveInfo> resInfoList = getPackageManager().queryIntentActivities(chooser, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo resolveInfo : resInfoList) {
            String packageName = resolveInfo.activityInfo.packageName;
            grantUriPermission(packageName, contentUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
        startActivity(chooser);
    }
    // import des données
    private void openFilePicker() {
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("*/*");
        // Request code 478 is matched in onActivityResult; any other code or a cancelled pick is
        // ignored there.
        startActivityForResult(i, 478);
    }

    // result of the file picker: copy the chosen file into the current folder
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);
        if (requestCode == 478 && resultCode == Activity.RESULT_OK) {
            if (resultData != null ) {
                Uri selectedFileUri = resultData.getData();
                Log.v(logTag, "import file uri=" + selectedFileUri);
                String displayName = getDisplayName(selectedFileUri);
                // The check uses the last three characters in lower case: "Data.CSV" gives "csv"
                // and "app.db" gives ".db", both accepted. The fallback name "unknown" ends in
                // "own" and is rejected.
                if (displayName.length() > 3) {
                    String fileType = (displayName.substring(displayName.length() - 3)).toLowerCase();
                    if (!fileType.equals("csv") && !fileType.equals("txt") && !fileType.equals("ntm") && !fileType.equals(".db")) {
                        Toast.makeText(this, "Type de fichier incorrect", Toast.LENGTH_SHORT).show();
                    }
                    else{
                        // Reloaded after the copy so the imported file appears in the list.
                        importFile(selectedFileUri, displayName);
                        loadDirectory(currentPath);
                    }

                }
                else Toast.makeText(this, "Fichier incorrect", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Copies the picked content into currentPath under its display name, overwriting any existing
     * file of that name because append is false.
     */
    private void importFile(Uri sourceUri, String inFileName) {
        File appDirPath = getExternalFilesDir(null);
        String absoluteFileName = appDirPath + currentPath + inFileName;
        try {
            // Both paths are made canonical, and the target's parent must be the current folder. A
            // name such as "../x.txt" resolves to a parent one level up, so it fails the check and
            // nothing is written.
            File destDir = new File(appDirPath + currentPath).getCanonicalFile();
            File destFile = new File(absoluteFileName).getCanonicalFile();
            if (!destDir.equals(destFile.getParentFile())) {
                Toast.makeText(this, "Fichier incorrect", Toast.LENGTH_SHORT).show();
                return;
            }
            // try-with-resources closes both streams even when the copy fails. Data moves in 1 KiB
            // chunks until read returns -1.
            try (InputStream is = new BufferedInputStream(getContentResolver().openInputStream(sourceUri));
                 BufferedOutputStream dest = new BufferedOutputStream(new FileOutputStream(absoluteFileName, false))) {
                byte[] buff = new byte[1024];
                int bytesRead;
                while(( bytesRead = is.read(buff))  != -1){
                    dest.write(buff, 0, bytesRead);
                }
            }
            Toast.makeText(this, "Fichier " + inFileName + " copié", Toast.LENGTH_SHORT).show();
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(this, "Erreur. Fichier " + inFileName + " non copié", Toast.LENGTH_SHORT).show();
        }
    }



    /**
     * Reads the display-name column from the first row of the content resolver query. It returns
     * "unknown" when the query gives no cursor or no rows, and the cursor is closed in finally.
     */
    private String getDisplayName(Uri uri) {
        String[] projection = { MediaStore.Images.Media.DISPLAY_NAME };
        Cursor cursor = getContentResolver().query(uri, projection, null, null, null);
        String name = "unknown";
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    name = cursor.getString(0);
                }
            } finally {
                cursor.close();
            }
        }
        return name;
    }

    /* file menu (show) */
    protected void showFileMenu(String fileName, int fileSize){
        // The order of these four entries must match the case numbers in the click handler below;
        // reordering one means reordering the other.
        DialogMenuItem[] items = {  new DialogMenuItem("Voir (Texte)", R.drawable.ic_action_search_black),
                new DialogMenuItem("Voir (CSV)", R.drawable.ic_action_search_black),
                new DialogMenuItem("Partager", R.drawable.ic_action_share_black),
                new DialogMenuItem("Supprimer", R.drawable.ic_action_trash_black)};

        ListAdapter adapter = new ArrayAdapter<DialogMenuItem>(
                this,
                R.layout.dialog_list_menu,
                android.R.id.text1,
                items){
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                TextView textView=view.findViewById(android.R.id.text1);
                try {
                    //Put the image on the TextView
                    int ICON_SIZE_DP = 28;
                    // Converts dp to pixels with rounding: 28 dp at density 2.0 gives 56.5, which
                    // truncates to 56 px. The 10 dp padding gives 20 px the same way.
                    int px = (int) (ICON_SIZE_DP * getResources().getDisplayMetrics().density + 0.5f);
                    // The cast requires each icon resource to be a bitmap drawable. The bitmap is
                    // rescaled to a square of px by px.
                    Bitmap bitmap = ((BitmapDrawable) androidx.core.content.res.ResourcesCompat.getDrawable(getResources(), items[position].icon, null)).getBitmap();
                    Drawable drawable = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(bitmap, px, px, true));
                    int iconPadding = (int) (10 * getResources().getDisplayMetrics().density + 0.5f);
                    textView.setCompoundDrawablePadding(iconPadding);
                    textView.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
                } catch (IllegalStateException e) {
                    Log.e(logTag, "catch IllegalStateException");
                }
                return view;
            }
        };

        new androidx.appcompat.app.AlertDialog.Builder(this)
                .setTitle(fileName)
                .setAdapter(adapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // Cases 0 and 1 differ only in the "csv" extra. The reader receives
                            // the relative folder and the file name separately.
                            case 0: /* Lire txt */
                                Intent intent0 = new Intent(getApplicationContext(), Activity_Files_Explorer_Reader.class);
                                intent0.putExtra("path", currentPath);
                                intent0.putExtra("name", fileName);
                                intent0.putExtra("csv", false);
                                startActivity(intent0);
                                break;
                            case 1: /* Lire csv */
                                Intent intent = new Intent(getApplicationContext(), Activity_Files_Explorer_Reader.class);
                                intent.putExtra("path", currentPath);
                                intent.putExtra("name", fileName);
                                intent.putExtra("csv", true);
                                startActivity(intent);
                                break;
                            case 2: /* Partager */
                                shareFile(fileName);
                                break;
                            case 3: /* Supprimer */
                                confirmDelete(fileName);
                                break;
                        }
                    }
                })
                .show();
    }


    /**
     * Shows the toast and leaves the current list when the folder does not exist. Otherwise it
     * lists a parent row except at root, then folders, then files, each group in the order
     * Arrays.sort gives File objects.
     */
    protected void loadDirectory(String path) {
        // opens explorer at path
        String filePath = "";
        File appDirPath = getExternalFilesDir(null);
        filePath = appDirPath + path;
        File baseDir = new File(filePath);
        if (!baseDir.exists()) {
            Toast.makeText(getApplicationContext(), "Erreur. Dossier introuvable.", Toast.LENGTH_LONG).show();
        } else {
            File[] files = (baseDir.listFiles());
            Arrays.sort(files);
            List<FileEntry> entrees = new ArrayList<>();
            if (!path.equals("/")) entrees.add(new FileEntry(2, "..", true, "Dossier parent", ""));
            setTitle(path);
            for (File f : files) {
                if (f.isDirectory()) {
                    // Each folder's item count comes from listing that folder a second time.
                    String fileList = new File(filePath + f.getName()).listFiles().length + " éléments";
                    entrees.add(new FileEntry(0, f.getName(), true, fileList, ""));
                }
            }
            for (File f : files) {
                if (f.isFile()) {
                    // These helpers receive currentPath rather than path; every caller in this
                    // class passes currentPath, so both name the same folder.
                    String modifiedDate = formatModifiedDate(currentPath + f.getName());
                    String fileSize = formatFileSize(currentPath + f.getName());
                    entrees.add(new FileEntry(1, f.getName(), false, modifiedDate, fileSize));
                }
            }
            // adapter
            FileEntryAdapter adapter = new FileEntryAdapter(this, entrees);
            listView.setAdapter(adapter);
        }
    }

    /**
     * The size is truncated to whole KiB first. Above 2048 KiB it shows MiB with one decimal:
     * 5,000,000 bytes is 4882 KiB, then 4.77, shown as "4.8 Mio". From 52 to 2048 KiB it shows
     * whole KiB: 100,000 bytes gives "97 kio". At 51 KiB or less it recomputes from bytes with one
     * decimal: 1,500 bytes gives "1.5 kio".
     */
    private String formatFileSize(String fileName){
        String filePath = "";
        File appDirPath = getExternalFilesDir(null);
        filePath = appDirPath + fileName;
        File file = new File(filePath);
        long fileSize = file.length();
        fileSize /= (1024);
        if (fileSize > 2048 ){
            double iSize = fileSize / 1024.0 ; // Mio
            iSize = Math.round(iSize * 10);
            iSize /= 10;
            return "" + iSize + " Mio";
        }
        else {
            if (fileSize > 51 ){
                return "" + fileSize + " kio";
            }
            else {
                double iSize = file.length() / 1024.0 ; // kio
                iSize = Math.round(iSize * 10);
                iSize /= 10;
                return "" + iSize + " kio";
            }
        }
    }

    private String formatModifiedDate(String fileName){
        // Formats in the default locale and time zone with a 24-hour clock. A missing file has
        // lastModified 0, so the epoch would be shown.
        DateFormat formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm");
        File file = new File(this.getExternalFilesDir(null) + fileName);
        return formatter.format(file.lastModified());
    }
}
