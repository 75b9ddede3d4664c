package app.checkout;

import app.login.ProvisionView;

public class SessionClearTask implements Runnable {

    public final DeviceProvisioner target;

    public SessionClearTask(DeviceProvisioner target) {
        this.target = target;
    }

    @Override
    public void run() {

        // Cancelling needs both the handler and the task; both fields are cleared either way.
        if (target.handler != null && target.handlerTask != null) {

            // Cancel any scheduled tasks

            target.handler.removeCallbacks(target.handlerTask);

        }

        target.handler = null;
        target.handlerTask = null;

        // An IDLE provisioner is left untouched and no reset callback fires.
        if (target.opState != DeviceProvisioner.OpState.IDLE) {

            // Reset the state machine

            target.reset();

            // activationModel must be a ProvisionView, or the cast throws.
            if (target.activationModel != null) {
                ((ProvisionView)target.activationModel).onOperationReset();
            }

        }

    }

}
