/*
 * Undoes the request protection for clients whose stored token carries keys. It looks up the token
 * by the client id in the context, Base64-decodes the body and AES-decrypts it. It then checks the
 * HMAC-SHA256 of the plaintext against the MIT-HS header and replaces the entity with the
 * plaintext as text/plain. Responses for a plain token pass through unchanged.
 */
package sdk.client.oauth;

import com.nimbusds.jose.util.StandardCharset;
import com.nimbusds.oauth2.sdk.token.AccessToken;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.apache.commons.codec.binary.Base64;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.EntityDetails;
import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.http.HttpEntityContainer;
import org.apache.hc.core5.http.HttpException;
import org.apache.hc.core5.http.HttpResponse;
import org.apache.hc.core5.http.HttpResponseInterceptor;
import org.apache.hc.core5.http.ProtocolException;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.apache.hc.core5.http.io.entity.StringEntity;
import org.apache.hc.core5.http.protocol.HttpContext;
import org.apache.hc.core5.util.Asserts;

import sdk.client.InMemoryTokenStore;
import sdk.client.MitAccessToken;
import sdk.client.SdkClientException;
import sdk.client.security.AESFileHelper;
import sdk.client.security.HmacHelper;

public final class HttpSecureResponseInterceptor implements HttpResponseInterceptor {

	private InMemoryTokenStore tokenStore;
	
	public HttpSecureResponseInterceptor withTokenStore(InMemoryTokenStore tokenStore) {
		this.tokenStore = tokenStore;
		return this;
	}

	@Override
	public void process(HttpResponse response, EntityDetails entity, HttpContext context) throws HttpException, IOException {
		
		Asserts.notNull(tokenStore, "TokenStore");
		
        // Responses without a body are returned as received.
        if(entity == null)
        	return;
        
		String clientID = (String) context.getAttribute("clientID");
		
		AccessToken token = tokenStore.getTokenFor(clientID);
		
		if(token == null)
			throw new SdkClientException("No jwt found");
		
		//token no generado por mit, se sigue sin desproteger
		if(! (token instanceof MitAccessToken))
			return;
		
		
		MitAccessToken accessToken = (MitAccessToken) token;
		
		openBody(accessToken, response);
	}

	private void openBody(MitAccessToken accessToken, HttpResponse response) {
		if(! (response instanceof HttpEntityContainer) )
			return;
		
		HttpEntityContainer container = (HttpEntityContainer) response;				
						
		HttpEntity entity = container.getEntity();
		
		String body = null;
		
		try {
			//obtener el body
			body = EntityUtils.toString(entity);
			EntityUtils.consumeQuietly(entity);
			
			// An empty body has nothing to decrypt and is left as is.
			if(body == null || body.isEmpty()) {
				return;
			}
			
			ContentType ctype = ContentType.parse(entity.getContentType());
			
			// Commons Codec accepts both the standard and the URL-safe Base64 alphabets here.
			byte[] bodyBytes = Base64.decodeBase64(body);
			
			//desproteger body
			
			//descifrar				
			bodyBytes = AESFileHelper.descifrar(bodyBytes, accessToken.getAes(), AESFileHelper.MODE, AESFileHelper.PADDING);

			//validar Hmac
			verifyHmac(accessToken.getHmac(), bodyBytes, response.getFirstHeader("MIT-HS").getValue());
			
			// Decoded with the response's declared charset, UTF-8 otherwise.
			body = new String(bodyBytes, ContentType.getCharset(ctype, StandardCharset.UTF_8));
			
		} catch (ProtocolException | IOException e) {
			throw new SdkClientException(e.getMessage());
		} catch (InvalidKeyException | NoSuchAlgorithmException | NoSuchPaddingException | InvalidAlgorithmParameterException | IllegalBlockSizeException e) {
			// Algorithm and key setup errors become IllegalStateException, while bad padding is
			// reported as SdkClientException, like I/O errors.
			throw new IllegalStateException(e.getMessage());
		} catch (BadPaddingException e) {
			throw new SdkClientException(e.getMessage());
		}
		
		// The caller sees plaintext marked text/plain, whatever the original content type.
		container.setEntity(new StringEntity(body, ContentType.TEXT_PLAIN));
	}

	private void verifyHmac(byte[] hmacKey, byte[] message, String expectedHmac) {
		byte[] hmacBytes = HmacHelper.HmacSHA256(message, hmacKey);
		byte[] expectedBytes = Base64.decodeBase64(expectedHmac);
		
		// MessageDigest.isEqual compares the whole arrays, taking time that does not depend on
		// where they first differ; a length mismatch also fails.
		if(!MessageDigest.isEqual(hmacBytes, expectedBytes))
			throw new SdkClientException("Response Hmac not match");
	}

}
