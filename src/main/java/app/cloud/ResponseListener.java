/*
 * Receives a request's response body or its error message.
 */
package app.cloud;

public interface ResponseListener {
    void onSuccess(String body);
    void onError(String message);
}
