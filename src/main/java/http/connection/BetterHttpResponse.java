/*
 * Stores the response body as text, read once in the constructor.
 */
package http.connection;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

/**
 * The answer to a BetterHttpRequest. Its body is read at once, which frees the connection.
 */
public class BetterHttpResponse {

	private final String body;

	BetterHttpResponse(HttpResponse response) throws IOException {
		// No entity gives an empty body. Otherwise a charset from Content-Type wins, and UTF-8 is
		// used only when none is given.
		body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), "UTF-8");
	}

	public String getResponseBodyAsString() throws IOException {
		return body;
	}
}
