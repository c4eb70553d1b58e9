/*
 * Checks the fallback values the decoders return when the radio gives nothing usable:
 * Integer.MAX_VALUE for an unknown signal or timing advance, -1 for an unknown id, PLMN or radio
 * type, and Long.MAX_VALUE for an unknown service-state cell id. decode builds one LTE cell whose
 * registration, MNC and timing advance vary. fields joins the decoded values into one string, so
 * each case is a single assertion.
 */
package app.band;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.os.Build;
import android.telephony.CellInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.CellIdentityLteBuilder;
import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.shadows.CellSignalStrengthLteBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;

/** What the decoders leave when the radio gives nothing usable: the sentinels the service tests for. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DecoderSentinelTest {

    private static CellInfoDecoder decode(boolean registered, String mnc, int ta) {
        CellInfo cell = CellInfoLteBuilder.newBuilder().setRegistered(registered)
                .setCellIdentity(CellIdentityLteBuilder.newBuilder().setCi(20000513).setPci(123).setTac(7000)
                        .setEarfcn(6300).setBandwidth(20000).setMcc("208").setMnc(mnc).build())
                .setCellSignalStrength(CellSignalStrengthLteBuilder.newBuilder().setRsrp(-95).setTimingAdvance(ta).build())
                .build();
        // Index 0 selects the first and only cell in the list.
        return new CellInfoDecoder(Collections.singletonList(cell), 0);
    }

    private static String fields(CellInfoDecoder d) {
        return d.radioType + " " + d.cellId + " " + d.signalDbm + " " + d.timingAdvance + " " + d.bandwidth + " " + d.plmnCi;
    }

    @Test
    public void cellInfoDecoder() {
        // Each expected string lists radio type, cell id, signal, timing advance, bandwidth and
        // PLMN. For a registered cell with MNC "01" and TA 101, the id and rsrp are kept and the
        // TA becomes unknown. The bandwidth 20000 becomes 20, and MCC 208 followed by MNC 01 gives
        // 20801.
        int max = Integer.MAX_VALUE;
        // A neighbour (not registered) is not decoded at all.
        assertEquals("-1 -1 " + max + " " + max + " " + max + " -1", fields(decode(false, "01", 3)));
        // A timing advance above 100 is unknown; the bandwidth comes in MHz.
        assertEquals("13 20000513 -95 " + max + " 20 20801", fields(decode(true, "01", 101)));
        // An unknown MNC gives no PLMN.
        assertEquals(-1, decode(true, null, 3).plmnCi);
    }

    @Test
    public void signalAndServiceStateDecodersOfNothing() {
        // A null dump leaves both the signal and the timing advance unknown.
        SignalInfoDecoder signal = new SignalInfoDecoder(null, 13);
        assertEquals(Integer.MAX_VALUE, signal.dbm);
        assertEquals(Integer.MAX_VALUE, signal.timingAdvance);
        // A signal dump of another radio type leaves the LTE values unknown.
        signal = new SignalInfoDecoder("SignalStrength:{mLte=CellSignalStrengthLte: rssi=-65 rsrp=-95 rsrq=-11 rssnr=12 ta=3}", 20);
        assertEquals(Integer.MAX_VALUE, signal.dbm);
        // An out-of-service state carries no cell identity, so the id, PLMN and type all stay at
        // their fallbacks.
        ServiceStateDecoder state = new ServiceStateDecoder("{mVoiceRegState=1(OUT_OF_SERVICE)}");
        assertEquals(Long.MAX_VALUE, state.lcid);
        assertEquals(-1, state.plmn);
        assertEquals(-1, state.radioType);
    }

    /** Below API 29 the values are read by position; a text too short for them leaves them unknown. */
    @Test
    public void signalTextBelowApi29() {
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is static and shared by every test in the sandbox, so it is restored in finally
        // even when an assertion fails.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        try {
            SignalInfoDecoder gsm = new SignalInfoDecoder("SignalStrength: 20 0 -1 -1 -1 -1 -1 31 -95 -11 12", 2);
            // The expected -73 and -51 equal -113 + 2 × 20 and -113 + 2 × 31, taken from the first
            // and eighth numbers of the text.
            assertEquals(-73, gsm.dbm);
            assertEquals(-51, gsm.rssi);
            // With only two numbers the text is too short, and even the value that could come from
            // the first number stays unknown.
            gsm = new SignalInfoDecoder("SignalStrength: 20 0", 2);
            assertEquals(Integer.MAX_VALUE, gsm.dbm);
            assertEquals(Integer.MAX_VALUE, gsm.rssi);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }
}
