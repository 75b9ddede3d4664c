/*
 * Forwards characteristic events to an optional ClientCallback. When that callback is absent or
 * returns false, it reports status 257 to the BaseDevice's read-error or write-result listener
 * instead. The constructor links it as the device's transport. When a Handler is set, these
 * fallback reports are delayed by 2000 ms on that Handler; otherwise they run at once on the
 * caller's thread.
 */
package app.checkout;

import android.os.Handler;

import app.device.BaseDevice;
import app.device.DfuTransferManager;

public class ClientListener implements ClientListenerBase {
	
	public Handler handler = null;
	
	public BaseDevice primary;
	public ClientCallback fallback;
	
	/**
	 * baseDevice must not be null, because its transport field is set here.
	 */
	public ClientListener(final BaseDevice baseDevice) {
		primary = baseDevice;
		primary.transport = this;
	}
	
	/* Utilities */
	
	@Override
	public String getProductId() {
		return fallback == null ? null : fallback.getProductId();
	}
	
	@Override
	public void reset() {
		if (fallback != null)
			fallback.reset();
	}
	
	@Override
	public boolean onReadError(final String serviceUuid, final String characteristicUuid) {
		// A true result from the fallback ends handling and is returned; otherwise the device
		// listener is notified and false is returned even so.
		if (fallback != null && fallback.onReadError(serviceUuid, characteristicUuid))
			return true;
		
		// The read-error listener must be a DfuTransferManager, because the report casts it.
		if (primary != null && primary.readErrorListener != null) {
			if (handler != null) {
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						((DfuTransferManager) primary.readErrorListener).onReadError(characteristicUuid, 257);
					}
				}, 2000l);
			} else {
				((DfuTransferManager) primary.readErrorListener).onReadError(characteristicUuid, 257);
			}
		}
		
		return false;
	}
	
	@Override
	public boolean onWrite(final String serviceUuid, final String characteristicUuid, final byte[] payload) {
		if (fallback != null && fallback.onWrite(serviceUuid, characteristicUuid, payload))
			return true;
		
		if (primary != null && primary.writeResultListener != null) {
			if (handler != null) {
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						primary.writeResultListener.onWriteResult(characteristicUuid, 257);
					}
				}, 2000l);
			} else {
				primary.writeResultListener.onWriteResult(characteristicUuid, 257);
			}
		}
		
		return false;
	}
	
	@Override
	public boolean onPayload(final String serviceUuid, final String characteristicUuid, final byte[] payload) {
		if (fallback != null && fallback.onPayload(serviceUuid, characteristicUuid, payload))
			return true;
		
		// Payloads are reported through writeResultListener, the same listener onWrite uses.
		if (primary != null && primary.writeResultListener != null) {
			if (handler != null) {
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						primary.writeResultListener.onWriteResult(characteristicUuid, 257);
					}
				}, 2000l);
			} else {
				primary.writeResultListener.onWriteResult(characteristicUuid, 257);
			}
		}
		
		return false;
	}
	
}
