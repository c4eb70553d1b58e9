/*
 * Collects serving-cell and neighbour-cell data for one SIM slot from the Android telephony APIs
 * into public fields that callers read after each refresh. The constructor registers
 * service-state, signal-strength and, on R and later, display-info listeners, but only when fine
 * location is granted. setUpdateMode drives a refresh: before Q it reads cell info at once through
 * refreshCellInfo, and from Q on it asks for an update that arrives later on the main executor.
 * applyCellInfos decodes the serving cell, and on dual SIM a second registered cell, while the
 * listeners fill SNR, RSRP and timing advance and, depending on updateMode and
 * cellInfoUnavailable, signal dBm and RSRQ. readTelephonyState is used instead when getAllCellInfo
 * returns null.
 */
package app.band;

import android.Manifest;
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
import android.telephony.TelephonyDisplayInfo;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

public class CellInfoMonitor {
	private final String logTag = "[EA_LIB] Telephony ";
	private String plmnText;
	/**
	 * Numeric operator code as an int; -4 until the first refresh, -1 when none could be read or
	 * parsed.
	 */
	public int plmn;
	public int secondPlmn;

	public String cellReport;
	public String operatorName = "";
	public String operatorNumeric;
	private TelephonyManager telephonyManager;
	private TelephonyManager signalManager;
	private ServiceStateListener serviceStateListener;
	private SignalStrengthListener signalStrengthListener;
	private DisplayInfoListener displayInfoListener;

	/**
	 * Compared against NETWORK_TYPE_UNKNOWN (0) and 1: in mode 0 cell info supplies signalDbm,
	 * rsrq and the SNR, in mode 1 the signal-strength listener supplies them.
	 */
	private int updateMode;
	/**
	 * Cell id seen at the previous setUpdateMode; 0 means no cell seen yet, so the first change
	 * clears nothing.
	 */
	private long lastCellId;
	private boolean plmnOverride;
	/**
	 * True after getAllCellInfo returned null and readTelephonyState ran; the signal listener then
	 * writes signalDbm and rsrq directly because no cell-info value exists.
	 */
	private boolean cellInfoUnavailable;
	public long cellId;
	public long secondCellId;
	public int lac;
	public int secondLac;
	public int networkType;
	public int secondNetworkType;
	public boolean cellLocationRead;
	public int signalDbm;
	public int secondSignalDbm;
	public int pci;
	public int secondPci;
	public int bandwidth;
	public int secondBandwidth;
	public int channelNumber;
	public int secondChannelNumber;
	public int secondRsrq;
	public int rsrq;
	/**
	 * SNR from the last cell-info decode; the signal listener chooses between it and its own value
	 * when setting snr.
	 */
	private int cellInfoSnr;
	public int secondSnr;
	public int snr;
	public int ssRsrp;
	public int timingAdvance;
	public int signalQuality;
	/**
	 * Bandwidth parsed from the service-state text; applyCellInfos uses it only when cell info
	 * gave none.
	 */
	private int serviceBandwidth;
	public boolean isNrOverride;
	public boolean nrFreqInRange;
	public ArrayList<Short> ltePcis;
	public String cellInfoText = "";
	public String serviceStateText = "";
	public String signalStrengthText = "";
	public String serviceSummary = "";
	public int secondTimingAdvance;
	/**
	 * Result of the last isSignalUsable call; it is not reset per refresh, and false lets the
	 * signal listener overwrite signalDbm.
	 */
	private boolean signalValid;
	private final boolean dualSim;
	private final Context context;
	private final byte simSlot;
	/**
	 * Cell id parsed from the service state; Integer.MAX_VALUE while unknown, and isNrConnected
	 * only checks it when it is positive and known.
	 */
	private long expectedCellId = Integer.MAX_VALUE;
	private final Executor directExecutor = Runnable::run;

