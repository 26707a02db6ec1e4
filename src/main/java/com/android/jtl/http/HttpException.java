/*
 * IOException for HTTP error responses that also keeps the given status code.
 */
package com.android.jtl.http;

import java.io.IOException;

public class HttpException extends IOException {
  private int statusCode;
  
  public HttpException(int statusCode, String msg) {
    super(msg);
    this.statusCode = statusCode;
  }
}
