/*
 * Callback that takes a list of log entries to display.
 */
package app.login;

import java.util.List;

/**
 * Receives the logger's entries for display.
 */
public interface LogListener {
    void showLogs(List<String> logs);
}
