/*
 * Serves BlindWrite by wrapping the request's mutation in a non-transactional CommitRequest and
 * running it through the shared CommitHandler. Only the mutation result from that commit is
 * returned.
 */
package com.google.apphosting.client.datastoreservice.app;

import com.google.appengine.repackaged.com.google.net.util.error.Codes;
import com.google.appengine.repackaged.com.google.protobuf.Parser;
import com.google.apphosting.client.datastoreservice.proto.DatastoreService;
import com.google.apphosting.client.serviceapp.RpcException;
import com.google.apphosting.client.serviceapp.RpcHandler;

class BlindWriteHandler
    implements RpcHandler<DatastoreService.BlindWriteRequest, DatastoreService.BlindWriteResponse> {

  private final CommitHandler commitHandler;

  public BlindWriteHandler(CommitHandler commitHandler) {
    this.commitHandler = commitHandler;
  }

  @Override
  public Parser<DatastoreService.BlindWriteRequest> getParser() {
    return DatastoreService.BlindWriteRequest.PARSER;
  }

  @Override
  public Class<DatastoreService.BlindWriteRequest> getRequestClass() {
    return DatastoreService.BlindWriteRequest.class;
  }

  @Override
  public DatastoreService.BlindWriteResponse call(
      RpcHandler.CallOptions options, DatastoreService.BlindWriteRequest req) throws RpcException {
    // No transaction field is set, so the commit handler sends none to the intern service.
    DatastoreService.CommitRequest commit =
        DatastoreService.CommitRequest.newBuilder()
            .setMode(DatastoreService.CommitRequest.Mode.NON_TRANSACTIONAL)
            .setMutation(req.getMutation())
            .build();
    // Any RpcException from the commit handler passes straight out of this method. From a
    // successful commit, only the mutation result is kept.
    return DatastoreService.BlindWriteResponse.newBuilder()
        .setMutationResult(commitHandler.call(options, commit).getMutationResult())
        .build();
  }

  /**
   * This class does not extend DatastoreRpcHandler, so it calls the header helper statically.
   */
  @Override
  public DatastoreService.BlindWriteResponse makeError(Codes.Code errorCode, String message) {
return DatastoreService.BlindWriteResponse.newBuilder()
        .setHeader(DatastoreRpcHandler.makeErrorHeader(errorCode, message))
        .build();
  }
}
