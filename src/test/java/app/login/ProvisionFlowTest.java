/*
 * Walks the home screen's device flows after connecting to AppRun.device: the status read that
 * ends in a timeout, feature cards built from credentials, and the firmware offer and update.
 * Device reads never answer here. Each flow is moved on either by Robolectric's main-looper clock
 * through wait(), or by setting fields on DeviceProvisioner and FirmwareUpdater and calling their
 * step methods as a device reply would. The flowState, state and otaState numbers asserted are the
 * values those classes hold at each waiting step. Each test depends on the timers of one
 * connection, so the seconds passed to wait() add up along a test.
 */
package app.login;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.ocelot.ocelotapidemo.R;
import com.zentedex.ocelotapidemo.ObviousDemoActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import app.AppRun;
import app.checkout.ActivationModel;
import app.checkout.Credentials;
import app.checkout.DeviceProvisioner;
import app.checkout.FirmwareUpdater;

/** Jobs 9, 10, 11 on the home screen, from the app's start with the stand-in device. */
@RunWith(RobolectricTestRunner.class)
public class ProvisionFlowTest {

    private ObviousDemoActivity app;
    private ProvisionView home;

    /** Starts the app with a remembered login and taps the listed device. */
    private void connect() throws Exception {
        app = AppRun.start("member@ocelot.example").get();
        // The home fragment is fetched before the tap so the tests can reach its provisioner,
        // updater and adapter.
        home = (ProvisionView) app.getSupportFragmentManager().findFragmentByTag("HOME_FRAG");
        ((ListView) app.findViewById(R.id.scanlist)).performItemClick(null, 0, 0);
        AppRun.settle();
    }

    private void wait(int seconds) throws Exception {
        // idleFor moves the looper clock forward and runs every delayed post due within that span.
        // Settling afterwards runs the work those posts queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        AppRun.settle();
    }

    private String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private String status() {
        return text(app.getWindow().getDecorView(), R.id.devicestatus);
    }

    private String alert() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    // Job 9: after the firmware check (10 s, blanked UUIDs) the status flow starts and waits at its
    // first read (the auth sentinel, a no-op on ProtocolDevice); after 60 s status 6 shows as text
    // and in an alert. "Reset features" (ConnectionRetryTask) waits at the same read: status 6 again.
    @Test
    public void deviceStatusFlowAndFeatureResetEndInTheTimeout() throws Exception {
        connect();
        // Eleven seconds passes the 10 s firmware check, so the status flow has started and is
        // waiting.
        wait(11);
        assertEquals(app.getString(R.string.obvious_home_readingstatus), status());
        assertEquals(21, home.provisioner.flowState);
        wait(60);
        String timeout = app.getString(R.string.obvious_status_timeout);
        assertEquals(timeout, status());
        assertEquals(timeout, alert());
        // Dismissing the first timeout alert first means the alert checked after the feature reset
        // is a new one.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        app.findViewById(R.id.resetfeatures).performClick();
        AppRun.settle();
        assertEquals(22, home.provisioner.flowState);
        wait(60);
        // The timeout returns flowState to 0.
        assertEquals(0, home.provisioner.flowState);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals(timeout, alert());
    }

    // Tapping the device again while the first status flow waits: only the new connection's flow
    // may report; the first one's 60 s timeout stays quiet.
    @Test
    public void reconnectingLeavesNoStaleTimeoutFromTheEarlierConnection() throws Exception {
        connect();
        wait(11);
        ((ListView) app.findViewById(R.id.scanlist)).performItemClick(null, 0, 0);
        AppRun.settle();
        wait(61);
        assertEquals(app.getString(R.string.obvious_home_readingstatus), status());
        assertEquals(21, home.provisioner.flowState);
    }

    private ViewGroup card(int position) {
        // Cards are the featurelist's children in the order the feature list gives them.
        return (ViewGroup) ((ViewGroup) app.findViewById(R.id.featurelist)).getChildAt(position);
    }

