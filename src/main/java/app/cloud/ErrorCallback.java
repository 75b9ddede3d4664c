/*
 * Runnable posted to the client's handler that passes an error message to the client's current
 * listener.
 */
package app.cloud;

public class ErrorCallback implements Runnable {

    public final CloudClient client;
    public final String message;

    @Override
    public void run() {
        client.listener.onError(message);
    }

    public ErrorCallback(CloudClient client, String message) {
        this.client = client;
        this.message = message;
    }
}
