package app.login;

import static app.login.LoginFragmentTest.waitFor;
import static com.zentedex.ocelotapidemo.ObviousDemoActivityTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;

import app.AppRun;

import com.ocelot.ocelotapidemo.R;
import com.zentedex.ocelotapidemo.ObviousDemoActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 15: the Logs tab lists the app's log, switches it off and on (kept), shares and clears it. */
@RunWith(RobolectricTestRunner.class)
public class LogFragmentTest {
    ObviousDemoActivity a;
    Logger logger;

    ListView list() {
        return a.findViewById(R.id.loglist);
    }

    void openLogs() throws Exception {
        a = AppRun.start("member@ocelot.example").get();
        tap(a, R.id.navigation_logs);
        logger = BleScanner.getInstance(a.getApplication()).logger;
        Thread.sleep(100);
    }

    @Before
    public void setUp() throws Exception {
        openLogs();
    }

    @Test
    public void entriesShowTimestampedNewestLastAndClearEmptiesThem() throws Exception {
        logger.log("first");
        logger.log("second");
        waitFor(() -> list().getCount() == 2);
        String last = (String) list().getItemAtPosition(1);
        assertTrue(last, last.matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d[+-]\\d{4}\nsecond"));
        a.findViewById(R.id.clearLogsButton).performClick();
        waitFor(() -> list().getCount() == 0);
    }

    @Test
    public void switchedOffStopsLoggingAndStaysOffAfterRestart() throws Exception {
        assertTrue(((Switch) a.findViewById(R.id.enablelogswitch)).isChecked());
        ImageView icon = a.findViewById(R.id.logEnableState);
        assertEquals(R.drawable.ic_enabled_teal_12dp, shadowOf(icon.getDrawable()).getCreatedFromResId());
        ((Switch) a.findViewById(R.id.enablelogswitch)).setChecked(false);
        waitFor(() -> !logger.isLoggingEnabled());
        logger.log("dropped");
        Thread.sleep(200);
        waitFor(() -> list().getCount() == 0);

        openLogs();
        assertFalse(logger.isLoggingEnabled());
        assertFalse(((Switch) a.findViewById(R.id.enablelogswitch)).isChecked());
        icon = a.findViewById(R.id.logEnableState);
        assertEquals(R.drawable.ic_disabled_lightgrey_12dp, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void shareStartsTheChooserWithTheEntries() throws Exception {
        logger.log("shared line");
        waitFor(() -> list().getCount() == 1);
        tap(a, R.id.copyLogsButton);
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", send.getType());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("\nshared line\n\n"));
    }
}
