/*
 * Starts an intern transaction for each api BeginTransaction call and returns the intern
 * transaction handle as the api response; nothing in the api request is read.
 */
package com.google.apphosting.client.datastoreservice.app;

import com.google.appengine.repackaged.com.google.common.annotations.VisibleForTesting;
import com.google.appengine.repackaged.com.google.net.util.error.Codes;
import com.google.appengine.repackaged.com.google.protobuf.Parser;
import com.google.apphosting.client.datastoreservice.proto.DatastoreService;
import com.google.apphosting.client.serviceapp.RpcException;
import com.google.apphosting.client.serviceapp.RpcHandler;
import com.google.apphosting.datastore.DatastoreV4;

/**
 * The datastore service proxy implements the BeginTransaction operation by
 * making a BeginTransaction call to the intern one, setting the cross_group
 * and cross_request fields to true, and mapping the response to the service
 * interface.
 */
class BeginTransactionHandler extends
      DatastoreRpcHandler<DatastoreService.BeginTransactionRequest, DatastoreService.BeginTransactionResponse> {

  /**
   * Spec for the intern "datastore_v4" BeginTransaction method, read with the intern response
   * parser.
   */
  @VisibleForTesting
  static final InternDatastoreRpcService.RpcSpec<DatastoreV4.BeginTransactionResponse> INTERN_RPC_SPEC =
      InternDatastoreRpcService.createRpcSpec(
          "datastore_v4", "BeginTransaction", DatastoreV4.BeginTransactionResponse.PARSER);

  public BeginTransactionHandler(InternDatastoreRpcService internDatastoreRpcService) {
    super(internDatastoreRpcService);
  }

  @Override
  public Parser<DatastoreService.BeginTransactionRequest> getParser() {
    return DatastoreService.BeginTransactionRequest.PARSER;
  }

  @Override
  public Class<DatastoreService.BeginTransactionRequest> getRequestClass() {
    return DatastoreService.BeginTransactionRequest.class;
  }

  @Override
  public DatastoreService.BeginTransactionResponse call(
      RpcHandler.CallOptions callOptions, DatastoreService.BeginTransactionRequest apiRequest)
      throws RpcException {
    // Both flags are set to true on every call, whatever the api request holds, so every
    // transaction is requested as cross-group and cross-request.
    DatastoreV4.BeginTransactionRequest internRequest =
        DatastoreV4.BeginTransactionRequest
            .newBuilder()
            .setCrossGroup(true)
            .setCrossRequest(true)
            .build();
    // getResponse is called at once, so the handler returns only after the intern call yields a
    // response or throws.
    DatastoreV4.BeginTransactionResponse internResponse =
        internService.call(INTERN_RPC_SPEC, internRequest).getResponse();

    // Only the transaction handle is copied, and a successful response carries no header.
    return DatastoreService.BeginTransactionResponse.newBuilder()
        .setTransaction(internResponse.getTransaction())
        .build();
  }

  /**
   * An error response holds only the header built by the shared base helper; it has no
   * transaction.
   */
  @Override
  public DatastoreService.BeginTransactionResponse makeError(Codes.Code errorCode, String message) {
return DatastoreService.BeginTransactionResponse.newBuilder()
        .setHeader(makeErrorHeader(errorCode, message))
        .build();
  }
}
