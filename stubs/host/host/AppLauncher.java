/*
 * The launcher (not a test): starts the app as its manifest declares it (the MAIN/LAUNCHER
 * activity) in Robolectric, with the replacement server (BackendServer) and the BLE device
 * stand-in running, prints the visible views with their texts and saves a screenshot PNG.
 * The README's start command runs it: mvn -q -Dtest=AppLauncher test, with the optional
 * -Dlauncher.login=<stored account email> (a login kept by "remember me"),
 * -Dlauncher.tab=home|store|logs|settings (taps that bottom-bar item first) and
 * -Dlauncher.screenshot=<png file> (default target/screenshot.png).
 * Its name does not match surefire's default includes, so `mvn verify` does not run it.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        BackendServer.start();
        BleDeviceStandIn device = new BleDeviceStandIn().advertise();
        Context context = RuntimeEnvironment.getApplication();
        // The user allows what the manifest asks for (Bluetooth scan and connect, location).
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(context.getPackageManager()
                .getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        String login = System.getProperty("launcher.login", "");
        if (!login.isEmpty()) {
            context.getSharedPreferences("Login", Context.MODE_PRIVATE).edit()
                    .putString("apiKey", BackendServer.sessionFor(login)).commit();
        }

        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context.getPackageName());
        ResolveInfo start = context.getPackageManager().resolveActivity(intent, 0);
        intent.setClassName(start.activityInfo.packageName, start.activityInfo.name);
        Activity activity = Robolectric.buildActivity(
                Class.forName(start.activityInfo.name).asSubclass(Activity.class), intent).setup().get();
        settle();
        device.advertise(); // advertising goes on: a scan started by the app hears it
        settle();

        String tab = System.getProperty("launcher.tab", "");
        if (!tab.isEmpty()) {
            int id = context.getResources().getIdentifier("navigation_" + tab, "id", context.getPackageName());
            activity.findViewById(id).performClick();
            settle();
        }

        View decor = activity.getWindow().getDecorView();
        System.out.println("== " + start.activityInfo.name + ": visible views");
        print(decor, "");
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== dialog");
            print(dialog.getWindow().getDecorView(), "");
        }
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("== toast: " + ShadowToast.getTextOfLatestToast());
        }

        File png = new File(System.getProperty("launcher.screenshot", "target/screenshot.png"));
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screenshot: " + png.getAbsolutePath());
    }

    /** Runs the main looper for a while, so that replies from the server and the device land. */
    static void settle() throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** One line per visible view: class, id, text (or hint) and checked state. */
    static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
        if (view.getId() != View.NO_ID) {
            try {
                line.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
            } catch (RuntimeException e) {
                line.append(" #").append(view.getId());
            }
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            if (text.getText().length() > 0) {
                line.append(" \"").append(text.getText()).append('"');
            } else if (text.getHint() != null) {
                line.append(" hint \"").append(text.getHint()).append('"');
            }
        }
        if (view instanceof CompoundButton) {
            line.append(((CompoundButton) view).isChecked() ? " [on]" : " [off]");
        }
        System.out.println(line);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
