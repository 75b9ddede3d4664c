/*
 * Drives DeviceProvisioner's state machines by setting its fields directly, feeding device
 * notifications through its BLE client and server replies through onSuccess, and recording on a
 * fake screen what it reports. Feature ids map to bits in the permit and toggle byte arrays.
 * opState tracks feature operations, flowState and provisionStep track provisioning, and each
 * outcome becomes a status code shown on the screen.
 */
package app.checkout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.login.FeatureListAdapter;
import app.login.ProvisionView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceProvisionerTest {

    /** The home screen as the provisioner sees it, recording what it is told. */
    public static class Screen extends ProvisionView {
        /**
         * Every callback in arrival order as a string, so a test can compare the whole sequence at
         * once.
         */
        public final List<String> seen = new ArrayList<>();

        @Override
        public void showStatus(int code) {
            seen.add("status " + code);
        }

        @Override
        public void showProvisionStatus(int code) {
            seen.add("provision " + code);
        }

        @Override
        public void onFeatureRequestFailed() {
            seen.add("failed");
        }

        @Override
        public void onFailure() {
            seen.add("failure");
        }

        @Override
        public void onFeatureStatus(int featureId, ActivationModel.ActivationStatus status) {
            seen.add("feature " + featureId + " " + status.activation);
        }
    }

    private final Screen screen = new Screen();

    /** ProtocolDevice: its write and read requests are no-ops, so only the rules run. */
    private DeviceProvisioner provisioner(boolean protocolDevice) {
        DeviceProvisioner p = new DeviceProvisioner(protocolDevice, false);
        // One screen object serves as both listener and activation model.
        p.listener = screen;
        p.activationModel = screen;
        return p;
    }

    private static void deviceSends(DeviceProvisioner p, String key, byte... value) {
        // The client delivers on the main looper, so idling runs the handler before the test
        // checks any state.
        p.bleClient.dispatchData(value, key);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void toggleFlipsTheFeatureBitWritesAndReportsTheNewState() {
        DeviceProvisioner p = provisioner(true);
        screen.featureAdapter = new FeatureListAdapter(RuntimeEnvironment.getApplication(), 0, screen);
        screen.featureAdapter.priceMap.put(10, 1);
        screen.togglePending = true;
        p.opState = DeviceProvisioner.OpState.TOGGLE_PERMIT;
        p.isToggleOp = true;
        p.featureIds.add(10);
        // Id 10 sits in byte 10/8=1 at bit 10%8=2, mask 0x04; the feature is permitted there and
        // its toggle bit starts clear.
        p.permitBits = new byte[] {0, 0x04};
        p.toggleBits = new byte[] {0, 0};

        p.advanceOpState();
        // id 10 = byte 1, bit 2; the bits go to the device and the op waits for its reconnect
        assertEquals(0x04, p.toggleBits[1]);
        assertEquals(DeviceProvisioner.OpState.RESET_PENDING, p.opState);

        // The reconnect status moves the op from RESET_PENDING to AUTH.
        p.onStatus(0, 2);
        assertEquals(DeviceProvisioner.OpState.AUTH, p.opState);
        // The bComplete notification ends authentication, returns the op to IDLE, clears
        // togglePending and records the feature as enabled and activated.
        deviceSends(p, "bComplete");

        assertEquals(DeviceProvisioner.OpState.IDLE, p.opState);
        assertEquals(false, screen.togglePending);
        assertEquals(ActivationModel.ActivationStatus.enabledStatus(ActivationModel.ActivationState.Activated),
                screen.featureAdapter.featureMap.get(10));
    }

    @Test
    public void setWritesEachRequestedStateAndBadIdsFailTheOp() {
        DeviceProvisioner p = provisioner(true);
        p.opState = DeviceProvisioner.OpState.SET_PERMIT;
        p.featureStates.put(3, ActivationModel.ActivationState.Activated);
        p.featureStates.put(4, ActivationModel.ActivationState.Deactivated);
        // Feature 3 is bit 3 (0x08) and feature 4 is bit 4 (0x10), both permitted; turning 3 on
        // and 4 off changes toggle bits 0x10 into 0x08.
        p.permitBits = new byte[] {0x18};
        p.toggleBits = new byte[] {0x10};
        p.advanceOpState();
        assertEquals(0x08, p.toggleBits[0]);
        assertEquals(DeviceProvisioner.OpState.RESET_PENDING, p.opState);

        p.reset();
        p.opState = DeviceProvisioner.OpState.TOGGLE;
        // Id 9 needs byte 1, but toggleBits has only one byte, so the op reports "failed".
        p.featureIds.add(9);
        p.toggleBits = new byte[] {0};
        p.advanceOpState();
        assertEquals(Collections.singletonList("failed"), screen.seen);
    }

    @Test
    public void readBitsReadsEachFeatureBitOrNothingForAnIdOutOfRange() {
        DeviceProvisioner p = provisioner(true);
        // 0x84 has bits 7 and 2 set, so id 7 reads 1 and id 0 reads 0; id 8 falls past the single
        // byte, so readBits returns null.
        assertEquals(Collections.singletonMap(7, 1), p.readBits(Collections.singleton(7), new byte[] {(byte) 0x84}));
        assertEquals(Collections.singletonMap(0, 0), p.readBits(Collections.singleton(0), new byte[] {(byte) 0x84}));
        assertNull(p.readBits(Collections.singleton(8), new byte[] {(byte) 0x84}));

        p.opState = DeviceProvisioner.OpState.CHECK; // both bit arrays known: the check reports at once
        p.featureIds.add(7);
        p.permitBits = new byte[] {(byte) 0x84};
        p.toggleBits = new byte[] {0};
        p.advanceOpState();
        // A feature that is permitted but has its toggle bit clear is reported as Deactivated.
        assertEquals(Collections.singletonList("feature 7 Deactivated"), screen.seen);
    }

    @Test
    public void provisioningRepliesGiveTheirStatusCodes() {
        DeviceProvisioner p = provisioner(true);
        p.flowState = 2;
        // In flow 2, "Not provisioned." shows status 2 and moves provisionStep to 2.
        p.onSuccess("{'status': 'Not provisioned.'}");
        assertEquals(2, p.provisionStep); // waiting for the device nonce
        p.flowState = 2;
        p.provisionStep = 0;
        // "Server busy" shows 99 and ends the flow.
        p.onSuccess("{'status': 'Server busy'}");
        assertEquals(0, p.flowState);
        p.provisionStep = 6;
        // An unrecognised reply at step 6 shows provision 98 and resets the step to 0.
        p.onSuccess("{'status': 'bad token'}");
        assertEquals(0, p.provisionStep);
        assertEquals(Arrays.asList("status 2", "status 99", "provision 98"), screen.seen);
    }

    @Test
    public void featureResetReplyShowsFourteenOrFifteen() {
        DeviceProvisioner p = provisioner(false);
        p.getDeviceInfo();
        p.flowState = 12;
        // In flow 12, an unknown-device reply shows 15 and ends the flow; "ok" shows 14 and moves
        // on.
        p.onSuccess("{'status': 'no such device'}");
        assertEquals(0, p.flowState);
        p.flowState = 12;
        p.onSuccess("{'status': 'ok'}");
        assertEquals(14, p.flowState); // then the battery read for the status upload
        assertEquals(Arrays.asList("status 15", "status 14"), screen.seen);
    }

    @Test
    public void deviceErrorEndsTheFlowAndResetFlowTellsItsCallback() throws InterruptedException {
        DeviceProvisioner p = provisioner(true);
        p.flowState = 21;
        // A device error in flow 21 shows 99 and ends the flow, before any callback is pending.
        deviceSends(p, "derr", (byte) 1);
        p.getDeviceInfo();
        p.startProvision(screen); // the serial number is unknown: flow 23 reads it on its own thread
        // Polls for about a second for the background serial read to bring the flow to 21.
        for (int i = 0; i < 100 && p.flowState != 21; i++) {
            Thread.sleep(10);
        }
        // The second error reports "failure" to the callback passed to startProvision and clears
        // pendingCallback.
        deviceSends(p, "derr", (byte) 1);
        assertEquals(0, p.flowState);
        assertNull(p.pendingCallback);
        assertEquals(Arrays.asList("status 99", "failure"), screen.seen);
    }

    @Test
    public void firmwareWriteResultsAndTimeoutShowTheirCodes() {
        DeviceProvisioner p = provisioner(true);
        p.flowState = 7;
        // A percent byte of 200 in flow 7 moves the flow to 8.
        deviceSends(p, "wpercent", (byte) 200);
        assertEquals(8, p.flowState);
        p.onStatus(0, 0); // the device restarts after the update
        p.getDeviceInfo();
        p.startTimeout();
        p.flowState = 21;
        // idleFor advances the looper's clock by 60 seconds without real waiting, which lets the
        // posted timeout fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        // One code per event, in the order the events happened.
        assertEquals(Arrays.asList("status 7", "status 8", "status 6"), screen.seen);
    }
}
