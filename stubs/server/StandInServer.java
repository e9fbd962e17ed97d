/*
 * Serves three endpoints on the localhost port of the DEV token URL. The token endpoint checks
 * HTTP Basic credentials and the client_credentials grant, then returns an HS256 JWT signed with a
 * random per-instance key. The key endpoint creates a random 16-byte AES key and 32-byte HMAC key,
 * sends both back encrypted with the posted RSA public key, and remembers them in memory under
 * that token. Echo returns the body as is for a token without keys. Otherwise it takes a URL-safe
 * Base64 body whose first 16 bytes are the IV, decrypts it, checks the MIT-HS header, and answers
 * with a fresh IV, standard Base64 and its own HMAC.
 */
package server;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.crypto.MACSigner;
import com.nimbusds.jose.crypto.MACVerifier;
import com.nimbusds.jose.util.JSONObjectUtils;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import net.minidev.json.JSONObject;

import sdk.client.ClientEnvironment;

/**
 * Stand-in for the remote side, which can't be reached here: the OAuth2 token endpoint
 * (client-credentials grant, HTTP Basic), the key endpoint (AES and HMAC keys sent back encrypted
 * with the caller's RSA public key) and one API resource, /echo, that answers with what it
 * received, decrypting and checking the body and encrypting the answer once the token holds keys.
 * It listens on localhost where the DEV settings point. Its crypto uses the JDK's own classes.
 */
public final class StandInServer {

	private final SecureRandom random = new SecureRandom();
	private final byte[] signingKey = new byte[32];
	private final Map<String, byte[][]> keysByToken = new ConcurrentHashMap<>();
	private final AtomicInteger tokenRequests = new AtomicInteger();
	private final String clientId;
	private final String secret;
	private final long lifetime;
	private final HttpServer server;

	private StandInServer(String clientId, String secret, long lifetime) throws IOException {
		this.clientId = clientId;
		this.secret = secret;
		this.lifetime = lifetime;
		random.nextBytes(signingKey);
		Properties props = ClientEnvironment.DEV.getProperties();
		URI tokenUrl = URI.create(props.getProperty("token-url"));
		server = HttpServer.create(new InetSocketAddress("localhost", tokenUrl.getPort()), 0);
		server.createContext(tokenUrl.getPath(), this::token);
		server.createContext(URI.create(props.getProperty("apikey-url")).getPath(), this::keys);
		server.createContext("/echo", this::echo);
	}

	public static StandInServer start(String clientId, String secret, long lifetime) throws IOException {
		StandInServer stub = new StandInServer(clientId, secret, lifetime);
		stub.server.start();
		return stub;
	}

	public void stop() {
		server.stop(0);
	}

	public int tokenRequests() {
		return tokenRequests.get();
	}

	/** Arguments: client id, secret, token lifetime in seconds. */
	public static void main(String[] args) throws IOException {
		StandInServer stub = start(args.length > 0 ? args[0] : "client", args.length > 1 ? args[1] : "secret",
				args.length > 2 ? Long.parseLong(args[2]) : 3600);
		System.out.println("Stand-in server listening on " + stub.server.getAddress());
	}

	private void token(HttpExchange ex) throws IOException {
		tokenRequests.incrementAndGet();
		Map<String, String> form = new HashMap<>();
		for(String pair : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
			String[] kv = pair.split("=", 2);
			form.put(decode(kv[0]), kv.length > 1 ? decode(kv[1]) : "");
		}
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		String[] credentials = auth != null && auth.startsWith("Basic ")
				? new String(Base64.getDecoder().decode(auth.substring(6)), StandardCharsets.UTF_8).split(":", 2)
				: new String[0];
		if(credentials.length != 2 || !clientId.equals(decode(credentials[0])) || !secret.equals(decode(credentials[1]))) {
			send(ex, 401, "application/json", "{\"error\":\"invalid_client\"}", null);
			return;
		}
		if(!"client_credentials".equals(form.get("grant_type"))) {
			send(ex, 400, "application/json", "{\"error\":\"unsupported_grant_type\"}", null);
			return;
		}
		try {
			JWTClaimsSet claims = new JWTClaimsSet.Builder().subject(clientId).jwtID(UUID.randomUUID().toString())
					.issueTime(new Date()).expirationTime(new Date(System.currentTimeMillis() + lifetime * 1000)).build();
			SignedJWT jwt = new SignedJWT(new JWSHeader(JWSAlgorithm.HS256), claims);
			jwt.sign(new MACSigner(signingKey));
			JSONObject answer = new JSONObject();
			answer.put("access_token", jwt.serialize());
			answer.put("token_type", "Bearer");
			answer.put("expires_in", lifetime);
			if(form.get("scope") != null)
				answer.put("scope", form.get("scope"));
			send(ex, 200, "application/json", answer.toJSONString(), null);
		} catch (JOSEException e) {
			throw new IOException(e);
		}
	}

