/*
 * Shows an online cell-site map in a WebView and picks the page from a byte operator index (0–8),
 * passing position and weather as query parameters. onViewCreated binds the views and installs
 * JsBridge; onStart then runs updateConnectionState, which calls tryLoadMap, which either opens
 * the privacy dialog or calls loadOperatorPage. Both dialog buttons and the operator picker end in
 * loadOperatorPage. Java drives the page through loadUrl("javascript:…") calls, and the page calls
 * back through the "Android" bridge. State is shared with MainActivity and Service_Radio through
 * their static fields, and onStart relies on the views bound earlier in onViewCreated.
 */
package app.analytics;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.Html;
import android.text.Selection;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import fr.welvaro.enb4g.MainActivity;
import fr.welvaro.enb4g.R;
import fr.welvaro.enb4g.Service_Radio;

import java.util.Arrays;

/**
 * Fragment - Map viewer with database queries
 */
@SuppressWarnings("deprecation")
public class WebMapFragment extends Fragment {

    // Map follows the user position; shared by all instances
    private static boolean autoCenter;

    private final String logTag = "[EA] Fra_Carte Web ";
    /**
     * Delay in milliseconds between two runs of centerRunnable, which reposts itself with this
     * value.
     */
    private final int refreshInterval = 2000;

    private WebView webView;
    private TextView statusText;
    private EditText commandInput;
    private EditText searchInput;
    private ImageButton sendButton;
    private FloatingActionButton operatorButton;
    private FloatingActionButton gpsButton;

    /**
     * Held as strings because they are concatenated straight into URLs; loadOperatorPage
     * overwrites them before every map load.
     */
    private String latitude = "48.8534";  // Paris center by default
    private String longitude = "2.3488";

    /**
     * Prefix kept at the start of commandInput by the TextWatcher and stripped from typed commands
     * before matching.
     */
    private String prompt = ">";
    /**
     * Set in onPause and cleared in onCreate and onResume; tryLoadMap skips loading while it is
     * true.
     */
    private boolean paused;
    /**
     * Created anew in each onStart on the main looper, so centerRunnable and its loadUrl calls run
     * on the UI thread.
     */
    private Handler handler;

    /**
     * Index into the operator dialog items; -1 means none chosen yet, which makes loadOperatorPage
     * run detectOperator.
     */
    private byte selectedOperator = -1;
    /**
     * Index derived from the SIM by detectOperator; the operator dialog compares picks against it
     * to choose the warning icon.
     */
    private byte savedOperator = -1;

    private boolean teamMode;  // NetworkMaps team mode

    // Periodically re-centers the map on the user position
    private final Runnable centerRunnable = new Runnable() {
        @Override
        public void run() {
            // Centering is pushed only with position sharing accepted, auto-center on, outside
            // team mode and with a non-zero GPS latitude; it uses the MainActivity base
            // coordinates.
            if (MainActivity.sharePosWebOk && autoCenter && !teamMode && Service_Radio.gpsLat != 0.0) {
                webView.loadUrl("javascript:setCenter(" + MainActivity.baseLat + ", " + MainActivity.baseLon + ")");
            }
            // Reposts itself every time, even when nothing was sent, so the loop keeps running
            // until onStop removes the callback.
            handler.postDelayed(this, refreshInterval);
        }
    };

    // =========================================================================================
    // Lifecycle
    // =========================================================================================

