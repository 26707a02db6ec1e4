package com.android.jtl.http;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * HttpPoster opens every connection through this, so the connection source can be replaced.
 */
public interface ConnectionOpener {
  /**
   * Creates a connection to the given URL.
   */
  HttpURLConnection openConnection(String url) throws IOException;
}
