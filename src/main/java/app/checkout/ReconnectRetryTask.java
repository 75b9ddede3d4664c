package app.checkout;

/**
 * Each run overwrites the updater's state with 2 before stepAuth runs.
 */
public class ReconnectRetryTask implements Runnable {

    public final FirmwareUpdater target;

    public ReconnectRetryTask(FirmwareUpdater target) {
        this.target = target;
    }

    @Override
    public void run() {
        // Move the updater to step 2 and run it
        target.state = 2;
        target.stepAuth();
    }

}
