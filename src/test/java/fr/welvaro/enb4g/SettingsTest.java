/*
 * Exercises the settings screen along the path a user takes: MainActivity opens Activity_Settings
 * from the drawer with request code 100, the test drives its SettingsFragment, and back() hands
 * the result to MainActivity, which reloads the preferences into its static fields. Summaries are
 * checked right after each change, while static values are checked only after the return, except
 * the acquisition delay, whose listener sets its field at once. settingsBadge reads the text on
 * the drawer's settings item, which the tests expect to follow the pseudo and the radio choices.
 */
package fr.welvaro.enb4g;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceManager;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(AppTestRunner.class)
public class SettingsTest {

    private MainActivity activity;
    private Intent request;
    private Activity_Settings screen;

    /** Starts the app and opens the settings from the drawer, as the user does. */
    private Activity_Settings.SettingsFragment openSettings() {
        // Permissions and AppTestRunner.radioService() come before setup, so the activity starts
        // on its normal page rather than onboarding.
        AppTestRunner.grantAll();
        AppTestRunner.radioService();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        NavigationView nav = activity.findViewById(R.id.activity_main_nav_view);
        activity.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_settings));
        org.robolectric.shadows.ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // 100 is the request code MainActivity uses; the same intent is kept so receiveResult can
        // match it later.
        assertEquals(100, started.requestCode);
        request = started.intent;
        // Building the screen from the captured intent gives it whatever extras MainActivity
        // passed.
        screen = Robolectric.buildActivity(Activity_Settings.class, request).setup().get();
        ShadowLooper.idleMainLooper();
        // The preference fragment sits in the activity's content view, so it is found by
        // android.R.id.content.
        return (Activity_Settings.SettingsFragment) screen.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    /** Back from the settings: Android hands the result to MainActivity. */
    private void back() {
        screen.finish();
        // The result code is RESULT_CANCELED, so the reload on return does not depend on an OK
        // result.
        shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null);
        ShadowLooper.idleMainLooper();
    }

    /** What a list dialog does with the user's choice. */
    private static void choose(Preference pref, Object value) {
        // The value is stored only when the change listener accepts it, as the real list dialog
        // does.
        if (pref.callChangeListener(value)) ((ListPreference) pref).setValue((String) value);
    }

    private String settingsBadge() {
        NavigationView nav = activity.findViewById(R.id.activity_main_nav_view);
        // The badge is the text of the settings item's action view in the drawer.
        return ((TextView) nav.getMenu().findItem(R.id.nav_settings).getActionView()).getText().toString();
    }

    @Test
    public void aPseudoTypedOnTheScreenReachesTheAppOnReturn() {
        Activity_Settings.SettingsFragment settings = openSettings();
        // The badge reads 1 before any pseudo is set.
        assertEquals("1", settingsBadge());
        settings.onDisplayPreferenceDialog(settings.findPreference("pseudo"));
        ShadowLooper.idleMainLooper();
        DialogFragment dialog = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("androidx.preference.PreferenceFragment.DIALOG");
        EditText edit = dialog.getDialog().findViewById(android.R.id.edit);
        edit.setText("");
        // Typed one character at a time so any input filter on the field sees each keystroke; the
        // slash never reaches the value.
        for (char c : "Jo/e".toCharArray()) edit.append(String.valueOf(c));
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Pour vous identifier en tant que contributeur\n[Joe]", settings.findPreference("pseudo").getSummary().toString());

        back();
        assertEquals("Joe", MainActivity.pseudo);
        // Once a pseudo is set the badge empties.
        assertEquals("", settingsBadge());
        boolean reset = false;
        for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            // Scans every broadcast for one aimed at BroadcastReceiver_Radio with cmd 222; reset
            // stays false if none matches.
            reset |= new ComponentName(activity, BroadcastReceiver_Radio.class).equals(sent.getComponent()) && sent.getIntExtra("cmd", 0) == 222;
        }
        assertTrue(reset);
    }

    @Test
    public void listChoicesShowInTheSummariesAndSetTheRadioOnReturn() {
        Activity_Settings.SettingsFragment settings = openSettings();
        // choose() bypasses the dialog UI, so each summary comes from the listener alone.
        choose(settings.findPreference("taConvert"), "1");
        assertEquals("Facteur de conversion du Timing Advance\n[1 TA = 100 mètres]", settings.findPreference("taConvert").getSummary().toString());
        choose(settings.findPreference("gNbCalcul"), "4");
        assertEquals("Ne concerne pas la 5G NSA (4G+5G)\n[26 bits]", settings.findPreference("gNbCalcul").getSummary().toString());
        choose(settings.findPreference("navigation_app"), "1");
        assertEquals("[OsmAnd]", settings.findPreference("navigation_app").getSummary().toString());
        choose(settings.findPreference("simSlot"), "1");
        assertEquals("[SIM 2 -> " + MainActivity.sim1Name + "]", settings.findPreference("simSlot").getSummary().toString());
        choose(settings.findPreference("libRadio"), "3");
        // Value 3 gets an error summary instead of a label; the choice of 2 below replaces it.
        assertEquals("Erreur. Repositionner ce réglage", settings.findPreference("libRadio").getSummary().toString());
        choose(settings.findPreference("libRadio"), "2");
        assertTrue(settings.findPreference("libRadio").getSummary().toString().startsWith("****  ATTENTION  ****"));

        back();
        // These fields change only after back(), when MainActivity reloads its preferences.
        assertEquals(100, MainActivity.metersPerTa);
        assertEquals(26, MainActivity.gnbOffset);
        assertEquals(1, MainActivity.simSlot);
        assertEquals(1, MainActivity.radioLib);
        assertEquals("!", settingsBadge());
    }

    @Test
    public void theDelayAndThePseudoAreKeptWithinBounds() {
        Activity_Settings.SettingsFragment settings = openSettings();
        Preference delay = settings.findPreference("radioAcqDelay");
        // The default delay is 150 ms, shown in brackets after the help text.
        assertEquals("Augmenter cette valeur en cas de LCID ou RSRP vide/intermittent (Android 10/12+)\n[150 ms]", delay.getSummary().toString());
        assertTrue(delay.callChangeListener(300));
        assertEquals(300, MainActivity.radioAcqDelayMs);
        assertTrue(delay.callChangeListener(30));
        // 30 is accepted but raised to a 40 ms floor.
        assertEquals(40, MainActivity.radioAcqDelayMs);
        assertFalse(delay.callChangeListener("300"));
        // A String value is refused, and the field falls back to 150 rather than keeping 40.
        assertEquals(150, MainActivity.radioAcqDelayMs);

        // Written straight into shared preferences to test loadPreferences on values the screen
        // would not produce.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putInt("radioAcqDelay", 500).putString("pseudo", "Jean Éric_x").commit();
        activity.loadPreferences();
        // 500 loads as the 150 default, while the pseudo has its space and underscore turned into
        // hyphens and its accent dropped.
        assertEquals(150, MainActivity.radioAcqDelayMs);
        assertEquals("Jean-Eric-x", MainActivity.pseudo);
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putInt("radioAcqDelay", 50).putString("pseudo", "ab").commit();
        activity.loadPreferences();
        // A two-letter pseudo is replaced by unidentified, and the badge shows ! again.
        assertEquals("unidentified", MainActivity.pseudo);
        assertEquals("!", settingsBadge());
    }
}
