/*
 * Wraps one Apache request and executes it on BetterHttp's shared client, blocking the calling
 * thread until the body has been read.
 */
package http.connection;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpUriRequest;

/**
 * One request built by BetterHttp; send() runs it on the calling thread.
 */
public class BetterHttpRequest {

	private final HttpUriRequest request;

	BetterHttpRequest(HttpUriRequest request) {
		this.request = request;
	}

	/**
	 * @return the response, read in full
	 * @throws IOException when the server cannot be reached or answers with an error status
	 */
	public BetterHttpResponse send() throws IOException {
		HttpResponse response = BetterHttp.getClient().execute(request);
		// The body is read before the status check, so the connection goes back to the pool even
		// when an error status throws. HttpResponseException is an IOException, and statuses below
		// 400 are returned as they are.
		BetterHttpResponse result = new BetterHttpResponse(response);
		int status = response.getStatusLine().getStatusCode();
		if (status >= 400) {
			throw new HttpResponseException(status, response.getStatusLine().getReasonPhrase());
		}
		return result;
	}
}
