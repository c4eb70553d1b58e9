/*
 * Shows a car-mode screen that redraws the serving cell's details every 1200 ms from state held in
 * Service_Radio and MainActivity. onStart posts refreshTask to a main-looper Handler only when
 * location and phone-state permissions are both granted, and onStop removes it. Each run sets the
 * status and mode labels and copies Service_Radio.cellInfo into the fields. It then calls
 * updateCellInfo for the operator, technology, identifiers and signal, and updateHeaderLines for
 * the three header lines and their colours. The search menu item passes the current LTE eNB to
 * MainActivity, and the back key returns to the main page.
 */
package fr.welvaro.enb4g;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;

import app.band.RadioBands;

public class VoitureFragment extends Fragment {

    // les variables
    private TextView operatorText;
    private TextView cellListText;
    private TextView modeText;
    private TextView statusText;
    private TextView techText;
    private TextView liveText;
    private TextView cidText;
    private TextView signalText;
    private TextView enbIdText;
    private TextView primaryText;
    private TextView secondaryText;
    private TextView tertiaryText;
    /**
     * eNB shown on the previous LTE update; when it differs, the primary and tertiary lines are
     * cleared. It is reset to 0 on resume and outside LTE, so the next LTE update clears them
     * again.
     */
    private int lastEnbId = 0;
    /**
     * enbId and localCid are set only in the LTE branch and keep their last LTE values on other
     * networks; the search menu item reads them.
     */
    private int enbId;
    private int localCid;
    /**
     * Set once in onCreate; the neighbour list is drawn or cleared only when this is true.
     */
    private boolean isTallScreen;
    /**
     * Created in onStart only when permissions allow, so it stays null otherwise.
     */
    private Handler handler;
    private final String _TAG = "[EA] " + "Fra_Voiture   ";
    /**
     * Delay in milliseconds between the end of one refresh and the start of the next.
     */
    private final int _REFRESH_INTERVAL = 1200;
    /**
     * cellId through bandNumber are copied from Service_Radio.cellInfo on each refresh and keep
     * their last values when cellInfo is null.
     */
    int cellId;
    int signalRaw;
    int networkType;                // réseau
    int plmn;                       // code opérateur
    int signalDbm;                  // force du signal en dBm
    int channel;
    int bandCode;                   // code bande
    int bandNumber;


    // construction
    public VoitureFragment() {}


    // la liste des voisins
    private void buildCellListText() {
        // bandTable rows 0 to 4 get the 700, 800, 1800, 2100 and 2600 MHz labels, and any other
        // row gets ??. A row is labelled and ended with a newline only when its first entry is not
        // -1. The inner loop reads 15 entries, so each row needs at least 15, and entries equal to
        // -1 are skipped.
        if (MainActivity.bandTable == null) return;
        StringBuilder sb = new StringBuilder();
        for (int key = 0; key < MainActivity.bandTable.length; key++) {
            if (MainActivity.bandTable[key][0] != -1) {
                if (key == 0) sb.append(" 700 MHz   CID ");
                else if (key == 1) sb.append(" 800 MHz   CID ");
                else if (key == 2) sb.append("1800 MHz   CID ");
                else if (key == 3) sb.append("2100 MHz   CID ");
                else if (key == 4) sb.append("2600 MHz   CID ");
                else sb.append("??  CID ");
            }
            for (int key2 = 0; key2 < 15; key2++) {
                if (MainActivity.bandTable[key][key2] != -1) sb.append(MainActivity.bandTable[key][key2]).append("  ");
            }
            if(MainActivity.bandTable[key][0] != -1) {
                sb.append("\n");
            }
        }
        cellListText.setText(sb);
    }


