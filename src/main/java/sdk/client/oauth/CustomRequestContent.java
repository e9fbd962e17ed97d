package sdk.client.oauth;

import java.io.IOException;

import org.apache.hc.core5.http.EntityDetails;
import org.apache.hc.core5.http.HttpEntityContainer;
import org.apache.hc.core5.http.HttpException;
import org.apache.hc.core5.http.HttpHeaders;
import org.apache.hc.core5.http.HttpRequest;
import org.apache.hc.core5.http.protocol.HttpContext;
import org.apache.hc.core5.http.protocol.RequestContent;

/**
 * Runs last and sets the content headers again from the entity the request holds now: the
 * entity handed to the interceptors is still the caller's, which HttpKeysInterceptor may have
 * replaced with the encrypted text/plain body.
 */
public final class CustomRequestContent extends RequestContent {

	public CustomRequestContent() {
		super(true);
	}

	@Override
	public void process(HttpRequest request, EntityDetails entity, HttpContext context) throws HttpException, IOException {
		if(request instanceof HttpEntityContainer)
			entity = ((HttpEntityContainer) request).getEntity();
		
		// The type of the caller's body, set before, gives way to the type of the body sent.
		if(entity != null && entity.getContentType() != null)
			request.removeHeaders(HttpHeaders.CONTENT_TYPE);
		
		super.process(request, entity, context);
	}
}
