/*
 * Allocates ids for a request's keys by normalizing them, splitting them into batches of at most
 * maxKeysPerBatch and sending one intern AllocateIds call per batch. The allocated keys from every
 * batch are joined, in batch order, into one api response. Every intern call is issued before any
 * response is read.
 */
package com.google.apphosting.client.datastoreservice.app;

import com.google.appengine.repackaged.com.google.common.annotations.VisibleForTesting;
import com.google.appengine.repackaged.com.google.common.collect.Lists;
import com.google.appengine.repackaged.com.google.net.util.error.Codes;
import com.google.appengine.repackaged.com.google.protobuf.Parser;
import com.google.apphosting.client.datastoreservice.proto.DatastoreService;
import com.google.apphosting.client.serviceapp.RpcException;
import com.google.apphosting.client.serviceapp.RpcHandler;
import com.google.apphosting.datastore.DatastoreV4;
import com.google.apphosting.datastore.EntityV4;

import java.util.List;

/**
 * Handles the AllocateIds operation by forwarding the keys to the intern
 * service in batches.
 */
class AllocateIdsHandler
    extends DatastoreRpcHandler<DatastoreService.AllocateIdsRequest, DatastoreService.AllocateIdsResponse> {

  /**
   * Spec for the intern "datastore_v4" AllocateIds method, read with the intern response parser;
   * one instance is shared by every handler.
   */
  @VisibleForTesting
  static final InternDatastoreRpcService.RpcSpec<DatastoreV4.AllocateIdsResponse> INTERN_RPC_SPEC =
      InternDatastoreRpcService.createRpcSpec(
          "datastore_v4", "AllocateIds", DatastoreV4.AllocateIdsResponse.PARSER);

  private final EntityV4Normalizer entityNormalizer;
  /**
   * Must be positive: with zero, the capacity division in call throws ArithmeticException.
   */
  private final int maxKeysPerBatch;

  public AllocateIdsHandler(
      InternDatastoreRpcService internService,
      EntityV4Normalizer entityNormalizer,
      int maxKeysPerBatch) {
    super(internService);
    this.entityNormalizer = entityNormalizer;
    this.maxKeysPerBatch = maxKeysPerBatch;
  }

  @Override
  public Parser<DatastoreService.AllocateIdsRequest> getParser() {
    return DatastoreService.AllocateIdsRequest.PARSER;
  }

  @Override
  public Class<DatastoreService.AllocateIdsRequest> getRequestClass() {
    return DatastoreService.AllocateIdsRequest.class;
  }

  @Override
  public DatastoreService.AllocateIdsResponse call(
      RpcHandler.CallOptions options, DatastoreService.AllocateIdsRequest req)
      throws RpcException {
    // The capacity is count / batch + 1. For example, 1200 keys with batches of 500 gives 3, which
    // covers the batches [0,500), [500,1000) and [1000,1200). An empty request issues no call and
    // returns an empty response.
    List<InternDatastoreRpcService.ResponseFutureWrapper<DatastoreV4.AllocateIdsResponse>> futures =
        Lists.newArrayListWithExpectedSize(req.getKeyCount() / maxKeysPerBatch + 1);
    // Issue one intern call per batch of at most maxKeysPerBatch keys.
    for (int fromIndex = 0; fromIndex < req.getKeyCount(); fromIndex += maxKeysPerBatch) {
      int toIndex = Math.min(req.getKeyCount(), fromIndex + maxKeysPerBatch);
      // Lists.transform returns a lazy view, so each key is normalized only when addAllAllocate
      // copies it into the intern request.
      List<EntityV4.Key> keys =
          Lists.transform(
              req.getKeyList().subList(fromIndex, toIndex), entityNormalizer.getKeyTransform());
      DatastoreV4.AllocateIdsRequest internReq =
          DatastoreV4.AllocateIdsRequest.newBuilder().addAllAllocate(keys).build();
      futures.add(internService.call(INTERN_RPC_SPEC, internReq));
    }

    DatastoreService.AllocateIdsResponse.Builder res =
        DatastoreService.AllocateIdsResponse.newBuilder();
    for (InternDatastoreRpcService.ResponseFutureWrapper<DatastoreV4.AllocateIdsResponse> future
        : futures) {
      // Responses are read in the order the batches were sent, so the keys are appended batch by
      // batch. If reading any batch throws, the exception leaves call and no partial response is
      // returned.
      res.addAllKey(future.getResponse().getAllocatedList());
    }
    return res.build();
  }

  @Override
  public DatastoreService.AllocateIdsResponse makeError(Codes.Code errorCode, String message) {
    return DatastoreService.AllocateIdsResponse.newBuilder()
        .setHeader(makeErrorHeader(errorCode, message))
        .build();
  }
}
