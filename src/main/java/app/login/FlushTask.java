package app.login;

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
            // Passes the live entries list itself, not a copy as log() does.
            List<String> eclone = logger.entries;
            ((LogFragment) logger.listener).showLogs(eclone);
        }
    }
}
