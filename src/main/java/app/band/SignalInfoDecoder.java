/*
 * Parses the text form of an Android signal strength into integer fields for a given radio type,
 * with Integer.MAX_VALUE meaning unknown. Below API 29 the values are read from fixed
 * space-separated positions. From API 29 the text is split at commas, and the section matching the
 * radio type, such as CellSignalStrengthLte:, is read key by key into raw strings. Every raw
 * string starts as the text of Integer.MAX_VALUE, so a value that is never found parses back to
 * the unknown marker. Each parse has its own fallback, and rssnr is finally scaled into a narrower
 * range.
 */
package app.band;

import android.os.Build;
import android.telephony.TelephonyManager;

// Below api 29, rawData.split(" ")[X]:
// gsm signal strength = 1
// rssi  = 8
// dbm   = 9
// rsrq  = 10
// rssnr = 11

public class SignalInfoDecoder
{
    private final String logTag = "[EA_LIB] SI_Decoder";

    public int rssi        = Integer.MAX_VALUE;
    public int dbm         = Integer.MAX_VALUE;
    public int rsrq        = Integer.MAX_VALUE;
    public int rssnr       = Integer.MAX_VALUE;
    public int timingAdvance  = Integer.MAX_VALUE;
    public int ssRsrp      = Integer.MAX_VALUE;
    public int ssRsrq      = Integer.MAX_VALUE;


