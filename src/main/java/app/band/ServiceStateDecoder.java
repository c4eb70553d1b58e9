/*
 * Pulls serving-cell details out of the text form of an Android service state. On API 28 and up,
 * parseServiceStateDump splits the text at commas outside square brackets, and SplitNrInfos cuts
 * the registration list into one piece per top-level brace pair. parseRegistrationInfo then turns
 * each piece into newline-separated fields held in entries. extractRegistrationFields reads the
 * cell id, radio type, PLMN, area code, PCI, channel, bandwidth and NR flag from the registered
 * packet-switched entry. Below API 28 the text is only printed. After either path, the constructor
 * reads the operator name straight from the raw text.
 */
package app.band;

import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.ArrayList;

public class ServiceStateDecoder
{
    private final String logTag = "[EA_LIB] ST_Decoder";

    public long lcid = Long.MAX_VALUE;            // Cell id (mCi / mNci), Long.MAX_VALUE if unknown.
    public int areaCode = Integer.MAX_VALUE;      // default: Integer.MAX_VALUE
    public String operatorName = "";
    public boolean nrAvailable = false;
    public int radioType = -1;
    public int plmn = -1;
    public int pci = Integer.MAX_VALUE;
    public int arfcn = Integer.MAX_VALUE;
    /**
     * Held in the units left after division by 1000, so an mBandwidth of 20000 is stored as 20.
     */
    protected int bandwidth = Integer.MAX_VALUE;


    /**
     * Collects the fields of the entry being parsed. parseRegistrationInfo resets it before
     * addEntryField appends to it, and stores it in entries when done.
     */
    private String entryBuffer;
    /**
     * One string per registration entry, with one field per line. parseServiceStateDump clears it
     * before each new parse.
     */
    private ArrayList<String> entries = new ArrayList<>();


    public ServiceStateDecoder(String rawData)
    {
        // A null dump leaves every field at its default.
        if (rawData == null) return;

        if (Build.VERSION.SDK_INT < 28) printDump(rawData);
        else parseServiceStateDump(rawData);

        if (Build.VERSION.SDK_INT >= 28)
        {
            // The split below only runs when one of the two real keys is present, so this initial
            // pattern is never used to split.
            String searchPattern = "splitter";
            // When both keys appear, mOperatorAlphaShort= is preferred over
            // mDataOperatorAlphaShort=.
            if (rawData.contains("mOperatorAlphaShort=")) searchPattern = "mOperatorAlphaShort=";
            else if (rawData.contains("mDataOperatorAlphaShort=")) searchPattern = "mDataOperatorAlphaShort=";

            if (rawData.contains("mOperatorAlphaShort=") || rawData.contains("mDataOperatorAlphaShort="))
            {
                String splittedData[] = rawData.split(searchPattern);

                if (splittedData.length > 1)
                {
                    // The name ends at the next comma, so "mOperatorAlphaShort=Foo, ..." gives
                    // "Foo". A name of 17 characters or more is discarded and operatorName stays
                    // empty.
                    String tmpstr[] = splittedData[1].split(",");
                    if (tmpstr[0].length() < 17) this.operatorName = tmpstr[0];
                }
            }
        }
        else
        {
            // Below API 28 the name is taken as the seventh space-separated token, and only if
            // there are more than six tokens.
            String tmpstr[] = rawData.split(" ");
            if (tmpstr.length > 6) this.operatorName = tmpstr[6];
        }
    }

