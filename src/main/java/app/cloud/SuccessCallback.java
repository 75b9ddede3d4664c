/*
 * Runnable posted to the client's handler that passes a response body to the client's current
 * listener.
 */
package app.cloud;

public class SuccessCallback implements Runnable {

    public final CloudClient client;
    public final String body;

    @Override
    public void run() {
        client.listener.onSuccess(body);
    }

    public SuccessCallback(CloudClient client, String body) {
        this.client = client;
        this.body = body;
    }
}
