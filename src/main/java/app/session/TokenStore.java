package app.session;

/**
 * Process-wide holder; the static fields are shared by all callers with no synchronisation.
 */
public final class TokenStore {

    public static String accessToken = null;
    public static String productId = null;

    public static void setAccessToken(String token) {
        accessToken = token;
    }

    public static void setProductId(String id) {
        productId = id;
    }

    /**
     * Goes through the setters, so the access token and the product id are null afterwards.
     */
    public static void clear() {
        setAccessToken(null);
        setProductId(null);
    }

}
