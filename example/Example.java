import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.classic.methods.HttpUriRequestBase;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.apache.hc.core5.http.io.entity.StringEntity;

import sdk.client.ClientEnvironment;
import sdk.client.HttpCustomClient;

/**
 * Sends a JSON body and then a request without one through HttpCustomClient, printing each answer.
 * Arguments: client id, secret, URL (by default those of the stand-in server in stubs/).
 */
public class Example {

	public static void main(String[] args) throws Exception {
		String id = args.length > 0 ? args[0] : "client";
		String secret = args.length > 1 ? args[1] : "secret";
		String url = args.length > 2 ? args[2] : "http://localhost:8089/echo";

		HttpPost post = new HttpPost(url);
		post.setEntity(new StringEntity("{\"saludo\":\"hola\"}", ContentType.APPLICATION_JSON));

		try (CloseableHttpClient client = HttpCustomClient.getInstance(ClientEnvironment.DEV, id, secret, "read")) {
			for(HttpUriRequestBase request : new HttpUriRequestBase[] { post, new HttpGet(url) }) {
				String answer = client.execute(request, response -> response.getCode() + " " + EntityUtils.toString(response.getEntity()));
				System.out.println(request.getMethod() + " " + answer);
			}
		}
	}
}
