package app.session;

import static org.junit.Assert.*;

import org.junit.Test;

public class TokenStoreTest {

    @Test
    public void clearDropsBothTokens() {
        TokenStore.setAccessToken("a");
        TokenStore.setRefreshToken("r");
        TokenStore.clear();
        assertNull(TokenStore.accessToken);
        assertNull(TokenStore.refreshToken);
    }
}
