/*
 * Runs HttpCustomClient against a StandInServer that is started once for the whole class. The
 * tests cover a JSON round trip on a single token, the still-encrypted answer when the boolean
 * flag is false, the OAuth error code for a wrong secret, and the replacement of an expired stored
 * token. The last two tests drive ClientCredentialsHttpInterceptor and
 * HttpSecureResponseInterceptor directly over an InMemoryTokenStore, without building a client.
 * Because the server and its counters are shared, counts are compared as differences.
 */
package sdk.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.PlainJWT;
import com.nimbusds.oauth2.sdk.token.BearerAccessToken;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import org.apache.commons.codec.binary.Base64;
import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.apache.hc.core5.http.io.entity.StringEntity;
import org.apache.hc.core5.http.message.BasicClassicHttpResponse;
import org.apache.hc.core5.http.protocol.HttpCoreContext;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import sdk.client.oauth.ClientCredentialsHttpInterceptor;
import sdk.client.oauth.HttpSecureResponseInterceptor;
import sdk.client.security.AESFileHelper;
import sdk.client.security.HmacHelper;
import server.StandInServer;

class HttpCustomClientTest {

	/**
	 * This must use the port of DEV's token-url, because StandInServer binds only that port and
	 * serves /echo next to its token path.
	 */
	private static final String ECHO = "http://localhost:8089/echo";
	/**
	 * The two non-ASCII letters make this 24 characters but 26 UTF-8 bytes, so any mismatch
	 * between character counts and byte counts, or any charset loss on either side, shows up in
	 * the round trip.
	 */
	private static final String JSON = "{\"saludo\":\"hola, ñandú\"}";

	private static StandInServer stub;

	/**
	 * Starts the server for client "client" with secret "secret" and tokens that live 3600
	 * seconds; every test and getInstance call must use the same credentials.
	 */
	@BeforeAll
	static void startStandIn() throws IOException {
		stub = StandInServer.start("client", "secret", 3600);
	}

	@AfterAll
	static void stopStandIn() {
		stub.stop();
	}

	/**
	 * Returns the status and body joined by one space, for example "200 {}", so a single
	 * assertEquals checks both.
	 */
	private static String post(CloseableHttpClient client, String body) throws IOException {
		HttpPost post = new HttpPost(ECHO);
		post.setEntity(new StringEntity(body, ContentType.APPLICATION_JSON));
		return client.execute(post, response -> response.getCode() + " " + EntityUtils.toString(response.getEntity()));
	}

	@Test
	void aJsonBodyComesBackThroughTheProtectedExchangeOnOneToken() throws IOException {
		// The count is read first because other tests on the shared server may already have
		// requested tokens.
		int tokens = stub.tokenRequests();
		try (CloseableHttpClient client = HttpCustomClient.getInstance(ClientEnvironment.DEV, "client", "secret", "read")) {
			assertEquals("200 " + JSON, post(client, JSON));
			assertEquals("200 {}", post(client, "{}"));
			HttpPost noCharset = new HttpPost(ECHO);
			noCharset.setEntity(new StringEntity(JSON, ContentType.create("application/json")));
			// A content type with no charset must still come back as the same UTF-8 text, ñ and ú
			// included.
			assertEquals("200 " + JSON, client.execute(noCharset, response -> response.getCode() + " " + EntityUtils.toString(response.getEntity())));
			// A GET has no body, so the expected answer is the status followed by an empty body:
			// "200 ".
			assertEquals("200 ", client.execute(new HttpGet(ECHO), response -> response.getCode() + " " + EntityUtils.toString(response.getEntity())));
		}
		// Exactly one more token request proves that all four requests, and the key fetch, reused
		// the first token.
		assertEquals(tokens + 1, stub.tokenRequests());
	}

	@Test
	void withoutDecipheringTheBodyArrivesAsTheStandInSentIt() throws IOException {
		try (CloseableHttpClient client = HttpCustomClient.getInstance(ClientEnvironment.DEV, "client", "secret", false, "read")) {
			// substring(4) drops the leading "200 " before the remaining text is Base64-decoded.
			String answer = post(client, JSON);
			// 16 IV bytes and the 26 UTF-8 bytes padded to 32, in Base64
			assertEquals(48, Base64.decodeBase64(answer.substring(4)).length, answer);
		}
	}