    // Job 10: the device identity never arrives (the status flow stops at its first read), so it
    // comes here as startProvision would give it. The server's feature list of product 17 (kept in
    // the local store too) then shows as cards; the device answers the feature-status query (0x88; the NOT_SUPPORTED op has no starter in the app,
    // it is started here as one would) for card "Cadence alerts"; a status from the provisioner shows a switch; toggling runs the permit read (a no-op on ProtocolDevice) until the 30 s
    // reset toast; the purchase button opens the Store tab.
    @Test
    public void featureCardsToggleAndPurchase() throws Exception {
        connect();
        // 71 s is the 10 s check plus the 60 s status timeout, plus one second, so no earlier
        // timer is left to fire during the card steps.
        wait(71); // the firmware check's and then the status flow's timeout (job 9)
        DeviceProvisioner p = home.provisioner;
        // Only the serial and the product id "17" are given; the remaining credential fields are
        // null.
        home.onCredentials(new Credentials("004FF56BE1795A14", "17", null, null, null));
        AppRun.settle();
        // Product 17 yields three cards. Card 1 starts as purchasable with its purchase button
        // shown.
        assertEquals(3, ((ViewGroup) app.findViewById(R.id.featurelist)).getChildCount());
        assertEquals("Heart-rate zones", text(card(0), R.id.cardheader));
        assertEquals(app.getString(R.string.obvious_card_status_purchasable), text(card(1), R.id.cardstatus));
        assertEquals(View.VISIBLE, card(1).findViewById(R.id.purchasableButton).getVisibility());

        p.opState = DeviceProvisioner.OpState.NOT_SUPPORTED;
        p.featureIds.add(1);
        // With NOT_SUPPORTED set and feature id 1 queued, advancing the op state records
        // Unsupported for feature 1, which hides card 1's purchase button.
        p.advanceOpState();
        AppRun.settle();
        assertEquals(ActivationModel.ActivationStatus.enabledStatus(ActivationModel.ActivationState.Unsupported),
                home.featureAdapter.featureMap.get(1));
        assertEquals(View.GONE, card(1).findViewById(R.id.purchasableButton).getVisibility());

        // A Deactivated status from the provisioner is what makes card 0's switch visible.
        home.onFeatureStatus(0, ActivationModel.ActivationStatus.enabledStatus(ActivationModel.ActivationState.Deactivated));
        AppRun.settle();
        Switch toggle = card(0).findViewById(R.id.switchtogglefeature);
        assertEquals(View.VISIBLE, toggle.getVisibility());
        toggle.setPressed(true);
        toggle.performClick();
        assertEquals(app.getString(R.string.obvious_card_status_toggling), toggle.getText().toString());
        assertEquals(DeviceProvisioner.OpState.TOGGLE_PERMIT, p.opState);
        // The permit read never answers, so after 30 s the op fails: a toast shows, opState
        // returns to IDLE and the switch falls back to off.
        wait(30);
        assertEquals(app.getString(R.string.obvious_feature_failed), ShadowToast.getTextOfLatestToast());
        assertEquals(DeviceProvisioner.OpState.IDLE, p.opState);
        assertFalse(((Switch) card(0).findViewById(R.id.switchtogglefeature)).isChecked());

        // A disabled status shows card 0's purchase button, and clicking it switches the bottom
        // navigation to the Store tab.
        home.onFeatureStatus(0, ActivationModel.ActivationStatus.disabledStatus());
        AppRun.settle();
        card(0).findViewById(R.id.purchasableButton).performClick();
        AppRun.settle();
        assertEquals(R.id.navigation_store, app.bottomNav.getSelectedItemId());
    }

    // Job 11: the version check waits at its first device read (DfuTransferManager's blanked UUIDs;
    // HomeTest: after 10 s onVersion(1000000000, null) offers nothing). With the values those reads
    // would give (serial, product 17, firmware 2.4.1) the updater asks the portal, which offers
    // 2.5.0; accepting shows the progress and runs ResumeTask, whose first read is blanked too: after
    // 30 s its timeout (CancelTask) ends it as failed.
    @Test
    public void portalOfferAcceptedStartsTheUpdateWhichWaitsForTheDevice() throws Exception {
        connect();
        FirmwareUpdater updater = home.firmwareUpdater;
        assertEquals(7, updater.state); // waiting for the auth sentinel
        // These are the values the device reads would have filled in. Setting state to 5 and
        // calling stepAuth continues the check as if those reads had completed.
        updater.serialNumber = "004FF56BE1795A14";
        updater.productId = 17;
        updater.params.put("firmwareversion", "2.4.1");
        updater.params.put("firmwarecode", "2004001");
        updater.state = 5;
        updater.stepAuth();
        AppRun.settle();
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        // The portal's offer is shown as the app's update message plus a space and the offered
        // version.
        assertEquals(app.getString(R.string.obvious_update_message) + " 2.5.0", alert());
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.settle();
        assertTrue(home.progressDialog.isShowing());
        assertEquals(10, updater.otaState); // waiting for the auth sentinel
        wait(30);
        // After the 30 s timeout the progress dialog field is cleared, otaState is back at 0, and
        // the status line reports the failed update.
        assertNull(home.progressDialog);
        assertEquals(0, updater.otaState);
        assertEquals(app.getString(R.string.obvious_status_updatefailed), status());
    }
}
