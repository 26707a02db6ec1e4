/*
 * Wraps an HttpURLConnection to read its status and error body and to turn error statuses into
 * HttpException. checkStatus and getInputStream both go through throwOnError, which throws only
 * for status 400 or higher.
 */
package com.android.jtl.http;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;

public class HttpResponse {
  private HttpURLConnection connection;

  public HttpResponse(HttpURLConnection resp) {
    this.connection = resp;
  }

  /**
   * Joins lines with a "\n" after each, so "a\r\nb" becomes "a\nb\n"; the reader is closed even
   * when reading fails.
   */
  private static String readStream(InputStream in) throws IOException {
    BufferedReader reader = new BufferedReader(new InputStreamReader(in));
    String line;
    String str = "";
    try {
      while ((line = reader.readLine()) != null) {
        str += line + "\n";
      }
    } finally {
      reader.close();
    }
    return str;
  }

  /**
   * With a status of 400 or more, an HttpException replaces e; otherwise e itself is rethrown.
   */
  private void handleIoError(IOException e) throws IOException {
    if (connection != null) {
      throwOnError(e.getMessage());
    }
    throw e;
  }

  private void throwOnError(String originalMessage) throws HttpException {
    int statusCode = getStatusCode();
    String message;
    // For example, a 404 whose error body reads "not found" throws HttpException(404, "not
    // found\n"). When the body cannot be read, the original message or a generic text is used
    // instead.
    if (statusCode >= 400) {
      try {
        message = getErrorBody();
      } catch (IOException e) {
        message = originalMessage != null
            ? originalMessage
            : "There was a connection error.  The server responded with status code " + statusCode + ".";
      }
      throw new HttpException(statusCode, message);
    }
  }

  public void checkStatus() throws HttpException {
    throwOnError(null);
  }

  public InputStream getInputStream() throws IOException {
    InputStream stream = null;
    try {
      stream = connection.getInputStream();
    } catch (IOException e) {
      handleIoError(e);
    }
    return stream;
  }
  
  /**
   * Parses the first three characters of the "Status" header, so "404 Not Found" gives 404.
   * Without that header the response's own status code is used, and 0 when none can be read.
   */
  public int getStatusCode() {
    String status = connection.getHeaderField("Status");
    int statusCode = 0;
    if ( status != null ) {
      statusCode = Integer.parseInt(status.substring(0, 3));
    } else {
      try {
        statusCode = connection.getResponseCode();
      } catch (IOException e) {
        statusCode = 0;
      }
    }
    return statusCode;
  }
  
  /**
   * Returns "" when the connection has no error stream.
   */
  public String getErrorBody() throws IOException {
    InputStream stream = connection.getErrorStream();
    if ( stream != null ) {
      return readStream(stream);
    }
    return "";
  }
}