    /**
     * Fragment initialization.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        paused = false;
        // Without this call the fragment's onCreateOptionsMenu and onOptionsItemSelected are not
        // invoked.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears items already in the menu so only the fra_web entries are shown while this
        // fragment is displayed.
        menu.clear();
        inflater.inflate(R.menu.fra_web, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Creates the fragment UI.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_web, container, false);
    }

    /**
     * Handles toolbar menu clicks.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == R.id.action_web_search) {
            // A second tap on the search item closes an open search bar instead of reopening it.
            if (searchInput.getVisibility() == View.VISIBLE) {
                hideSearchBar(); return true;
            }
            if (!teamMode) {
                showSearchBar();
            } else {
                Toast.makeText(getContext(), "Indisponible en mode \"Team NM\"", Toast.LENGTH_LONG).show();
            }
            return true;
        }
        if (menuItem.getItemId() == R.id.action_weather) {
            if (!teamMode) {
                // Flips the flag shared through MainActivity and tells the loaded page at once;
                // later loads also pass it as par4.
                MainActivity.weatherEnabled = !MainActivity.weatherEnabled;
                loadWeatherLayer();
            } else {
                Toast.makeText(getContext(), "Indisponible en mode \"Team NM\"", Toast.LENGTH_LONG).show();
            }
            return true;
        }
        if (menuItem.getItemId() == R.id.action_web_permission) {
            // Clears only the stored flag, so the question returns on later launches unless the
            // user ticks the checkbox again; the dialog is shown right away in any case.
            if (MainActivity.sharePosWebAsked) {
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(requireContext()).edit();
                editor.putBoolean("sharePosWebAsked", false);
                editor.apply();
            }
            showPrivacyDialog();
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Fragment suspension: map loading stopped.
     */
    @Override
    public void onPause() {
        super.onPause();
        paused = true;
    }

    /**
     * Fragment resumed: map loading allowed again.
     */
    @Override
    public void onResume() {
        super.onResume();
        paused = false;
    }

    /**
     * Updates weather layer checkbox when menu opens.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Runs each time the menu opens, so the checkmark follows weather changes made from
        // anywhere in the app.
        MenuItem weatherItem = menu.findItem(R.id.action_weather);
        if (weatherItem != null) {
            weatherItem.setChecked(MainActivity.weatherEnabled);
        }
    }

    /**
     * Fragment resuming: reset status, check network and start auto-center.
     */
    @Override
    public void onStart() {
        super.onStart();
        // Resets the status text on each start; updateConnectionState appends its error message
        // after it.
        statusText.setText("Connexion...");
        hideSearchBar();
        updateConnectionState();
        // autoCenter is static and survives recreation of the fragment, so the icon is restored
        // here without the rotation animation.
        if (autoCenter) {
            gpsButton.setImageResource(R.drawable.ic_gps_fixed_white);
        }
        (handler = new Handler(Looper.getMainLooper())).post(centerRunnable);
    }

    /**
     * Fragment stopped: stop auto-center handler.
     */
    @Override
    public void onStop() {
        super.onStop();
        // Stops the recentering loop; onStart posts a new loop on a new handler.
        if (handler != null) {
            handler.removeCallbacks(centerRunnable);
        }
    }