	private void keys(HttpExchange ex) throws IOException {
		String token = bearer(ex);
		if(token == null)
			return;
		try {
			JSONObject body = JSONObjectUtils.parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			PublicKey rsa = KeyFactory.getInstance("RSA")
					.generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(body.getAsString("rsa"))));
			byte[] aes = new byte[16];
			byte[] hmac = new byte[32];
			random.nextBytes(aes);
			random.nextBytes(hmac);
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.ENCRYPT_MODE, rsa);
			JSONObject answer = new JSONObject();
			answer.put("aes", Base64.getEncoder().encodeToString(cipher.doFinal(aes)));
			answer.put("hmac", Base64.getEncoder().encodeToString(cipher.doFinal(hmac)));
			keysByToken.put(token, new byte[][] { aes, hmac });
			send(ex, 200, "application/json", answer.toJSONString(), null);
		} catch (java.text.ParseException | GeneralSecurityException | RuntimeException e) {
			send(ex, 400, "application/json", "{\"error\":\"invalid_request\"}", null);
		}
	}

	private void echo(HttpExchange ex) throws IOException {
		String token = bearer(ex);
		if(token == null)
			return;
		byte[][] keys = keysByToken.get(token);
		byte[] body = ex.getRequestBody().readAllBytes();
		if(keys == null) {
			send(ex, 200, "text/plain; charset=UTF-8", new String(body, StandardCharsets.UTF_8), null);
			return;
		}
		try {
			if(body.length > 0) {
				String type = ex.getRequestHeaders().getFirst("Content-Type");
				if(type == null || !type.startsWith("text/plain")) {
					send(ex, 415, "text/plain; charset=UTF-8", "A protected body is text/plain", null);
					return;
				}
				byte[] raw = Base64.getUrlDecoder().decode(body);
				Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
				cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keys[0], "AES"), new IvParameterSpec(raw, 0, 16));
				body = cipher.doFinal(raw, 16, raw.length - 16);
				String sent = ex.getRequestHeaders().getFirst("MIT-HS");
				if(sent == null || !MessageDigest.isEqual(hmac(keys[1], body), Base64.getDecoder().decode(sent))) {
					send(ex, 400, "text/plain; charset=UTF-8", "MIT-HS does not match", null);
					return;
				}
			}
			byte[] iv = new byte[16];
			random.nextBytes(iv);
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keys[0], "AES"), new IvParameterSpec(iv));
			byte[] answer = cipher.doFinal(body);
			byte[] ivAndAnswer = Arrays.copyOf(iv, 16 + answer.length);
			System.arraycopy(answer, 0, ivAndAnswer, 16, answer.length);
			send(ex, 200, "text/plain; charset=UTF-8", Base64.getEncoder().encodeToString(ivAndAnswer),
					Base64.getEncoder().encodeToString(hmac(keys[1], body)));
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			send(ex, 400, "text/plain; charset=UTF-8", "Body can't be decrypted", null);
		}
	}

	/** The token of an unexpired JWT signed here, or null after answering 401. */
	private String bearer(HttpExchange ex) throws IOException {
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		try {
			if(auth != null && auth.startsWith("Bearer ")) {
				SignedJWT jwt = SignedJWT.parse(auth.substring(7));
				if(jwt.verify(new MACVerifier(signingKey)) && jwt.getJWTClaimsSet().getExpirationTime().after(new Date()))
					return jwt.serialize();
			}
		} catch (java.text.ParseException | JOSEException e) {
			// answered below
		}
		ex.getRequestBody().readAllBytes();
		send(ex, 401, "application/json", "{\"error\":\"invalid_token\"}", null);
		return null;
	}

	private static byte[] hmac(byte[] key, byte[] message) throws GeneralSecurityException {
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(key, "HmacSHA256"));
		return mac.doFinal(message);
	}

	private static String decode(String value) {
		return URLDecoder.decode(value, StandardCharsets.UTF_8);
	}

	private static void send(HttpExchange ex, int status, String type, String body, String hmac) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type);
		if(hmac != null)
			ex.getResponseHeaders().set("MIT-HS", hmac);
		ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		ex.getResponseBody().write(bytes);
		ex.close();
	}
}
