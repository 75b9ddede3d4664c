/*
 * Checks that TokenStore.clear resets both static fields set through its setters to null.
 */
package app.session;

import static org.junit.Assert.*;

import org.junit.Test;

public class TokenStoreTest {

    @Test
    public void clearDropsAccessTokenAndProductId() {
        TokenStore.setAccessToken("a");
        TokenStore.setProductId("r");
        TokenStore.clear();
        assertNull(TokenStore.accessToken);
        assertNull(TokenStore.productId);
    }
}
