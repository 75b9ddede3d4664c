package app.session;

/**
 * Process-wide holder; the static fields are shared by all callers with no synchronisation.
 */
public final class TokenStore {

    public static String accessToken = null;
    public static String refreshToken = null;

    public static void setAccessToken(String token) {
        accessToken = token;
    }

    public static void setRefreshToken(String token) {
        refreshToken = token;
    }

    /**
     * Goes through the setters, so both tokens are null afterwards.
     */
    public static void clear() {
        setAccessToken(null);
        setRefreshToken(null);
    }

}
