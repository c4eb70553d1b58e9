/*
 * Tracks cellular state for one configured SIM slot (the "primary" fields) and for another active
 * subscription (the "Alt" fields), and keeps the results in public fields that callers read after
 * calling update. update checks permissions, then refreshSubscriptions builds a per-subscription
 * TelephonyManager for each active SIM. On API 31+ it registers TelephonyCallbacks; below 31 it
 * calls getServiceState and getSignalStrength by reflection. Either way the ServiceState and
 * SignalStrength text goes through ServiceStateDecoder and SignalInfoDecoder into the fields.
 * Neighbour cells are then read from getAllCellInfo into cellInfoSummary and pciList. 5G activity
 * comes from display-info callbacks on API 30+, and from matching text in the service-state dump
 * on API 29.
 */
package app.band;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.CellIdentityNr;
import android.telephony.CellInfo;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoNr;
import android.telephony.CellInfoWcdma;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyCallback;
import android.telephony.TelephonyDisplayInfo;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Executor;

public class TelephonyMonitor {
    /**
     * Fields without Alt describe the configured slot and Alt fields the other subscription;
     * refreshSubscriptions marks values unknown with Integer.MAX_VALUE or -1 before each refresh.
     */
    public int primarySignal, primaryBandwidth, networkType, networkTypeAlt, lac, lacAlt, primaryPci;
    public long cellId, cellIdAlt;
    /**
     * n78Band is cleared and recomputed by every parseCellInfo and also cleared by the
     * display-info callbacks, so it reflects whichever ran last; cellLocationKnown is cleared at
     * each update and set only when the GsmCellLocation fallback supplied a cell id.
     */
    public boolean n78Band, fiveGActive, cellLocationKnown;
    /**
     * Compared with SubscriptionInfo.getSimSlotIndex to decide which subscription feeds the
     * primary fields.
     */
    private final byte subscriptionSlot;
    /**
     * -4 holds only until the first refreshSubscriptions, which sets both to -1.
     */
    public int plmn = -4, plmnAlt = -4;
    /**
     * Static, so every TelephonyMonitor instance shares these three values and the last one to
     * refresh overwrites them.
     */
    public static String operatorName = "", operatorCode = "-1", operatorCodeFallback = "-1";
    public String operatorAlphaShort = "";

    // callbacks for the subscription in the configured slot
    private PrimaryServiceStateCallback serviceStateCallback;
    private DisplayInfoCallback displayInfoCallback;
    /**
     * -1 until the first primary service-state decode; primaryChannel is not reset by
     * refreshSubscriptions.
     */
    public int primaryChannel = -1, bandwidthAlt;

    /**
     * Integer.MAX_VALUE means no reading yet; primaryTimingAdvance starts at 0 but is set to
     * Integer.MAX_VALUE by each refresh.
     */
    public int primaryTimingAdvance, primaryRsrq = Integer.MAX_VALUE, primarySnr = Integer.MAX_VALUE, primarySsRsrp = Integer.MAX_VALUE, primaryRssiLevel = Integer.MAX_VALUE;
    /**
     * Rebuilt by each parseCellInfo and holds the PCIs of unregistered LTE cells only, narrowed to
     * short.
     */
    public ArrayList<Short> pciList;
    private PrimarySignalStrengthCallback signalStrengthCallback;
    // callbacks for the subscription in the other slot
    private SecondaryServiceStateCallback secondaryServiceStateCallback;
    private SecondarySignalStrengthCallback secondarySignalStrengthCallback;
    public int pciAlt, channelAlt = -1, rsrpAlt, rsrqAlt = Integer.MAX_VALUE, timingAdvanceAlt, snrAlt = Integer.MAX_VALUE;