    /**
     * Initializes views and sets up click listeners.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Default title; loadOperatorPage replaces it with the title of the selected map.
        requireActivity().setTitle("Carte en ligne");

        webView = requireView().findViewById(R.id.webView);
        statusText = requireView().findViewById(R.id.textViewWv);
        commandInput = requireView().findViewById(R.id.editTextWv);
        searchInput = requireView().findViewById(R.id.web_EditText);
        sendButton = requireView().findViewById(R.id.web_SendBtn);
        operatorButton = requireView().findViewById(R.id.fabWebOper);
        gpsButton = requireView().findViewById(R.id.fabWebGps);

        // Configure WebView
        webView.getSettings().setJavaScriptEnabled(true);
        // Makes the JsBridge methods callable from page scripts as window.Android.showData and
        // window.Android.showMessage.
        webView.addJavascriptInterface(new JsBridge(requireContext()), "Android");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true cancels every navigation the page starts, so links do not move
                // the WebView away from the loaded map.
                return true;
            }
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // The error is reported and the view cleared only while the fragment is on screen.
                if (isVisible()) {
                    Toast.makeText(requireContext(), "Erreur SSL", Toast.LENGTH_LONG).show();
                    webView.loadUrl("about:blank");
                }
            }
        });

        // Event listeners
        operatorButton.setOnClickListener(this::onOperatorButtonClick);
        gpsButton.setOnClickListener(this::onGpsClick);
        sendButton.setOnClickListener(this::onSendClick);

        // Back button handling
        requireView().setFocusableInTouchMode(true);
        // The root view must be focusable and focused to receive the back key through this
        // listener.
        requireView().requestFocus();
        requireView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent e) {
                // Only the key-down of back is handled here, so the up event does not trigger a
                // second navigation.
                if (e.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
                    ((MainActivity) requireContext()).showMainPage();
                    return true;
                }
                return false;
            }
        });
        webView.setOnKeyListener(this::onWebViewKey);
        searchInput.setOnKeyListener(this::onSearchKey);

        // Command input setup
        commandInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    ((MainActivity) requireContext()).showMainPage();
                    return true;
                }
                // Command processing
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    // replace removes every occurrence of the prompt; for example, text ">r"
                    // becomes "r".
                    String command = commandInput.getText().toString().replace(prompt, "");
                    statusText.append("\n" + prompt + command);
                    // The command letters are matched case-insensitively: a returns to the main
                    // page, r retries the connection, and e prints a failure line.
                    if (command.equalsIgnoreCase("a")) {
                        ((MainActivity) requireContext()).showMainPage();
                    } else if (command.equalsIgnoreCase("r")) {
                        commandInput.setText("");
                        // A retry goes through the same path as onStart, so a restored connection
                        // hides the console and loads the map.
                        updateConnectionState();
                    } else if (command.equalsIgnoreCase("e")) {
                        statusText.append("\nEchec : pas de connexion internet");
                        commandInput.setText("");
                    } else {
                        statusText.append("\nCommande incorrecte");
                        commandInput.setText("");
                    }
                    return true;
                }
                return false;
            }
        });

        // Keep prompt in command input
        commandInput.setText(prompt);
        // Moves the cursor after the prompt so typing appends to it.
        Selection.setSelection(commandInput.getText(), commandInput.getText().length());
        commandInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                // Restores the prompt whenever an edit removes it; the nested setText fires this
                // watcher again, but the text then starts with the prompt, so the check stops
                // there.
                if (!s.toString().startsWith(prompt)) {
                    commandInput.setText(prompt);
                    Selection.setSelection(commandInput.getText(), commandInput.getText().length());
                }
            }
        });
    }

    // =========================================================================================
    // Click handlers
    // =========================================================================================

    private void onOperatorButtonClick(View view) {
        showOperatorDialog();
    }

    /**
     * GPS button click handler.
     * Normal mode: toggles auto-centering of the web map on the user position.
     * Team mode: unavailable.
     */
    private void onGpsClick(View view) {
        // The team-mode maps get no position updates, so auto-center is refused there.
        if (teamMode) {
            Toast.makeText(getContext(), "Indisponible en mode \"Team NM\"", Toast.LENGTH_LONG).show();
            return;
        }
        // Without accepted position sharing there are no coordinates to center on.
        if (!MainActivity.sharePosWebOk) {
            Toast.makeText(getContext(), "Utilisation de la position refusée", Toast.LENGTH_LONG).show();
            return;
        }

        // The flag is static, so the choice carries over to other instances of this fragment.
        autoCenter = !autoCenter;
        if (autoCenter) {
            rotateGpsButton(360);
        } else {
            rotateGpsButton(-360);
            // Turning auto-center off also removes the user marker that the page shows.
            webView.loadUrl("javascript:deleteUserIcon()");
        }
    }

    private void onSendClick(View view) {
        performSearch();
    }

