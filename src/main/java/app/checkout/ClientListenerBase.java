/*
 * Marker interface that adds nothing to ClientCallback; ClientListener implements it.
 */
package app.checkout;

public interface ClientListenerBase extends ClientCallback {}
