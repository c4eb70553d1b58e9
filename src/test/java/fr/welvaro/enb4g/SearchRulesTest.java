package fr.welvaro.enb4g;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/** The rules the searches rest on: distance and bearing, the MLS line filters, the ranking of the ANFR supports. */
@RunWith(AppTestRunner.class)
public class SearchRulesTest {

    @Test
    public void distanceAndBearing() {
        double lat = SearchData.LAT, lon = SearchData.LON;
        assertEquals(1112, MainActivity.distanceMeters(lat, lon, lat + 0.01, lon), 2);
        assertEquals(0, MainActivity.bearingDegrees(lat, lon, lat + 0.01, lon));
        assertEquals(89, MainActivity.bearingDegrees(lat, lon, lat, lon + 0.01));
        assertEquals(180, MainActivity.bearingDegrees(lat, lon, lat - 0.01, lon));
        assertEquals(270, MainActivity.bearingDegrees(lat, lon, lat, lon - 0.01));
        assertEquals("Nord", MainActivity.bearingName(350));
        assertEquals("S-O", MainActivity.bearingName(225));
        assertEquals("", MainActivity.bearingName(-1));
    }

    @Test
    public void mlsLinesOfOtherEnbsOrWithTwoSamplesOrLessAreLeftOut() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SearchData.write(app);
        MlsPositionTask mls = new MlsPositionTask(app);
        mls.enbId = 1000;
        mls.operatorCode = 20810;
        mls.baseType = "MLS";
        mls.run();
        assertEquals(2, mls.cellCount);
        assertEquals(SearchData.LAT, mls.latMean, 1e-5);
        assertEquals(SearchData.LON, mls.lonMean, 1e-5);
    }

    @Test
    public void supportsAreRankedByDistanceAmongThoseInService() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SearchData.write(app);
        AnfrSearchTask search = new AnfrSearchTask(app);
        search.plmn = 20810;
        search.latitude = SearchData.LAT + 0.003;
        search.longitude = SearchData.LON;
        search.run();
        // C (out of service) is nearest but left out
        assertEquals(101, search.nearestId);
        assertEquals(334, search.nearestDistanceMeters, 1);
        assertEquals(102, search.secondId);
        assertEquals(104, search.thirdId);
        assertEquals(2.33, search.distanceRatio, 0.01);
        assertEquals(2, search.systemCount);

        AnfrSearchTask missing = new AnfrSearchTask(app);
        missing.plmn = 20801;
        missing.run();
        assertEquals(-1, missing.nearestId);
        assertEquals("Base manquante", missing.nearestName);
    }
}