    /**
     * Log tag shared by every message this class writes.
     */
    private final String tag = "[EA_LIB] Teleph_Alt";
    /**
     * Runs each callback directly on the thread that delivers it, with no hand-off to another
     * thread.
     */
    private final Executor executor = Runnable::run;
    /**
     * Raw toString text of the last cell list, primary service state and primary signal strength;
     * isNrConnected searches serviceStateDump.
     */
    public String cellInfoDump = "",serviceStateDump="",signalStrengthDump="";
    /**
     * telephonyManager is the manager for the configured slot, chosen in
     * registerPhoneStateListener; primaryTelephony and secondaryTelephony are cleared at the start
     * of update and set again by refreshSubscriptions.
     */
    private TelephonyManager telephonyManager, primaryTelephony, secondaryTelephony;
    private final Context context;
    /**
     * One "\r\n"-terminated line per listed neighbour cell.
     */
    public String cellInfoSummary = "";
    private LegacyPhoneStateListener phoneStateListener;

    /**
     * The handles may be null because update clears them before the subscriptions are read again.
     */
    private void unregisterPrimaryCallback(TelephonyCallback callback) {
        if (primaryTelephony != null) primaryTelephony.unregisterTelephonyCallback(callback);
    }

    private void unregisterSecondaryCallback(TelephonyCallback callback) {
        if (secondaryTelephony != null) secondaryTelephony.unregisterTelephonyCallback(callback);
    }

    /**
     * Only API 30 ever starts listening in registerPhoneStateListener, so only API 30 sends
     * LISTEN_NONE; a null telephonyManager on API 30 ends in the catch and is logged.
     */
    private void unregisterPhoneStateListeners() {
        try {
            if (Build.VERSION.SDK_INT  == 30)
                telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        } catch (Exception e) {
            Log.e(tag,"Catch Exception @ unregisterPhoneStateListerners()");
        }

    }

    // lists unregistered (neighbour) cells; an NR-ARFCN in 620000..653333 marks n78
    private void parseCellInfo(List<CellInfo> list) {
        // All three outputs are reset first, so results from the previous pass never survive, and
        // n78Band stays false unless this pass finds a matching cell.
        pciList = new ArrayList<>();
        cellInfoSummary = "";
        n78Band = false;

        // A null or empty list leaves cellInfoSummary empty and pciList empty.
        if (list != null && list.size() > 0) {
            for (int i = 0; i < list.size(); i++) {
                CellInfo observedCell = list.get(i);

                // Registered (serving) cells are skipped; their values come from the service-state
                // decode instead.
                if (!observedCell.isRegistered()) {
                    // SDK_INT > 28 means API 29+, where CellInfoNr and CellIdentityNr exist.
                    if (Build.VERSION.SDK_INT > 28 && observedCell instanceof CellInfoNr) {
                        CellInfoNr cell = (CellInfoNr) observedCell;
                        CellIdentityNr cellIdentityNr = (CellIdentityNr) cell.getCellIdentity();
                        int nrarfcn = cellIdentityNr.getNrarfcn();
                        // Example: NR-ARFCN 627264 sets n78Band, while 600000 leaves it unchanged.
                        if (nrarfcn >= 620000 && nrarfcn <= 653333)
                            n78Band = true;
                        // Example line: "5G  PCI 123   -95 dBm   " followed by the band text from
                        // RadioBands; an unknown PCI prints "?" and a non-negative dBm prints "---
                        // dBm".
                        cellInfoSummary += ("5G  PCI " + formatPci(cellIdentityNr.getPci()) + "   " + formatDbm(cell.getCellSignalStrength().getDbm()) + "   " + RadioBands.nrBand(nrarfcn) + "\r\n");
                    } else if (observedCell instanceof CellInfoLte) {
                        CellInfoLte cell = (CellInfoLte) observedCell;
                        // LTE neighbours are listed only on API 24+, where
                        // CellIdentityLte.getEarfcn is available.
                        if (Build.VERSION.SDK_INT >= 24) {
                            // PCIs 0..503 fit a short unchanged; an unknown PCI of
                            // Integer.MAX_VALUE becomes -1 after the cast.
                            pciList.add((short) cell.getCellIdentity().getPci());
                            cellInfoSummary += ("4G  PCI " + formatPci(cell.getCellIdentity().getPci()) + "   " + formatDbm(cell.getCellSignalStrength().getDbm()) + "   " + RadioBands.lteBand(cell.getCellIdentity().getEarfcn()) + "\r\n");
                        }
                    } else if (observedCell instanceof CellInfoWcdma) {
                        // 3G neighbours are not listed
                    }


                }
            }
        }
    }

