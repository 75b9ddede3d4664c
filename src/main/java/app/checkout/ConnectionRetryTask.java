package app.checkout;

/**
 * Each run sets flowState to 10, whatever its current value, before stepping.
 */
public class ConnectionRetryTask implements Runnable {

    public final DeviceProvisioner target;

    public ConnectionRetryTask(DeviceProvisioner target) {
        this.target = target;
    }

    @Override
    public void run() {

        // Move the provisioner to step 10 and run it

        target.flowState = 10;
        target.runStateStep();
    }

}
