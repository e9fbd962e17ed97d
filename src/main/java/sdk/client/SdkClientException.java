package sdk.client;

/**
 * Unchecked, so the interceptors can throw it from methods that declare no such exception.
 */
public class SdkClientException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public SdkClientException(String message) {
		super(message);
	}
}
