package app.checkout;

import android.os.Handler;

import app.device.BaseDevice;
import app.device.DfuTransferManager;

/**
 * Each event goes to fallback first; if that does not handle it, status 257 is reported to the
 * device, after 2000 ms when a handler is set.
 */
public class ClientListener implements ClientListenerBase {
	
	public Handler handler = null;
	
	public BaseDevice primary;
	public ClientCallback fallback;
	
	public ClientListener(final BaseDevice baseDevice) {
		primary = baseDevice;
		// Registers itself as the device's transport, so baseDevice must not be null.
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
	public boolean onReadError(final String p, final String c) {
		if (fallback != null && fallback.onReadError(p, c))
			return true;
		
		if (primary != null && primary.marker != null) {
			if (handler != null) {
				// The runnable reads primary when it runs, so a later change to primary affects
				// the delayed report.
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						((DfuTransferManager) primary.marker).onReadError(c, 257);
					}
				}, 2000l);
			} else {
				((DfuTransferManager) primary.marker).onReadError(c, 257);
			}
		}
		
		// Returns false even after reporting, so callers treat the event as unhandled.
		return false;
	}
	
	@Override
	public boolean onWrite(final String pp, final String cc, final byte[] payload) {
		if (fallback != null && fallback.onWrite(pp, cc, payload))
			return true;
		
		if (primary != null && primary.valueWriter != null) {
			if (handler != null) {
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						primary.valueWriter.onWriteResult(cc, 257);
					}
				}, 2000l);
			} else {
				primary.valueWriter.onWriteResult(cc, 257);
			}
		}
		
		return false;
	}
	
	@Override
	public boolean onPayload(final String p, final String c, final byte[] payload) {
		if (fallback != null && fallback.onPayload(p, c, payload))
			return true;
		
		if (primary != null && primary.valueWriter != null) {
			if (handler != null) {
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						primary.valueWriter.onWriteResult(c, 257);
					}
				}, 2000l);
			} else {
				primary.valueWriter.onWriteResult(c, 257);
			}
		}
		
		return false;
	}
	
}
