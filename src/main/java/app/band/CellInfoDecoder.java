/*
 * Turns one entry of an Android CellInfo list into flat public fields: cell id, area code, signal
 * values, channel number, physical cell id, radio type and operator codes. The constructor stores
 * the list and the index, then calls decode at once, so the fields are filled when construction
 * returns. decode picks a branch by the CellInfo subtype and copies what that subtype and the
 * running API level provide. It then derives plmnCi from mcc and mnc. Integer.MAX_VALUE or -1
 * marks a value that could not be read.
 */
package app.band;

import android.os.Build;
import android.telephony.CellIdentityNr;
import android.telephony.CellInfo;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoNr;
import android.telephony.CellInfoWcdma;
import android.telephony.CellSignalStrengthNr;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.List;
import java.util.Objects;

public class CellInfoDecoder
{
    private final String logTag = "[EA_LIB] CI_Decoder";

    public String label = "";
    public long   cellId = -1;
    public int    areaCode = Integer.MAX_VALUE;
    public int    signalDbm = Integer.MAX_VALUE;
    public int    timingAdvance = Integer.MAX_VALUE;         // In lte: timing advance. In gsm: Timing Advance.
    public int    bandwidth = Integer.MAX_VALUE;             // In lte: bandwidth, android >= 28.
    public int    rssnr = Integer.MAX_VALUE;                 // In lte: rssnr, android >= 26. In nr: ssSinr.
    public int    pci = Integer.MAX_VALUE;                   // LTE/NR pci, WCDMA Primary Scrambling Code, GSM bsic. Integer.MAX_VALUE if unknown.
    /**
     * Holds a TelephonyManager network type constant. A GSM cell is recorded as NETWORK_TYPE_EDGE,
     * and -1 stays when the cell is not registered or is of a subtype no branch handles.
     */
    public int    radioType = -1;                            //def: 13: lte, 3: umts, 2: gsm, 20: nr (android > 28)
    public int    rsrq = Integer.MAX_VALUE;                  // rsrq LTE, ssRsrq NR
    public int    rssi = Integer.MAX_VALUE;                  // get api 29
    public int    arfcn = Integer.MAX_VALUE;                 // Absolute RF Channel Number, EARFCN, UARFCN, ARFCN,  Integer.MAX_VALUE if unknown.
    public int    mcc = -1;                                  // Mobile country code
    public int    mnc = -1;                                  // Mobile network code
    /**
     * For example, mcc 262 with mnc 1 gives 26201, and mcc 310 with mnc 410 gives 310410.
     */
    public int    plmnCi = -1;                               // Concatenated mcc and mnc, mnc padded to two digits

    /**
     * The list and index are kept so decode can read the same entry. cellIndex must lie within the
     * list, or get throws IndexOutOfBoundsException.
     */
    List<CellInfo>  cellInfoList;
    int             cellIndex;

    public CellInfoDecoder(List<CellInfo>  cellInfoList, int cellIndex)
    {
        this.cellInfoList = cellInfoList;
        this.cellIndex = cellIndex;

        // Decoding runs inside the constructor, so callers read the public fields directly after
        // new.
        decode();
    }

