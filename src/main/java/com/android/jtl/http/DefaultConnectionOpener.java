/*
 * Default ConnectionOpener: it parses the string into a URL and opens it, casting the result to
 * HttpURLConnection; nothing is sent until the connection is used.
 */
package com.android.jtl.http;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class DefaultConnectionOpener implements ConnectionOpener {

	@Override
	public HttpURLConnection openConnection(String url) throws IOException {
		@SuppressWarnings("deprecation")
		URL requestUrl = new URL(url);
		return (HttpURLConnection) requestUrl.openConnection();
	}
}
