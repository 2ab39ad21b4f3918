// Stand-in for the serviceapp host's call failure: a canonical code and the message for the caller.
package com.google.apphosting.client.serviceapp;

import com.google.appengine.repackaged.com.google.net.util.error.Codes.Code;

public class RpcException extends Exception {

  private final Code code;

  public RpcException(String message, Throwable cause) {
    this(Code.INTERNAL, message, cause);
  }

  public RpcException(Code code, String message) {
    this(code, message, null);
  }

  public RpcException(Code code, String message, Throwable cause) {
    super(message, cause);
    this.code = code;
  }

  public Code getCode() {
    return code;
  }
}
