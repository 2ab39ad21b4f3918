/*
 * Serves a query by turning it into a datastore_v4 RunQuery request and then draining the query
 * with repeated ContinueQuery calls into a single response batch. toV4RunQueryRequest first
 * normalizes the partition id, then uses a normalizer that defaults to it for property filter
 * values and GQL argument values. In call, each loop pass starts the next ContinueQuery before
 * copying the current batch, so fetching overlaps processing. Each result goes through the
 * injected transform and is counted against the caller's response byte limit, and the call stops
 * early with NOT_FINISHED once that limit would be passed.
 */
package com.google.apphosting.client.datastoreservice.app;

import com.google.appengine.repackaged.com.google.common.base.Function;
import com.google.appengine.repackaged.com.google.common.collect.Lists;
import com.google.appengine.repackaged.com.google.net.util.error.Codes;
import com.google.appengine.repackaged.com.google.protobuf.CodedOutputStream;
import com.google.appengine.repackaged.com.google.protobuf.Parser;
import com.google.apphosting.client.datastoreservice.proto.DatastoreService;
import com.google.apphosting.client.serviceapp.RpcException;
import com.google.apphosting.client.serviceapp.RpcHandler;
import com.google.apphosting.datastore.DatastoreV4;

import java.util.List;

/**
 * RPC handler for the RunQuery API, backed by the datastore_v4 RunQuery and ContinueQuery rpcs.
 */