    /**
     * From API 29, only the NR, LTE, UMTS and EDGE network types read anything. Any other
     * radioType leaves every value unknown.
     */
    public SignalInfoDecoder(String rawData, int radioType)
    {
        // A null dump leaves every field unknown.
        if (rawData == null) return;

        String rawGsmSignalStrength = String.valueOf(Integer.MAX_VALUE);
        String rawRssi = String.valueOf(Integer.MAX_VALUE);
        String rawDbm = String.valueOf(Integer.MAX_VALUE);

        String rawRsrq = String.valueOf(Integer.MAX_VALUE);
        String rawRssnr = String.valueOf(Integer.MAX_VALUE);
        String rawTa = String.valueOf(Integer.MAX_VALUE);

        String rawSsRsrp = String.valueOf(Integer.MAX_VALUE);
        String rawSsRsrq = String.valueOf(Integer.MAX_VALUE);

        if (Build.VERSION.SDK_INT < 29)
        {
            String rssiData[] = rawData.split(" ");
            // Fewer than 12 tokens leave all raw values unknown.
            if (rssiData.length > 11)
            {
                rawGsmSignalStrength = rssiData[1];
                rawRssi = rssiData[8];
                rawDbm = rssiData[9];
                rawRsrq = rssiData[10];
                rawRssnr = rssiData[11];
            }
        }
        else
        {
            String rawDataSplittedByComma[] = rawData.split(",");

            for (int z = 0; z < rawDataSplittedByComma.length; z++)
            {
                // radioType 2: gsm
                if ((radioType == TelephonyManager.NETWORK_TYPE_EDGE) && (rawDataSplittedByComma[z].contains("CellSignalStrengthGsm:")))
                {
                    String rawDataSplittedBySpace[] = rawDataSplittedByComma[z].split(" ");

                    for (int j = 0; j < rawDataSplittedBySpace.length; j++)
                    {
                        // The GSM section's rssi value is stored as dbm, not as rssi.
                        if (rawDataSplittedBySpace[j].contains("rssi")) rawDbm = rawDataSplittedBySpace[j].replace("rssi=", "");
                    }
                }

                // radioType 3: umts
                if ((radioType == TelephonyManager.NETWORK_TYPE_UMTS) && (rawDataSplittedByComma[z].contains("CellSignalStrengthWcdma:")))
                {
                    String rawDataSplittedBySpace[] = rawDataSplittedByComma[z].split(" ");

                    for (int j = 0; j < rawDataSplittedBySpace.length; j++)
                    {
                        // For UMTS, rscp is stored as dbm.
                        if (rawDataSplittedBySpace[j].contains("rscp")) rawDbm = rawDataSplittedBySpace[j].replace("rscp=", "");
                    }
                }

                // radioType 13: lte
                if (radioType == TelephonyManager.NETWORK_TYPE_LTE && rawDataSplittedByComma[z].contains("CellSignalStrengthLte:"))
                {
                    String rawDataSplittedBySpace[] = rawDataSplittedByComma[z].split(" ");

                    for (int j = 0; j < rawDataSplittedBySpace.length; j++)
                    {
                        // Each token is tested against every key, and a later match in the same
                        // section overwrites an earlier one.
                        if (rawDataSplittedBySpace[j].contains("rssnr")) rawRssnr = rawDataSplittedBySpace[j].replace("rssnr=", "");
                        if (rawDataSplittedBySpace[j].contains("rssi")) rawRssi = rawDataSplittedBySpace[j].replace("rssi=", "");
                        if (rawDataSplittedBySpace[j].contains("rsrp")) rawDbm = rawDataSplittedBySpace[j].replace("rsrp=", "");
                        if (rawDataSplittedBySpace[j].contains("rsrq")) rawRsrq = rawDataSplittedBySpace[j].replace("rsrq=", "");
                        // For ta, non-digit characters are stripped rather than a prefix removed,
                        // so "ta=5" gives "5".
                        if (rawDataSplittedBySpace[j].contains("ta")) rawTa = rawDataSplittedBySpace[j].replaceAll("[^\\d.]", "");
                    }
                }

                // With an LTE radio type, an NR section still parses, but into ssRsrp and ssRsrq,
                // leaving dbm and rsrq with the LTE values.
                if ((radioType == TelephonyManager.NETWORK_TYPE_LTE) && (rawDataSplittedByComma[z].contains("CellSignalStrengthNr:")))
                {
                    if (rawDataSplittedByComma[z].contains("ssRsrp"))
                    {
                        // The value is the first space-separated word after "ssRsrp = ", so
                        // "ssRsrp = -15 ssRsrq = -1" gives "-15".
                        String str[] = rawDataSplittedByComma[z].split("ssRsrp = ");
                        if (str.length > 0) rawSsRsrp = str[1].split(" ")[0];;
                    }

                    if (rawDataSplittedByComma[z].contains("ssRsrq"))
                    {
                        String str[] = rawDataSplittedByComma[z].split("ssRsrq = ");
                        if (str.length > 0) rawSsRsrq = str[1].split(" ")[0];

                    }
                }

                // radioType 20: nr
                if (radioType == TelephonyManager.NETWORK_TYPE_NR && rawDataSplittedByComma[z].contains("CellSignalStrengthNr:"))
                {
                    // CellSignalStrengthNr: ssRsrp = -15 ssRsrq = -1 ssSinr = -2147483648 csiRsrp = 2147483647 csiRsrq = 2147483647  csiSinr = 2147483647 level = 4 parametersUseForLevel = 0 }

                    if (rawDataSplittedByComma[z].contains("ssRsrp"))
                    {
                        String str[] = rawDataSplittedByComma[z].split("ssRsrp = ");
                        // For NR, ssRsrp, ssRsrq and ssSinr fill the main dbm, rsrq and rssnr
                        // fields.
                        if (str.length > 0) rawDbm = str[1].split(" ")[0];
                    }

                    if (rawDataSplittedByComma[z].contains("ssRsrq"))
                    {
                        String str[] = rawDataSplittedByComma[z].split("ssRsrq = ");
                        if (str.length > 0) rawRsrq = str[1].split(" ")[0];

                    }

                    if (rawDataSplittedByComma[z].contains("ssSinr"))
                    {
                        String str[] = rawDataSplittedByComma[z].split("ssSinr = ");
                        if (str.length > 0) rawRssnr = str[1].split(" ")[0];
                    }
                }
            }
        }

        try
        {
            // Below API 29, the GSM value is converted with asu * 2 - 113, so 20 gives -73. An
            // unknown value stays unknown.
            if ((radioType == TelephonyManager.NETWORK_TYPE_EDGE) && (Build.VERSION.SDK_INT < 29))
            {
                this.dbm = Integer.parseInt(rawGsmSignalStrength);
                if (this.dbm != Integer.MAX_VALUE) this.dbm = this.dbm * 2 - 113;
            }
            else this.dbm = Integer.parseInt(rawDbm);
        }
        catch (NumberFormatException e)
        {
            this.dbm = Integer.MAX_VALUE;
        }

        try
        {
            this.rssi = Integer.parseInt(rawRssi);
            // Below API 29, rssi uses the same conversion: 31 gives -51. An unknown value stays
            // unknown.
            if (Build.VERSION.SDK_INT < 29 && this.rssi != Integer.MAX_VALUE) this.rssi = this.rssi * 2 - 113;
        }
        catch (Exception e)
        {
            rssi = Integer.MAX_VALUE;
        }

        try
        {
            // Only the LTE path from API 29 sets a timing advance. Every other path leaves its raw
            // text at Integer.MAX_VALUE.
            this.timingAdvance = Integer.parseInt(rawTa);
        }
        catch (NumberFormatException e)
        {
            this.timingAdvance = Integer.MAX_VALUE;
        }



        try
        {
            this.rsrq = Integer.parseInt(rawRsrq);
        }
        catch (NumberFormatException e)
        {
            rsrq = Integer.MAX_VALUE;
        }

        try
        {
            this.rssnr = Integer.parseInt(rawRssnr);
        }
        catch (NumberFormatException e)
        {
            this.rssnr = Integer.MAX_VALUE;
        }

        try
        {
            // ssRsrp and ssRsrq are only filled for an LTE radio type from API 29.
            this.ssRsrp = Integer.parseInt(rawSsRsrp);
        }
        catch (NumberFormatException e)
        {
            this.ssRsrp = Integer.MAX_VALUE;
        }

        try
        {
            this.ssRsrq = Integer.parseInt(rawSsRsrq);
        }
        catch (NumberFormatException e)
        {
            this.ssRsrq = Integer.MAX_VALUE;
        }

        // An unknown rssnr is left alone. Any other value outside -30 to 30 is divided by ten,
        // truncating toward zero, so 125 becomes 12 and -45 becomes -4.
        if (this.rssnr != Integer.MAX_VALUE)
        {
            if (this.rssnr > 30 || this.rssnr < -30) this.rssnr = this.rssnr / 10;
        }
    }
}
