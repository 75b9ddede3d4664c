package app.login;

/**
 * Receives a connection's status and new state after it changes.
 */
public interface ProgressListener {

    void connectionState(int status, int newState);

}
