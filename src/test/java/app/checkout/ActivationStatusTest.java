/*
 * Checks ActivationStatus equality: two statuses are equal only when both the enablement and the
 * activation state match, and a status never equals an object of another type.
 */
package app.checkout;

import static org.junit.Assert.*;

import app.checkout.ActivationModel.ActivationState;
import app.checkout.ActivationModel.ActivationStatus;
import app.checkout.ActivationModel.EnablementState;

import org.junit.Test;

public class ActivationStatusTest {

    @Test
    public void equalWhenBothStatesMatch() {
        assertEquals(new ActivationStatus(EnablementState.Enabled, ActivationState.Activated),
                ActivationStatus.enabledStatus(ActivationState.Activated));
        // A disabled status differs from an enabled status with Unknown activation.
        assertNotEquals(ActivationStatus.enabledStatus(ActivationState.Unknown), ActivationStatus.disabledStatus());
        assertNotEquals(ActivationStatus.enabledStatus(ActivationState.Activated),
                ActivationStatus.enabledStatus(ActivationState.Deactivated));
        assertNotEquals(ActivationStatus.disabledStatus(), "Disabled");
    }
}