    private void extractRegistrationFields()
    {
        // Only entries holding domain=PS and a HOME or ROAMING registration state are read. If
        // several entries match, each later one overwrites the fields set by an earlier one.
        for (int d = 0; d < entries.size(); d++)
        {
            if (entries.get(d).contains("domain=PS") && (entries.get(d).contains("registrationState=HOME") || entries.get(d).contains("registrationState=ROAMING") || entries.get(d).contains("regState=HOME")))
            {
                String temp[] = entries.get(d).split("\n");
                String tmpMcc = null;
                String tmpMnc = null;

                // Each line is tested against the keys in this order and only the first match is
                // used, so no line is read for two fields.
                for (int i = 0; i < temp.length; i++)
                {
                    if (temp[i].contains("mNci") || temp[i].contains("mCi"))
                    {
                        // A value containing '*' is not parsed, and lcid keeps its previous value.
                        if (!temp[i].contains("*"))
                        {
                            // Everything except digits and dots is removed, so "mCi=12345" becomes
                            // "12345". A value that keeps a dot fails parsing and is only logged.
                            temp[i] = temp[i].replaceAll("[^\\d.]", "");
                            try
                            {
                                this.lcid = Long.parseLong(temp[i]);
                            }
                            catch(NumberFormatException e)
                            {
                                Log.e("SrvState", "NumberFormatException ssLCID " + temp[i]);
                            }
                        }
                    }
                    else if (temp[i].contains("accessNetworkTechnology"))
                    {
                        // NR is tested before LTE, so a line naming both counts as NR.
                        if (temp[i].contains("NR")) this.radioType = TelephonyManager.NETWORK_TYPE_NR;
                        else if (temp[i].contains("LTE")) this.radioType = TelephonyManager.NETWORK_TYPE_LTE;
                        else if (temp[i].contains("HSPA") || temp[i].contains("UMTS")) this.radioType = TelephonyManager.NETWORK_TYPE_UMTS;
                        else if (temp[i].contains("GSM")) this.radioType = TelephonyManager.NETWORK_TYPE_EDGE;
                    }
                    else if (temp[i].contains("rRplmn"))
                    {
                        temp[i] = temp[i].replaceAll("[^\\d.]", "");
                        try
                        {
                            this.plmn = Integer.parseInt(temp[i]);
                        }
                        catch (NumberFormatException e)    { this.plmn = -1; }
                    }
                    else if (temp[i].contains("mMcc"))
                    {
                        // mcc and mnc are kept as digit strings, so a leading zero in an mnc such
                        // as "01" survives the later concatenation.
                        temp[i] = temp[i].replaceAll("[^\\d.]", "");
                        tmpMcc = temp[i];
                    }
                    else if (temp[i].contains("mMnc"))
                    {
                        temp[i] = temp[i].replaceAll("[^\\d.]", "");
                        tmpMnc = temp[i];
                    }
                    else if (temp[i].contains("mTac") || temp[i].contains("mLac"))
                    {
                        if (!temp[i].contains("*"))
                        {
                            temp[i] = temp[i].replaceAll("[^\\d.]", "");
                            try
                            {
                                this.areaCode = Integer.parseInt(temp[i]);
                            }
                            catch (NumberFormatException e)
                            {
                                this.areaCode = Integer.MAX_VALUE;
                            }
                        }
                    }
                    else if (temp[i].contains("mPci") || temp[i].contains("mPsc"))
                    {
                        temp[i] = temp[i].replaceAll("[^\\d.]", "");
                        try
                        {
                            this.pci = Integer.parseInt(temp[i]);
                        }
                        catch (NumberFormatException e)
                        {
                            this.pci = Integer.MAX_VALUE;
                        }
                    }
                    else if (temp[i].contains("NrArfcn") || temp[i].contains("arfcn"))
                    {
                        // The minus sign is kept so that a negative channel such as "-1" still
                        // parses and is then reset to Integer.MAX_VALUE.
                        temp[i] = temp[i].replaceAll("[^\\d.-]", "");
                        try
                        {
                            this.arfcn = Integer.parseInt(temp[i]);
                            if (this.arfcn < 0) this.arfcn = Integer.MAX_VALUE;
                        }
                        catch (NumberFormatException e)    { this.arfcn = Integer.MAX_VALUE; }
                    }
                    else if (temp[i].contains("mBandwidth"))
                    {
                        try
                        {
                            this.bandwidth = Integer.parseInt(temp[i].replaceAll("[^\\d.]", ""));
                            if (this.bandwidth != Integer.MAX_VALUE) this.bandwidth = this.bandwidth / 1000;
                        }
                        catch(Exception e)    { this.bandwidth = Integer.MAX_VALUE; }
                    }
                    else if (temp[i].contains("isNrAvailable"))
                    {
                        // The flag is only ever set and never cleared, so one line reporting true
                        // is enough.
                        if (temp[i].contains("true")) this.nrAvailable = true;
                    }
                }

                // Fall back to mcc + mnc when no registered plmn was found
                if (tmpMcc != null && tmpMnc != null)
                {
                    // A parsed rRplmn takes precedence. The concatenation, for example "262" +
                    // "01" giving 26201, is used only while plmn is still -1 or Integer.MAX_VALUE.
                    if (this.plmn == -1 || this.plmn == Integer.MAX_VALUE)
                    {
                        try
                        {
                            this.plmn = Integer.parseInt(tmpMcc + tmpMnc);
                        }
                        catch (NumberFormatException e)    { this.plmn = -1; }
                    }

                }
            }
        }
    }

