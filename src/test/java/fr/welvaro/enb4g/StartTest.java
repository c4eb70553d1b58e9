/*
 * Checks how MainActivity starts and moves between pages. page() drains the main looper and
 * returns the fragment shown, skipping the HudFragment overlay, so each test can compare page
 * classes after a click or a navigation call. With permissions granted and
 * AppTestRunner.radioService() called, the app opens on the radio page and starts Service_Radio;
 * without them it goes through two onboarding fragments with the drawer locked.
 */
package fr.welvaro.enb4g;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.WindowManager;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

import app.analytics.JournalTabsFragment;
import app.analytics.SysLogFragment;
import app.analytics.WebMapFragment;

@RunWith(AppTestRunner.class)
public class StartTest {

    /**
     * Also used by the other tests of the package. The last non-HUD fragment in the manager's list
     * is taken as the one shown; it returns null when only the HUD is there.
     */
    static Fragment page(MainActivity activity) {
        // Idling first lets pending fragment transactions commit, otherwise the list would lag
        // behind the last click.
        ShadowLooper.idleMainLooper();
        Fragment shown = null;
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (!(f instanceof HudFragment)) shown = f;
        }
        return shown;
    }

    @Test
    public void startsOnTheRadioPageAndStartsTheService() {
        AppTestRunner.grantAll();
        AppTestRunner.radioService();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(page(activity) instanceof RadioInfoFragment);
        Application app = RuntimeEnvironment.getApplication();
        // The first service started must be Service_Radio.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(Service_Radio.class.getName(), started.getComponent().getClassName());
        // Startup creates these three folders under the app's external files dir.
        for (String dir : new String[]{"Exports", "Databases", "Snapshots"}) {
            assertTrue(dir, new File(app.getExternalFilesDir(null), dir).isDirectory());
        }
    }

    @Test
    public void onboardingLeadsToTheRadioPageAndAsksForThePermissions() {
        // No grantAll here, so the app starts on onboarding.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(page(activity) instanceof PermissionsFragment);
        // The drawer stays locked closed during onboarding and is unlocked once the radio page
        // shows.
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, MainActivity.drawerLayout.getDrawerLockMode(android.view.Gravity.START));
        activity.findViewById(R.id.onboard_button1).performClick();
        assertTrue(page(activity) instanceof PermissionsNextFragment);
        activity.findViewById(R.id.next_button1).performClick();
        assertTrue(page(activity) instanceof RadioInfoFragment);
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, MainActivity.drawerLayout.getDrawerLockMode(android.view.Gravity.START));
        // Reaching the radio page this way also fires a permission request with at least one
        // permission.
        assertTrue(shadowOf(activity).getLastRequestedPermission().requestedPermissions.length > 0);
    }

    @Test
    public void eachDrawerItemOpensItsPage() {
        AppTestRunner.grantAll();
        AppTestRunner.radioService();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        NavigationView nav = activity.findViewById(R.id.activity_main_nav_view);
        // Pairs each drawer item with the fragment class it must show; the radio page comes last,
        // so the loop ends back on it.
        Object[][] pages = {
                {R.id.nav_web_map, WebMapFragment.class}, {R.id.nav_export, ExportFragment.class},
                {R.id.nav_checkBdd, UpdateCheckFragment.class}, {R.id.nav_discover, DiscoverFragment.class},
                {R.id.nav_journal, JournalTabsFragment.class}, {R.id.nav_voiture, VoitureFragment.class},
                {R.id.nav_main, RadioInfoFragment.class}};
        for (Object[] p : pages) {
            MenuItem item = nav.getMenu().findItem((Integer) p[0]);
            activity.onNavigationItemSelected(item);
            assertEquals(p[1], page(activity).getClass());
        }
        // Settings is an activity, not a page, so it is checked through the started intent.
        activity.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_settings));
        assertEquals(Activity_Settings.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void optionsMenuItemsDoTheirActionAndBackReturnsToTheRadioPage() {
        AppTestRunner.grantAll();
        AppTestRunner.radioService();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        int[] dialogs = {R.id.action_search_local, R.id.action_calc, R.id.action_aPropos, R.id.action_radio_menu,
                R.id.action_stumbler};
        // clickMenuItem returns true when the item was handled; these items open dialogs.
        for (int id : dialogs) assertTrue(shadowOf(activity).clickMenuItem(id));
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_always_on));
        // Always-on sets FLAG_KEEP_SCREEN_ON on the window.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        shadowOf(activity).clickMenuItem(R.id.action_telephony);
        assertEquals(Activity_RadioData.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        shadowOf(activity).clickMenuItem(R.id.action_files_expl);
        assertEquals(Activity_Files_Explorer.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        shadowOf(activity).clickMenuItem(R.id.action_syslog);
        assertTrue(page(activity) instanceof SysLogFragment);

        NavigationView nav = activity.findViewById(R.id.activity_main_nav_view);
        activity.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_voiture));
        // Back goes to the page's own view, so the page handles it and returns to the radio page.
        page(activity).requireView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(page(activity) instanceof RadioInfoFragment);

        shadowOf(activity).clickMenuItem(R.id.action_quit);
        // Quit finishes the activity.
        assertTrue(activity.isFinishing());
    }
}
