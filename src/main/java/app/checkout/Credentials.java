package app.checkout;

public final class Credentials {
	public final String accessKey;
	public final String secretKey;

	/**
	 * Only the first two arguments are kept; region and the pool ids are ignored.
	 */
	public Credentials(final String a, final String b, final String region, final String userPool, final String identityPool) {
		accessKey = a;
		secretKey = b;
	}
}