    /**
     * This task reposts itself at the end of every run. Only removeCallbacks in onStop stops it.
     */
    private final Runnable refreshTask = new Runnable() {
        // statusText is reset with setText before " TR" is appended, so the label is rebuilt each
        // run and does not grow. The mode label takes the first match among a GPS latitude, eco
        // mode and a network latitude.
        @Override
        public void run() {

            // le statut NM
            if (MainActivity.nmEnabled) statusText.setText("NM");
            else statusText.setText("");
            // le statut trace
            if (MainActivity.stumblerEnabled || MainActivity.recordTraces) statusText.append(" TR");

            // le code caractère GPS
            if (Service_Radio.gpsLat != 0) modeText.setText("GPS");
            else if (MainActivity.ecoMode) modeText.setText("ECO");
            else if (Service_Radio.netLat != 0) modeText.setText("ACC");
            else modeText.setText("");

            // L! marks that Service_Radio reports the cell as logged.
            if (Service_Radio.cellLogged) liveText.setText("L!");
            else liveText.setText("");

            // les informations réseaux
            int[] info = Service_Radio.cellInfo;
            // A null cellInfo leaves the fields at their last values and shows a permission hint;
            // the task still reposts below.
            if (info != null) {
                // Indexes 0 to 6 and 11 are read, so cellInfo must hold at least 12 entries.
                cellId = info[0];
                signalRaw = info[1];
                networkType = info[2];
                plmn = info[3];
                signalDbm = info[4];
                channel = info[5];
                bandCode = info[6];
                bandNumber = info[11];
                // updateCellInfo runs first because it sets lastEnbId and may clear the header
                // lines; updateHeaderLines then writes their final text.
                updateCellInfo();
                updateHeaderLines();
            } else {
                primaryText.setText("Vérifier les permissions");
                Log.w(_TAG, "Service radio arrêté");
            }
            // Reposting after the work means runs are spaced by the interval plus the run time.
            handler.postDelayed(this, _REFRESH_INTERVAL);
        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onCreateOptionsMenu and onOptionsItemSelected to be called for this fragment.
        setHasOptionsMenu(true);
        // on teste si l'écran est allongé
        DisplayMetrics metrics =
                requireContext().getResources().getDisplayMetrics();
        // A screen counts as tall above a 1.8 height-to-width ratio: 2400 by 1080 gives 2.22 and
        // qualifies, while 1920 by 1080 gives 1.78 and does not.
        float ratio = (float) metrics.heightPixels / metrics.widthPixels;
        if (ratio > 1.8) isTallScreen = true;
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first removes items already in the menu, so only the fra_voiture items remain.
        menu.clear();
        inflater.inflate(R.menu.fra_voiture, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        requireActivity().setTitle("Mode voiture");
        return inflater.inflate(R.layout.fragment_voiture, container, false);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Search runs only on LTE with a known eNB, and the operator label comes straight from
        // Service_Radio.cellInfo[3]. Otherwise a snackbar shows for 4500 ms.
        if (item.getItemId() == R.id.action_searchV) {
            if (networkType == TelephonyManager.NETWORK_TYPE_LTE && enbId > 0)
                ((MainActivity) requireContext()).showSearchResults(2, MainActivity.operatorLabel(Service_Radio.cellInfo[3]), enbId, localCid, signalRaw, signalDbm);
            else
                Snackbar.make(requireActivity().findViewById(android.R.id.content), "Aucun eNB à analyser\nÊtes-vous connecté en 4G ou 5G NSA ?", 4500).show();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onPause() {
        super.onPause();
    }


    @Override
    public void onResume() {
        super.onResume();
        // Forces a mismatch so the first LTE update after resuming clears stale header text.
        lastEnbId = 0;
    }


    @Override
    public void onStart() {
        super.onStart();
        // on lance le rafraîchissement si les droits sont OK
        if (MainActivity.locationGranted && MainActivity.phoneStateGranted) {
            // handler
            handler = new Handler(Looper.getMainLooper());
            // The first refresh comes after 100 ms, and refreshTask reschedules the later ones
            // itself. A new Handler is made on every start. Without permissions, the error goes
            // into primaryText, which onViewCreated has already bound.
            handler.postDelayed(refreshTask, 100);
        } else primaryText.setText("Erreur : Au moins une permission non accordée\n\nQuitter et relancer l'appli");
    }


    @Override
    public void onStop() {
        super.onStop();
        // The null check covers starts where permissions were missing and no handler was made.
        if(handler != null) handler.removeCallbacks(refreshTask);
    }


    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        // Views must be bound here, before onStart, because both onStart and refreshTask write to
        // them.
        operatorText = requireView().findViewById(R.id.textViewAuto);
        enbIdText = requireView().findViewById(R.id.textViewAuto1);
        cidText = requireView().findViewById(R.id.textViewAuto2);
        signalText = requireView().findViewById(R.id.textViewAuto3);
        primaryText = requireView().findViewById(R.id.textViewAuto4);
        secondaryText = requireView().findViewById(R.id.textViewAuto5);
        tertiaryText = requireView().findViewById(R.id.textViewAuto6);
        modeText = requireView().findViewById(R.id.gpsTv);
        statusText = requireView().findViewById(R.id.statusTv);
        techText = requireView().findViewById(R.id.xgStatusTv);
        liveText = requireView().findViewById(R.id.liveTv);
        cellListText = requireView().findViewById(R.id.textViewAuto7);

        // gestion du bouton de retour
        requireView().setFocusableInTouchMode(true);
        // The root view must be focusable and focused to receive key events through the listener
        // below.
        requireView().requestFocus();
        requireView().setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only ACTION_DOWN is handled, so showMainPage runs once per press. Returning
                // true consumes the event.
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
                    ((MainActivity) requireContext()).showMainPage();
                    return true;
                } else return false;
            }
        });

    } // onViewCreated


    protected void updateCellInfo() {

        // A negative networkType means no network and clears every line. Otherwise the operator
        // label is picked from the PLMN, falling back to the raw code, and -1 leaves it blank.
        if (networkType >= 0) {

            // l'opérateur
            if (plmn == -1) operatorText.setText("");
            else if (plmn == 20801) operatorText.setText("" + "Orange" + " ");
            else if (plmn == 20810) operatorText.setText("" + "SFR" + " ");
            else if (plmn == 20815) operatorText.setText("" + "Free" + " ");
            else if (plmn == 20820) operatorText.setText("" + "ByTel" + " ");
            else operatorText.setText("" + plmn + " ");

            // LTE *************************************************************************************************************************************
            if (networkType == TelephonyManager.NETWORK_TYPE_LTE) {
                techText.setText(MainActivity.radioTypeLabel(bandNumber));
                operatorText.append(RadioBands.lteBand(bandCode));
                // The LTE cell id splits into eNB and local id: 3160362 gives eNB 12345 (3160362 /
                // 256, truncated) and local id 42.
                enbId = (int) (cellId / 256.0);
                localCid = cellId - enbId * 256;
                // Only negative dBm values are shown; 0 or above is displayed as dashes.
                if (signalDbm < 0) {
                    signalText.setText("" + signalDbm + " dBm");
                } else {
                    signalText.setText("--- dBm");
                }

                // cid lisible
                cidText.setText("CID " + localCid);

                // eNB et opérateur connus ?
                if (enbId > 0  && plmn > 0) {
                    // PLMN 20801 with cellInfo[11] other than 3, or PLMN 34001, uses the
                    // channel-based modulo lookup over MainActivity.shortList. Every other case
                    // looks the sector up by PLMN, eNB and local id. A sector of 0 or less adds no
                    // suffix.
                    enbIdText.setText(String.valueOf(enbId));
                    byte sector = 0;
                    if ((plmn == 20801 && Service_Radio.cellInfo[11] != 3) || plmn == 34001)
                        sector = ((MainActivity) requireContext()).sectorIndexByModulo(MainActivity.shortList, channel, localCid);
                    else
                        sector = ((MainActivity) requireContext()).sectorIndex(plmn, enbId, localCid);
                    if (sector > 0) cidText.append("  S" + sector);
                } else {
                    // Res. restreint replaces the id when the eNB or PLMN is unknown, and the
                    // signal is blanked.
                    enbIdText.setText("");
                    cidText.setText("Res. restreint");
                    signalText.setText("");
                }
                // On a new eNB the primary and tertiary lines are blanked; updateHeaderLines
                // refills them in the same run.
                if (lastEnbId != enbId) {
                    lastEnbId = enbId;
                    primaryText.setText("");
                    tertiaryText.setText("");
                }

                // la liste des cellules voisines ?
                if (isTallScreen) buildCellListText();

            } // LTE

            // 5G NSA ***********************************************************************************************************************************
            else if (networkType == TelephonyManager.NETWORK_TYPE_NR) {
                techText.setText("5G");
                // The 5G branch reads ids from Service_Radio.lcidPair, not from cellId;
                // splitCellId with gnbOffset yields the value shown as CID.
                long[] cellIdPair = Service_Radio.lcidPair;
                if (cellIdPair != null && cellIdPair[0] > 0 && plmn > 0) {
                    enbIdText.setText(String.valueOf(cellIdPair[0]));
                    Integer[] ids5G = MainActivity.splitCellId(Service_Radio.lcidPair[0], MainActivity.gnbOffset);
                    cidText.setText(String.valueOf(ids5G[0]));
                    if (signalDbm < 0) signalText.setText("" + signalDbm + " dBm");
                    else signalText.setText("--- dBm");
                } else {
                    enbIdText.setText("");
                    cidText.setText("Res. restreint");
                    signalText.setText("");
                }
            } // 5G NSA

            // autres réseaux ****************************************************************************************************************************
            else {
                // Leaving LTE resets lastEnbId and clears the eNB and neighbour views before the
                // 3G or 2G branch fills them.
                lastEnbId = 0;
                enbIdText.setText("");
                if (isTallScreen) cellListText.setText("");

                // 3G
                if (networkType == TelephonyManager.NETWORK_TYPE_UMTS || networkType == TelephonyManager.NETWORK_TYPE_HSDPA || networkType == TelephonyManager.NETWORK_TYPE_HSUPA || networkType == TelephonyManager.NETWORK_TYPE_HSPA || networkType == TelephonyManager.NETWORK_TYPE_HSPAP) {
                    techText.setText("3G");
                    operatorText.append(RadioBands.umtsBand(bandCode));
                    if (signalDbm < 0) {
                        signalText.setText("" + signalDbm + " dBm");
                        // The RNC is the part of the cell id above its low 16 bits: 1310725 gives
                        // RNC 20.
                        int RNC = cellId / 65536;
                        enbIdText.setText("RNC " + RNC);
                    } else {
                        signalText.setText("--- dBm");
                        enbIdText.setText("");
                    }
                } // 3G

                // 2G
                else if (networkType == TelephonyManager.NETWORK_TYPE_EDGE) {
                    // Only EDGE is treated as 2G; other types fall through to a blank technology
                    // and signal.
                    techText.setText("2G");
                    operatorText.append(RadioBands.gsmBand(bandCode));
                    if (signalDbm < 0) {
                        signalText.setText("" + signalDbm + " dBm");
                        enbIdText.setText(String.valueOf(cellId));
                    } else {
                        signalText.setText("--- dBm");
                        enbIdText.setText("");
                    }
                } // 2G
                else {
                    signalText.setText("");
                    techText.setText("");
                }

                // éléments communs (sauf LTE, 5G NSA & aucun réseau)
                if (networkType != 0 && plmn > 0) {
                    // With a nonzero network type and a known PLMN, the CID line shows the network
                    // type name. Otherwise the operator and eNB are blanked and the restricted
                    // label is shown.
                    cidText.setText(MainActivity.networkTypeName(networkType, 1)); // code réseau
                } else {
                    operatorText.setText("");
                    enbIdText.setText("");
                    cidText.setText("Res. restreint");
                }
                // All three header lines are cleared here; updateHeaderLines, called next, may set
                // them again.
                primaryText.setText("");
                secondaryText.setText("");
                tertiaryText.setText("");
            } // autres réseaux
        }

        // aucun réseau -------------------------------------------------------------------------------------------------------------------------------------------------------
        else {
            // Every display line is blanked and lastEnbId reset, so the next LTE update clears
            // stale text.
            techText.setText("");
            lastEnbId = 0;
            enbIdText.setText("");
            cidText.setText("Aucun réseau !");
            operatorText.setText("");
            signalText.setText("");
            primaryText.setText("");
            secondaryText.setText("");
            tertiaryText.setText("");
            if (isTallScreen) cellListText.setText("");
        } // aucun réseau
    } // updateCellInfo


    /**
     * Sets the three header lines. The NM branch applies only when analysisStage > 0, NM is
     * enabled and a tower latitude is known.
     */
    protected void updateHeaderLines() {

        // A cell id of 0 or less blanks all three lines before the tertiary line is recomputed at
        // the end.
        if (cellId > 0) {
            if (Service_Radio.analysisStage > 0 && MainActivity.nmEnabled && Service_Radio.towerLatF != 0) {
                // A cellStatus above 1 gives the vertNm colour. Otherwise the isDarkModeEnabled
                // string resource decides between the night accent and jauneEA.
                primaryText.setText(Service_Radio.labelOp);
                secondaryText.setText("");
                if (Service_Radio.cellStatus > 1) {
                    primaryText.setTextColor(getResources().getColor(R.color.vertNm));
                    secondaryText.setTextColor(getResources().getColor(R.color.vertNm));
                    tertiaryText.setTextColor(getResources().getColor(R.color.vertNm));
                } else if (getString(R.string.isDarkModeEnabled).equals("true")) {
                    primaryText.setTextColor(getResources().getColor(R.color.colorAccentNight_alt));
                    secondaryText.setTextColor(getResources().getColor(R.color.colorAccentNight_alt));
                    tertiaryText.setTextColor(getResources().getColor(R.color.colorAccentNight_alt));
                } else {
                    primaryText.setTextColor(getResources().getColor(R.color.jauneEA));
                    secondaryText.setTextColor(getResources().getColor(R.color.jauneEA));
                    tertiaryText.setTextColor(getResources().getColor(R.color.jauneEA));
                }
            } else {  // sans NM
                // Without NM the lines show the operator name and display label. By analysisStage,
                // 0 is white, 2 and 3 are vertLive and 4 is a literal colour int. Any other stage
                // keeps the previous colours and blanks the secondary and tertiary lines.
                primaryText.setText(Service_Radio.opName);
                secondaryText.setText(Service_Radio.labelDisplay);
                // couleurs des éléments
                if (Service_Radio.analysisStage == 0) {
                    primaryText.setTextColor(Color.WHITE);
                    secondaryText.setTextColor(Color.WHITE);
                    tertiaryText.setTextColor(Color.WHITE);
                } else if (Service_Radio.analysisStage == 2) {
                    primaryText.setTextColor(getResources().getColor(R.color.vertLive));
                    secondaryText.setTextColor(getResources().getColor(R.color.vertLive));
                    tertiaryText.setTextColor(getResources().getColor(R.color.vertLive));
                } else if (Service_Radio.analysisStage == 3) {
                    primaryText.setTextColor(getResources().getColor(R.color.vertLive));
                    secondaryText.setTextColor(getResources().getColor(R.color.vertLive));
                    tertiaryText.setTextColor(getResources().getColor(R.color.vertLive));
                } else if (Service_Radio.analysisStage == 4) {
                    primaryText.setTextColor(-6960340);
                    secondaryText.setTextColor(-6960340);
                    tertiaryText.setTextColor(-6960340);
                } else {
                    secondaryText.setText("");
                    // The tertiary line cleared here is overwritten by the distance block at the
                    // end of the method.
                    tertiaryText.setText("");
                }

                // Android 7 et plus : avertissement
                if (Service_Radio.analysisStage >= 0 && (Service_Radio.cellStatus == 0 || Service_Radio.cellStatus == 1) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && Service_Radio.supportId > 0 && Service_Radio.supportId != Service_Radio.nmSupportId ) {
                    // The warning prefix needs an analysisStage of at least 0, cellStatus 0 or 1,
                    // API level 24 or above, and a positive supportId that differs from
                    // nmSupportId. It replaces the operator name set above with two code points
                    // followed by the name.
                    primaryText.setText(new String(Character.toChars(9888)) + new String(Character.toChars(65039)));
                    primaryText.append("  " + Service_Radio.opName);
                }

                // cellule ambigüe
                if (Service_Radio.isRecognized) primaryText.append(" (Ambiguïté)");
            }
        } else {
            primaryText.setText("");
            secondaryText.setText("");
            tertiaryText.setText("");
        }

        // The tertiary line is always decided last: with NM and a known tower it shows rangeText,
        // otherwise distanceText, each only when non-empty. Both strings must be non-null, since
        // equals is called on them.
        if (MainActivity.nmEnabled && Service_Radio.towerLatF != 0) {
            if (!Service_Radio.rangeText.equals("")) tertiaryText.setText("Support @ " + Service_Radio.rangeText);
            else tertiaryText.setText("");
        } else if (!Service_Radio.distanceText.equals("")) tertiaryText.setText("Support @ " + Service_Radio.distanceText);
        else tertiaryText.setText("");
    } // updateHeaderLines
}
