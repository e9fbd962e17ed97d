/*
 * Attaches a bearer token from the OAuth 2.0 client-credentials grant to each request. The fluent
 * with-methods set the store, endpoint, client id, secret and scopes before use. On every request
 * it puts the client id in the context and reuses the stored token while its JWT time claims still
 * verify. Otherwise it asks the token endpoint for a new token and stores it under the client id.
 */
package sdk.client.oauth;

import com.nimbusds.jose.proc.SecurityContext;
import com.nimbusds.jwt.JWT;
import com.nimbusds.jwt.JWTParser;
import com.nimbusds.jwt.proc.BadJWTException;
import com.nimbusds.jwt.proc.DefaultJWTClaimsVerifier;
import com.nimbusds.oauth2.sdk.AccessTokenResponse;
import com.nimbusds.oauth2.sdk.AuthorizationGrant;
import com.nimbusds.oauth2.sdk.ClientCredentialsGrant;
import com.nimbusds.oauth2.sdk.ErrorObject;
import com.nimbusds.oauth2.sdk.Scope;
import com.nimbusds.oauth2.sdk.TokenErrorResponse;
import com.nimbusds.oauth2.sdk.TokenRequest;
import com.nimbusds.oauth2.sdk.TokenResponse;
import com.nimbusds.oauth2.sdk.auth.ClientAuthentication;
import com.nimbusds.oauth2.sdk.auth.ClientSecretBasic;
import com.nimbusds.oauth2.sdk.auth.Secret;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.token.AccessToken;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.ParseException;

import org.apache.hc.core5.http.EntityDetails;
import org.apache.hc.core5.http.HttpException;
import org.apache.hc.core5.http.HttpRequest;
import org.apache.hc.core5.http.HttpRequestInterceptor;
import org.apache.hc.core5.http.protocol.HttpContext;
import org.apache.hc.core5.util.Asserts;

import sdk.client.InMemoryTokenStore;
import sdk.client.SdkClientException;

public final class ClientCredentialsHttpInterceptor implements HttpRequestInterceptor {

	/**
	 * Built with no required claims, so it checks the expiration and not-before times.
	 */
	private DefaultJWTClaimsVerifier<SecurityContext> jwtVerifier;
	
	private InMemoryTokenStore tokenStore;
	private URI tokenEndpoint;
	private ClientID clientID;
	private Secret clientSecret;
	private Scope scope;
	
	public ClientCredentialsHttpInterceptor() {
		super();
		this.jwtVerifier = new DefaultJWTClaimsVerifier<>();
	}
	
	public ClientCredentialsHttpInterceptor withTokenStore(InMemoryTokenStore tokenStore) {
		this.tokenStore = tokenStore;
		return this;
	}
	
	public ClientCredentialsHttpInterceptor withTokenEndpoint(String tokenEndpoint) {		
		try {
			this.tokenEndpoint = new URI(tokenEndpoint);
		} catch (URISyntaxException e) {
			throw new SdkClientException(e.getMessage());
		}
		return this;
	}
	
	public ClientCredentialsHttpInterceptor withClientId(String clientId) {
		this.clientID = new ClientID(clientId);
		return this;
	}
	
	public ClientCredentialsHttpInterceptor withSecret(String secret) {
		this.clientSecret = new Secret(secret);
		return this;
	}
	
	public ClientCredentialsHttpInterceptor withScopes(String... scopes) {
		this.scope = new Scope(scopes);
		return this;
	}
	
	@Override
	public void process(HttpRequest request, EntityDetails entity, HttpContext context)  throws HttpException, IOException {
		// Asserts.notNull throws IllegalStateException, so a missing client id fails before any
		// token lookup.
		Asserts.notNull(clientID, "clientID");
		
		// The keys and response interceptors read this attribute to find the same store entry,
		// which is why this interceptor has to run before them.
		context.setAttribute("clientID", clientID.getValue());
		
		AccessToken token = getTokenFromStore();		
		
		if(token == null) {
			token = exchangeToken();
		}
		
        // setHeader replaces any Authorization header the caller set.
        request.setHeader("Authorization", token.toAuthorizationHeader());
	}

	private AccessToken getTokenFromStore() {
		AccessToken token = tokenStore.getTokenFor(clientID.getValue());	
		
		if(token == null) {
			return null;
		}
		
		try {
			// A stored token that is not a JWT aborts the request instead of being refreshed.
			JWT jwt = JWTParser.parse(token.getValue());
			jwtVerifier.verify(jwt.getJWTClaimsSet());
		} catch (ParseException e) {
			throw new SdkClientException("El token no tiene formato jwt");
		} catch (BadJWTException e) {
			//se borra el token expirado
			tokenStore.remove(clientID.getValue());
			token = null;
		}
        
        return token;
	}

	private AccessToken exchangeToken() {
		Asserts.notNull(clientSecret, "clientSecret");
		Asserts.notNull(tokenEndpoint, "tokenEndpoint");

        AuthorizationGrant clientGrant = new ClientCredentialsGrant();

        ClientAuthentication clientAuth = new ClientSecretBasic(clientID, clientSecret);
        TokenRequest tknReq = new TokenRequest(tokenEndpoint, clientAuth, clientGrant, scope);
        
        TokenResponse response = null;
		try {
			// Sent synchronously through the token request's own HTTP support, not through the
			// client these interceptors belong to.
			response = TokenResponse.parse(tknReq.toHTTPRequest().send());
		} catch (com.nimbusds.oauth2.sdk.ParseException | IOException e) {
			e.printStackTrace();
			throw new SdkClientException(e.getMessage());
		}
        
        if (! response.indicatesSuccess()) {
            TokenErrorResponse errorResponse = response.toErrorResponse();
            ErrorObject err = errorResponse.getErrorObject();
            // Only the OAuth error code, such as invalid_client, becomes the exception message.
            throw new SdkClientException(err.getCode());
        } else {
	        AccessTokenResponse successResponse = response.toSuccessResponse();
	        AccessToken accessToken = successResponse.getTokens().getAccessToken();
	        // Saved as a plain token that replaces any earlier entry; the keys interceptor later
	        // wraps it with keys.
	        tokenStore.save(clientID.getValue(), accessToken);
	        return accessToken;
        }
	}

}
