/*
 * Opens the About dialog from the main menu and checks that its message starts with the build
 * line. Its neutral button must start Activity_Help, whose title and text are then checked. Its
 * negative button must start an ACTION_VIEW intent for the disclaimer page.
 */
package fr.welvaro.enb4g;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(AppTestRunner.class)
public class AboutTest {

    @Test
    public void aboutShowsTheBuildAndLeadsToTheHelpAndTheDisclaimer() {
        // The activity binds to the radio service while it is created, so permissions and the
        // binder must come first.
        AppTestRunner.grantAll();
        AppTestRunner.radioService();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(activity).clickMenuItem(R.id.action_aPropos);
        AlertDialog about = (AlertDialog) ShadowDialog.getLatestDialog();
        TextView message = about.findViewById(android.R.id.message);
        assertTrue(message.getText().toString().startsWith("Build 174 - Ver. 5.2.4.3 REL\n\n"));

        about.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // Runs the work the click handler posted before the started intent is read.
        ShadowLooper.idleMainLooper();
        Intent help = shadowOf(activity).getNextStartedActivity();
        assertEquals(Activity_Help.class.getName(), help.getComponent().getClassName());
        // The help screen is built from the very intent the dialog started.
        Activity_Help helpScreen = Robolectric.buildActivity(Activity_Help.class, help).setup().get();
        assertEquals("Aide", helpScreen.getTitle().toString());
        TextView text = helpScreen.findViewById(R.id.textViewA);
        assertTrue(text.getText().toString().startsWith("Important"));
        // The help text uses a non-breaking space between 1 and TA.
        assertTrue(text.getText().toString().contains("Par défaut, 1\u00a0TA = 78 mètres."));

        // The dialog is opened again because the first button click closed it.
        shadowOf(activity).clickMenuItem(R.id.action_aPropos);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent disclaimer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, disclaimer.getAction());
        assertTrue(disclaimer.getData().toString().endsWith("/disclaimer.html"));
    }
}
