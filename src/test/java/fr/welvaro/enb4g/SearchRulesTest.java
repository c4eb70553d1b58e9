/*
 * Checks the rules behind the searches against fixed figures: great-circle distance and bearing
 * from MainActivity, the line filtering and averaging of MlsPositionTask, the support ranking of
 * NearestAnfrFinder and AnfrSearchTask, and the clustering of HprAnalytica and FusionSearcher.
 * Each task gets its query through public fields, runs synchronously with run(), and leaves its
 * results in fields the asserts read. The database tests first fill the app's databases with
 * SearchData.write, or insert their own supports.
 */
package fr.welvaro.enb4g;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import app.analytics.AnalyticaDatabaseHelper;
import app.analytics.CellDatabaseHelper;

/** The rules the searches rest on: distance and bearing, the MLS line filters, the ranking of the ANFR supports. */
@RunWith(AppTestRunner.class)
public class SearchRulesTest {

    @Test
    public void distanceAndBearing() {
        double lat = SearchData.LAT, lon = SearchData.LON;
        // A step of 0.01 degree of latitude is about 111.2 km × 0.01 ≈ 1112 m on a spherical
        // Earth, hence the 2 m tolerance.
        assertEquals(1112, MainActivity.distanceMeters(lat, lon, lat + 0.01, lon), 2);
        assertEquals(0, MainActivity.bearingDegrees(lat, lon, lat + 0.01, lon));
        // Due east gives 89, not 90: the great-circle course to a point at the same latitude
        // leaves slightly north of east, and the whole-degree result is not rounded up.
        assertEquals(89, MainActivity.bearingDegrees(lat, lon, lat, lon + 0.01));
        assertEquals(180, MainActivity.bearingDegrees(lat, lon, lat - 0.01, lon));
        assertEquals(270, MainActivity.bearingDegrees(lat, lon, lat, lon - 0.01));
        assertEquals("Nord", MainActivity.bearingName(350));
        assertEquals("S-O", MainActivity.bearingName(225));
        // A negative bearing maps to an empty name.
        assertEquals("", MainActivity.bearingName(-1));
    }

    @Test
    public void mlsLinesOfOtherEnbsOrWithTwoSamplesOrLessAreLeftOut() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SearchData.write(app);
        // A task reads its query from fields set before run(), and a fresh task is built for each
        // run so no result of an earlier run carries over.
        MlsPositionTask mls = new MlsPositionTask(app);
        mls.enbId = 1000;
        mls.operatorCode = 20810;
        mls.baseType = "MLS";
        mls.run();
        // With SearchData alone only two lines pass the filters named by the test, and their mean
        // lies exactly on the reference point.
        assertEquals(2, mls.cellCount);
        assertEquals(SearchData.LAT, mls.latMean, 1e-5);
        assertEquals(SearchData.LON, mls.lonMean, 1e-5);

        // a third cell 1.5 km north is 1 km from the new mean, twice the 500 m of the others: it is kept
        SearchData.addMls(app, 256000, SearchData.LAT + 0.0135);
        mls = new MlsPositionTask(app);
        mls.enbId = 1000;
        mls.operatorCode = 20810;
        mls.baseType = "MLS";
        // This second run also sets correctionEnabled, so the kept third cell shows a point at
        // twice the others' distance is not dropped.
        mls.correctionEnabled = true;
        mls.run();
        assertEquals(3, mls.cellCount);
        // Mean latitude: (0 + 0 + 0.0135) / 3 = 0.0045 degree north of LAT.
        assertEquals(SearchData.LAT + 0.0045, mls.latMean, 1e-5);
    }

    @Test
    public void theAlternativeSupportMayStandAsNearAsTheBestOne() {
        Application app = RuntimeEnvironment.getApplication();
        AnalyticaDatabaseHelper db = new AnalyticaDatabaseHelper(app);
        // B stands 0.01 degree north, while A and A' share the reference point under different
        // ids, so two supports tie on distance.
        db.insertAnfr(102, 0, "Support B", SearchData.LAT + 0.01, SearchData.LON, 1, "");
        db.insertAnfr(101, 0, "Support A", SearchData.LAT, SearchData.LON, 1, "");
        db.insertAnfr(105, 0, "Support A'", SearchData.LAT, SearchData.LON, 1, "");
        NearestAnfrFinder finder = new NearestAnfrFinder(app, db);
        // The origin 0.001 degree north is about 111 m from A and A' and about 1000 m from B.
        finder.originLat = SearchData.LAT + 0.001;
        finder.originLon = SearchData.LON;
        finder.run();
        // bestId and resultId each hold one of the tied pair, so both supports at 111 m are
        // reported; minDistance is in whole metres.
        assertEquals(105, finder.bestId);
        assertEquals(101, finder.resultId);
        assertEquals(111, finder.minDistance);
    }

    @Test
    public void analysesOfAnEnbWithMoreThanFifteenCells() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SearchData.write(app);
        // eNB 1000 gets fifteen more cells on support A (sectors 0 and 4 to 17)
        for (int sector : new int[]{0, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17}) {
            SearchData.addMls(app, 256000 + sector, SearchData.LAT);
        }
        // HprAnalytica takes its operator and eNB from plmn and enbId before run().
        HprAnalytica clusters = new HprAnalytica(app);
        clusters.plmn = 20810;
        clusters.enbId = 1000;
        clusters.run();
        // the barycenter of the first fifteen points stands on support A
        assertEquals(101, clusters.supportNumber);
        // supportDistance 0 means the barycenter falls right on support A, as every added point
        // sits at LAT, LON.
        assertEquals(0, clusters.supportDistance);

        // one more with no latitude is found but has no position
        SearchData.addMls(app, 256018, Double.NaN);
        FusionSearcher fusion = new FusionSearcher(app, CellDatabaseHelper.getInstance(app));
        fusion.plmn = 20810;
        fusion.enbId = 1000;
        fusion.run();
        // The 18 found lines include the NaN one; only that line is dropped, leaving 17 with a
        // position.
        assertEquals(18, fusion.mlsFound);
        assertEquals(17, fusion.retainedCellCount);
        assertEquals(101, fusion.supportId);
    }

    @Test
    public void supportsAreRankedByDistanceAmongThoseInService() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SearchData.write(app);
        AnfrSearchTask search = new AnfrSearchTask(app);
        search.plmn = 20810;
        // The origin 0.003 degree north is about 0.003 × 111.2 km ≈ 334 m from support A on the
        // reference point.
        search.latitude = SearchData.LAT + 0.003;
        search.longitude = SearchData.LON;
        search.run();
        // C (out of service) is nearest but left out
        assertEquals(101, search.nearestId);
        assertEquals(334, search.nearestDistanceMeters, 1);
        assertEquals(102, search.secondId);
        assertEquals(104, search.thirdId);
        // A ratio of about 2.33 puts the second support near 2.33 × 334 ≈ 778 m.
        assertEquals(2.33, search.distanceRatio, 0.01);
        assertEquals(2, search.systemCount);

        // A task with another operator code and no position set finds no support: id -1 and the
        // name Base manquante.
        AnfrSearchTask missing = new AnfrSearchTask(app);
        missing.plmn = 20801;
        missing.run();
        assertEquals(-1, missing.nearestId);
        assertEquals("Base manquante", missing.nearestName);
    }
}
