package com.google.apphosting.client.datastoreservice.app;

import com.google.appengine.repackaged.com.google.common.annotations.VisibleForTesting;
import com.google.appengine.repackaged.com.google.common.base.Function;
import com.google.appengine.repackaged.com.google.common.collect.Lists;
import com.google.appengine.repackaged.com.google.net.util.error.Codes.Code;
import com.google.appengine.repackaged.com.google.protobuf.CodedOutputStream;
import com.google.appengine.repackaged.com.google.protobuf.Parser;
import com.google.apphosting.client.datastoreservice.app.InternDatastoreRpcService.ResponseFutureWrapper;
import com.google.apphosting.client.datastoreservice.app.InternDatastoreRpcService.RpcSpec;
import com.google.apphosting.client.datastoreservice.proto.DatastoreService.LookupRequest;
import com.google.apphosting.client.datastoreservice.proto.DatastoreService.LookupResponse;
import com.google.apphosting.client.serviceapp.RpcException;
import com.google.apphosting.client.serviceapp.RpcHandler.CallOptions;
import com.google.apphosting.datastore.DatastoreV4;
import com.google.apphosting.datastore.DatastoreV4.EntityResult;
import com.google.apphosting.datastore.DatastoreV4.ReadOptions;
import com.google.apphosting.datastore.EntityV4.Key;

import java.util.List;

import javax.annotation.Nullable;

/**
 * Handler for {@code LookupRequest}, to translate the RPC over the Datastore service API into an Intern RPC
 * for datastore_v4 over the Api proxy.
 * The developer's request is broken down in smaller ones to the internal service when there are too
 * many keys to be looked up.
 */
