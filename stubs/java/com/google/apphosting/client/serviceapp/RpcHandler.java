// Stand-in for the serviceapp host's handler type: what a host calls to serve one method.
package com.google.apphosting.client.serviceapp;

import com.google.appengine.repackaged.com.google.net.util.error.Codes;
import com.google.appengine.repackaged.com.google.protobuf.MessageLite;
import com.google.appengine.repackaged.com.google.protobuf.Parser;

/**
 * @param <R> the type of request
 * @param <S> the type of response
 */
public interface RpcHandler<R extends MessageLite, S extends MessageLite> {

  Parser<R> getParser();

  Class<R> getRequestClass();

  S call(CallOptions options, R request) throws RpcException;

  /** The response that carries the error in place of a result. */
  S makeError(Codes.Code errorCode, String message);

  /** What the host allows one call. */
  final class CallOptions {
    private final int maxResponseBytes;

    public CallOptions(int maxResponseBytes) {
      this.maxResponseBytes = maxResponseBytes;
    }

    public int getMaxResponseBytes() {
      return maxResponseBytes;
    }
  }
}
