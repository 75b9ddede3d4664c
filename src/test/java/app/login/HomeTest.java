/*
 * Tests the home screen through the started activity. It covers the scan list and filter chips,
 * and the filter sheet's rules, saving and forgetting. It also covers connecting with the firmware
 * check's progress dialog, losing the connection, and starting the scan after the
 * location-settings result. Helpers read the list's ScanEntry names and the chip texts. They open
 * the filter sheet and fill and confirm it, idling the main looper after each click so fragment
 * changes take effect before the test looks them up.
 */
package app.login;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import app.AppRun;
import com.ocelot.ocelotapidemo.R;
import com.zentedex.ocelotapidemo.ObviousDemoActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    private ObviousDemoActivity activity;

    private ObviousDemoActivity start() throws Exception {
        activity = AppRun.start("member@ocelot.example").get();
        return activity;
    }

    private ProvisionView home() {
        return (ProvisionView) activity.getSupportFragmentManager().findFragmentByTag("HOME_FRAG");
    }

    private List<String> listed() {
        ListView list = activity.findViewById(R.id.scanlist);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // The adapter's items are ScanEntry objects, and the list is compared by their name
            // field.
            names.add(((ScanResultAdapter.ScanEntry) list.getAdapter().getItem(i)).name);
        }
        return names;
    }

    private List<String> chips() {
        ViewGroup group = activity.findViewById(R.id.filterChipGroup);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < group.getChildCount(); i++) {
            texts.add(((TextView) group.getChildAt(i)).getText().toString());
        }
        return texts;
    }

    private FilterFragment open() throws Exception {
        activity.findViewById(R.id.filterbutton).performClick();
        // Idling lets the sheet's fragment transaction commit, so the tag lookup finds it.
        ShadowLooper.idleMainLooper();
        return (FilterFragment) activity.getSupportFragmentManager().findFragmentByTag("FILTER_FRAG");
    }

    /** Sets the sheet's fields and presses OK. */
    private void apply(FilterFragment sheet, String name, boolean service, int progress, boolean remember) throws Exception {
        View view = sheet.rootView;
        ((EditText) view.findViewById(R.id.filtername)).setText(name);
        ((Switch) view.findViewById(R.id.switchthingy)).setChecked(service);
        ((SeekBar) view.findViewById(R.id.rssiseekbar)).setProgress(progress);
        ((Switch) view.findViewById(R.id.switchrememberfilter)).setChecked(remember);
        view.findViewById(R.id.confirmButton).performClick();
        // Idling runs the filter apply and the sheet's dismissal before the caller asserts.
        ShadowLooper.idleMainLooper();
    }

    private void filter(String name, boolean service, int progress) throws Exception {
        apply(open(), name, service, progress, false);
    }

    // Job 6: the advertising device is listed with its signal icon; the chips show the default filter.
    @Test
    public void scanListsDeviceWithChips() throws Exception {
        start();
        assertEquals(List.of("Ocelot-0042"), listed());
        ListView list = activity.findViewById(R.id.scanlist);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Ocelot-0042", ((TextView) row.findViewById(R.id.scanname)).getText().toString());
        assertEquals(58, ((ImageView) row.findViewById(R.id.rssiindicator)).getDrawable().getLevel());
        // The default filter has the service switch on and an RSSI floor of -100 dBm, shown as two
        // chips.
        assertEquals(List.of("Service", "RSSI ≥ -100 dBm"), chips());
    }

    // The filter rules: the service switch limits the scan; name (any case, contained) and RSSI
    // (at least) limit the list.
    @Test
    public void filterRulesNameServiceRssi() throws Exception {
        start();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice other = adapter.getRemoteDevice("C0:FF:EE:00:00:99");
        shadowOf(other).setName("Other-0099");
        // A second device with a -40 dBm scan result is added and the scan is refreshed; the
        // service filter, on by default, keeps it off the list.
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(other,
                ScanRecord.parseFromBytes(new byte[] {2, 1, 6}), -40, SystemClock.elapsedRealtimeNanos()));
        activity.findViewById(R.id.scanrefresh).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("Ocelot-0042"), listed());

        filter("", false, 0);
        assertEquals(2, listed().size());
        // An upper-case name still matches, because name matching is case-insensitive containment.
        filter("OCELOT", false, 0);
        assertEquals(List.of("Ocelot-0042"), listed());
        // Progress p sets the floor to -100 + p dBm (40 gives -60 below): 42 (-58 dBm) keeps both
        // devices, 43 (-57 dBm) drops the first, so its RSSI is -58 while the other's -40 still
        // passes.
        filter("", false, 42);
        assertEquals(2, listed().size());
        filter("", false, 43);
        assertEquals(List.of("Other-0099"), listed());
    }

    // Job 7: the sheet shows the filter, OK applies it to STATE_FRAG, the list and the chips,
    // saves or forgets it, and closes.
    @Test
    public void filterSheetAppliesSavesAndForgets() throws Exception {
        start();
        FilterFragment sheet = open();
        assertTrue(sheet.mDialog.isShowing());
        View view = sheet.rootView;
        assertTrue(((Switch) view.findViewById(R.id.switchthingy)).isChecked());
        assertFalse(((Switch) view.findViewById(R.id.switchrememberfilter)).isChecked());
        assertEquals("-100 dBm", ((TextView) view.findViewById(R.id.dbmlabel)).getText().toString());
        ((EditText) view.findViewById(R.id.filtername)).setText("x");
        // The clear button empties the name field.
        view.findViewById(R.id.filternameclear).performClick();
        assertEquals("", ((EditText) view.findViewById(R.id.filtername)).getText().toString());
        ((SeekBar) view.findViewById(R.id.rssiseekbar)).setProgress(40);
        assertEquals("-60 dBm", ((TextView) view.findViewById(R.id.dbmlabel)).getText().toString());

        // The name " Nobody " is trimmed and lower-cased to "nobody", and with remember on the
        // filter is saved.
        apply(sheet, " Nobody ", true, 40, true);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("FILTER_FRAG"));
        // OK both removes the sheet fragment and clears its dialog field.
        assertNull(sheet.mDialog);
        FilterStateFragment state = (FilterStateFragment) activity.getSupportFragmentManager().findFragmentByTag("STATE_FRAG");
        assertEquals("nobody", state.getName());
        assertEquals(-60, state.getRssi());
        assertEquals(List.of("Name: nobody", "Service", "RSSI ≥ -60 dBm"), chips());
        // No listed device name contains "nobody", so the list is empty.
        assertEquals(List.of(), listed());
        FilterSettings saved = FilterStore.getInstance(activity).loadFilter();
        assertEquals("nobody", saved.name);
        // The service UUID is saved because the service switch was on.
        assertEquals("EF680100-9B35-4933-9B10-52FFA9740042", saved.serviceUuid);
        assertEquals(-60, saved.rssi);

        // Reopening the sheet shows the saved name and the remember switch on.
        sheet = open();
        assertEquals("nobody", ((EditText) sheet.rootView.findViewById(R.id.filtername)).getText().toString());
        assertTrue(((Switch) sheet.rootView.findViewById(R.id.switchrememberfilter)).isChecked());
        // Applying with remember off deletes the saved filter, and the empty name brings the
        // device back.
        apply(sheet, "", true, 0, false);
        assertNull(FilterStore.getInstance(activity).loadFilter());
        assertEquals(List.of("Ocelot-0042"), listed());
    }

    // Job 8: a tap connects; the name shows, the firmware check runs with its progress dialog and
    // its read is logged; a lost connection drops the device with a toast. The check's UUIDs are
    // blanked (""): it times out after 10 s and the device status flow starts (ProtocolDevice
    // stalls at its first step).
    @Test
    public void tapConnectsChecksFirmwareAndLosesConnection() throws Exception {
        start();
        ((ListView) activity.findViewById(R.id.scanlist)).performItemClick(null, 0, 0);
        AppRun.settle();
        assertEquals("Ocelot-0042", ((TextView) activity.findViewById(R.id.devicename)).getText().toString());
        ProvisionView home = home();
        assertTrue(home.device.connected);
        // The latest dialog is the firmware check's progress dialog, showing its check message.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        assertEquals(activity.getString(R.string.obvious_firmware_check),
                shadowOf((ProgressDialog) progress).getMessage().toString());

        assertTrue(String.join("|", BleScanner.instance.logger.entries).contains("Read data from device"));
        // Eleven seconds pass the check's 10 s timeout; afterwards the dialog field is cleared and
        // the status line shows the reading-status text.
        ShadowLooper.idleMainLooper(11, java.util.concurrent.TimeUnit.SECONDS);
        AppRun.settle();
        assertNull(home.progressDialog);
        assertEquals(activity.getString(R.string.obvious_home_readingstatus),
                ((TextView) activity.findViewById(R.id.devicestatus)).getText().toString());

        // Status 0 with new state 0 reports a disconnect, which clears the device and its name and
        // shows the lost-connection toast.
        shadowOf(AppRun.device.device).simulateGattConnectionChange(0, 0);
        AppRun.settle();
        assertNull(home.device);
        assertEquals("", ((TextView) activity.findViewById(R.id.devicename)).getText().toString());
        assertEquals(activity.getString(R.string.obvious_device_lostconnect), ShadowToast.getTextOfLatestToast());
    }

    // Job 26: location off: the check fails with status 6 and the resolution starts with request
    // code 16895; its result on the home screen starts the scan.
    @Test
    public void locationOffStartsResolution() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Location is turned off before start, so the location check that start runs fails and
        // launches the resolution request.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(false);
        start();
        assertEquals(ProvisionView.REQUEST_LOCATION_SETTINGS, shadowOf(activity).getLastIntentSenderRequest().requestCode);
        assertEquals(List.of(), listed());

        // Location is turned back on before the result is delivered, so the scan started by
        // onActivityResult finds the device.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);
        activity.onActivityResult(ProvisionView.REQUEST_LOCATION_SETTINGS, Activity.RESULT_OK, null);
        AppRun.settle();
        assertEquals(List.of("Ocelot-0042"), listed());
    }
}
