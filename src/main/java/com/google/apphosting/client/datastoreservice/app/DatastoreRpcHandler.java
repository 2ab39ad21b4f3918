package com.google.apphosting.client.datastoreservice.app;

import com.google.appengine.repackaged.com.google.common.annotations.VisibleForTesting;
import com.google.appengine.repackaged.com.google.net.util.error.Codes;
import com.google.appengine.repackaged.com.google.protobuf.MessageLite;
import com.google.appengine.repackaged.com.google.protos.gdata.proto2api.Core;
import com.google.apphosting.client.datastoreservice.proto.DatastoreService;
import com.google.apphosting.client.serviceapp.RpcHandler;

/**
 * @param <R> the type of request
 * @param <S> the type of response
 */
public abstract class DatastoreRpcHandler<R extends MessageLite, S extends MessageLite> implements RpcHandler<R, S> {

  /**
   * This is the domain for every error header built here. The code field holds the string form of
   * the Codes value.
   */
  @VisibleForTesting
  static final String GOOGLE_API_ERROR_DOMAIN = "util.error.Code";

  protected final InternDatastoreRpcService internService;

  /**
   * Constructs the DatastoreRpcHandler with InternDatastoreRpcService.
   */
  protected DatastoreRpcHandler(InternDatastoreRpcService internDatastoreRpcService) {
    // Shared by all subclasses to issue their intern calls.
    this.internService = internDatastoreRpcService;
  }

  /**
   * Makes an error response header.
   *
   * @param errorCode the error code in util/error/Code
   * @param message the external error message
   * @return the response header.
   */
  static DatastoreService.ResponseHeader makeErrorHeader(Codes.Code errorCode, String message) {
    // The header always holds exactly one error.
    DatastoreService.ResponseHeader.Builder response = DatastoreService.ResponseHeader.newBuilder();
    Core.Errors.Builder errors = Core.Errors.newBuilder();
    Core.ErrorProto.Builder errorProto = Core.ErrorProto.newBuilder();
// message becomes the external error message, so it is what callers see.
errorProto.setDomain(GOOGLE_API_ERROR_DOMAIN)
.setCode(errorCode.toString())
.setExternalErrorMessage(message);
    errors.addError(errorProto.build());
    response.setErrors(errors.build());
    return response.build();
  }
}
