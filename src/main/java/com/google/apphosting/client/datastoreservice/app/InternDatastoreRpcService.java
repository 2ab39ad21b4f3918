package com.google.apphosting.client.datastoreservice.app;

import com.google.appengine.repackaged.com.google.net.util.error.Codes.Code;
import com.google.appengine.repackaged.com.google.protobuf.InvalidProtocolBufferException;
import com.google.appengine.repackaged.com.google.protobuf.MessageLite;
import com.google.appengine.repackaged.com.google.protobuf.Parser;
import com.google.apphosting.api.ApiProxy;
import com.google.apphosting.api.ApiProxy.ApiDeadlineExceededException;
import com.google.apphosting.api.ApiProxy.ApiProxyException;
import com.google.apphosting.api.ApiProxy.ApplicationException;
import com.google.apphosting.api.ApiProxy.CapabilityDisabledException;
import com.google.apphosting.api.ApiProxy.OverQuotaException;
import com.google.apphosting.api.ApiProxy.RequestTooLargeException;
import com.google.apphosting.client.serviceapp.RpcException;
import com.google.apphosting.datastore.DatastoreV4.Error.ErrorCode;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * A service to dispatch RPCs to the internal Datastore backend.
 */
class InternDatastoreRpcService {

  /**
   * Specification of the inputs of an RPC on the Intern Datastore service, typically containing:
   * <ul>
   * <li>The package of the Intern Datastore API (typically "datastore_v4").
   * <li>The method name of the Intern Datastore RPC API (e.g. "Lookup", "RunQuery").
   * </ul>
   * @param <S> type of the RPC response.
   */
  public static class RpcSpec<S extends MessageLite> {
    /**
     * Package and method name are passed unchanged to ApiProxy.makeAsyncCall. The parser decodes
     * the returned bytes.
     */
    public final String packageName;
    public final String methodName;
    public final Parser<S> responseParser;

    public RpcSpec(String packageName, String methodName, Parser<S> responseParser) {
      this.packageName = packageName;
      this.methodName = methodName;
      this.responseParser = responseParser;
    }
  }

  public static <S extends MessageLite> RpcSpec<S> createRpcSpec(String packageName,
      String methodName, Parser<S> responseParser) {
    return new RpcSpec<S>(packageName, methodName, responseParser);
  }

  /**
   * Wrapper for an {@link Future} for asynchronous Rpc calls to Datastore.
   *
   * @param <S> type of the response parsed from the underlying {@code Future<byte[]>}.
   */
  public static class ResponseFutureWrapper<S extends MessageLite> {
    private final Parser<S> responseParser;
    private final Future<byte[]> responseByteArrayFuture;

    public ResponseFutureWrapper(Parser<S> responseParser, Future<byte[]> responseByteArrayFuture) {
      this.responseByteArrayFuture = responseByteArrayFuture;
      this.responseParser = responseParser;
    }

    /**
     * Block to get the response of the underlying future and parse it, translating failures into
     * an {@link RpcException}.
     *
     * @throws RpcException    if any application error has occurred.
     */
    public S getResponse() throws RpcException {
      try {
        // Blocks until the async call completes; Future.get has no timeout here.
        return responseParser.parseFrom(responseByteArrayFuture.get());
      } catch (InterruptedException e) {
        // Keep interrupt state.
        Thread.currentThread().interrupt();
        // The interrupt flag is restored above so callers further up can still see it.
        throw new RpcException("Unexpected interrupt.", e);
      } catch (InvalidProtocolBufferException e) {
        throw new RpcException("Unexpected deserialization failure.", e);
      } catch (ExecutionException e) {
        throw translateExecutionException(e);
      }
    }

    /**
     * Never returns normally. The return type lets callers write "throw translate...(e)", so the
     * compiler treats the branch as ending.
     */
    private static RpcException translateExecutionException(ExecutionException e)
        throws RpcException {
      Throwable cause = e.getCause();
      if (cause instanceof ApiProxyException) {
        throw translateApiProxyException((ApiProxyException) cause);
      }
      // Unchecked causes other than ApiProxyException are rethrown unwrapped, as are Errors below.
      if (cause instanceof RuntimeException) {
        throw (RuntimeException) cause;
      }
      if (cause instanceof Error) {
        throw (Error) cause;
      }
      throw new RpcException("Unexpected exception.", cause);
    }

    private static RpcException translateApiProxyException(ApiProxyException apiProxyException)
        throws RpcException {
      // Any exception type or datastore error code not matched below stays INTERNAL.
      Code errorCode = Code.INTERNAL;
      String message = apiProxyException.getMessage();
      if (apiProxyException instanceof ApplicationException) {
        ApplicationException applicationException = (ApplicationException) apiProxyException;
        ErrorCode datastoreErrorCode =
            ErrorCode.valueOf(applicationException.getApplicationError());
        switch (datastoreErrorCode) {
          case BAD_REQUEST:
            errorCode = Code.INVALID_ARGUMENT;
            break;
          case CONCURRENT_TRANSACTION:
            errorCode = Code.ABORTED;
            break;
          case NEED_INDEX: // fall through
          case SAFE_TIME_TOO_OLD:
            errorCode = Code.FAILED_PRECONDITION;
            break;
          case TIMEOUT: // fall through
          case BIGTABLE_ERROR:
            errorCode = Code.DEADLINE_EXCEEDED;
            break;
          case PERMISSION_DENIED:
            errorCode = Code.PERMISSION_DENIED;
            break;
          case CAPABILITY_DISABLED:
            errorCode = Code.UNAVAILABLE;
            break;
        }
        // For application errors the client sees the error detail, not the exception message.
        message = applicationException.getErrorDetail();
      } else if (apiProxyException instanceof ApiDeadlineExceededException) {
        errorCode = Code.DEADLINE_EXCEEDED;
      } else if (apiProxyException instanceof RequestTooLargeException) {
        errorCode = Code.INVALID_ARGUMENT;
      } else if (apiProxyException instanceof CapabilityDisabledException) {
        errorCode = Code.UNAVAILABLE;
      } else if (apiProxyException instanceof OverQuotaException) {
        errorCode = Code.RESOURCE_EXHAUSTED;
      }
      throw new RpcException(errorCode, message, apiProxyException);
    }
  }

  public <R extends MessageLite, S extends MessageLite> ResponseFutureWrapper<S> call(
      RpcSpec<S> rpcSpec, R request) {
    // The request is serialized and sent at once. Failures surface only when getResponse is
    // called.
    return new ResponseFutureWrapper<S>(rpcSpec.responseParser,
        ApiProxy.makeAsyncCall(rpcSpec.packageName, rpcSpec.methodName, request.toByteArray()));
  }
}
