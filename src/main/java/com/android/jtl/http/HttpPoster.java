/*
 * Sends a string body through a ConnectionOpener and wraps the connection in an HttpResponse,
 * whose status is checked before it is returned. post is postWithHeaders with no headers. Setting
 * doOutput makes HttpURLConnection send a POST, the writer is closed even if the write fails, and
 * a status of 400 or more is thrown as HttpException.
 */
package com.android.jtl.http;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.util.Map;

public class HttpPoster {
  private ConnectionOpener opener = new DefaultConnectionOpener();

  private HttpResponse checkResponse(HttpURLConnection conn) throws HttpException {
    HttpResponse resp = new HttpResponse(conn);
    resp.checkStatus();
    return resp;
  }

  public HttpResponse post(String url, String body) throws IOException {
    return postWithHeaders(url, body, null);
  }
  
  public HttpResponse postWithHeaders(String url, String body, Map headers) throws IOException {
    HttpURLConnection conn = opener.openConnection(url);
    if ( headers != null ) {
      for ( Object keyObj : headers.keySet() ) {
        String key = keyObj.toString();
        conn.setRequestProperty(key, headers.get(key).toString());
      }
    }

    conn.setDoOutput(true);
    // The body is encoded with the platform default charset.
    OutputStreamWriter out = new OutputStreamWriter(conn.getOutputStream());
    try {
      out.write(body);
      out.flush();
    } finally {
      out.close();
    }

    return checkResponse(conn);
  }
}