	@Test
	void aWrongSecretEndsWithTheOAuthErrorCode() throws IOException {
		try (CloseableHttpClient client = HttpCustomClient.getInstance(ClientEnvironment.DEV, "client", "wrong", "read")) {
			// The server answers 401 with {"error":"invalid_client"}; the client must surface only
			// that code, as the message of an SdkClientException.
			assertEquals("invalid_client", assertThrows(SdkClientException.class, () -> post(client, JSON)).getMessage());
		}
	}

	@Test
	void anExpiredStoredTokenIsReplaced() throws Exception {
		InMemoryTokenStore store = new InMemoryTokenStore();
		// An unsigned JWT whose expiration lies 3600_000 ms, one hour, in the past; it is saved as
		// the client's current token.
		String expired = new PlainJWT(new JWTClaimsSet.Builder().expirationTime(new Date(System.currentTimeMillis() - 3600_000)).build()).serialize();
		store.save("client", new BearerAccessToken(expired));
		HttpGet request = new HttpGet(ECHO);

		// The interceptor is built by hand with the same token endpoint the DEV client reads. A
		// GET carries no entity, hence null.
		new ClientCredentialsHttpInterceptor().withTokenStore(store)
				.withTokenEndpoint(ClientEnvironment.DEV.getProperties().getProperty("token-url"))
				.withClientId("client").withSecret("secret").withScopes("read")
				.process(request, null, HttpCoreContext.create());

		// The store must now hold a new value, and the request must carry exactly that value as a
		// Bearer header.
		String fresh = store.getTokenFor("client").getValue();
		assertNotEquals(expired, fresh);
		assertEquals("Bearer " + fresh, request.getFirstHeader("Authorization").getValue());
	}

	/**
	 * Builds a response like the server's protected answer: the body is AES-CBC encrypted and
	 * Base64-encoded, and MIT-HS holds the Base64 HMAC of signed. Passing a signed text that
	 * differs from body forges a mismatch.
	 */
	private static BasicClassicHttpResponse protectedResponse(byte[] aes, byte[] hmac, String body, String signed, ContentType type) throws Exception {
		BasicClassicHttpResponse response = new BasicClassicHttpResponse(200);
		response.setEntity(new StringEntity(Base64.encodeBase64String(AESFileHelper.cifrar(body.getBytes(StandardCharsets.UTF_8), aes, "CBC", "PKCS5PADDING")), type));
		response.setHeader("MIT-HS", Base64.encodeBase64String(HmacHelper.HmacSHA256(signed.getBytes(StandardCharsets.UTF_8), hmac)));
		return response;
	}

	@Test
	void aResponseWithoutCharsetIsOpenedAndOneWhoseHmacDoesNotMatchIsRefused() throws Exception {
		// 128 bits gives a 16-byte AES key and 256 bits a 32-byte HMAC key, the same sizes
		// StandInServer hands out.
		byte[] aes = AESFileHelper.genKey(128);
		byte[] hmac = AESFileHelper.genKey(256);
		InMemoryTokenStore store = new InMemoryTokenStore();
		store.save("client", new MitAccessToken(new BearerAccessToken("jwt")).withAes(aes).withHmac(hmac));
		HttpCoreContext context = HttpCoreContext.create();
		// Set by hand because no request interceptor has run; it matches the id the keyed token
		// was saved under.
		context.setAttribute("clientID", "client");
		HttpSecureResponseInterceptor interceptor = new HttpSecureResponseInterceptor().withTokenStore(store);

		// text/plain with no charset at all; the deciphered body must still equal JSON, ñ and ú
		// included.
		BasicClassicHttpResponse plain = protectedResponse(aes, hmac, JSON, JSON, ContentType.create("text/plain"));
		interceptor.process(plain, plain.getEntity(), context);
		assertEquals(JSON, EntityUtils.toString(plain.getEntity()));

		// The body "hola" is signed as "adios", so the HMACs differ and processing must throw.
		BasicClassicHttpResponse forged = protectedResponse(aes, hmac, "hola", "adios", ContentType.TEXT_PLAIN);
		assertThrows(SdkClientException.class, () -> interceptor.process(forged, forged.getEntity(), context));
	}
}
