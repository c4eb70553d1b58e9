/*
 * Test runner for the app's Robolectric tests, plus two helpers that every screen test calls
 * before building MainActivity: first grantAll, then radioService. beforeTest runs inside the
 * sandbox before each test method.
 */
package fr.welvaro.enb4g;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.internal.bytecode.Sandbox;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Runs each test as a new process of the app, as Android starts one: Robolectric keeps static fields between tests,
 * so the app's singletons are emptied before the Application is created. Also gives tests what Android itself
 * does for the app: the permissions a user allows, and the binder of the radio service the activity binds to.
 */
public class AppTestRunner extends RobolectricTestRunner {

    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
        // The bootstrapped test's class loader is the sandbox's, so the cleared fields are the
        // ones the test will see, not copies in the runner's own loader.
        ClassLoader loader = bootstrappedMethod.getDeclaringClass().getClassLoader();
        String[][] singletons = {{"app.analytics.LogcatHelper", "instance"},
                {"app.analytics.CellDatabaseHelper", "instance"}, {"app.analytics.AnfrDatabaseHelper", "sInstance"}};
        for (String[] s : singletons) {
            // Each entry is a class name and the static field that holds its instance. forName
            // with true runs the class's static setup first. A renamed field makes this throw
            // before the test starts.
            Field field = Class.forName(s[0], true, loader).getDeclaredField(s[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
        // Clearing comes before super.beforeTest, which sets up the Application for the test.
        super.beforeTest(sandbox, method, bootstrappedMethod);
    }

    /** The user taps "allow" on every permission the app asks for. */
    public static void grantAll() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.POST_NOTIFICATIONS);
    }

    /** Android creates the bound service and hands its binder to the activity; Robolectric needs to be given it. */
    public static Service_Radio radioService() {
        Application app = RuntimeEnvironment.getApplication();
        // Creates the service and starts it with flags 0 and start id 1.
        Service_Radio service = Robolectric.buildService(Service_Radio.class).create().startCommand(0, 1).get();
        // From here on, bindService for Service_Radio delivers this service's binder, so this must
        // run before the activity is built.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, Service_Radio.class), service.onBind(null));
        return service;
    }
}
