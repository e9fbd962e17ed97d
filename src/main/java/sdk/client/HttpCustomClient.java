/*
 * Builds an Apache HttpClient whose interceptors get a client-credentials token, fetch per-client
 * AES and HMAC keys, and sign and encrypt request bodies. They can also decrypt and check response
 * bodies. Each call creates its own InMemoryTokenStore shared by that client's interceptors, so
 * tokens and keys never cross between clients built here.
 */
package sdk.client;

import java.util.Properties;

import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.HttpClientBuilder;
import org.apache.hc.client5.http.impl.classic.HttpClients;

import sdk.client.oauth.ClientCredentialsHttpInterceptor;
import sdk.client.oauth.CustomRequestContent;
import sdk.client.oauth.HttpKeysInterceptor;
import sdk.client.oauth.HttpSecureResponseInterceptor;

public final class HttpCustomClient {
	
	public static final CloseableHttpClient getInstance(ClientEnvironment env, String clientID, String clientSecret, String... scopes) {
		// Defaults to deciphering responses.
		return getInstance(env, clientID, clientSecret, true, scopes);
	}
	
	public static final CloseableHttpClient getInstance(ClientEnvironment env, String clientID, String clientSecret, boolean decipherResponse, String... scopes) {
		
		Properties props = env.getProperties();
		
		InMemoryTokenStore tokenStore = new InMemoryTokenStore();
		
		// addRequestInterceptorFirst puts each interceptor at the head, so the credentials
		// interceptor, added second, runs before the keys interceptor. By then it has stored the
		// token and set the clientID context attribute.
		HttpClientBuilder builder = HttpClients
				.custom()
				.addRequestInterceptorFirst(
						new HttpKeysInterceptor()
						.withTokenStore(tokenStore)
						.withKeyEndpoint(props.getProperty("apikey-url"))
				)
				.addRequestInterceptorFirst(
						new ClientCredentialsHttpInterceptor()
						.withTokenStore(tokenStore)
						.withTokenEndpoint(props.getProperty("token-url"))
						.withClientId(clientID)
						.withSecret(clientSecret)
						.withScopes(scopes)
				)
				.addRequestInterceptorLast(
						new CustomRequestContent()
				);

		// When false, response bodies reach the caller still encoded and encrypted.
		if(decipherResponse) {
			builder.addResponseInterceptorFirst(
					new HttpSecureResponseInterceptor()
					.withTokenStore(tokenStore)
			);
		}

		return builder.build();
	}
}
