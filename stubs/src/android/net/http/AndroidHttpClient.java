// Stand-in for android.net.http.AndroidHttpClient (removed from the SDK since API 23):
// hands on to httpclient's DefaultHttpClient; only what adapter/PDFDownloader calls.
package android.net.http;

import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpProtocolParams;

public final class AndroidHttpClient extends DefaultHttpClient {

	public static AndroidHttpClient newInstance(String userAgent) {
		// Unlike Android's newInstance, no 60-second timeouts are set, and DefaultHttpClient
		// follows redirects.
		AndroidHttpClient client = new AndroidHttpClient();
		HttpProtocolParams.setUserAgent(client.getParams(), userAgent);
		return client;
	}

	public void close() {
		getConnectionManager().shutdown();
	}
}