    private boolean onWebViewKey(View view, int keyCode, KeyEvent e) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            ((MainActivity) requireContext()).showMainPage();
            return true;
        }
        return false;
    }

    private boolean onSearchKey(View view, int keyCode, KeyEvent e) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            ((MainActivity) requireContext()).showMainPage();
            return true;
        }
        return false;
    }

    // =========================================================================================
    // GPS button
    // =========================================================================================

    private void rotateGpsButton(int degrees) {
        // Spins the button for 330 ms and swaps the icon only when the animation ends.
        gpsButton.animate().rotationBy(degrees).setDuration(330L).withEndAction(() -> updateGpsIcon(degrees)).start();
    }

    private void updateGpsIcon(int degrees) {
        // A value of 360 means auto-center is now on; any other value shows the off icon.
        if (degrees == 360) {
            gpsButton.setImageResource(R.drawable.ic_gps_fixed_white);
        } else {
            gpsButton.setImageResource(R.drawable.ic_gps_off_white);
        }
    }

    // =========================================================================================
    // Search
    // =========================================================================================

    private void showSearchBar() {
        searchInput.setVisibility(View.VISIBLE);
        sendButton.setVisibility(View.VISIBLE);
        searchInput.requestFocus();
    }

    private void hideSearchBar() {
        // Clearing the text means a reopened bar starts empty.
        searchInput.setText("");
        searchInput.setVisibility(View.GONE);
        sendButton.setVisibility(View.GONE);
        // Gives focus back to the root view so its back-key listener works again.
        requireView().requestFocus();
    }

    private void performSearch() {
        // A search moves the map, so auto-center is turned off through the GPS button handler,
        // which also rotates the icon and removes the user marker.
        if (autoCenter) {
            gpsButton.performClick();
        }
        InputMethodManager imm = (InputMethodManager) requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Toggles the soft keyboard, which normally hides it after input.
        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
        String searchTerm = searchInput.getText().toString();

        try {
            // Accepts only a decimal int and normalizes it; "0042" becomes "42". Empty text,
            // letters and values outside the int range throw and leave the bar open.
            searchTerm = String.valueOf(Integer.parseInt(searchTerm));

            hideSearchBar();

            // Overseas networks also pass the operator code
            if (Arrays.asList(OperatorConstants.knownNetworkCodes).contains(Service_Radio.cellInfo[3])) {
                // When the fourth cellInfo entry is in knownNetworkCodes, the page search also
                // gets the short code from OperatorConstants as a quoted second argument.
                String mncCode = OperatorConstants.operatorShortName(Service_Radio.cellInfo[3]);
                webView.loadUrl("javascript:rechercheEnb(" + searchTerm + ", '" + mncCode + "')");
            } else {
                webView.loadUrl("javascript:rechercheEnb(" + searchTerm + ")");
            }
        } catch (NumberFormatException e) {
            // Invalid input is only logged and reported with a short toast; no script is sent to
            // the page.
            e.printStackTrace();
            Toast.makeText(requireContext(), "Erreur dans la saisie", Toast.LENGTH_SHORT).show();
        }
    }

    // =========================================================================================
    // Operator detection and map URLs
    // =========================================================================================

    private void updateConnectionState() {
        // The check is done by MainActivity on each call, and the result decides between the map
        // and the text console.
        boolean hasNetwork = ((MainActivity) requireContext()).isNetworkConnected();

        if (hasNetwork) {
            // Connected: show map
            webView.setVisibility(View.VISIBLE);
            statusText.setVisibility(View.GONE);
            commandInput.setVisibility(View.GONE);
            // Loading may still be skipped or delayed; see tryLoadMap.
            tryLoadMap();
        } else {
            // No connection: show status message
            webView.setVisibility(View.GONE);
            statusText.setVisibility(View.VISIBLE);
            commandInput.setVisibility(View.VISIBLE);
            commandInput.requestFocus();
            // Appended, not set, so each failed attempt adds another error line under the previous
            // ones.
            statusText.append(Html.fromHtml("<br>Erreur : pas de connexion internet<br>" +
                    "<u>A</u>bandon, <u>R</u>eprise, <u>E</u>chec ?"));
        }
    }

    private void tryLoadMap() {
        // cellInfo stays null when radio data is unavailable; the snackbar points to missing
        // permissions.
        if (Service_Radio.cellInfo != null) {
            if (!paused) {
                // The first load asks about sharing position; the dialog buttons then call
                // loadOperatorPage themselves.
                if (!MainActivity.sharePosWebAsked) {
                    showPrivacyDialog();  // Ask for location permission
                } else {
                    loadOperatorPage();
                }
            }
        } else {
            Snackbar.make(requireActivity().findViewById(android.R.id.content), "Erreur. Les permissions sont-elles accordées ?", 4000).show();
        }
    }

    private void detectOperator() {
        // No manual selection yet: the operator of the SIM is used
        if (Arrays.asList(OperatorConstants.knownNetworkCodes).contains(Service_Radio.cellInfo[3])) {
            selectedOperator = 4;  // EA Outre-mer
        } else if (MainActivity.operatorName.equals("ByTel")) {
            selectedOperator = 3;  // EA Bouygues
        } else if (MainActivity.operatorName.equals("Free")) {
            selectedOperator = 2;  // EA Free
        } else if (MainActivity.operatorName.equals("Orange")) {
            selectedOperator = 0;  // EA Orange
        } else {
            selectedOperator = 1;  // EA SFR
        }
        // The SIM-derived index is kept so later manual picks can be compared against it.
        savedOperator = selectedOperator;
    }

    /**
     * Loads map layer based on location permission and operator.
     */
    private void loadOperatorPage() {
        Log.i(logTag, "selOper=" + selectedOperator + " sharePosWebOk=" + MainActivity.sharePosWebOk + " teamMode=" + teamMode);

        // Operator detection
        if (selectedOperator == -1) {
            // Automatic detection only ever selects the indices 0–4, which are not team maps.
            teamMode = false;
            detectOperator();
        }

        String url = "";

        // Location based on user permission
        if (MainActivity.sharePosWebOk) {
            // Position source order is GPS, then network location, then the MainActivity base
            // coordinates; a value of exactly 0 counts as unavailable.
            if (Service_Radio.gpsLat != 0) {
                latitude = String.valueOf(Service_Radio.gpsLat);
                longitude = String.valueOf(Service_Radio.gpsLon);
            } else if (Service_Radio.netLat != 0) {
                latitude = String.valueOf(Service_Radio.netLat);
                longitude = String.valueOf(Service_Radio.netLon);
            } else {
                latitude = String.valueOf(MainActivity.baseLat);
                longitude = String.valueOf(MainActivity.baseLon);
                // The fallback notice is not shown for index 7, whose page gets no coordinates.
                if (selectedOperator != 7) {  // Not for RNC
                    Snackbar.make(requireActivity().findViewById(android.R.id.content),
                            "Localisation impossible. Utilisation de la dernière position connue.", 2500).show();
                }
            }
            // For example, a GPS fix of 48.85 and 2.35 gives "par1=48.85&par2=2.35".
            url = "par1=" + latitude + "&par2=" + longitude;
        } else {
            // Without permission only the coordinate strings change, and url stays empty, so no
            // position is sent to the EA pages.
            latitude = String.valueOf(46.45);  // Default center in France
            longitude = String.valueOf(2.25);
        }

        // Weather layer
        url = (url.equals("") ? url : url + "&");
        // With the example above and the weather layer off, the query becomes
        // "par1=48.85&par2=2.35&par4=false"; without permission it is just "par4=false".
        url += "par4=" + MainActivity.weatherEnabled;

        // Map loading based on operator and mode
        if (teamMode) {
            // Search is not offered for team maps, so an open search bar is closed.
            hideSearchBar();
        }
        // Each index selects its own title and page; 5 to 8 are the team maps and take coordinates
        // in the URL path or the ll parameter rather than the query built above.
        if (selectedOperator == 7) {  // RNC
            requireActivity().setTitle("RNC Mobile");
            webView.loadUrl("https://www.rncmobile.net/map");
        } else if (selectedOperator == 8) {  // BTRNC
            requireActivity().setTitle("BTRNC");
            // With sharing accepted the map is centered on the chosen position at zoom 12;
            // otherwise a fixed wide view is used.
            if (MainActivity.sharePosWebOk) {
                webView.loadUrl("https://www.google.com/maps/d/viewer?hl=fr&mid=193LPxOHuabcOywkzZyzxvXjXqyF7vkLe&ll=" + latitude + "%2C" + longitude + "&z=12");
            } else {
                webView.loadUrl("https://www.google.com/maps/d/viewer?hl=fr&mid=193LPxOHuabcOywkzZyzxvXjXqyF7vkLe&ll=46.579723183891176%2C2.193000226277575&z=7");
            }
        } else if (selectedOperator == 5) {  // Agrubase
            requireActivity().setTitle("Agrubase");
            if (MainActivity.sharePosWebOk) {
                webView.loadUrl("https://www.google.com/maps/d/viewer?mid=1EhUFqTyHLFdynzxRlzMMs37PzQt0Y3rv&ll=" + latitude + "%2C" + longitude + "&z=11");
            } else {
                webView.loadUrl("https://www.google.com/maps/d/viewer?mid=1EhUFqTyHLFdynzxRlzMMs37PzQt0Y3rv&ll=48.582355643784354%2C7.822231783898799&z=11");
            }
        } else if (selectedOperator == 6) {  // eNb Mobile
            requireActivity().setTitle("eNb Mobile");
            if (MainActivity.sharePosWebOk) {
                webView.loadUrl("https://umap.openstreetmap.fr/fr/map/enb-mobile_383519#12/" + latitude + "/" + longitude);
            } else {
                webView.loadUrl("https://umap.openstreetmap.fr/fr/map/enb-mobile_383519#6/46.218/2.505");
            }
        } else if (selectedOperator == 4) {  // EA Outre-mer
            String operatorCode;
            // The network code also decides the title; when it is not a known code, every network
            // is shown through the code "all".
            if (Arrays.asList(OperatorConstants.knownNetworkCodes).contains(Service_Radio.cellInfo[3])) {
                operatorCode = OperatorConstants.operatorShortName(Service_Radio.cellInfo[3]);
                String operatorName = OperatorConstants.operatorFullName(Service_Radio.cellInfo[3]);
                requireActivity().setTitle(operatorName);
            } else {
                requireActivity().setTitle("EA Outre-mer");
                operatorCode = "all";
            }
            // par3 is added after the shared query, giving for example "…?par4=false&par3=all".
            webView.loadUrl("https://cellmap.example/carte_outremer.html?" + url + "&par3=" + operatorCode);
        } else if (selectedOperator == 2) {  // EA Free
            requireActivity().setTitle("EA Free Mobile");
            webView.loadUrl("https://cellmap.example/carte_free.html?" + url);
        } else if (selectedOperator == 3) {  // EA Bouygues
            requireActivity().setTitle("EA Bouygues");
            webView.loadUrl("https://cellmap.example/carte_bytel.html?" + url);
        } else if (selectedOperator == 0) {  // EA Orange
            requireActivity().setTitle("EA Orange");
            webView.loadUrl("https://cellmap.example/carte_orange.html?" + url);
        } else if (selectedOperator == 1) {  // EA SFR
            selectedOperator = 1;
            requireActivity().setTitle("EA SFR");
            webView.loadUrl("https://cellmap.example/carte_sfr.html?" + url);
        } else {
            // Only reached for indices outside 0–8.
            Toast.makeText(getContext(), "Opérateur non supporté", Toast.LENGTH_LONG).show();
        }
    }

    private void loadWeatherLayer() {
        // Calls the page's weather function with the current flag as a boolean literal.
        webView.loadUrl("javascript:weather(" + MainActivity.weatherEnabled + ")");
    }

    // =========================================================================================
    // Dialogs
    // =========================================================================================

    public void showPrivacyDialog() {
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_privacy, null, false);

        final CheckBox checkbox = dialogView.findViewById(R.id.checkBoxP);
        TextView textView = dialogView.findViewById(R.id.textViewP);
        // A one-element array lets the listener inner class change a value the button handlers
        // read.
        final boolean[] checked = new boolean[1];

        // Checkbox listener
        checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                checked[0] = isChecked;
            }
        });

        textView.setText("Souhaitez-vous partager votre géolocalisation via la requête afin que la carte soit directement centrée sur votre secteur ?\n\n" +
                "Cette donnée n'est pas stockée ou transmise à des tiers.");

        AlertDialog.Builder alert = new AlertDialog.Builder(requireContext())
                .setView(dialogView)
                .setTitle("Confidentialité")
                .setIcon(R.drawable.ic_action_info)
                // Yes button
                .setPositiveButton("Oui", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The in-memory flags cover this session; they are saved only when the
                        // checkbox is ticked.
                        MainActivity.sharePosWebAsked = true;  // No more asking
                        MainActivity.sharePosWebOk = true;

                        // Checkbox status saved in preferences file
                        if (checked[0]) {
                            // The two keys are written together so a later launch starts without
                            // the question and with the same choice.
                            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(requireContext()).edit();
                            editor.putBoolean("sharePosWebAsked", true);
                            editor.putBoolean("sharePosWebOk", true);
                            editor.apply();
                        }

                        // Seeds the position from the base coordinates; loadOperatorPage then
                        // recomputes it from GPS, network or base.
                        latitude = String.valueOf(MainActivity.baseLat);
                        longitude = String.valueOf(MainActivity.baseLon);

                        Log.w(logTag, "lat=" + latitude + " lat=" + longitude);

                        // Loads directly and does not go through tryLoadMap, so the paused check
                        // is not applied here.
                        loadOperatorPage();
                    }
                })
                // No button
                .setNegativeButton("Non", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Marks the question as answered so tryLoadMap does not ask again in this
                        // session.
                        MainActivity.sharePosWebAsked = true;
                        MainActivity.sharePosWebOk = false;

                        // Checkbox status saved in preferences file
                        if (checked[0]) {
                            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(requireContext()).edit();
                            editor.putBoolean("sharePosWebAsked", true);
                            editor.putBoolean("sharePosWebOk", false);
                            editor.apply();
                        }

                        // Loads the map without coordinates because sharePosWebOk is now false.
                        loadOperatorPage();
                    }
                })

                .setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        // Back leaves without loading a map and without setting sharePosWebAsked, so
                        // the dialog comes back on the next load attempt.
                        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                            // Reacts on key-up only, so a single back press does not both close
                            // the dialog and reach the fragment's key-down listener.
                            dialog.dismiss();
                            ((MainActivity) requireContext()).showMainPage();
                            return true;
                        }
                        return false;
                    }
                });

        alert.show();
    }

    protected void showOperatorDialog() {
        // The item order must match the numeric indices checked in loadOperatorPage and
        // detectOperator.
        CharSequence[] items = {
                "EA  Orange F",  // 0
                "EA  F SFR",     // 1
                "EA  Free FR",   // 2
                "EA  Bouygues",  // 3
                "EA  Outre-mer", // 4
                "NM  Agrubase",  // 5
                "NM  eNb Mobile",// 6
                "NM  RNC Mobile",// 7
                "NM  BTRNC"      // 8
        };

        new AlertDialog.Builder(requireContext())
                .setTitle("Changer carte/opérateur")
                .setSingleChoiceItems(items, selectedOperator, (dialog, item) -> {
                    // Starts at 1 and each case sets the same value as the item index; items 5–8
                    // also turn team mode on.
                    int choice = 1;
                    switch (item) {
                        case 0: teamMode = false; choice = 0; break;
                        case 1: teamMode = false; choice = 1; break;
                        case 2: teamMode = false; choice = 2; break;
                        case 3: teamMode = false; choice = 3; break;
                        case 4: teamMode = false; choice = 4; break;
                        case 5: teamMode = true; choice = 5; break;
                        case 6: teamMode = true; choice = 6; break;
                        case 7: teamMode = true; choice = 7; break;
                        case 8: teamMode = true; choice = 8; break;
                    }
                    // Closing the dialog before reloading keeps it from staying over the newly
                    // loaded map.
                    dialog.dismiss();

                    // Reload map if settings changed
                    if (choice != selectedOperator) {
                        // Picking the current index again closes the dialog without reloading;
                        // teamMode has already been updated from the pick.
                        selectedOperator = (byte) choice;

                        // Warn when the map differs from the SIM operator
                        if (choice != savedOperator) {
                            // Shows the warning SIM icon whenever the map differs from the
                            // SIM-derived index.
                            operatorButton.setImageResource(R.drawable.ic_baseline_sim_card_warning);
                        } else {
                            operatorButton.setImageResource(R.drawable.ic_baseline_sim_card);
                        }

                        // In team mode GPS is forced off
                        if (teamMode && autoCenter) {
                            // Team mode turns auto-center off and runs the off animation without
                            // going through the GPS click handler.
                            autoCenter = false;
                            rotateGpsButton(-360);
                        }

                        // Goes through the same checks as a fresh start, so the pick may first
                        // open the privacy dialog or be skipped while paused.
                        tryLoadMap();
                    }
                })
                .show();
    }

    // =========================================================================================
    // JsBridge
    // =========================================================================================

    /**
     * JavaScript bridge for communication between WebView and Java.
     */
    public class JsBridge {
        /**
         * Held but never read by the bridge methods, which use the fragment's requireContext
         * instead.
         */
        Context context;

        JsBridge(Context context) {
            this.context = context;
        }

        /**
         * Shows site statistics sent by the map page.
         * Expected format : sites ; CA count ; observed cells ; observed count
         */
        @JavascriptInterface
        public void showData(String data) {
            // Calls from the page are ignored unless the fragment is on screen, so requireActivity
            // and requireContext have a host.
            if (isVisible()) {
                try {
                    String text = "Erreur";
                    // Four fields separated by ';' are expected; with fewer, the toast shows only
                    // "Erreur".
                    String[] parts = data.split(";");
                    if (parts.length > 3) {
                        float caCount = Float.parseFloat(parts[1]);
                        float observedCount = Float.parseFloat(parts[3]);
                        // Example: "120;300;90;150" gives 150 / 300 * 100 + 0.5 = 50.5, truncated
                        // to 50. A CA count of 0 gives an infinite ratio cast to
                        // Integer.MAX_VALUE, or NaN cast to 0 when both counts are 0.
                        int observedRatio = (int) (observedCount / caCount * 100 + 0.5);  // Round to nearest
                        text = parts[0] + " supports  [" + parts[1] + " CA]\n" +
                                parts[2] + " cellules observées  [" + observedRatio + "%]";
                        // A ratio below 17 percent adds a request for shared logs on top of the
                        // toast.
                        if (observedRatio < 17) {
                            Snackbar.make(requireActivity().findViewById(android.R.id.content),
                                    "Zone sans données. Tout partage de logs sera bienvenu. À vous de jouer !", Snackbar.LENGTH_LONG).show();
                        }
                    }
                    // The toast is shown even when the data was incomplete, then with the "Erreur"
                    // text.
                    Toast.makeText(requireContext(), text, Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    // Number format errors and any other failure are only logged; no toast is
                    // shown.
                    e.printStackTrace();
                }
            }
        }

        /**
         * Shows a message sent by the map page.
         */
        @JavascriptInterface
        public void showMessage(String toast) {
            // The page text is shown as given in a long snackbar, and only while the fragment is
            // visible.
            if (isVisible()) {
                Snackbar.make(requireActivity().findViewById(android.R.id.content), toast, Snackbar.LENGTH_LONG).show();
            }
        }
    }
}
