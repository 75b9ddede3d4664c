/*
 * Callback for product identity, reset and characteristic events; ClientListener treats a true
 * return as handled.
 */
package app.checkout;

public interface ClientCallback {
	
	/* Utilities */
	
	void reset();
	String getProductId();
	
	
	/* Communication */
	
	boolean onReadError(String serviceUuid, String characteristicUuid);
	boolean onWrite(String serviceUuid, String characteristicUuid, byte[] payload);
	boolean onPayload(String serviceUuid, String characteristicUuid, byte[] payload);
	
}