class RunQueryHandler
    extends DatastoreRpcHandler<DatastoreService.RunQueryRequest, DatastoreService.RunQueryResponse> {

  /**
   * Spec for the first rpc; its parser decodes the reply, which carries the first batch and the
   * query handle.
   */
  static final InternDatastoreRpcService.RpcSpec<DatastoreV4.RunQueryResponse> INTERN_RPC_SPEC =
      InternDatastoreRpcService.createRpcSpec(
          "datastore_v4", "RunQuery", DatastoreV4.RunQueryResponse.PARSER);

  /**
   * Spec for the follow-up rpcs that fetch later batches of the same query by its handle.
   */
  static final InternDatastoreRpcService.RpcSpec<DatastoreV4.ContinueQueryResponse>
      INTERN_CONTINUE_RPC_SPEC =
          InternDatastoreRpcService.createRpcSpec(
              "datastore_v4", "ContinueQuery", DatastoreV4.ContinueQueryResponse.PARSER);

  // Normalizes the partition id of the request; a copy with that partition id as default
  // normalizes the query filter and GQL query argument values.
  private final EntityV4Normalizer defaultEntityNormalizer;
  /**
   * Applied lazily to each intern result before its size is measured, so the byte limit counts
   * transformed results.
   */
  private final Function<DatastoreV4.EntityResult, DatastoreV4.EntityResult> resultTransform;

  public RunQueryHandler(
      InternDatastoreRpcService internService,
      EntityV4Normalizer defaultEntityNormalizer,
      Function<DatastoreV4.EntityResult, DatastoreV4.EntityResult> resultTransform) {
    super(internService);
    this.defaultEntityNormalizer = defaultEntityNormalizer;
    this.resultTransform = resultTransform;
  }

  @Override
  public Parser<DatastoreService.RunQueryRequest> getParser() {
    return DatastoreService.RunQueryRequest.PARSER;
  }

  @Override
  public Class<DatastoreService.RunQueryRequest> getRequestClass() {
    return DatastoreService.RunQueryRequest.class;
  }

  @Override
  public DatastoreService.RunQueryResponse call(RpcHandler.CallOptions options,
      DatastoreService.RunQueryRequest req) throws RpcException {
    DatastoreService.RunQueryResponse.Builder res = DatastoreService.RunQueryResponse.newBuilder();
    DatastoreV4.QueryResultBatch.Builder batch = res.getBatchBuilder();

    // The first reply is taken at once because its batch and query handle are needed before any
    // follow-up can start.
    DatastoreV4.RunQueryResponse initialInternResp =
        internService.call(INTERN_RPC_SPEC, toV4RunQueryRequest(req)).getResponse();

    DatastoreV4.QueryResultBatch internBatch = initialInternResp.getBatch();
    batch.setEntityResultType(internBatch.getEntityResultType());

    // Built once and reused for every follow-up rpc, since only the query handle identifies the
    // query.
    DatastoreV4.ContinueQueryRequest continueReq =
        DatastoreV4.ContinueQueryRequest.newBuilder()
            .setQueryHandle(initialInternResp.getQueryHandle()).build();

    InternDatastoreRpcService.ResponseFutureWrapper<DatastoreV4.ContinueQueryResponse> nextRpc =
        null;
    // Running total across all batches, so the byte limit applies to the whole response rather
    // than to each batch.
    int totalResultBytes = 0;
    do {
      // Initiate the rpc to get the next batch before processing the current batch.
      // This allows results from the next batch to be fetched in the background.
      if (internBatch.getMoreResults()
          == DatastoreV4.QueryResultBatch.MoreResultsType.NOT_FINISHED) {
        nextRpc = internService.call(INTERN_CONTINUE_RPC_SPEC, continueReq);
      } else {
        nextRpc = null;
      }

      List<DatastoreV4.EntityResult> results =
          Lists.newArrayListWithCapacity(internBatch.getEntityResultCount());
      for (DatastoreV4.EntityResult result :
          Lists.transform(internBatch.getEntityResultList(), resultTransform)) {
        // Size of the result as an entity_result field of the batch.
        int resultBytes = CodedOutputStream.computeMessageSize(
            DatastoreV4.QueryResultBatch.ENTITY_RESULT_FIELD_NUMBER, result);
        // The size is the encoded entity_result field, tag and length included; e.g. with a
        // 1000-byte limit and 900 bytes used, a 100-byte result still fits (1000 <= 1000), but a
        // 120-byte one ends the call.
        if (totalResultBytes + resultBytes <= options.getMaxResponseBytes()) {
          totalResultBytes += resultBytes;
          results.add(result);
        } else {
          // Return partial results if reached response limit.
          batch.setMoreResults(DatastoreV4.QueryResultBatch.MoreResultsType.NOT_FINISHED);
          return res.build();
        }
      }
      batch.addAllEntityResult(results);
      // Each batch overwrites the previous cursor, so the response ends with the cursor of the
      // last batch copied.
      batch.setEndCursor(internBatch.getEndCursor());
      if (internBatch.hasSkippedResults()) {
        // Skipped counts add up across batches; batches that skip 3 and then 2 give 5.
        batch.setSkippedResults(batch.getSkippedResults() + internBatch.getSkippedResults());
      }

      // A null nextRpc means the current batch reported something other than NOT_FINISHED, so its
      // value becomes the final more-results state.
      if (nextRpc == null) {
        batch.setMoreResults(internBatch.getMoreResults());
        break;
      }

      // Waits for the prefetched reply and makes its batch the current one for the next pass.
      internBatch = nextRpc.getResponse().getBatch();
    } while (true);
    return res.build();
  }

  @Override
  public DatastoreService.RunQueryResponse makeError(Codes.Code errorCode, String message) {
    return DatastoreService.RunQueryResponse.newBuilder()
        .setHeader(makeErrorHeader(errorCode, message)).build();
  }

  /**
   * Normalize Datastore values of query filter properties in place, recursing into composite
   * filters.
   */
  private void normalizeQueryFilter(EntityV4Normalizer entityNormalizer,
      DatastoreV4.Filter.Builder filter) {
    // Recursion reaches property filters at any nesting depth; the composite and property cases
    // are checked separately, not as alternatives.
    if (filter.hasCompositeFilter()) {
      for (DatastoreV4.Filter.Builder subFilter :
          filter.getCompositeFilterBuilder().getFilterBuilderList()) {
        normalizeQueryFilter(entityNormalizer, subFilter);
      }
    }
    if (filter.hasPropertyFilter()) {
      DatastoreV4.PropertyFilter.Builder propertyFilter = filter.getPropertyFilterBuilder();
      propertyFilter.setValue(entityNormalizer.normalizeValue(propertyFilter.getValue()));
    }
  }

  /**
   * A query without a filter is returned unchanged, which avoids copying it into a builder.
   */
  private DatastoreV4.Query normalizeQuery(EntityV4Normalizer entityNormalizer,
      DatastoreV4.Query query) {
    if (!query.hasFilter()) {
      return query;
    }
    DatastoreV4.Query.Builder normQuery = query.toBuilder();
    normalizeQueryFilter(entityNormalizer, normQuery.getFilterBuilder());
    return normQuery.build();
  }

  private void normalizeGqlQueryArg(EntityV4Normalizer entityNormalizer,
      DatastoreV4.GqlQueryArg.Builder gqlQueryArg) {
    if (gqlQueryArg.hasValue()) {
      gqlQueryArg.setValue(entityNormalizer.normalizeValue(gqlQueryArg.getValue()));
    }
  }

  private DatastoreV4.GqlQuery normalizeGqlQuery(EntityV4Normalizer entityNormalizer,
      DatastoreV4.GqlQuery gqlQuery) {
    // With no name or number arguments there is nothing to normalize, so the original message is
    // returned.
    if (gqlQuery.getNameArgCount() == 0 && gqlQuery.getNumberArgCount() == 0) {
      return gqlQuery;
    }
    DatastoreV4.GqlQuery.Builder normGqlQuery = gqlQuery.toBuilder();
    for (DatastoreV4.GqlQueryArg.Builder nameArg : normGqlQuery.getNameArgBuilderList()) {
      normalizeGqlQueryArg(entityNormalizer, nameArg);
    }
    for (DatastoreV4.GqlQueryArg.Builder numberArg : normGqlQuery.getNumberArgBuilderList()) {
      normalizeGqlQueryArg(entityNormalizer, numberArg);
    }
    return normGqlQuery.build();
  }

  /**
   * The query and the GQL query are each copied only if present, and both are normalized with the
   * same context normalizer.
   */
  DatastoreV4.RunQueryRequest toV4RunQueryRequest(DatastoreService.RunQueryRequest req) {
    DatastoreV4.RunQueryRequest.Builder reqV4 = DatastoreV4.RunQueryRequest.newBuilder();
    // Query values are normalized with the request's normalized partition id as default.
    reqV4.setPartitionId(defaultEntityNormalizer.normalizePartitionId(req.getPartitionId()));
    // Derived from the already normalized partition id, so query values default to the same
    // partition as the request itself.
    EntityV4Normalizer contextNormalizer =
        defaultEntityNormalizer.overrideDefaultPartitionId(reqV4.getPartitionId());

    if (req.hasQuery()) {
      reqV4.setQuery(normalizeQuery(contextNormalizer, req.getQuery()));
    }

    if (req.hasGqlQuery()) {
      reqV4.setGqlQuery(normalizeGqlQuery(contextNormalizer, req.getGqlQuery()));
    }

    // Ask for all entities in one batch.
    reqV4.setSuggestedBatchSize(Integer.MAX_VALUE);

    // Read options are passed through without normalization.
    if (req.hasReadOptions()) {
      reqV4.setReadOptions(req.getReadOptions());
    }

    return reqV4.build();
  }
}
