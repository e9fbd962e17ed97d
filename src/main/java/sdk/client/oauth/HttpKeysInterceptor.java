/*
 * Signs and encrypts request bodies with keys tied to the client's access token. It reads the
 * client id left in the context. On the first request with a body for a given token, it posts a
 * public key to the key endpoint, decrypts the returned AES and HMAC keys and caches them in the
 * store as a MitAccessToken. Each body is then MACed with HMAC-SHA256, the MAC goes in the MIT-HS
 * header, and the body is replaced by its AES ciphertext in URL-safe Base64.
 */
package sdk.client.oauth;

import com.nimbusds.jose.util.JSONObjectUtils;
import com.nimbusds.jose.util.StandardCharset;
import com.nimbusds.oauth2.sdk.token.AccessToken;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import net.minidev.json.JSONObject;

import org.apache.commons.codec.binary.Base64;
import org.apache.hc.client5.http.HttpResponseException;
import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.EntityDetails;
import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.http.HttpEntityContainer;
import org.apache.hc.core5.http.HttpException;
import org.apache.hc.core5.http.HttpRequest;
import org.apache.hc.core5.http.HttpRequestInterceptor;
import org.apache.hc.core5.http.ParseException;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.apache.hc.core5.http.io.entity.StringEntity;
import org.apache.hc.core5.http.protocol.HttpContext;
import org.apache.hc.core5.util.Asserts;

import sdk.client.InMemoryTokenStore;
import sdk.client.MitAccessToken;
import sdk.client.SdkClientException;
import sdk.client.security.AESFileHelper;
import sdk.client.security.HmacHelper;
import sdk.client.security.RSAHelper;

public final class HttpKeysInterceptor implements HttpRequestInterceptor {

	private InMemoryTokenStore tokenStore;
	private URI keyEndpoint;
	
	public HttpKeysInterceptor withTokenStore(InMemoryTokenStore tokenStore) {
		this.tokenStore = tokenStore;
		return this;
	}
	
	public HttpKeysInterceptor withKeyEndpoint(String keyEndpoint) {
		try {
			this.keyEndpoint = new URI(keyEndpoint);
		} catch (URISyntaxException e) {
			throw new SdkClientException(e.getMessage());
		}
		return this;
	}
	
	@Override
    public void process(HttpRequest request, EntityDetails entity, HttpContext context) throws HttpException, IOException {
		Asserts.notNull(keyEndpoint, "keyEndpoint");
		Asserts.notNull(tokenStore, "TokenStore");
		
        // Requests without a body, such as a plain GET, skip both the key exchange and body
        // protection.
        if(entity == null)
        	return;

		String clientID = (String) context.getAttribute("clientID");
		
		AccessToken token = tokenStore.getTokenFor(clientID);
		
		// The credentials interceptor must already have stored a token for this client id.
		if(token == null)
			throw new SdkClientException("No jwt found");
		
		MitAccessToken accessToken = null;
		
		// A MitAccessToken already carries keys for the current token. A plain one means the token
		// is new, so keys are fetched once and cached.
		if(token instanceof MitAccessToken) {
			accessToken = (MitAccessToken) token;
		} else {
			accessToken = getAccessKey(clientID, token);
		}
		
		protectBody(accessToken, request);
	}

	private void protectBody(MitAccessToken accessToken, HttpRequest request) {

		// Only requests that can hold an entity are rewritten.
		if(! (request instanceof HttpEntityContainer) )
			return;
		
		HttpEntityContainer container = (HttpEntityContainer) request;				
						
		HttpEntity entity = container.getEntity();
		
		String body = null;
		
		try {
			//obtener el body
			body = EntityUtils.toString(entity, StandardCharset.UTF_8);
			EntityUtils.consumeQuietly(entity);			

			// The same charset rule picks the bytes that are MACed and encrypted, so a body
			// declared charset=ISO-8859-1 is re-encoded in ISO-8859-1, not UTF-8.
			ContentType ctype = ContentType.parse(entity.getContentType());
			
			//invocación HMAC-SHA256
			byte[] bodyBytes = body.getBytes(ContentType.getCharset(ctype, StandardCharset.UTF_8));
			// The MAC covers the plaintext bytes, before encryption.
			byte[] hmacBytes = HmacHelper.HmacSHA256(bodyBytes, accessToken.getHmac());
			request.addHeader("MIT-HS", Base64.encodeBase64String(hmacBytes));
		
			//cifrado del body
			bodyBytes = AESFileHelper.cifrar(bodyBytes, accessToken.getAes(), AESFileHelper.MODE, AESFileHelper.PADDING);			
			// Uses the URL-safe alphabet without padding, so the text holds no plus or slash
			// characters.
			body = Base64.encodeBase64URLSafeString(bodyBytes);
			
		} catch (ParseException | IOException e) {
			throw new SdkClientException(e.getMessage());
		} catch (InvalidKeyException | NoSuchAlgorithmException | NoSuchPaddingException | IllegalBlockSizeException e) {
			// Missing algorithms or unusable keys count as setup errors, while I/O, parse and
			// padding failures count as client errors.
			throw new IllegalStateException(e.getMessage());
		} catch (BadPaddingException e) {
			throw new SdkClientException(e.getMessage());
		}
		
		// The encrypted text travels as text/plain in place of the original entity.
		container.setEntity(new StringEntity(body, ContentType.TEXT_PLAIN));
	}

	private MitAccessToken getAccessKey(String clientID, AccessToken token) throws IOException {

		MitAccessToken accessToken = null;
		
		//generación de RSA
		RSAHelper helper = new RSAHelper();			
		
		//body para request
		JSONObject body = new JSONObject();
		// The key's encoded form, Base64 text, is sent in the rsa field.
		String pKey = Base64.encodeBase64String(helper.getPublic().getEncoded());
		body.put("rsa", pKey);
		
		StringEntity bodyEntity = new StringEntity(body.toJSONString(), ContentType.APPLICATION_JSON.withCharset(StandardCharset.UTF_8)); 
		
		//request para solicitar llaves
		HttpPost keyReq = new HttpPost(keyEndpoint);
		keyReq.setHeader("Content-Type", ContentType.APPLICATION_JSON.toString());
		keyReq.setHeader("Authorization", token.toAuthorizationHeader());
		keyReq.setEntity(bodyEntity);
		
		// A separate default client sends this call, so it does not pass through these
		// interceptors again.
		try(CloseableHttpClient httpclient = HttpClients.createDefault();
		CloseableHttpResponse response = httpclient.execute(keyReq)) {
			
			// HttpResponseException is an IOException, so any 4xx or 5xx status propagates out of
			// process.
			if(response.getCode() >= 400)
				throw new HttpResponseException(response.getCode(), response.getReasonPhrase());
								
			JSONObject jsonObject = JSONObjectUtils.parse(EntityUtils.toString(response.getEntity()));
			EntityUtils.consumeQuietly(response.getEntity());
						
			// The reply's aes and hmac fields are decrypted by the helper that produced the public
			// key sent.
			byte[] aes = helper.descifrar(jsonObject.getAsString("aes"));
			byte[] hmac = helper.descifrar(jsonObject.getAsString("hmac"));
			
			// Wraps the token currently in the store and saves it under the same id. This replaces
			// the plain token, so later requests reuse the keys.
			accessToken = new MitAccessToken(tokenStore.getTokenFor(clientID));
			accessToken.withAes(aes).withHmac(hmac);
	        
			tokenStore.save(clientID, accessToken);
			
		} catch (ParseException | java.text.ParseException e) {
			throw new SdkClientException(e.getMessage());
		}
		
		return accessToken;
	}

}
