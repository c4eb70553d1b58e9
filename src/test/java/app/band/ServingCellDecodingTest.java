package app.band;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.telephony.CellInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.CellIdentityLteBuilder;
import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.shadows.CellSignalStrengthLteBuilder;

import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ServingCellDecodingTest {

    @Test
    public void decodesTheServingLteCell() {
        ServiceStateDecoder state = new ServiceStateDecoder("{mVoiceRegState=0(IN_SERVICE), mOperatorAlphaShort=Orange F, "
                + "mNetworkRegistrationInfos=[NetworkRegistrationInfo{ domain=PS transportType=WWAN registrationState=HOME "
                + "accessNetworkTechnology=LTE cellIdentity=CellIdentityLte:{ mCi=20000513 mPci=123 mTac=7000 mEarfcn=6300 "
                + "mBandwidth=20000 mMcc=208 mMnc=01 } isNrAvailable = true}], mChannelNumber=6300}");
        assertEquals(20000513L, state.lcid);
        assertEquals(7000, state.areaCode);
        assertEquals(123, state.pci);
        assertEquals(13, state.radioType);
        assertEquals(20801, state.plmn);
        assertEquals("Orange F", state.operatorName);

        List<CellInfo> cells = Collections.singletonList(CellInfoLteBuilder.newBuilder().setRegistered(true)
                .setCellIdentity(CellIdentityLteBuilder.newBuilder().setCi(20000513).setPci(123).setTac(7000)
                        .setEarfcn(6300).setMcc("208").setMnc("01").build())
                .setCellSignalStrength(CellSignalStrengthLteBuilder.newBuilder().setRsrp(-95).setRsrq(-11)
                        .setRssnr(12).setTimingAdvance(3).build())
                .build());
        CellInfoDecoder cell = new CellInfoDecoder(cells, 0);
        assertEquals(20000513L, cell.cellId);
        assertEquals(-95, cell.signalDbm);
        assertEquals(3, cell.timingAdvance);
        assertEquals(6300, cell.arfcn);
        assertEquals(208, cell.mcc);

        SignalInfoDecoder signal = new SignalInfoDecoder(cells.get(0).getCellSignalStrength().toString(), 13);
        assertEquals(-95, signal.dbm);
        assertEquals(-11, signal.rsrq);
        assertEquals(3, signal.timingAdvance);
    }
}
