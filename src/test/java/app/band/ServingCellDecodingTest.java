/*
 * Feeds the decoders one serving cell, as the radio would report it, and checks the values they
 * extract. ServiceStateDecoder parses the text of a service state, CellInfoDecoder reads a
 * CellInfo list, and SignalInfoDecoder parses signal-strength text given with its radio type. The
 * last test sets up two SIMs and checks which TelephonyManager CellInfoMonitor puts its listener
 * on.
 */
package app.band;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.telephony.CellInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.CellIdentityGsmBuilder;
import org.robolectric.shadows.CellIdentityLteBuilder;
import org.robolectric.shadows.CellInfoGsmBuilder;
import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.shadows.CellSignalStrengthGsmBuilder;
import org.robolectric.shadows.CellSignalStrengthLteBuilder;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ServingCellDecodingTest {

    @Test
    public void decodesTheServingLteCell() {
        // The identity sits inside the PS registration info of the text; mCi, mTac and mPci must
        // be picked from there, and MCC 208 with MNC 01 gives plmn 20801.
        ServiceStateDecoder state = new ServiceStateDecoder("{mVoiceRegState=0(IN_SERVICE), mOperatorAlphaShort=Orange F, "
                + "mNetworkRegistrationInfos=[NetworkRegistrationInfo{ domain=PS transportType=WWAN registrationState=HOME "
                + "accessNetworkTechnology=LTE cellIdentity=CellIdentityLte:{ mCi=20000513 mPci=123 mTac=7000 mEarfcn=6300 "
                + "mBandwidth=20000 mMcc=208 mMnc=01 } isNrAvailable = true}], mChannelNumber=6300}");
        assertEquals(20000513L, state.lcid);
        assertEquals(7000, state.areaCode);
        assertEquals(123, state.pci);
        // 13 is the radio type the decoders report for this LTE cell, the same as in the CellInfo
        // case below.
        assertEquals(13, state.radioType);
        assertEquals(20801, state.plmn);
        assertEquals("Orange F", state.operatorName);

        List<CellInfo> cells = Collections.singletonList(CellInfoLteBuilder.newBuilder().setRegistered(true)
                .setCellIdentity(CellIdentityLteBuilder.newBuilder().setCi(20000513).setPci(123).setTac(7000)
                        .setEarfcn(6300).setMcc("208").setMnc("01").build())
                .setCellSignalStrength(CellSignalStrengthLteBuilder.newBuilder().setRsrp(-95).setRsrq(-11)
                        .setRssnr(12).setTimingAdvance(3).build())
                .build());
        // The same identity, built as a CellInfo, must decode to the same id, with the signal -95
        // taken from rsrp and 6300 from earfcn.
        CellInfoDecoder cell = new CellInfoDecoder(cells, 0);
        assertEquals(20000513L, cell.cellId);
        assertEquals(-95, cell.signalDbm);
        assertEquals(3, cell.timingAdvance);
        assertEquals(6300, cell.arfcn);
        assertEquals(208, cell.mcc);

        // The signal decoder gets only the text of the CellSignalStrength and type 13, so rsrp
        // -95, rsrq -11 and ta 3 must come from parsing that text.
        SignalInfoDecoder signal = new SignalInfoDecoder(cells.get(0).getCellSignalStrength().toString(), 13);
        assertEquals(-95, signal.dbm);
        assertEquals(-11, signal.rsrq);
        assertEquals(3, signal.timingAdvance);
    }

    @Test
    public void decodesTheServingGsmCellWithItsSignal() {
        List<CellInfo> cells = Collections.singletonList(CellInfoGsmBuilder.newBuilder().setRegistered(true)
                .setCellIdentity(CellIdentityGsmBuilder.newBuilder().setLac(300).setCid(4000).setArfcn(40).setBsic(5)
                        .setMcc("208").setMnc("01").build())
                .setCellSignalStrength(CellSignalStrengthGsmBuilder.newBuilder().setRssi(-73).build())
                .build());
        CellInfoDecoder cell = new CellInfoDecoder(cells, 0);
        // For a GSM cell the id is the cid 4000 and the signal is the rssi -73; the LAC and ARFCN
        // are not checked.
        assertEquals(2, cell.radioType);
        assertEquals(4000L, cell.cellId);
        assertEquals(-73, cell.signalDbm);
    }

    /** With two SIMs and the second selected, the signal readings stay on the second SIM's line in mode 1. */
    @Test
    public void dualSimSignalListenerStaysOnTheSelectedSim() {
        Application app = RuntimeEnvironment.getApplication();
        // Permissions are granted before the monitor is built, since it reads subscriptions and
        // listens to the radio.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE);
        // Two active subscriptions: id 1 on slot 0 and id 2 on slot 1.
        shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfoList(Arrays.asList(
                SubscriptionInfoBuilder.newBuilder().setId(1).setSimSlotIndex(0).buildSubscriptionInfo(),
                SubscriptionInfoBuilder.newBuilder().setId(2).setSimSlotIndex(1).buildSubscriptionInfo()));
        TelephonyManager main = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        TelephonyManager second = Shadow.newInstanceOf(TelephonyManager.class);
        // Each subscription id gets its own manager, so the manager that holds the listener shows
        // which SIM was used.
        shadowOf(main).setTelephonyManagerForSubscriptionId(1, Shadow.newInstanceOf(TelephonyManager.class));
        shadowOf(main).setTelephonyManagerForSubscriptionId(2, second);
        // Built with (byte) 1 while the second SIM is the selected one; setUpdateMode(1) then
        // registers the signal listener.
        CellInfoMonitor monitor = new CellInfoMonitor(app, true, (byte) 1);
        monitor.setUpdateMode(1);
        // The default manager gets no listener, while the manager for subscription 2 does.
        assertNull(shadowOf(main).getListener());
        assertNotNull(shadowOf(second).getListener());
    }
}
