/*
 * Drives the web map page of MainActivity through Robolectric and reads the last URL loaded into
 * its WebView. setUp starts the activity with a bound radio service and feeds it one GPS fix.
 * open() picks the page from the navigation drawer and grabs the ShadowWebView. The static
 * MainActivity flags set before open() decide the URL, so they must be set first. The page's JS
 * bridge is called directly to check its toasts and snackbars.
 */
package app.analytics;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.location.Location;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.navigation.NavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import fr.welvaro.enb4g.AppTestRunner;
import fr.welvaro.enb4g.MainActivity;
import fr.welvaro.enb4g.R;
import fr.welvaro.enb4g.Service_Radio;

/** J10: the web map page builds the map URL, runs the page's JS functions and answers the page's Android bridge. */
@RunWith(AppTestRunner.class)
public class WebMapTest {

    /**
     * Kept so the second test can pause and resume the same activity.
     */
    private org.robolectric.android.controller.ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebMapFragment page;
    private ShadowWebView web;

    @Before
    public void setUp() {
        // Permissions and the service binder must exist before setup(), because the activity binds
        // to the service while it is created.
        AppTestRunner.grantAll();
        Service_Radio service = AppTestRunner.radioService();
        activity = (controller = Robolectric.buildActivity(MainActivity.class).setup()).get();
        // Set after setup but before the page opens, since the map URL reads them then: "SFR"
        // gives carte_sfr and false gives par4=false.
        MainActivity.operatorName = "SFR";
        MainActivity.weatherEnabled = false;
        // This fix of 48.11, -1.68 is what later shows up as par1, par2 and in setCenter.
        service.onLocationChanged(fix(48.11, -1.68));
    }

    /**
     * Builds a GPS Location with 5 m accuracy; DiscoverTest uses it as well.
     */
    public static Location fix(double lat, double lon) {
        Location fix = new Location("gps");
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        fix.setAccuracy(5);
        return fix;
    }

    private void open() {
        NavigationView nav = activity.findViewById(R.id.activity_main_nav_view);
        activity.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_web_map));
        // Runs the fragment transaction that the drawer selection posted, so the page exists
        // before it is searched for.
        ShadowLooper.idleMainLooper();
        // Keeps the last WebMapFragment among the fragments; if none is found, page stays null and
        // the next line fails.
        for (androidx.fragment.app.Fragment f : activity.getSupportFragmentManager().getFragments())
            if (f instanceof WebMapFragment) page = (WebMapFragment) f;
        web = shadowOf((WebView) page.requireView().findViewById(R.id.webView));
    }

    private static String snackbar(MainActivity activity) {
        TextView text = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        // Returns null when no snackbar has been shown, which the first test checks before the
        // empty-zone message.
        return text == null ? null : text.getText().toString();
    }

    @Test
    public void loadsTheMapOfThePositionAndAnswersThePage() throws Exception {
        // Both flags true means the privacy question is already answered yes, so no dialog appears
        // and the position goes into the URL.
        MainActivity.sharePosWebAsked = true;
        MainActivity.sharePosWebOk = true;
        open();
        assertEquals("https://cellmap.example/carte_sfr.html?par1=48.11&par2=-1.68&par4=false", web.getLastLoadedUrl());

        // The weather item turns the layer on through JS instead of reloading the page.
        page.onOptionsItemSelected(new RoboMenuItem(R.id.action_weather));
        assertEquals("javascript:weather(true)", web.getLastLoadedUrl());
        // The search item shows the text field; the send button passes its number to rechercheEnb
        // and hides the field again.
        page.onOptionsItemSelected(new RoboMenuItem(R.id.action_web_search));
        ((EditText) page.requireView().findViewById(R.id.web_EditText)).setText("1000");
        page.requireView().findViewById(R.id.web_SendBtn).performClick();
        assertEquals("javascript:rechercheEnb(1000)", web.getLastLoadedUrl());
        assertEquals(View.GONE, page.requireView().findViewById(R.id.web_EditText).getVisibility());

        // auto-centring sends the position to the page every 2 s
        page.requireView().findViewById(R.id.fabWebGps).performClick();
        // One 2 s tick of the timer gives one setCenter call with the stored fix.
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals("javascript:setCenter(48.11, -1.68)", web.getLastLoadedUrl());
        // A second click stops auto-centring and removes the user icon.
        page.requireView().findViewById(R.id.fabWebGps).performClick();
        assertEquals("javascript:deleteUserIcon()", web.getLastLoadedUrl());

        // The bridge registered under the name "Android" is called directly, as the page's script
        // would call it.
        WebMapFragment.JsBridge bridge = (WebMapFragment.JsBridge) web.getJavascriptInterface("Android");
        bridge.showData("120;40;300;10");
        // Four fields separated by semicolons; with 10 as the last field only a toast appears, and
        // no snackbar.
        assertEquals("120 supports  [40 CA]\n300 cellules observées  [25%]", ShadowToast.getTextOfLatestToast());
        assertEquals(null, snackbar(activity));
        // With 4 as the last field the empty-zone snackbar appears; idling lets it show.
        bridge.showData("120;40;300;4");
        ShadowLooper.idleMainLooper();
        assertEquals("Zone sans données. Tout partage de logs sera bienvenu. À vous de jouer !", snackbar(activity));
        // Text without the four fields gives the "Erreur" toast.
        bridge.showData("incomplet");
        assertEquals("Erreur", ShadowToast.getTextOfLatestToast());
        bridge.showMessage("Bonjour");
        ShadowLooper.idleMainLooper();
        assertEquals("Bonjour", snackbar(activity));
    }

    @Test
    public void withoutSharingThePageGetsNoPositionAndEachMapItsUrl() {
        // Not yet asked, so opening the page shows the privacy dialog; refusing leaves par1 and
        // par2 out of the URL.
        MainActivity.sharePosWebAsked = false;
        MainActivity.sharePosWebOk = false;
        open();
        AlertDialog privacy = (AlertDialog) ShadowDialog.getLatestDialog();
        privacy.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("https://cellmap.example/carte_sfr.html?par4=false", web.getLastLoadedUrl());
        // the maps chosen after a pause still load
        controller.pause().resume();

        // Each index in items, chosen in the operator dialog, must load the URL at the same
        // position in urls: index 4 adds par3=all and index 6 leaves for an outside map.
        String[] urls = {"https://cellmap.example/carte_orange.html?par4=false",
                "https://cellmap.example/carte_outremer.html?par4=false&par3=all",
                "https://umap.openstreetmap.fr/fr/map/enb-mobile_383519#6/46.218/2.505"};
        int[] items = {0, 4, 6};
        for (int i = 0; i < items.length; i++) {
            page.requireView().findViewById(R.id.fabWebOper).performClick();
            Dialog choice = ShadowDialog.getLatestDialog();
            // Clicking a list item dismisses the dialog and loads the map; idling runs the work it
            // posted.
            shadowOf(((AlertDialog) choice).getListView()).performItemClick(items[i]);
            ShadowLooper.idleMainLooper();
            assertEquals(urls[i], web.getLastLoadedUrl());
        }
        // the weather layer is not offered on a team map
        page.onOptionsItemSelected(new RoboMenuItem(R.id.action_weather));
        // With a team map loaded, the weather item leaves the flag false.
        assertEquals(false, MainActivity.weatherEnabled);
    }
}