    public void decode()
    {
        CellInfo cellInfo = cellInfoList.get(cellIndex);

        // Only a registered cell is decoded. For any other cell the fields keep their defaults and
        // a warning with the index is logged.
        if (cellInfo.isRegistered())
        {
            if (cellInfo instanceof CellInfoLte)
            {
                this.radioType = TelephonyManager.NETWORK_TYPE_LTE;
                CellInfoLte lte = (CellInfoLte) cellInfo;
                this.signalDbm = lte.getCellSignalStrength().getDbm();
                this.timingAdvance = lte.getCellSignalStrength().getTimingAdvance();
                this.pci = lte.getCellIdentity().getPci();
                this.areaCode = lte.getCellIdentity().getTac();
                this.cellId = lte.getCellIdentity().getCi();
                // Each getter guarded by an SDK test is only called on an API level that has it;
                // on older levels the field keeps its unknown value.
                if (Build.VERSION.SDK_INT >= 24) this.arfcn = lte.getCellIdentity().getEarfcn();
                if (Build.VERSION.SDK_INT >= 26)
                {
                    this.rsrq = lte.getCellSignalStrength().getRsrq();
                    this.rssnr = lte.getCellSignalStrength().getRssnr();
                }
                if (Build.VERSION.SDK_INT >= 28)  this.bandwidth = lte.getCellIdentity().getBandwidth();
                if (Build.VERSION.SDK_INT >= 29)  this.rssi = lte.getCellSignalStrength().getRssi();

                this.mcc = lte.getCellIdentity().getMcc();
                this.mnc = lte.getCellIdentity().getMnc();
            }
            else if (cellInfo instanceof CellInfoWcdma)
            {
                this.radioType = TelephonyManager.NETWORK_TYPE_UMTS;
                CellInfoWcdma umts = (CellInfoWcdma) cellInfo;
                this.areaCode = umts.getCellIdentity().getLac();
                this.cellId = umts.getCellIdentity().getCid();
                this.signalDbm = umts.getCellSignalStrength().getDbm();
                this.pci = umts.getCellIdentity().getPsc();
                if (Build.VERSION.SDK_INT >= 24) this.arfcn =  umts.getCellIdentity().getUarfcn();

                this.mcc = umts.getCellIdentity().getMcc();
                this.mnc = umts.getCellIdentity().getMnc();
            }
            else if (cellInfo instanceof CellInfoGsm)
            {
                // GSM cells are reported with NETWORK_TYPE_EDGE, the same constant
                // ServiceStateDecoder and SignalInfoDecoder use for GSM.
                this.radioType = TelephonyManager.NETWORK_TYPE_EDGE;
                CellInfoGsm gsm = (CellInfoGsm) cellInfo;
                this.areaCode = gsm.getCellIdentity().getLac();
                this.cellId = gsm.getCellIdentity().getCid();
                this.signalDbm = gsm.getCellSignalStrength().getDbm();
                if (Build.VERSION.SDK_INT >= 26) this.timingAdvance = gsm.getCellSignalStrength().getTimingAdvance();
                if (Build.VERSION.SDK_INT >= 24)
                {
                    this.pci = gsm.getCellIdentity().getBsic();
                    this.arfcn = gsm.getCellIdentity().getArfcn();
                }

                this.mcc = gsm.getCellIdentity().getMcc();
                this.mnc = gsm.getCellIdentity().getMnc();
            }
            else if ((Build.VERSION.SDK_INT > 28) && (cellInfo instanceof CellInfoNr))
            {
                this.radioType = TelephonyManager.NETWORK_TYPE_NR;
                CellInfoNr cellInfoNr = (CellInfoNr)cellInfo;
                CellIdentityNr identityNr = (CellIdentityNr)cellInfoNr.getCellIdentity();
                CellSignalStrengthNr signalStrengthNr = (CellSignalStrengthNr)cellInfoNr.getCellSignalStrength();

                this.areaCode = identityNr.getTac();
                this.cellId = identityNr.getNci();

                // There is no getDbm call for NR; ssRsrp serves as signalDbm, ssRsrq as rsrq and
                // ssSinr as rssnr.
                this.signalDbm = signalStrengthNr.getSsRsrp();
                this.rsrq = signalStrengthNr.getSsRsrq();
                this.rssnr = signalStrengthNr.getSsSinr();

                this.pci = identityNr.getPci();

                this.arfcn = identityNr.getNrarfcn();

                // NR gives mcc and mnc as strings. A null string makes requireNonNull throw and a
                // non-numeric one makes parseInt throw; either way both codes fall back to -1.
                try
                {
                    mcc = Integer.parseInt(Objects.requireNonNull(identityNr.getMccString()));
                    mnc = Integer.parseInt(Objects.requireNonNull(identityNr.getMncString()));
                }
                catch (Exception e)
                {
                    mcc = -1;
                    mnc = -1;
                }
            }

            String plmnCIString;

            // An mnc below 10 is padded with one zero, so mcc 262 with mnc 1 builds "26201", while
            // mcc 310 with mnc 410 builds "310410" unchanged.
            if (this.mnc < 10)      plmnCIString = this.mcc + "0" + this.mnc;
            else                    plmnCIString = String.valueOf(this.mcc) + this.mnc;

            // Only 5 or 6 characters are parsed. Unknown codes are rejected here or in the parse:
            // mcc -1 with mnc -1 builds "-10-1", which is five characters but throws
            // NumberFormatException, so plmnCi ends as -1.
            if (plmnCIString.length() < 5 || plmnCIString.length() > 6) this.plmnCi = -1;
            else
            {
                try
                {
                    this.plmnCi = Integer.parseInt(plmnCIString);
                }
                catch(NumberFormatException e)
                {
                    Log.e(logTag,"Catch NumberFormatException plmn_ci=" + plmnCIString);
                    this.plmnCi = -1;
                }
            }
        }
        else Log.w(logTag,"Non registered cell called [index " + this.cellIndex + "]");

        // This runs for registered and unregistered cells alike. A timing advance above 100 is
        // treated as unknown, and the MAX_VALUE default simply stays as it is.
        if (this.timingAdvance > 100) this.timingAdvance = Integer.MAX_VALUE;

        // Scale bandwidth down to MHz
        if (this.bandwidth != Integer.MAX_VALUE)
        {
            // One division turns 20000 into 20. A value still above 100 is divided again, so
            // 20000000 becomes 20000 and then 20.
            this.bandwidth = this.bandwidth / 1000;
            if (this.bandwidth > 100) this.bandwidth = this.bandwidth / 1000;
        }
    }
}
