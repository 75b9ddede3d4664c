package app.checkout;

/**
 * Each run overwrites the updater's state with 9 before stepAuth runs.
 */
public class ReconnectTask implements Runnable {

    public final FirmwareUpdater target;

    public ReconnectTask(FirmwareUpdater target) {
        this.target = target;
    }

    @Override
    public void run() {
        // Move the updater to step 9 and run it
        target.state = 9;
        target.stepAuth();
    }

}