    /**
     * Only negative readings are printed, e.g. -97 gives "-97 dBm"; 0 or an unavailable
     * Integer.MAX_VALUE gives "--- dBm".
     */
    private String formatDbm(int dbm) {
        return (dbm < 0) ? dbm + " dBm" : "--- dBm";
    }

    @SuppressLint("Range")
    private void updatePrimaryServiceState(TelephonyManager tm, String ss_string) {
        // The decoder works on the ServiceState's toString text, not on its getters.
        ServiceStateDecoder serviceStateDecoder = new ServiceStateDecoder(ss_string);

        cellId = serviceStateDecoder.lcid;
        networkType = serviceStateDecoder.radioType;
        plmn = serviceStateDecoder.plmn;
        lac = serviceStateDecoder.areaCode;
        primaryPci = serviceStateDecoder.pci;
        primaryChannel = serviceStateDecoder.arfcn;
        primaryBandwidth = serviceStateDecoder.bandwidth;


        // The short operator name is read only once the decoded network type is positive.
        if (networkType > 0 && Build.VERSION.SDK_INT >= 26) {
            operatorAlphaShort = Objects.requireNonNull(tm.getServiceState()).getOperatorAlphaShort();
        }

        // Both -1 and Integer.MAX_VALUE mean the decoder found no PLMN; getNetworkOperator
        // "310260" parses to 310260, an empty string throws and gives -1, and leading zeros are
        // lost ("00101" becomes 101).
        if (plmn == -1 || plmn == Integer.MAX_VALUE) {
            try {
                plmn = Integer.parseInt(tm.getNetworkOperator());
            } catch (NumberFormatException e) {
                plmn = -1;
            }
        }

        // The network type is queried from the manager only when a PLMN is known and the decoder
        // gave none.
        if (plmn != -1 && plmn != Integer.MAX_VALUE) {
            if (networkType == -1) {
                networkType = tm.getNetworkType();
            }
        }

        // The legacy GsmCellLocation supplies the cell id when the decoder had none; a non-GSM
        // location fails the cast and is only logged, leaving cellId unknown.
        if ((cellId == -1 || cellId == Integer.MAX_VALUE) && networkType > 0) {
            GsmCellLocation cellLocation;
            try {
                cellLocation = (GsmCellLocation) tm.getCellLocation();
                if (cellLocation != null) {
                    cellId = cellLocation.getCid();
                    if (lac == -1)
                        lac = cellLocation.getLac();
                    cellLocationKnown = true;
                }
            } catch (ClassCastException e) {
                Log.e(tag,"Catch ClassCastException: cellLocation = (GsmCellLocation) telephonyManager.getCellLocation()");
            }
        }

        // Signal values are read only on API 28+. API 31+ uses the callback, and API 28–30 looks
        // up getSignalStrength by name on the runtime class; any failure is printed and the signal
        // fields keep their reset values.
        if (Build.VERSION.SDK_INT >= 28) {
            try {
                if (Build.VERSION.SDK_INT >= 31) {
                    // registering delivers the current signal strength once
                    signalStrengthCallback = new PrimarySignalStrengthCallback();
                    tm.registerTelephonyCallback(executor, signalStrengthCallback);
                    tm.unregisterTelephonyCallback(signalStrengthCallback);
                } else {
                    Class<?> telephonyManagerClz = Class.forName(tm.getClass().getName());
                    Method declaredMethod = telephonyManagerClz.getDeclaredMethod("getSignalStrength");
                    Object signalStrength = declaredMethod.invoke(tm);
                    signalStrengthDump = signalStrength.toString();
                    // updatePrimarySignal decodes with networkType, so it has to run after
                    // networkType is settled above.
                    updatePrimarySignal(signalStrength.toString());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same steps as the primary version for the other subscription, except that operatorAlphaShort
     * and the dump strings are not updated.
     */
    private void updateSecondaryServiceState(TelephonyManager tmI,String ss_string){
        ServiceStateDecoder serviceStateDecoderI = new ServiceStateDecoder(ss_string);
        cellIdAlt = serviceStateDecoderI.lcid;
        networkTypeAlt = serviceStateDecoderI.radioType;
        plmnAlt = serviceStateDecoderI.plmn;
        lacAlt = serviceStateDecoderI.areaCode;
        pciAlt = serviceStateDecoderI.pci;
        channelAlt = serviceStateDecoderI.arfcn;
        bandwidthAlt = serviceStateDecoderI.bandwidth;


        if (plmnAlt == -1 || plmnAlt == Integer.MAX_VALUE) {
            try {
                plmnAlt = Integer.parseInt(tmI.getNetworkOperator());
            } catch (NumberFormatException e) {
                plmnAlt = -1;
            }
        }


        if (plmnAlt != -1 && plmnAlt != Integer.MAX_VALUE) {
            if (networkTypeAlt == -1) {
                networkTypeAlt = tmI.getNetworkType();
            }
        }

        if ((cellIdAlt == -1 || cellIdAlt == Integer.MAX_VALUE) && networkTypeAlt > 0) {
            GsmCellLocation cellLocationAlt;
            try {
                cellLocationAlt = (GsmCellLocation) tmI.getCellLocation();
                if (cellLocationAlt != null) {
                    cellIdAlt = cellLocationAlt.getCid();
                    if (lacAlt == -1)
                        lacAlt = cellLocationAlt.getLac();
                    // cellLocationKnown is shared with the primary path, so it becomes true if
                    // either slot used the fallback.
                    cellLocationKnown = true;
                }
            } catch (ClassCastException e) {
                Log.e(tag,"Catch ClassCastException: cellLocation = (GsmCellLocation) telephonyManager.getCellLocation()");
            }
        }



        if (Build.VERSION.SDK_INT >= 28) {
            try {
                if(Build.VERSION.SDK_INT >= 31){
                    secondarySignalStrengthCallback = new SecondarySignalStrengthCallback();
                    tmI.registerTelephonyCallback(executor, secondarySignalStrengthCallback);
                    tmI.unregisterTelephonyCallback(secondarySignalStrengthCallback);
                } else {
                    Class<?> telephonyManagerClz = Class.forName(tmI.getClass().getName());
                    Method declaredMethod = telephonyManagerClz.getDeclaredMethod("getSignalStrength");
                    Object signalStrength = declaredMethod.invoke(tmI);
                    updateSecondarySignal(signalStrength.toString());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * SignalInfoDecoder is given networkType, so the decoded values depend on the radio type known
     * at call time.
     */
    private void updatePrimarySignal(String ssString) {
        SignalInfoDecoder signalInfoDecoder = new SignalInfoDecoder(ssString, networkType);
        primarySignal = signalInfoDecoder.dbm;
        primaryRsrq = signalInfoDecoder.rsrq;
        primarySnr = signalInfoDecoder.rssnr;
        primaryTimingAdvance = signalInfoDecoder.timingAdvance;


        primarySsRsrp = signalInfoDecoder.ssRsrp;
        // The level is a copy of the value just stored in primaryRsrq.
        primaryRssiLevel = primaryRsrq;
    }


    /**
     * Alt counterpart of updatePrimarySignal, decoding with networkTypeAlt; there is no SS-RSRP or
     * level field for this slot.
     */
    private void updateSecondarySignal(String ssString) {
        SignalInfoDecoder signalInfoDecoderI = new SignalInfoDecoder(ssString, networkTypeAlt);
        rsrpAlt = signalInfoDecoderI.dbm;
        rsrqAlt = signalInfoDecoderI.rsrq;
        snrAlt = signalInfoDecoderI.rssnr;
        timingAdvanceAlt = signalInfoDecoderI.timingAdvance;
    }


    /**
     * API 31+ service-state listener for the configured slot; it stores the raw text and then runs
     * the primary decode.
     */
    private class PrimaryServiceStateCallback extends TelephonyCallback implements TelephonyCallback.ServiceStateListener {

        @SuppressLint({"MissingPermission"})
        @Override
        public void onServiceStateChanged(@NonNull ServiceState serviceState) {
            // The dump is stored before the null check, so isNrConnected sees the new state even
            // when no decode happens.
            serviceStateDump = serviceState.toString();
            if (primaryTelephony != null)
                updatePrimaryServiceState(primaryTelephony, serviceState.toString());
            else
                Log.e(tag,"[onServiceStateChanged_1] tm==null");
        }
    }

    /**
     * API 31+ display-info listener. Only the NR_NSA override type sets fiveGActive; any other
     * type leaves it false, and n78Band is cleared as well.
     */
    private class DisplayInfoCallback extends TelephonyCallback implements TelephonyCallback.DisplayInfoListener {
        @Override
        public void onDisplayInfoChanged(@NonNull TelephonyDisplayInfo telephonyDisplayInfo) {
            fiveGActive = false;
            n78Band = false;
            if (telephonyDisplayInfo.getOverrideNetworkType() == TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_NR_NSA) {
                fiveGActive = true;
            }
        }
    }

    // API 30: a display info override type of 3 marks 5G as active
    public class LegacyPhoneStateListener extends PhoneStateListener {
        @Override
        public void onDisplayInfoChanged(@NonNull TelephonyDisplayInfo telephonyDisplayInfo) {
            // Both flags are cleared before the permission check, so a missing READ_PHONE_STATE
            // reports no 5G.
            fiveGActive = false;
            n78Band = false;
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                Log.e(tag, "Permission Phone not granted");
                return;
            }
            super.onDisplayInfoChanged(telephonyDisplayInfo);
            if (Build.VERSION.SDK_INT >= 30) {
                if (telephonyDisplayInfo.getOverrideNetworkType() == TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_NR_NSA) {
                    fiveGActive = true;
                }
            }
        }
    }

    /**
     * API 31+ service-state listener for the other subscription; unlike the primary one it keeps
     * no dump.
     */
    private class SecondaryServiceStateCallback extends TelephonyCallback implements TelephonyCallback.ServiceStateListener{
        @Override
        public void onServiceStateChanged(@NonNull ServiceState serviceStateI) {
            if(secondaryTelephony != null)
                updateSecondaryServiceState(secondaryTelephony,serviceStateI.toString());
            else
                Log.e(tag,"[onServiceStateChanged_2] tm==null");
        }
    }

    /**
     * Feeds the Alt signal fields from the SignalStrength text.
     */
    private class SecondarySignalStrengthCallback extends TelephonyCallback implements TelephonyCallback.SignalStrengthsListener{
        @Override
        public void onSignalStrengthsChanged(@NonNull SignalStrength signalStrengthI) {
            updateSecondarySignal(signalStrengthI.toString());
        }
    }

    /**
     * Stores the primary signal dump and decodes it into the primary signal fields.
     */
    private class PrimarySignalStrengthCallback extends TelephonyCallback implements TelephonyCallback.SignalStrengthsListener
    {
        @Override
        public void onSignalStrengthsChanged(@NonNull SignalStrength signalStrength) {
            signalStrengthDump = signalStrength.toString();
            updatePrimarySignal(signalStrength.toString());
        }

    }

    /**
     * Prints "?" for the Integer.MAX_VALUE marker used for an unknown PCI, and the number
     * otherwise.
     */
    private String formatPci(int pci) {
        return (pci != Integer.MAX_VALUE) ? String.valueOf(pci) : "?";
    }

    /**
     * Marks values unknown and walks the active subscriptions. The subscription whose slot matches
     * subscriptionSlot becomes primary; every other one becomes secondary, so with several others
     * the last one in the list wins. Below API 24 it uses fetchLegacyCellInfo instead.
     */
    @TargetApi(Build.VERSION_CODES.N)
    @SuppressLint({"Range", "MissingPermission"})
    private void refreshSubscriptions(TelephonyManager tm) {
        // lacAlt, pciAlt, channelAlt and the Alt signal values are not reset here and keep their
        // old values until a secondary decode replaces them.
        primarySignal = Integer.MAX_VALUE;
        primaryTimingAdvance = Integer.MAX_VALUE;
        primaryBandwidth = Integer.MAX_VALUE;
        primaryPci = Integer.MAX_VALUE;
        networkType = -1;
        networkTypeAlt = -1;
        cellId = -1;
        cellIdAlt = -1;
        lac = Integer.MAX_VALUE;
        primaryRsrq = Integer.MAX_VALUE;
        plmn = -1;
        plmnAlt = -1;
        operatorCodeFallback = "-1";
        operatorCode = "-1";
        String operator1 = "", operator2 = "";
        operatorAlphaShort = "";

        if (Build.VERSION.SDK_INT >= 24) {
            SubscriptionManager sm = SubscriptionManager.from(context);
            // A null list leaves numSIMCards at 1 and sets up no subscription, so primaryTelephony
            // and secondaryTelephony stay null.
            List<SubscriptionInfo> sList = sm.getActiveSubscriptionInfoList();
            int numSIMCards = 1;

            if (sList != null) {
                numSIMCards = sList.size();
                for (int i = 0; i < sList.size(); i++) {
                    String mcc, mnc;
                    int subscriptionId;
                    SubscriptionInfo si = sList.get(i);
                    // Each manager returned here is bound to a single subscription, so its getters
                    // and callbacks report only that SIM.
                    TelephonyManager tMgr = tm.createForSubscriptionId(si.getSubscriptionId());

                    mcc = String.valueOf(sList.get(i).getMcc());
                    mnc = String.valueOf(sList.get(i).getMnc());

                    if (mnc.length() < 2) mnc = "0" + mnc;

                    // Records the network operator of slot 0 and slot 1 for the two-SIM check
                    // below.
                    if (si.getSimSlotIndex() == 0) {
                        subscriptionId = si.getSubscriptionId();
                        operator1 = tMgr.getNetworkOperator();
                    } else if (si.getSimSlotIndex() == 1) {
                        subscriptionId = si.getSubscriptionId();
                        operator2 = tMgr.getNetworkOperator();
                    }

                    // The configured slot also sets the static operatorCode and operatorName
                    // before its callbacks are registered.
                    if (si.getSimSlotIndex() == subscriptionSlot) {
                        subscriptionId = si.getSubscriptionId();

                        operatorCode = tMgr.getNetworkOperator();
                        operatorName = tMgr.getNetworkOperatorName();
                        primaryTelephony = tMgr;
                        registerPrimaryCallbacks(tMgr);
                    } else {
                        secondaryTelephony = tMgr;
                        registerSecondaryCallbacks(tMgr);
                    }
                }
            }

            if (numSIMCards == 2 && (operator1.length() != 0 || operator2.length() != 0) && (operator1.length() == 0 || operator2.length() == 0)) {
                if (operator1.length() == 0 && subscriptionSlot == 0) {
                    return;
                }
                operator2.length();
            }
        } else {
            // Below API 24 there is no per-subscription manager, so only the default manager is
            // read.
            fetchLegacyCellInfo();
        }
    }


    /**
     * On API 31+ it registers the service-state and display-info callbacks; below that it takes a
     * single service-state snapshot by reflection and decodes it. Any exception is printed and
     * swallowed.
     */
    private void registerPrimaryCallbacks(TelephonyManager tm) {
        try {
            if (Build.VERSION.SDK_INT >= 31) {
                serviceStateCallback = new PrimaryServiceStateCallback();
                tm.registerTelephonyCallback(executor, serviceStateCallback);
                // Same register-then-unregister pattern as the primary signal callback.
                unregisterPrimaryCallback(serviceStateCallback);

                displayInfoCallback = new DisplayInfoCallback();
                tm.registerTelephonyCallback(executor, displayInfoCallback);
                unregisterPrimaryCallback(displayInfoCallback);
            } else {
                // A missing method or a null result ends in the catch and leaves the primary
                // fields at the values refreshSubscriptions reset them to.
                Class<?> telephonyManagerClz = Class.forName(tm.getClass().getName());
                Method declaredMethod = telephonyManagerClz.getDeclaredMethod("getServiceState");
                Object serviceState = declaredMethod.invoke(tm);
                serviceStateDump = serviceState.toString();
                updatePrimaryServiceState(tm, serviceState.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Secondary counterpart of registerPrimaryCallbacks; no display-info callback is used for this
     * slot.
     */
    private void registerSecondaryCallbacks(TelephonyManager tm){
        try {
            if (Build.VERSION.SDK_INT >= 31) {
                secondaryServiceStateCallback = new SecondaryServiceStateCallback();
                tm.registerTelephonyCallback(executor, secondaryServiceStateCallback);
                unregisterSecondaryCallback(secondaryServiceStateCallback);
            } else {
                Class<?> telephonyManagerClz = Class.forName(tm.getClass().getName());
                Method declaredMethod = telephonyManagerClz.getDeclaredMethod("getServiceState");
                Object serviceState = declaredMethod.invoke(tm);
                updateSecondaryServiceState(tm, serviceState.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @TargetApi(Build.VERSION_CODES.S)
    @SuppressLint({"MissingPermission", "WrongConstant"})
    private void registerPhoneStateListener(TelephonyManager tmP) {
        phoneStateListener = new LegacyPhoneStateListener();
        if (Build.VERSION.SDK_INT >= 24) {
            SubscriptionManager sm = SubscriptionManager.from(context);
            List<SubscriptionInfo> sList = sm.getActiveSubscriptionInfoList();
            if (sList != null) {
                for (int i = 0; i < sList.size(); i++) {
                    SubscriptionInfo si = sList.get(i);
                    TelephonyManager tmi = tmP.createForSubscriptionId(si.getSubscriptionId());


                    if (si.getSimSlotIndex() == this.subscriptionSlot) {
                        telephonyManager = tmi;
                        if (Build.VERSION.SDK_INT < 31 && Build.VERSION.SDK_INT >= 30)
                            tmi.listen(phoneStateListener, PhoneStateListener.LISTEN_DISPLAY_INFO_CHANGED);
                    }
                }
            }
        }
    }

    /**
     * Synchronous neighbour read used below API 29; a null list keeps the previous dump and
     * summary.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    @SuppressLint({"MissingPermission", "WrongConstant"})
    public void fetchCellInfo() {
        List<CellInfo> cellInfoList;
        cellInfoList = telephonyManager.getAllCellInfo();
        if (cellInfoList != null) {
            cellInfoDump = String.valueOf(cellInfoList);
            parseCellInfo(cellInfoList);
        }
    }

    /**
     * On API 29+ the cell fields update later, on the main thread, after update has returned; the
     * callback reads getAllCellInfo again and reparses it.
     */
    public void refreshCellInfo() {
        try {
            telephonyManager.requestCellInfoUpdate(context.getMainExecutor(), new TelephonyManager.CellInfoCallback() {
                @Override
                public void onCellInfo(@NonNull List<CellInfo> cellInfo) {
                    try {
                        List<CellInfo> list = telephonyManager.getAllCellInfo();
                        cellInfoDump = String.valueOf(list);
                        parseCellInfo(list);
                    } catch (SecurityException e) {
                        // Reading cell info needs location permission, so a denial is only logged
                        // and the previous summary stays.
                        Log.e(tag,"onCellInfo(): coarse location permission is denied");
                    }
                }
            });
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * Matches known 5G markers in the last primary service-state text; an empty dump gives false.
     */
    public boolean isNrConnected(){
        return (serviceStateDump.contains("nrState=NOT_RESTRICTED") || serviceStateDump.contains("nrState=CONNECTED") || serviceStateDump.contains("nsaState=5") || (serviceStateDump.contains("EnDc=true") && serviceStateDump.contains("5G Allocated=true")));
    }


    /**
     * Pre-API 24 path that reads the default manager directly and, when no GSM location is
     * available, sets the primary fields to their unknown markers.
     */
    public void fetchLegacyCellInfo() {
        networkType = -1;
        plmn = -1;
        networkType = telephonyManager.getNetworkType();
        operatorCode = telephonyManager.getNetworkOperator();
        operatorName = telephonyManager.getNetworkOperatorName();

        // The HSPA family (HSDPA, HSUPA, HSPA, HSPA+) is reported as UMTS.
        if(networkType == TelephonyManager.NETWORK_TYPE_HSDPA ||
                networkType == TelephonyManager.NETWORK_TYPE_HSUPA ||
                networkType == TelephonyManager.NETWORK_TYPE_HSPA ||
                networkType == TelephonyManager.NETWORK_TYPE_HSPAP)
            networkType = TelephonyManager.NETWORK_TYPE_UMTS;

        GsmCellLocation cellLocation = null;
        try {
            cellLocation = (GsmCellLocation) telephonyManager.getCellLocation();
        } catch (ClassCastException e) {
            Log.e(tag,"Catch ClassCastException: cellLocation = (GsmCellLocation) telephonyManager.getCellLocation()");
        }
        if (cellLocation != null) {
            cellId = cellLocation.getCid();
            lac = cellLocation.getLac();
            // Operator codes longer than six characters are not parsed; e.g. "310260" becomes
            // 310260, while a non-numeric code gives -1 and is logged.
            if(operatorCode.length() > 6)
                plmn = -1;
            else
                try{
                    plmn = Integer.parseInt(operatorCode);
                } catch (NumberFormatException e) {
                    plmn = -1;
                    Log.e(tag,"catch NumberFormatException plmn_tm: "+operatorCode);
                }
            // Covers NETWORK_TYPE_UNKNOWN, GPRS and EDGE, for which the cell dump is cleared.
            if(networkType <= TelephonyManager.NETWORK_TYPE_EDGE){
                operatorCodeFallback = "-1";
                cellInfoDump = "";
            }

        } else {
            cellInfoDump = "";
            primarySignal = Integer.MAX_VALUE;
            primaryPci = Integer.MAX_VALUE;
            primaryChannel = Integer.MAX_VALUE;
            operatorCodeFallback = "-1";
            lac = Integer.MAX_VALUE;
            cellId = -1;
            networkType = -1;
        }
    }

    /**
     * Without both ACCESS_FINE_LOCATION and READ_PHONE_STATE the constructor returns early and
     * telephonyManager stays null, so update only marks the values unknown.
     */
    public TelephonyMonitor(Context context, boolean isNrEnabled, byte slot) {

        this.context = context;
        this.subscriptionSlot = slot;

        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED)
            return;
        telephonyManager = (TelephonyManager) (context.getSystemService(Activity.TELEPHONY_SERVICE));
        registerPhoneStateListener(telephonyManager);
    }

    /**
     * Call order is: clear the handles, check permissions, refresh subscriptions and callbacks,
     * then read neighbour cells. fiveGActive is derived here only below API 30.
     */
    public void update(int sub) {
        cellLocationKnown = false;
        // Cleared so that only subscriptions found in this refresh get a manager again; callbacks
        // that arrive while a handle is null are logged instead of decoded.
        primaryTelephony = null;
        secondaryTelephony = null;

        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED)
            return;


        if (telephonyManager != null) {
            refreshSubscriptions(telephonyManager);
            // Below API 29 cells are read synchronously; from 29 on a fresh scan is requested and
            // parsed asynchronously.
            if (Build.VERSION.SDK_INT < 29) {
                fetchCellInfo();
            } else {
                refreshCellInfo();
            }
        } else {
            networkType = -1;
            cellId = -1;
            networkTypeAlt = -1;
            cellIdAlt = -1;
        }

        // On API 30+ fiveGActive is left to the display-info listeners; on 29 it is matched from
        // text only while on LTE, and below 29 it is always false.
        if(Build.VERSION.SDK_INT < 30){
            if(networkType == TelephonyManager.NETWORK_TYPE_LTE && Build.VERSION.SDK_INT == 29)
                fiveGActive = isNrConnected();
            else
                fiveGActive = false;
        }
    }

    /**
     * Stops the API 30 listener and sets both network types to 0, unlike the -1 used elsewhere for
     * unknown; cellIdAlt keeps its value.
     */
    public void reset(){
        unregisterPhoneStateListeners();
        networkType = 0;
        networkTypeAlt = 0;
        cellId = -1;
    }
}
