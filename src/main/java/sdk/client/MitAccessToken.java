package sdk.client;

import com.nimbusds.oauth2.sdk.token.AccessToken;

/**
 * The stored token together with the AES and HMAC keys fetched for it; value, type, lifetime,
 * scope and Authorization header stay those of the wrapped token.
 */
public class MitAccessToken extends AccessToken {

	private static final long serialVersionUID = 1L;

	private AccessToken token;
	private byte[] aes;
	private byte[] hmac;
	
	public MitAccessToken(AccessToken token) {
		super(token.getType(), token.getValue(), token.getLifetime(), token.getScope());
		this.token = token;
	}
	
	public MitAccessToken withAes(byte[] aes) {
		this.aes = aes;
		return this;
	}
	
	public MitAccessToken withHmac(byte[] hmac) {
		this.hmac = hmac;
		return this;
	}
	
	public byte[] getAes() {
		return aes;
	}
	
	public byte[] getHmac() {
		return hmac;
	}

	@Override
	public String toAuthorizationHeader() {
		return token.toAuthorizationHeader();
	}
}
