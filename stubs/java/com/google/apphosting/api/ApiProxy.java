// Stand-in for the host's API proxy: hands each call to the Delegate that the host installed, and
// gives its answer or its failure back as a Future.
package com.google.apphosting.api;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

public final class ApiProxy {

  private static volatile Delegate delegate;

  private ApiProxy() {}

  /** Serves the calls of one host: the package's method takes the request bytes. */
  public interface Delegate {
    /**
     * This stub's Delegate has only this call, with no Environment argument; the real
     * ApiProxy.Delegate also takes the current Environment and declares makeAsyncCall.
     */
    byte[] makeSyncCall(String packageName, String methodName, byte[] request);
  }

  public static void setDelegate(Delegate newDelegate) {
    delegate = newDelegate;
  }

  public static Future<byte[]> makeAsyncCall(
      String packageName, String methodName, byte[] request) {
    try {
      // Runs the delegate synchronously and wraps the result, unlike the real makeAsyncCall, which
      // hands the call to the delegate's own makeAsyncCall.
      return CompletableFuture.completedFuture(
          delegate.makeSyncCall(packageName, methodName, request));
    } catch (RuntimeException e) {
      return CompletableFuture.failedFuture(e);
    }
  }

  public static class ApiProxyException extends RuntimeException {
    public ApiProxyException(String message) {
      super(message);
    }
  }

  /** A failure of the called service: its own error number and detail. */
  public static class ApplicationException extends ApiProxyException {
    private final int applicationError;
    private final String errorDetail;

    public ApplicationException(int applicationError, String errorDetail) {
      super("ApplicationError: " + applicationError + ": " + errorDetail);
      this.applicationError = applicationError;
      this.errorDetail = errorDetail;
    }

    public int getApplicationError() {
      return applicationError;
    }

    public String getErrorDetail() {
      return errorDetail;
    }
  }

  public static class ApiDeadlineExceededException extends ApiProxyException {
    public ApiDeadlineExceededException(String message) {
      super(message);
    }
  }

  public static class RequestTooLargeException extends ApiProxyException {
    public RequestTooLargeException(String message) {
      super(message);
    }
  }

  public static class CapabilityDisabledException extends ApiProxyException {
    public CapabilityDisabledException(String message) {
      super(message);
    }
  }

  public static class OverQuotaException extends ApiProxyException {
    public OverQuotaException(String message) {
      super(message);
    }
  }
}
