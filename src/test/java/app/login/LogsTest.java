/*
 * Checks the Logs tab of a signed-in app. Its rows come from the Logger owned by BleScanner's
 * application-wide instance, and each row is a timestamp line followed by the message. The list
 * keeps at most 500 rows and drops the oldest first. The enable switch gates logging, its state
 * survives a fresh AppRun.start, and the colour of the logEnableState icon shows it. Share wraps a
 * plain-text send in a chooser, and clear empties the list. The adapter returned by logsTab stays
 * live, so counts read after logging come from the same object.
 */
package app.login;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.ocelot.ocelotapidemo.R;
import com.zentedex.ocelotapidemo.ObviousDemoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.AppRun;

/** Job 15: the Logs tab, from the app's start with a remembered login. */
@RunWith(RobolectricTestRunner.class)
public class LogsTest {

    private ObviousDemoActivity app;

    private ListAdapter openLogs() throws Exception {
        // The app must be assigned before logsTab, which reads its views.
        app = AppRun.start("member@ocelot.example").get();
        return logsTab();
    }

    private ListAdapter logsTab() throws Exception {
        // Tapping the bottom-nav item and settling is what puts the log list on screen, so loglist
        // can be found.
        app.findViewById(R.id.navigation_logs).performClick();
        AppRun.settle();
        return ((ListView) app.findViewById(R.id.loglist)).getAdapter();
    }

    private Logger logger() {
        // The logger is reached through the singleton for the application, so it is the same one
        // the tab displays.
        return BleScanner.getInstance(app.getApplication()).logger;
    }

    private int iconColour() {
        // Reads the solid fill colour of the state icon. The tests compare only the two colours it
        // takes with logging on and off.
        return ((GradientDrawable) ((ImageView) app.findViewById(R.id.logEnableState)).getDrawable())
                .getColor().getDefaultColor();
    }

    @Test
    public void deviceReadsShowAsTimestampedRowsNewestLastAtMost500() throws Exception {
        app = AppRun.start("member@ocelot.example").get();
        // the scan list is the home screen's (issue 8): connect the stand-in device as its row does
        ProvisionView home = (ProvisionView) app.getSupportFragmentManager().findFragmentByTag("HOME_FRAG");
        // Connects through the home fragment with a key built from AppRun.device's name and
        // address, so a device read is logged before the tab opens.
        home.connectDevice(new ItemKeys.ItemKey(AppRun.device.name, AppRun.device.address, -58));
        AppRun.settle();
        ListAdapter rows = logsTab();
        ListView list = app.findViewById(R.id.loglist);
        String first = ((TextView) rows.getView(0, null, list).findViewById(R.id.logdescription)).getText().toString();
        // The row must start with a date and time to the second plus a four-digit signed offset,
        // then a newline, then the message.
        assertTrue(first, first.matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d[+-]\\d{4}\nRead data from device.*"));

        for (int i = 0; i < 505; i++) logger().log("line " + i);
        AppRun.settle();
        assertEquals(500, rows.getCount());
        assertTrue(((String) rows.getItem(499)).endsWith("\nline 504"));
        assertTrue(((String) rows.getItem(0)).endsWith("\nline 5"));
    }

    @Test
    public void switchOffStopsLoggingShowsIconAndSurvivesRestart() throws Exception {
        ListAdapter rows = openLogs();
        Switch enable = app.findViewById(R.id.enablelogswitch);
        assertTrue(enable.isChecked());
        assertEquals(0xFF009688, iconColour());
        enable.performClick();
        AppRun.settle();
        assertEquals(0xFFD3D3D3, iconColour());
        logger().log("hidden");
        AppRun.settle();
        // Nothing was logged before the switch went off, so a count of 0 shows "hidden" was
        // discarded rather than appended.
        assertEquals(0, rows.getCount());

        // A second start builds a new activity, so the adapter and switch are fetched again. The
        // switch still reading off shows the setting was stored.
        rows = openLogs();
        assertFalse(((Switch) app.findViewById(R.id.enablelogswitch)).isChecked());
        assertEquals(0xFFD3D3D3, iconColour());
        logger().log("hidden");
        AppRun.settle();
        assertEquals(0, rows.getCount());

        app.findViewById(R.id.enablelogswitch).performClick();
        AppRun.settle();
        assertEquals(0xFF009688, iconColour());
        logger().log("shown");
        AppRun.settle();
        assertEquals(1, rows.getCount());
    }

    @Test
    public void shareStartsChooserWithEntriesAndClearEmptiesList() throws Exception {
        ListAdapter rows = openLogs();
        logger().log("first");
        logger().log("second");
        AppRun.settle();
        app.findViewById(R.id.copyLogsButton).performClick();
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        // The shared text is every row followed by a blank line: with two rows it is row0, two
        // newlines, row1, two newlines.
        assertEquals(rows.getItem(0) + "\n\n" + rows.getItem(1) + "\n\n", send.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("\nsecond"));

        app.findViewById(R.id.clearLogsButton).performClick();
        AppRun.settle();
        // Clearing empties the same live adapter rather than replacing it.
        assertEquals(0, rows.getCount());
    }
}
