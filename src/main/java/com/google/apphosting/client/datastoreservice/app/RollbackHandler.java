/*
 * Rolls back a transaction by copying its transaction into an internal datastore_v4 Rollback
 * request, sending that through the shared intern RPC service and blocking on the reply so backend
 * failures surface as RpcException. The reply's content is discarded, so success always yields an
 * empty default response. makeError instead builds a response holding only an error header.
 */
package com.google.apphosting.client.datastoreservice.app;

import com.google.appengine.repackaged.com.google.common.annotations.VisibleForTesting;
import com.google.appengine.repackaged.com.google.net.util.error.Codes.Code;
import com.google.appengine.repackaged.com.google.protobuf.Parser;
import com.google.apphosting.client.datastoreservice.app.InternDatastoreRpcService.RpcSpec;
import com.google.apphosting.client.datastoreservice.proto.DatastoreService.RollbackRequest;
import com.google.apphosting.client.datastoreservice.proto.DatastoreService.RollbackResponse;
import com.google.apphosting.client.serviceapp.RpcException;
import com.google.apphosting.client.serviceapp.RpcHandler.CallOptions;

class RollbackHandler extends DatastoreRpcHandler<RollbackRequest, RollbackResponse> {

  /**
   * Shared by every call; the parser decodes the reply bytes even though the decoded result is
   * never used.
   */
  @VisibleForTesting
  static final RpcSpec<com.google.apphosting.datastore.DatastoreV4.RollbackResponse> INTERN_RPC_SPEC =
      InternDatastoreRpcService.createRpcSpec("datastore_v4", "Rollback",
          com.google.apphosting.datastore.DatastoreV4.RollbackResponse.PARSER);

  public RollbackHandler(InternDatastoreRpcService internDatastoreRpcService) {
    super(internDatastoreRpcService);
  }

  @Override
  public Parser<RollbackRequest> getParser() {
    return RollbackRequest.PARSER;
  }

  @Override
  public Class<RollbackRequest> getRequestClass() {
    return RollbackRequest.class;
  }

  @Override
  public RollbackResponse call(CallOptions callOptions, RollbackRequest apiRequest)
      throws RpcException {
    com.google.apphosting.datastore.DatastoreV4.RollbackRequest.Builder internRequestBuilder =
        com.google.apphosting.datastore.DatastoreV4.RollbackRequest.newBuilder();
    // Only the transaction is forwarded; no other field of the API request reaches the backend.
    internRequestBuilder.setTransaction(apiRequest.getTransaction());

    // The response is only awaited to surface errors.
    internService.call(INTERN_RPC_SPEC, internRequestBuilder.build()).getResponse();
    // Reached only when getResponse did not throw, so an empty response means success.
    return RollbackResponse.getDefaultInstance();
  }

  /**
   * Used for failures, producing a response with no body beyond the header.
   */
  @Override
  public RollbackResponse makeError(Code errorCode, String message) {
    return RollbackResponse.newBuilder().setHeader(makeErrorHeader(errorCode, message)).build();
  }
}
