/*
 * Translates an api Commit into an intern datastore_v4 Commit. The optional transaction, mode and
 * mutation are copied only when set, and every entity and key in the mutation is normalized. From
 * the intern reply, only the index updates and the auto-id keys are returned to the caller.
 */
package com.google.apphosting.client.datastoreservice.app;

import com.google.appengine.repackaged.com.google.common.annotations.VisibleForTesting;
import com.google.appengine.repackaged.com.google.common.base.Function;
import com.google.appengine.repackaged.com.google.common.collect.Lists;
import com.google.appengine.repackaged.com.google.net.util.error.Codes;
import com.google.appengine.repackaged.com.google.protobuf.Parser;
import com.google.apphosting.client.datastoreservice.proto.DatastoreService;
import com.google.apphosting.client.serviceapp.RpcException;
import com.google.apphosting.client.serviceapp.RpcHandler;
import com.google.apphosting.datastore.DatastoreV4;
import com.google.apphosting.datastore.EntityV4;

/**
 * Handles the Commit operation.
 */
class CommitHandler
    extends DatastoreRpcHandler<DatastoreService.CommitRequest, DatastoreService.CommitResponse> {

  /**
   * Spec for the intern "datastore_v4" Commit method, read with the intern response parser.
   */
  @VisibleForTesting
  static final InternDatastoreRpcService.RpcSpec<DatastoreV4.CommitResponse> INTERN_RPC_SPEC =
      InternDatastoreRpcService.createRpcSpec(
          "datastore_v4", "Commit", DatastoreV4.CommitResponse.PARSER);

  private final EntityV4Normalizer entityNormalizer;

  public CommitHandler(
      InternDatastoreRpcService internService, EntityV4Normalizer entityNormalizer) {
    super(internService);
    this.entityNormalizer = entityNormalizer;
  }

  @Override
  public Parser<DatastoreService.CommitRequest> getParser() {
    return DatastoreService.CommitRequest.PARSER;
  }

  @Override
  public Class<DatastoreService.CommitRequest> getRequestClass() {
    return DatastoreService.CommitRequest.class;
  }

  @Override
  public DatastoreService.CommitResponse call(
      RpcHandler.CallOptions options, DatastoreService.CommitRequest req) throws RpcException {
    DatastoreV4.CommitRequest.Builder internReq =
        DatastoreV4.CommitRequest.newBuilder();
    // A field that is unset on the api request stays unset on the intern request, so the intern
    // service sees it as absent.
    if (req.hasTransaction()) {
      internReq.setTransaction(req.getTransaction());
    }
    if (req.hasMode()) {
      // The mode is mapped by enum number, so the api and intern Mode enums must keep matching
      // numbers. A number with no intern value makes valueOf return null, and setMode rejects that
      // with a NullPointerException.
      internReq.setMode(
          DatastoreV4.CommitRequest.Mode.valueOf(
              req.getMode().getNumber()));
    }
    if (req.hasMutation()) {
      internReq.setMutation(normalizeMutation(req.getMutation()));
    }

    DatastoreV4.CommitResponse internRes =
        internService.call(INTERN_RPC_SPEC, internReq.build()).getResponse();

    DatastoreService.CommitResponse.Builder res = DatastoreService.CommitResponse.newBuilder();
    // If the intern reply has no mutation result, the api response leaves the mutation result
    // unset as well.
    if (internRes.hasMutationResult()) {
      res.getMutationResultBuilder()
          .setIndexUpdates(internRes.getMutationResult().getIndexUpdates())
          .addAllInsertAutoIdKey(internRes.getMutationResult().getInsertAutoIdKeyList());
    }
    return res.build();
  }

  /**
   * Builds a new intern mutation instead of editing the given one. Upsert, update, insert and
   * insertAutoId entities pass through the entity transform, delete keys pass through the key
   * transform, and each list keeps its order. Force is copied only when it is set.
   */
  private DatastoreV4.Mutation normalizeMutation(
      DatastoreV4.Mutation mutation) {
    DatastoreV4.Mutation.Builder internMutation =
        DatastoreV4.Mutation.newBuilder();
    Function<EntityV4.Entity, EntityV4.Entity> entityTransform =
        entityNormalizer.getEntityTransform();
    Function<EntityV4.Key, EntityV4.Key> keyTransform = entityNormalizer.getKeyTransform();
    // Lists.transform is lazy, so each entity is normalized as addAllUpsert copies it.
    internMutation.addAllUpsert(Lists.transform(mutation.getUpsertList(), entityTransform));
    internMutation.addAllUpdate(Lists.transform(mutation.getUpdateList(), entityTransform));
    internMutation.addAllInsert(Lists.transform(mutation.getInsertList(), entityTransform));
    internMutation.addAllInsertAutoId(
        Lists.transform(mutation.getInsertAutoIdList(), entityTransform));
    internMutation.addAllDelete(Lists.transform(mutation.getDeleteList(), keyTransform));
    if (mutation.hasForce()) {
      internMutation.setForce(mutation.getForce());
    }
    return internMutation.build();
  }

  /**
   * An error response carries only the header, with no mutation result.
   */
  @Override
  public DatastoreService.CommitResponse makeError(Codes.Code errorCode, String message) {
return DatastoreService.CommitResponse.newBuilder().setHeader(makeErrorHeader(errorCode, message)).build();
  }
}
