// Robolectric shadow of the Facebook SDK's Request (named in robolectric.properties): its private
// createConnection(URL) opens the same path and query on the Graph stand-in, at the address that
// the system property graph.url gives, instead of Facebook's servers. It sets no chunked streaming,
// which the JDK refuses for a GET.
package stubs;

import com.facebook.Request;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = Request.class, isInAndroidSdk = false)
public class ShadowRequest {
	@Implementation
	protected static HttpURLConnection createConnection(URL url) throws IOException {
		return (HttpURLConnection) new URL(System.getProperty("graph.url") + url.getFile()).openConnection();
	}
}
