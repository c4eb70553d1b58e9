/*
 * Robolectric tests of the syslog feature: LogcatHelper copies logcat lines of the app's process
 * into a dated file and purges old files at start, and SysLogFragment shows that file. Each test
 * writes its input, restarts LogcatHelper with a fresh singleton and pid, and waits for its reader
 * threads. Only then does it check the files or the viewer, which is opened from the MainActivity
 * menu.
 */
package app.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Typeface;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import fr.welvaro.enb4g.AppTestRunner;
import fr.welvaro.enb4g.MainActivity;
import fr.welvaro.enb4g.R;

/** LogcatHelper reads the device's logcat: here stubs/logcat, which prints the buffer file the test writes. */
@RunWith(AppTestRunner.class)
public class SysLogTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final File syslog = new File(app.getExternalFilesDir(null), "syslog");
    private MainActivity activity;
    /**
     * Built from the day the test instance is created, matching the file the helper writes for
     * today.
     */
    private final File today = new File(syslog, "logcat_" + new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + ".log");

    /** Waits for the readers LogcatHelper started: each ends when logcat has printed its buffer. */
    private static void awaitReaders() throws InterruptedException {
        // Readers are found by class name; each join waits at most 10 s.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getClass().getName().equals("app.analytics.LogcatHelper$LogcatReader")) t.join(10000);
        }
    }

    /** The app started again as process {@code pid}, as StartAndStop does it: a new LogcatHelper, started. */
    private void restart(int pid) throws Exception {
        // Clearing the private static instance by reflection makes getInstance build a new helper,
        // as a new process would.
        Field instance = LogcatHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // Lines of this pid are copied and others are skipped, as the first test shows with pid
        // 987.
        ShadowProcess.setPid(pid);
        LogcatHelper.getInstance(app).start();
        awaitReaders();
    }

    private TextView openViewer() {
        AppTestRunner.grantAll();
        AppTestRunner.radioService();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(activity).clickMenuItem(R.id.action_syslog);
        // Runs queued main-thread work so the fragment is attached before its view is searched.
        ShadowLooper.idleMainLooper();
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof SysLogFragment) return f.requireView().findViewById(R.id.textViewReaderHoriz);
        }
        throw new AssertionError("no log viewer");
    }

    private void click(int item) {
        shadowOf(activity).clickMenuItem(item);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void theAppsLogcatLinesReachTheViewerWhichKeepsTheEaOnes() throws Exception {
        // Readers from an earlier start must end before the buffer is written, so they do not read
        // these lines.
        awaitReaders();
        File buffer = new File(System.getenv("LOGCAT_BUFFER"));
        // Two lines of pid 4321, one tagged [EA] and one not, and one of pid 987 that must not be
        // copied.
        Files.write(buffer.toPath(), ("4321 I [EA] Main_Activity : Android 15\n4321 D OkHttp: connexion\n"
                + "987 I [EA] Main_Activity : autre appli\n").getBytes());
        try {
            restart(4321);
        } finally {
            // Deleted even when restart fails, so later tests see no leftover buffer.
            buffer.delete();
        }
        String[] lines = new String(Files.readAllBytes(today.toPath())).split("\n");
        // Only the two pid 4321 lines are kept, each prefixed with date, time and the pid twice.
        assertEquals(2, lines.length);
        assertTrue(lines[0], lines[0].matches(LogcatHelper.currentYear() + "-\\d\\d-\\d\\d [0-9:.]+  4321  4321 I \\[EA] Main_Activity : Android 15"));
        assertTrue(lines[1].endsWith(" D OkHttp: connexion"));

        TextView viewer = openViewer();
        // The viewer first shows only [EA] lines; action_syslog_cr then shows every line.
        assertEquals(lines[0] + "\n", viewer.getText().toString());
        click(R.id.action_syslog_cr);
        assertEquals(lines[0] + "\n" + lines[1] + "\n", viewer.getText().toString());
    }

    @Test
    public void logsOlderThan45DaysArePurgedAtStart() throws Exception {
        File old = new File(syslog, "logcat_old.log"), recent = new File(syslog, "logcat_recent.log");
        old.createNewFile();
        recent.createNewFile();
        // 46 days ago is past the 45-day limit and 44 is within it, so only old is deleted.
        old.setLastModified(System.currentTimeMillis() - 46 * 86400000L);
        recent.setLastModified(System.currentTimeMillis() - 44 * 86400000L);
        awaitReaders();
        restart(4321);
        assertFalse(old.exists());
        assertTrue(recent.exists());
    }

    @Test
    public void theViewerShows600KeptLinesInAFontThatCanBeToggled() throws Exception {
        StringBuilder log = new StringBuilder();
        for (int i = 0; i < 300; i++) log.append("x\n");
        // The file gets 300 plain lines, then 601 [EA] lines numbered 0 to 600.
        for (int i = 0; i < 601; i++) log.append("[EA] ").append(i).append('\n');
        awaitReaders();
        Files.write(today.toPath(), log.toString().getBytes());

        TextView viewer = openViewer();
        // Filtered view: the 601 [EA] lines are cut to 600, so [EA] 600 is dropped.
        assertTrue(viewer.getText().toString().startsWith("[EA] 0\n"));
        assertTrue(viewer.getText().toString().endsWith("\n[EA] 599\n"));
        assertEquals(Typeface.MONOSPACE, viewer.getTypeface());
        // Monospace is the default; the toggle changes the face and enlarges the text.
        float mono = viewer.getTextSize();
        click(R.id.action_syslog_monospace);
        assertTrue(viewer.getTypeface() != Typeface.MONOSPACE && viewer.getTextSize() > mono);
        click(R.id.action_syslog_cr);
        // Unfiltered view: the 600 lines are the first 600 of the file, the 300 plain lines then
        // [EA] 0 to 299.
        assertTrue(viewer.getText().toString().startsWith("x\n"));
        assertTrue(viewer.getText().toString().endsWith("\n[EA] 299\n"));
    }
}
