/*
 * Checks that InMemoryTokenStore returns a saved token by client id, maps its value back to that
 * id, gives null for an unknown value, and forgets the mapping once removed.
 */
package sdk.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.nimbusds.oauth2.sdk.token.BearerAccessToken;

import org.junit.jupiter.api.Test;

class InMemoryTokenStoreTest {

	@Test
	void findsTheIdOfAStoredTokenValueUntilRemoved() {
		InMemoryTokenStore store = new InMemoryTokenStore();
		store.save("client", new BearerAccessToken("value"));

		assertEquals("value", store.getTokenFor("client").getValue());
		assertEquals("client", store.findTokenId("value"));
		assertNull(store.findTokenId("other"));

		store.remove("client");
		assertNull(store.findTokenId("value"));
	}
}
