package app.checkout;

/**
 * Each run sets flowState to 1, whatever its current value, before stepping.
 */
public class ConnectionResetTask implements Runnable {

    public final DeviceProvisioner target;

    public ConnectionResetTask(DeviceProvisioner target) {
        this.target = target;
    }

    @Override
    public void run() {

        // Move the provisioner to step 1 and run it

        target.flowState = 1;
        target.runStateStep();
    }

}