class LookupHandler
    extends DatastoreRpcHandler<LookupRequest, LookupResponse> {

  /**
   * Maximum number of keys per intern request.
   */
  @VisibleForTesting
  static final int INTERN_MAX_KEYS_PER_REQUEST = 300;

  /**
   * Backend Lookup on the datastore_v4 package.
   */
  @VisibleForTesting
  static final RpcSpec<DatastoreV4.LookupResponse> INTERN_RPC_SPEC =
      InternDatastoreRpcService.createRpcSpec(
          "datastore_v4", "Lookup", DatastoreV4.LookupResponse.PARSER);

  private final EntityV4Normalizer entityNormalizer;
  private final Function<EntityResult, EntityResult> resultTransform;

  LookupHandler(
      InternDatastoreRpcService internService, EntityV4Normalizer entityNormalizer,
      Function<EntityResult, EntityResult> resultTransform) {
    super(internService);
    this.entityNormalizer = entityNormalizer;
    this.resultTransform = resultTransform;
  }

  @Override
  public Parser<LookupRequest> getParser() {
    return LookupRequest.PARSER;
  }

  @Override
  public Class<LookupRequest> getRequestClass() {
    return LookupRequest.class;
  }

  @Override
  public LookupResponse call(CallOptions callOptions, LookupRequest req)
      throws RpcException {

    // Normalize the keys.
    List<Key> keyList = Lists.newArrayListWithCapacity(req.getKeyCount());
    for (Key key : req.getKeyList()) {
      // Normalized keys keep the request order. Every key gets a dataset id before the size check.
      keyList.add(entityNormalizer.normalizeKey(key));
    }

    // Reserve room in the response for every key, in case it has to be returned as deferred.
    int remainingApiResponseBytes = callOptions.getMaxResponseBytes();
    for (Key key : keyList) {
      // Each key is charged its size as a deferred entry, so any key can still be deferred later.
      // Example: limit 1000 and 10 keys of 30 bytes each leave 700 bytes for entity data.
      remainingApiResponseBytes -= getMaxResponseBytes(key);
    }
    if (remainingApiResponseBytes < 0) {
      // Rejected before any backend call, because even an all-deferred response would not fit.
      throw new RpcException(Code.INVALID_ARGUMENT, "Too many keys for the response size limit.");
    }

    // Convert the developer request and submit a first Intern RPC.
    DatastoreV4.LookupRequest
        internReq = createInternRequest(req.getReadOptions(), keyList);
    // createInternRequest removed up to 300 keys from keyList. With 700 keys, 400 remain pending.
    ResponseFutureWrapper<DatastoreV4.LookupResponse> internRpc =
        internService.call(INTERN_RPC_SPEC, internReq);

    LookupResponse.Builder res = LookupResponse.newBuilder();

    do {
      DatastoreV4.LookupResponse internRes = internRpc.getResponse();
      // Keys the backend deferred go to the back of the pending list and are retried in a later
      // RPC.
      keyList.addAll(internRes.getDeferredList());

      // trigger the next RPC.
      if (keyList.isEmpty()) {
        internRpc = null;
      } else {
        internReq = createInternRequest(req.getReadOptions(), keyList);
        internRpc = internService.call(INTERN_RPC_SPEC, internReq);
      }

      // Missing results are added in full and are not charged against remainingApiResponseBytes.
      res.addAllMissing(Lists.transform(internRes.getMissingList(), resultTransform));

      // Add the found entities as long as they fit in the remaining response size.
      for (DatastoreV4.EntityResult found :
          Lists.transform(internRes.getFoundList(), resultTransform)) {
        // Size of the found result, less the room already reserved for its key.
        int nonKeyBytes =
            CodedOutputStream.computeMessageSize(LookupResponse.FOUND_FIELD_NUMBER, found)
                - getMaxResponseBytes(found.getEntity().getKey());

        // The key's deferred room is already reserved, so only the extra bytes are charged.
        // Example: a found result of 130 bytes whose key reserved 30 costs 100.
        if (nonKeyBytes <= remainingApiResponseBytes) {
          res.addFound(found);
          remainingApiResponseBytes -= nonKeyBytes;
        } else {
          // Response size limit reached: defer this entity and stop issuing further RPCs.
          if (internRpc != null) {
            // Keys of the request already in flight are returned as deferred too.
            res.addAllDeferred(internReq.getKeyList());
            // Ends the loop after this response, so keys still in keyList are never sent.
            internRpc = null;
          }
          // Uses the room reserved for this key at the start.
          res.addDeferred(found.getEntity().getKey());
        }
      }

    } while (internRpc != null);

    // Keys that were not looked up are returned as deferred.
    res.addAllDeferred(keyList);
    // Empty unless the loop stopped early.
    return res.build();
  }

  /**
   * Returns the number of bytes the key takes in the response when returned as a deferred key.
   */
  private int getMaxResponseBytes(Key key) {
    // computeMessageSize includes the field tag and length prefix, not only the key bytes.
    return CodedOutputStream.computeMessageSize(LookupResponse.DEFERRED_FIELD_NUMBER, key);
  }

  /**
   * Create an Intern Datastore Lookup request with the {@link ReadOptions} and up to
   * {@link #INTERN_MAX_KEYS_PER_REQUEST} keys, which are removed from {@code keyList}.
   *
   * @return the created intern {@link DatastoreV4.LookupRequest}.
   */
  private DatastoreV4.LookupRequest createInternRequest(@Nullable ReadOptions readOptions,
      List<Key> keyList) {
    DatastoreV4.LookupRequest.Builder req = DatastoreV4.LookupRequest.newBuilder();

    if (readOptions != null) {
      req.setReadOptions(readOptions);
    }
    // subList is a view, so clearing it removes those keys from keyList. At 300 keys or fewer, the
    // whole list is emptied.
    List<Key> limitedKeyList =
        keyList.size() <= INTERN_MAX_KEYS_PER_REQUEST ? keyList : keyList.subList(0,
            INTERN_MAX_KEYS_PER_REQUEST);
    req.addAllKey(limitedKeyList);
    limitedKeyList.clear(); // Remove the keys that are now in the request.
    return req.build();
  }

  @Override
  public LookupResponse makeError(Code errorCode, String message) {
    return LookupResponse.newBuilder().setHeader(makeErrorHeader(errorCode, message)).build();
  }
}
