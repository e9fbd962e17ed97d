/*
 * Checks that every ClientEnvironment constant supplies both the token-url and the apikey-url
 * property, and names the failing constant in the assertion message.
 */
package sdk.client;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.util.Properties;

import org.junit.jupiter.api.Test;

class ClientEnvironmentTest {

	@Test
	void everyEnvironmentGivesTheUrlsTheClientReads() {
		for(ClientEnvironment env : ClientEnvironment.values()) {
			Properties props = env.getProperties();
			assertNotNull(props.getProperty("token-url"), env.name());
			assertNotNull(props.getProperty("apikey-url"), env.name());
		}
	}
}
