package app.login;

import java.util.LinkedList;
import java.util.List;

/**
 * Task to flush the log listener.
 */
public class FlushTask implements Runnable {
    public final Logger logger;

    public FlushTask(Logger logger) {
        this.logger = logger;
    }

    @Override
    public void run() {
        if (logger.listener != null) {
            // Passes a copy, as log() does: the fragment reads it on the UI thread while this
            // thread goes on changing entries.
            List<String> eclone = new LinkedList<>(logger.entries);
            ((LogFragment) logger.listener).showLogs(eclone);
        }
    }
}
