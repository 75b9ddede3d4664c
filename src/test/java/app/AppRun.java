package app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.zentedex.ocelotapidemo.ObviousDemoActivity;
import com.zentedex.mobileapi.persistence.OcelotAuthDatabase;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.login.BleScanner;
import app.login.FilterStore;
import app.login.SessionStore;
import host.BackendServer;
import host.BleDeviceStandIn;

/** Starts the app as its launcher does, for tests run from the app's start (call inside a Robolectric test). */
public final class AppRun {

    /**
     * Replaced on every start call; tests use it to act as the device.
     */
    public static BleDeviceStandIn device;

    private AppRun() {
    }

    /**
     * Resets the process-wide singletons, starts the replacement server and the advertising BLE
     * device stand-in, grants the manifest's permissions, stores a "remember me" login for
     * {@code loginEmail} when it is not null, and launches ObviousDemoActivity.
     */
    public static ActivityController<ObviousDemoActivity> start(String loginEmail) throws Exception {
        // Cleared first so that state from an earlier test in the same JVM does not carry into
        // this launch.
        BleScanner.instance = null;
        FilterStore.instance = null;
        SessionStore.instance = null;
        OcelotAuthDatabase.instance = null;
        BackendServer.start();
        device = new BleDeviceStandIn().advertise();
        Context context = RuntimeEnvironment.getApplication();
        // Grants exactly the permissions the manifest requests, so permission checks do not block
        // the flow under test.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(context.getPackageManager()
                .getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        if (loginEmail != null) {
            // commit writes synchronously, so the stored key is already present when the activity
            // starts.
            context.getSharedPreferences("Login", Context.MODE_PRIVATE).edit()
                    .putString("apiKey", BackendServer.sessionFor(loginEmail)).commit();
        }
        ActivityController<ObviousDemoActivity> controller =
                Robolectric.buildActivity(ObviousDemoActivity.class).setup();
        // Lets replies posted by server and device threads reach the main looper before the caller
        // asserts.
        settle();
        return controller;
    }

    /** Runs the main looper for about a second, so that replies from the server and the device land. */
    public static void settle() throws InterruptedException {
        // Ten rounds of idling plus a 100 ms sleep; the final idle runs work posted during the
        // last sleep.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
