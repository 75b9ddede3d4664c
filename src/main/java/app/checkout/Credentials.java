package app.checkout;

public final class Credentials {
	public final String serialNumber;
	public final String productId;

	/**
	 * Only the first two arguments are kept; the three versions are ignored.
	 */
	public Credentials(final String serialNumber, final String productId, final String firmwareVersion, final String blVersion, final String sdVersion) {
		this.serialNumber = serialNumber;
		this.productId = productId;
	}
}