    /**
     * A segment from parseServiceStateDump starts with '{' or with the separating comma and a
     * space, and the last one ends with '}'. These characters are trimmed before the key test.
     */
    private void SplitNrInfos(String str)
    {
        if (str.length() > 0 && str.charAt(0) == '{') str = str.substring(1);
        if (str.length() > 0 && str.charAt(0) == ',') str = str.substring(1);
        if (str.length() > 0 && str.charAt(0) == ' ') str = str.substring(1);
        if (str.length() > 0 && str.charAt(str.length() - 1) == '}') str = str.substring(0, str.length() - 1);

        // Only the registration list is broken up; every other segment is ignored.
        if (str.startsWith("mNetworkRegistrationInfos") || str.startsWith("mNetworkRegistrationStates"))
        {
            String tmpEntry = "";
            int nBraceOpen = 0;

            // Characters are kept only inside braces, so type names and the separators between
            // entries are dropped. The depth drops before the keep test, so each closing brace is
            // dropped too: "X{a=1}, Y{b=2}" yields "{a=1" and "{b=2".
            for (int z = 0; z < str.length(); z++)
            {
                if (str.charAt(z) == '{') nBraceOpen++;
                if (str.charAt(z) == '}') nBraceOpen--;

                if (nBraceOpen == 0 && str.charAt(z) == ',')
                {
                    parseRegistrationInfo(tmpEntry);

                    tmpEntry = "";
                }

                if (nBraceOpen > 0) tmpEntry += str.charAt(z);
            }

            // The last entry has no trailing comma, so it is flushed after the loop. A segment
            // without braces passes an empty string, which still adds an empty entry.
            parseRegistrationInfo(tmpEntry);
        }
    }

    private void addEntryField(String str)
    {
        str = str.trim();
        // Fields of four characters or fewer after trimming, such as a lone brace, are dropped.
        if (str.length() > 4) entryBuffer += str + "\n";
    }

    private void parseRegistrationInfo(String str)
    {
        entryBuffer = "";

        if (str.length() > 0 && str.charAt(0) == '{') str = str.substring(1);
        if (str.length() > 0 && str.charAt(0) == ' ') str = str.substring(1);

        String tmpEntry = "";
        // Spaces separate fields, except a space right next to '='. For example, "domain=PS
        // regState = HOME" gives "domain=PS" and "regState = HOME".
        for (int z = 0; z < str.length(); z++)
        {
            // Spaces around '=' do not separate fields
            try
            {
                // A neighbor outside the string makes charAt throw. The exception is swallowed,
                // and the space is then treated as a separator.
                if (str.charAt(z) == ' ')
                {
                    if (str.charAt(z + 1) == '=') continue;
                    if(str.charAt(z - 1) == '=') continue;
                }
            }
            catch(StringIndexOutOfBoundsException e) {}

            if (str.charAt(z) == ' ') {
                addEntryField(tmpEntry);
                tmpEntry = "";
            }

            tmpEntry += str.charAt(z);
        }

        addEntryField(tmpEntry);
        // One entry is added per call, even when no field survives.
        entries.add(entryBuffer);
    }

    void parseServiceStateDump(String in)
    {
        entries.clear();

        String tmpLine = "";
        int nBraceOpen = 0;

        // An empty dump leaves entries empty and skips extraction, so every field keeps its
        // default.
        if (in.length() == 0) return;

        for (int q = 0; q < in.length(); q++)
        {
            // Only square brackets are counted, so commas inside the bracketed registration list
            // do not split it.
            if (in.charAt(q) == '[') nBraceOpen++;
            if (in.charAt(q) == ']') nBraceOpen--;

            if (nBraceOpen == 0 && in.charAt(q) == ',')
            {
                SplitNrInfos(tmpLine);
                tmpLine = "";
            }

            // The comma is appended after a flush, so every segment except the first begins with
            // ','.
            tmpLine += in.charAt(q);
        }

        SplitNrInfos(tmpLine);
        extractRegistrationFields();
    }

    /**
     * Used below API 28 in place of parsing; it writes the whole dump to standard output.
     */
    void printDump(String in)
    {
        System.out.println(in);
    }
}