	public CellInfoMonitor(Context _context, boolean _dualSim, byte _simSlot) {
		plmn = -4;
		secondPlmn = -4;
		channelNumber = -1;
		secondChannelNumber = -1;

		// Integer.MAX_VALUE marks a value not yet known throughout; formatPci and the listener
		// branches test for it.
		rsrq = Integer.MAX_VALUE;
		secondRsrq = Integer.MAX_VALUE;

		cellInfoUnavailable = false;
		operatorNumeric = "-1";
		plmnText = "-1";
		lastCellId = 0;

		cellInfoSnr = Integer.MAX_VALUE;
		secondSnr = Integer.MAX_VALUE;
		snr = Integer.MAX_VALUE;
		ssRsrp = Integer.MAX_VALUE;
		signalQuality = Integer.MAX_VALUE;
		serviceBandwidth = Integer.MAX_VALUE;
		context = _context;
		dualSim = _dualSim;
		simSlot = _simSlot;
		cellReport = "";
		// Without fine location no listeners are registered and telephonyManager stays null, so
		// later refreshes only reset networkType and cellId.
		if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			return;
		}
		telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		registerListeners(telephonyManager);
	}

	/**
	 * Resets every serving-cell output to unknown first, so any early return leaves the fields
	 * marked unknown rather than stale. On dual SIM it picks the entry index per slot: with
	 * registered flags [true, false, true] the loop gives position 2, so slot 1 decodes entry 2 as
	 * primary and entry 0 as second, while slot 0 decodes entry 0 as primary and entry 2 as
	 * second.
	 */
	private void applyCellInfos(List<CellInfo> cellinfo, TelephonyManager tm) {
		timingAdvance = Integer.MAX_VALUE;
		bandwidth = Integer.MAX_VALUE;
		cellInfoSnr = Integer.MAX_VALUE;
		pci = Integer.MAX_VALUE;
		networkType = -1;
		cellId = -1;
		lac = Integer.MAX_VALUE;

		// rsrq is written again below only in this mode; other modes keep the value the
		// signal listener set.
		if (updateMode == TelephonyManager.NETWORK_TYPE_UNKNOWN)
			rsrq = Integer.MAX_VALUE;

		plmn = -1;
		plmnText = "-1";
		operatorNumeric = "-1";
		plmnOverride = false;
		String operatorNumeric_primary = "";
		String operatorNumeric_secondary = "";
		serviceSummary = "";
		secondNetworkType = -1;

		if (cellinfo != null && cellinfo.size() > 0) {
			cellInfoText = String.valueOf(cellinfo);
			int cellinfoSize = cellinfo.size();
			int position = 0;
			TelephonyManager tm_dual = null;
			TelephonyManager tm_selected = null;

			if(dualSim && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				// Without READ_PHONE_STATE the subscriptions cannot be listed, so the method
				// returns with the fields just reset.
				if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED)
					return;
				int simCount = 1;
				int subscriptionId_primary = -1;
				int subscriptionId_secondary = -1;

				List<SubscriptionInfo> activeSubscriptionInfoList = SubscriptionManager.from(context).getActiveSubscriptionInfoList();
				if(activeSubscriptionInfoList != null) {

					simCount = activeSubscriptionInfoList.size();
					for (int i = 0; i < activeSubscriptionInfoList.size(); i++) {
						SubscriptionInfo subscriptionInfo = activeSubscriptionInfoList.get(i);
						// The selected slot's manager is kept in tm_selected, and the cell-location
						// fallback below reads from it.
						tm_dual = tm.createForSubscriptionId(subscriptionInfo.getSubscriptionId());
						// Slot 0 and slot 1 operator strings are kept apart so that the checks
						// below and the second-cell PLMN can use each slot's own value.
						if (subscriptionInfo.getSimSlotIndex() == 0) {
							subscriptionId_primary = subscriptionInfo.getSubscriptionId();
							operatorNumeric_primary = tm_dual.getNetworkOperator();
						} else if (subscriptionInfo.getSimSlotIndex() == 1) {
							subscriptionId_secondary = subscriptionInfo.getSubscriptionId();
							operatorNumeric_secondary = tm_dual.getNetworkOperator();
						}
						if (subscriptionInfo.getSimSlotIndex() == simSlot) {
							int subscriptionId_current = subscriptionInfo.getSubscriptionId();
							tm_selected = tm_dual;
							operatorNumeric = tm_dual.getNetworkOperator();
							operatorName = tm_dual.getNetworkOperatorName();
						}
					}
				}
				// with two SIMs but only one operator known, skip when the selected slot has none
				if(simCount == 2 && (operatorNumeric_primary.length() != 0 || operatorNumeric_secondary.length() != 0)
						&& (operatorNumeric_primary.length() == 0 || operatorNumeric_secondary.length() == 0)) {
					if (operatorNumeric_primary.length() == 0 && simSlot == 0) {
						return;
					} else if (operatorNumeric_secondary.length() == 0 && simSlot == 1) {
						return;
					}
				}
				// With one active subscription, a selected slot that has no subscription returns
				// here with the fields reset.
				if (simCount == 1) {
					if (subscriptionId_primary == -1 && simSlot == 0) {
						return;
					} else if (subscriptionId_secondary == -1 && simSlot == 1) {
						return;
					}
				}
				// position ends as the highest-index registered entry other than 0; it stays 0
				// when only entry 0 is registered, which later skips the second-cell decode.
				for (int i = 0; i < cellinfo.size(); i++) {
					CellInfo ci = cellinfo.get(i);
					if (ci.isRegistered())
						if (i != 0)
							position = i;
				}
			}
			int primaryPosition;
			if(dualSim && simSlot != 0) primaryPosition = position;
			else primaryPosition = 0;

			// Guards against an index past the end of the list before the decoder reads it.
			if (primaryPosition >= cellinfoSize) {
				return;
			}

			CellInfoDecoder cellInfoDecoder = new CellInfoDecoder(cellinfo, primaryPosition);

			// isSignalUsable also updates signalValid as a side effect, which the signal listener
			// reads to decide whether to overwrite signalDbm.
			if (this.updateMode == TelephonyManager.NETWORK_TYPE_UNKNOWN && isSignalUsable(cellInfoDecoder.radioType, cellInfoDecoder.signalDbm))
				this.signalDbm = cellInfoDecoder.signalDbm;
			if (this.updateMode == TelephonyManager.NETWORK_TYPE_UNKNOWN) {
				this.rsrq = cellInfoDecoder.rsrq;
				this.cellInfoSnr = cellInfoDecoder.rssnr;
			}
			this.timingAdvance = cellInfoDecoder.timingAdvance;
			this.bandwidth = cellInfoDecoder.bandwidth;
			// Cell info reports no bandwidth as Integer.MAX_VALUE; the service-state value is used
			// only if it is positive and known.
			if (this.bandwidth == Integer.MAX_VALUE)
				if (this.serviceBandwidth > 0 && this.serviceBandwidth != Integer.MAX_VALUE)
					this.bandwidth = this.serviceBandwidth;
			this.pci = cellInfoDecoder.pci;
			this.networkType = cellInfoDecoder.radioType;
			this.cellId = cellInfoDecoder.cellId;
			this.lac = cellInfoDecoder.areaCode;
			this.channelNumber = cellInfoDecoder.arfcn;
			this.plmnText = String.valueOf(cellInfoDecoder.plmnCi);

			// A known network type without a cell id falls back to the legacy cell location; the
			// cast throws when the location is not GSM, and then cellLocationRead stays as
			// setUpdateMode left it.
			if (this.networkType > 0 && this.cellId == -1) {
				try {
					GsmCellLocation cellLocation;
					if(dualSim && tm_selected != null) {
						cellLocation = (GsmCellLocation) tm_selected.getCellLocation();
						this.cellId = cellLocation.getCid();
						if(this.lac == -1) this.lac = cellLocation.getLac();
					}
					if(!dualSim) {
						cellLocation = (GsmCellLocation) tm.getCellLocation();
						this.cellId = cellLocation.getCid();
						if(this.lac == -1) this.lac = cellLocation.getLac();
					}
					this.cellLocationRead = true;
				} catch (ClassCastException e) {
					Log.e(logTag, "Catch ClassCastException: cellLocation = (GsmCellLocation) telephonyManager.getCellLocation()");
				}
			}

			// For LTE with an area code from 61436 to 62244 and an operator string of at least
			// five characters, plmn comes from the operator string instead of the cell identity;
			// for example lac 62000 with operatorNumeric "26201" gives plmn 26201.
			if (networkType == TelephonyManager.NETWORK_TYPE_LTE) {		// 13
				if (lac > 61435 && lac < 62245 && !operatorNumeric.equals("-1") && operatorNumeric.length() > 4) {
					Log.d(logTag, "Override");
					plmnOverride = true;
				}
			}

			// On dual SIM a cell identity without PLMN also takes the operator string; if that
			// does not parse, the cell-info value (-1) stays.
			if (plmnOverride || (dualSim && cellInfoDecoder.plmnCi == -1)) {
				try {
					plmn = Integer.parseInt(operatorNumeric);
				} catch (NumberFormatException e) {
					Log.e(logTag, "Catch NumberFormatException plmn_ci=" + operatorNumeric);
					plmn = cellInfoDecoder.plmnCi;
				}
			} else {
				plmn = cellInfoDecoder.plmnCi;
			}

			// The second cell is decoded only on dual SIM with a registered entry beyond index 0;
			// slot 1 has already used that entry as primary, so it takes entry 0 here.
			if(dualSim && position != 0) {
				if(primaryPosition != 0) position = 0;
				if (position >= cellinfoSize) {
					return;
				}

				CellInfoDecoder cellInfoDecoder_secondary = new CellInfoDecoder(cellinfo, position);
				this.secondCellId = cellInfoDecoder_secondary.cellId;
				this.secondLac = cellInfoDecoder_secondary.areaCode;
				this.secondNetworkType = cellInfoDecoder_secondary.radioType;
				this.secondPlmn = cellInfoDecoder_secondary.plmnCi;
				this.secondSignalDbm = cellInfoDecoder_secondary.signalDbm;
				this.secondPci = cellInfoDecoder_secondary.pci;
				this.secondChannelNumber = cellInfoDecoder_secondary.arfcn;
				this.secondRsrq = cellInfoDecoder_secondary.rsrq;
				this.secondBandwidth = cellInfoDecoder_secondary.bandwidth;
				this.secondTimingAdvance = cellInfoDecoder_secondary.timingAdvance;
				this.secondSnr = cellInfoDecoder_secondary.rssnr;
				// A second cell without PLMN takes the operator string of the slot it belongs to:
				// a nonzero position is slot 1's string, position 0 is slot 0's; an empty string
				// fails to parse and gives -1.
				if(this.secondPlmn == -1){
					try {
						if(position>0)	this.secondPlmn = Integer.parseInt(operatorNumeric_secondary, 10);
						else this.secondPlmn = Integer.parseInt(operatorNumeric_primary);

					} catch (NumberFormatException e) {
						Log.e(logTag, "Catch NumberFormatException plmn_ci=" + operatorNumeric);
						this.secondPlmn = -1;
					}
				}
			}
			else{
				// Only id, area code, type and PLMN are reset here; the other second* fields keep
				// their last values.
				this.secondCellId = -1;
				this.secondLac = -1;
				this.secondNetworkType = -1;
				this.secondPlmn = -1;
			}
		}
	}

	/**
	 * Decodes only entry 0, for the readTelephonyState path where TelephonyManager already set
	 * networkType, cellId and lac. lac and cellId are replaced only by positive decoded values,
	 * and signalDbm only while it is still unknown.
	 */
	private void applyFirstCellInfo(List<CellInfo> cellinfo) {
		timingAdvance = Integer.MAX_VALUE;
		bandwidth = Integer.MAX_VALUE;
		cellInfoSnr = Integer.MAX_VALUE;
		pci = Integer.MAX_VALUE;
		plmnText = "-1";
		plmn = -1;
		plmnOverride = false;

		if (cellinfo != null && cellinfo.size() > 0) {
			cellInfoText = String.valueOf(cellinfo);
			CellInfoDecoder cellInfoDecoder = new CellInfoDecoder(cellinfo, 0);
			if (cellInfoDecoder.areaCode > 0)	this.lac = cellInfoDecoder.areaCode;
			if (cellInfoDecoder.cellId > 0)	this.cellId = cellInfoDecoder.cellId;

			if (signalDbm == Integer.MAX_VALUE)
				signalDbm = cellInfoDecoder.signalDbm;
			this.timingAdvance = cellInfoDecoder.timingAdvance;
			this.bandwidth = cellInfoDecoder.bandwidth;
			this.cellInfoSnr = cellInfoDecoder.rssnr;
			this.pci = cellInfoDecoder.pci;
			int curr_network_type = cellInfoDecoder.radioType;
			this.rsrq = cellInfoDecoder.rsrq;
			this.channelNumber = cellInfoDecoder.arfcn;
			this.plmnText = String.valueOf(cellInfoDecoder.plmnCi);

			// On single SIM, when TelephonyManager says LTE but the first cell entry is not LTE,
			// networkType becomes 0 so the two sources do not mix.
			if (!dualSim)
				if (this.networkType == TelephonyManager.NETWORK_TYPE_LTE)	// 13
					if (curr_network_type != TelephonyManager.NETWORK_TYPE_LTE) {
						this.networkType = 0;
						Log.v(logTag, "TM <-> CI netType mismatch. Skipping..");
					}

			// Same area-code window as applyCellInfos, but here it only needs a PLMN in the cell
			// info, and then the operator string replaces it.
			if (this.networkType == TelephonyManager.NETWORK_TYPE_LTE) {		// 13
				if (this.lac > 61435 && this.lac < 62245 && !this.plmnText.equals("-1")) {
					plmnOverride = true;
				}
			}
		}

		try {
			// A "-1" plmnText means no cell info, or no value in it, so the operator string is
			// used. A parse failure gives -1.
			if (plmnOverride || this.plmnText.equals("-1")) {
				plmn = Integer.parseInt(operatorNumeric, 10);
			} else {
				plmn = Integer.parseInt(this.plmnText, 10);
			}
		} catch (NumberFormatException e) {
			Log.e(logTag, "Catch NumberFormatException plmn_ci=" + operatorNumeric);
			plmn = -1;
		}
	}

	/**
	 * Builds one line per unregistered neighbour, each ending in "\r\n", for example "4G  PCI 123
	 * -98 dBm   " followed by the band text. NR entries need an SDK above P, LTE and WCDMA need N
	 * or later, and other types are skipped. ltePcis and nrFreqInRange are rebuilt on every call.
	 */
	private void buildCellReport(List<CellInfo> cellinfo) {
		ltePcis = new ArrayList<>();
		cellReport = "";
		nrFreqInRange = false;

		if (cellinfo != null && cellinfo.size() > 0) {
			for (int i = 0; i < cellinfo.size(); i++) {
				CellInfo ci = cellinfo.get(i);
				if (!ci.isRegistered())
					if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P && ci instanceof CellInfoNr) {
						CellInfoNr nr = (CellInfoNr) ci;
						CellIdentityNr id = (CellIdentityNr) nr.getCellIdentity();
						int nrarfcn = id.getNrarfcn();
						// nrFreqInRange turns true when any neighbour NR-ARFCN lies from 620000 to
						// 653333 inclusive.
						if (nrarfcn >= 620000 && nrarfcn <= 653333) nrFreqInRange = true;
						cellReport += "5G" + "  PCI " + formatPci(id.getPci()) + "   "
								+ formatDbm(nr.getCellSignalStrength().getDbm()) + "   "
								+ RadioBands.nrBand(nrarfcn) + "\r\n";
					} else if (ci instanceof CellInfoLte) {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
							CellInfoLte lte = (CellInfoLte) ci;
							ltePcis.add((short) lte.getCellIdentity().getPci());
							cellReport += "4G" + "  PCI " + formatPci(lte.getCellIdentity().getPci()) + "   "
									+ formatDbm(lte.getCellSignalStrength().getDbm()) + "   "
									+ RadioBands.lteBand(lte.getCellIdentity().getEarfcn()) + "\r\n";
						}
					} else if (ci instanceof CellInfoWcdma) {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
							CellInfoWcdma wcdma = (CellInfoWcdma) ci;
							cellReport += "3G" + "  PSC " + formatPci(wcdma.getCellIdentity().getPsc()) + "   "
									+ formatDbm(wcdma.getCellSignalStrength().getDbm()) + "   "
									+ RadioBands.umtsBand(wcdma.getCellIdentity().getUarfcn()) + "\r\n";
						}
					}
			}
		}
	}

	/**
	 * Only negative values print as numbers, so -98 gives "-98 dBm" while 0 or Integer.MAX_VALUE
	 * give "--- dBm".
	 */
	private String formatDbm(int Dbm) {
		if (Dbm < 0)
			return Dbm + " dBm";
		return "--- dBm";
	}

	/**
	 * Integer.MAX_VALUE, the unknown marker, prints as "?".
	 */
	private String formatPci(int pci) {
		if (pci != Integer.MAX_VALUE)
			return String.valueOf(pci);
		return "?";
	}

	/**
	 * On dual SIM with READ_PHONE_STATE, the listeners go only on the manager of the subscription
	 * in simSlot, which is kept in signalManager for re-registration; when no subscription
	 * matches, nothing is registered and signalManager stays null. Otherwise the default manager
	 * is used.
	 */
	private void registerListeners(TelephonyManager tm) {
		serviceStateListener = new ServiceStateListener();
		signalStrengthListener = new SignalStrengthListener();
		displayInfoListener = new DisplayInfoListener();

		if(dualSim && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
				&& ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
			List<SubscriptionInfo> activeSubscriptionInfoList = SubscriptionManager.from(context).getActiveSubscriptionInfoList();
			if(activeSubscriptionInfoList != null) {
				TelephonyManager tm_dual;
				for(int i=0;i<activeSubscriptionInfoList.size();i++) {
					SubscriptionInfo subscriptionInfo = activeSubscriptionInfoList.get(i);
					tm_dual = telephonyManager.createForSubscriptionId(subscriptionInfo.getSubscriptionId());
					if (subscriptionInfo.getSimSlotIndex() == simSlot) {
						signalManager = tm_dual;
						tm_dual.listen(serviceStateListener, PhoneStateListener.LISTEN_SERVICE_STATE);
						tm_dual.listen(signalStrengthListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
							tm_dual.listen(displayInfoListener, PhoneStateListener.LISTEN_DISPLAY_INFO_CHANGED);
						}
					}
				}
			}
		}
		else{
			signalManager = tm;
			tm.listen(serviceStateListener, PhoneStateListener.LISTEN_SERVICE_STATE);
			tm.listen(signalStrengthListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)
				tm.listen(displayInfoListener, PhoneStateListener.LISTEN_DISPLAY_INFO_CHANGED);
		}
	}

	/**
	 * Accepts UMTS from -113 to -44 dBm, LTE from -140 to -44 dBm, EDGE unless unknown, and any
	 * other type always; for example LTE -141 is rejected. Each call also stores the result in
	 * signalValid.
	 */
	private boolean isSignalUsable(int networkType, int dbm) {
		if (networkType == TelephonyManager.NETWORK_TYPE_UMTS) {		// 3
			if (dbm < -113 || dbm > -44) {
				signalValid = false;
				return false;
			} else {
				signalValid = true;
				return true;
			}
		} else if (networkType == TelephonyManager.NETWORK_TYPE_LTE){
			if (dbm < -140 || dbm > -44) {
				signalValid = false;
				return false;
			}
			else{
				signalValid = true;
				return true;
			}
		} else if(networkType ==  TelephonyManager.NETWORK_TYPE_EDGE) {		// 2
			if(dbm == Integer.MAX_VALUE){
				signalValid = false;
				return false;
			}
			else {
				signalValid = true;
				return true;
			}
		}
		else {
			signalValid = true;
			return true;
		}
	}

	/**
	 * Listeners are removed from telephonyManager; any exception, including the one when the
	 * constructor returned before creating it, is logged and swallowed.
	 */
	private void unregisterListeners() {
		try {
				telephonyManager.listen(serviceStateListener, PhoneStateListener.LISTEN_NONE);
				telephonyManager.listen(signalStrengthListener, PhoneStateListener.LISTEN_NONE);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
					telephonyManager.listen(displayInfoListener, PhoneStateListener.LISTEN_NONE);
		} catch (Exception e) {
			Log.e(logTag, "Catch Exception @ unregisterPhoneStateListerners()");
		}
	}

	/**
	 * Parses the service-state text and keeps the cell id for isNrConnected, a summary for callers
	 * and a bandwidth for applyCellInfos.
	 */
	public class ServiceStateListener extends PhoneStateListener {
		@Override
		public void onServiceStateChanged(ServiceState serviceState) {
			super.onServiceStateChanged(serviceState);
			serviceStateText = serviceState.toString();
			ServiceStateDecoder s = new ServiceStateDecoder(serviceStateText);
			expectedCellId = s.lcid;
			serviceSummary = s.operatorName;
			serviceBandwidth = s.bandwidth;
		}
	}

	/**
	 * Parses the signal text using the networkType of the last refresh, so the branch taken
	 * follows the cell data, not the signal event.
	 */
	public class SignalStrengthListener extends PhoneStateListener {
		@Override
		public void onSignalStrengthsChanged(SignalStrength signalStrength) {
			super.onSignalStrengthsChanged(signalStrength);
			signalStrengthText = signalStrength.toString();
			SignalInfoDecoder s = new SignalInfoDecoder(signalStrengthText, networkType);
			// With no cell info the listener is the only source of dBm and RSRQ, whatever the
			// mode.
			if (cellInfoUnavailable) {
				signalDbm = s.dbm;
				rsrq = s.rsrq;
			}
			if (networkType == TelephonyManager.NETWORK_TYPE_LTE) {
				// The cell-info value wins unless it is unset, or mode 1 is active, or it is 0
				// while the listener has a value. For example, cellInfoSnr 0 with s.rssnr 5 gives 5,
				// and cellInfoSnr 0 with s.rssnr unset gives 0.
				if (cellInfoSnr != Integer.MAX_VALUE && (cellInfoSnr != 0 || s.rssnr == Integer.MAX_VALUE) && updateMode != 1)
					snr = cellInfoSnr;
				else
					snr = s.rssnr;
				// The listener replaces dBm and RSRQ in mode 1, or when cell info exists but its
				// dBm failed isSignalUsable.
				if (updateMode == 1 || (!cellInfoUnavailable && !signalValid)) {
					signalDbm = s.dbm;
					rsrq = s.rsrq;
				}
				ssRsrp = s.ssRsrp;
				// timingAdvance comes from the listener only when cell info gave none or 0, and the
				// listener value is non-zero and set.
				if (timingAdvance == Integer.MAX_VALUE && s.timingAdvance != 0 && s.timingAdvance != Integer.MAX_VALUE)
					timingAdvance = s.timingAdvance;
				else if (timingAdvance == 0) {
					if (s.timingAdvance != 0 && s.timingAdvance != Integer.MAX_VALUE)
						timingAdvance = s.timingAdvance;
				}
			} else if (networkType == TelephonyManager.NETWORK_TYPE_NR) {		// 20
				if (cellInfoSnr != Integer.MAX_VALUE && updateMode != 1)
					snr = cellInfoSnr;
				else
					snr = s.rssnr;
				if (updateMode == 1) {
					signalDbm = s.ssRsrp;
					rsrq = s.rsrq;
				}
				ssRsrp = s.ssRsrp;
			} else if (networkType == TelephonyManager.NETWORK_TYPE_UMTS) {			// 3
				if (updateMode == 1 || (!cellInfoUnavailable && !signalValid))
					signalDbm = s.dbm;
			} else if (networkType == TelephonyManager.NETWORK_TYPE_EDGE) {			// 2
				// For EDGE the listener overwrites dBm in mode 1 or whenever the last check
				// failed, even when cell info is unavailable.
				if (updateMode == 1 || !signalValid)
					signalDbm = s.dbm;
			}
		}
	}

	/**
	 * Treats the service-state text as 5G when any of the listed markers appears. When the service
	 * state gave a positive cell id, the current cellId must match it; for example expected 12345
	 * with cellId 12346 gives false.
	 */
	public boolean isNrConnected() {
		boolean is5g = serviceStateText.contains("nrState=NOT_RESTRICTED") | serviceStateText.contains("nrState=CONNECTED") | serviceStateText.contains("nsaState=5")
				| (serviceStateText.contains("EnDc=true") && serviceStateText.contains("5G Allocated=true"));
		if (expectedCellId != Integer.MAX_VALUE && expectedCellId > 0)
			is5g = is5g && (cellId == expectedCellId);
		return is5g;
	}

	/**
	 * Reads type, operator and legacy cell location from the default manager. HSDPA, HSUPA, HSPA
	 * and HSPA+ are folded into UMTS so the signal branches and isSignalUsable treat them alike.
	 */
	public void readTelephonyState() {
		networkType = -1;
		plmn = -1;
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		networkType = tm.getNetworkType();
		operatorNumeric = tm.getNetworkOperator();
		operatorName = tm.getNetworkOperatorName();
		if (networkType == TelephonyManager.NETWORK_TYPE_HSDPA || networkType == TelephonyManager.NETWORK_TYPE_HSUPA ||
				networkType == TelephonyManager.NETWORK_TYPE_HSPA || networkType == TelephonyManager.NETWORK_TYPE_HSPAP)
			networkType = TelephonyManager.NETWORK_TYPE_UMTS;
		GsmCellLocation cellLocation = null;
		try {
			cellLocation = (GsmCellLocation) tm.getCellLocation();
		} catch (ClassCastException e) {
			Log.e(logTag, "Catch ClassCastException: cellLocation = (GsmCellLocation) telephonyManager.getCellLocation()");
		}
		// No cell location means no usable serving cell, so every location and signal field is set
		// to unknown.
		if (cellLocation != null) {
			cellId = cellLocation.getCid();
			lac = cellLocation.getLac();
			// An operator string longer than six characters is not parsed and plmn stays -1.
			if (operatorNumeric.length() > 6) plmn = -1;
			else
				try {
					plmn = Integer.parseInt(operatorNumeric, 10);
				} catch (NumberFormatException e) {
					plmn = -1;
					Log.e(logTag, "catch NumberFormatException plmn_tm: " + operatorNumeric);
				}

			// Only types above EDGE (2) read cell info; EDGE and below clear the reports.
			if (networkType > TelephonyManager.NETWORK_TYPE_EDGE) {
				List<CellInfo> cellinfo = tm.getAllCellInfo();
				applyFirstCellInfo(cellinfo);
				buildCellReport(cellinfo);
			} else {
				plmnText = "-1";
				cellInfoText = "";
				cellReport = "";
			}
		} else {
			cellInfoText = "";
			cellReport = "";
			signalDbm = Integer.MAX_VALUE;
			pci = Integer.MAX_VALUE;
			channelNumber = Integer.MAX_VALUE;
			plmnText = "-1";
			lac = Integer.MAX_VALUE;
			cellId = -1;
			networkType = -1;
		}
	}

	/**
	 * Entry point for each refresh. Before Q the cell data is read before this returns; from Q on
	 * it arrives later through the callback, so the cell-change check below compares the cellId
	 * from the previous callback.
	 */
	public void setUpdateMode(int netMode) {
		this.updateMode = netMode;
		cellLocationRead = false;
		if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED){
			return;
		}
		if (telephonyManager != null) {
			// Mode 1 turns the signal listener off and on again on signalManager, the manager it
			// was registered on; failures are logged.
			if (updateMode == 1) {
				try {
					signalManager.listen(signalStrengthListener, PhoneStateListener.LISTEN_NONE);
					signalManager.listen(signalStrengthListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
				} catch (Exception e) {
					Log.e(logTag, "Catch Exception @ unregister Listeners PhoneState & PhoneSignal");
				}
			}
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) this.refreshCellInfo();
			else this.requestFreshCellInfo();
		} else {
			// reset old values
			networkType = -1;
			cellId = -1;
		}

		// Before R the NR flag comes from the service-state text, and only on Q with LTE; from R
		// on DisplayInfoListener sets it.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
			if (networkType == TelephonyManager.NETWORK_TYPE_LTE && Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
				isNrOverride = isNrConnected();
			} else
				isNrOverride = false;
		}
		// A lastCellId of 0 means no cell seen yet, so nothing is cleared. signalDbm survives a cell
		// change while signalValid is true.
		if (cellId != lastCellId) {
			if (lastCellId != 0) {
				snr = Integer.MAX_VALUE;
				ssRsrp = Integer.MAX_VALUE;
				serviceBandwidth = Integer.MAX_VALUE;
				if (!signalValid) signalDbm = Integer.MAX_VALUE;
				if (expectedCellId == Integer.MAX_VALUE) serviceStateText = "";
			}
			lastCellId = cellId;
		}
	}

	/**
	 * Synchronous refresh. A null list switches to readTelephonyState, but only before M or with
	 * READ_PHONE_STATE; otherwise the fields keep their old values.
	 */
	public void refreshCellInfo() {
		List<CellInfo> cellinfo = telephonyManager.getAllCellInfo();
		if (cellinfo != null) {
			cellInfoUnavailable = false;
			applyCellInfos(cellinfo, telephonyManager);
			buildCellReport(cellinfo);
		} else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M
				|| ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
			cellInfoUnavailable = true;
			readTelephonyState();
		}
	}

	/**
	 * The callback ignores the list it is given and queries getAllCellInfo again, then applies and
	 * reports it on the main executor; applyCellInfos and buildCellReport both handle a null list.
	 * cellInfoUnavailable is not changed on this path.
	 */
	public void requestFreshCellInfo() {
		try {
			telephonyManager.requestCellInfoUpdate(context.getMainExecutor(), new TelephonyManager.CellInfoCallback() {
				@Override
				public void onCellInfo(@NonNull List<CellInfo> list) {
					try {
						List<CellInfo> cellinfo = telephonyManager.getAllCellInfo();
						applyCellInfos(cellinfo, telephonyManager);
						buildCellReport(cellinfo);
					} catch (SecurityException se) {
						Log.e(logTag, "onCellInfo(): coarse location permission is denied");
					}
				}
			});
		} catch (IllegalStateException ise) {
			ise.printStackTrace();
		}
	}

	/**
	 * Stops the listeners and marks the network as not known; other fields keep their last values.
	 */
	public void reset() {
		unregisterListeners();
		networkType = 0;
		secondNetworkType = 0;
		cellId = -1;
	}

	/**
	 * Both flags are cleared before the permission check, so a denied permission leaves them
	 * false. Only the NR NSA override type sets isNrOverride.
	 */
	public class DisplayInfoListener extends PhoneStateListener {
		@Override
		public void onDisplayInfoChanged(TelephonyDisplayInfo displayInfo) {
			isNrOverride = false;
			nrFreqInRange = false;
			if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
				Log.e(logTag, "Permission Phone not granted");
				return;
			}
			super.onDisplayInfoChanged(displayInfo);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
				if (displayInfo.getOverrideNetworkType() == TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_NR_NSA)
					isNrOverride = true;
			}
		}
	}
}
