package app.checkout;

/**
 * A callback returns true when it has handled the event, which stops further handling.
 */
public interface ClientCallback {
	
	/* Utilities */
	
	void reset();
	String getProductId();
	
	
	/* Communication */
	
	boolean onReadError(String p, String c);
	boolean onWrite(String pp, String cc, byte[] payload);
	boolean onPayload(String pp, String cc, byte[] payload);
	
}
