package app.login;

/**
 * Receives the new start and end of a range after it changes.
 */
public interface ProgressListener {

    void onRangeChanged(int start, int end);

}
