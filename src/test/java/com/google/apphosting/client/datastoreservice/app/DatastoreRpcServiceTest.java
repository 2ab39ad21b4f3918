/*
 * Drives each datastore job through the handlers that DatastoreRpcService registers in a
 * ServiceRegistry, with a fresh InMemoryDatastoreV4 installed as the ApiProxy delegate before
 * every test. Requests are built as protobufs and passed to call, which looks the handler up by
 * service "datastore", version and method and hands it a response size cap; the tests then check
 * the responses or the canonical code of the RpcException. Keys made with key carry no partition,
 * so results are compared against appKey, which adds dataset "app", the dataset the service was
 * registered for. All stored data lives in the in-memory backend, so no test sees another's
 * entities.
 */
package com.google.apphosting.client.datastoreservice.app;

import static com.google.apphosting.client.datastoreservice.app.EntityTranslatorTest.entity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.google.appengine.repackaged.com.google.net.util.error.Codes.Code;
import com.google.appengine.repackaged.com.google.protobuf.ByteString;
import com.google.appengine.repackaged.com.google.protobuf.CodedOutputStream;
import com.google.appengine.repackaged.com.google.protobuf.MessageLite;
import com.google.apphosting.api.ApiProxy;
import com.google.apphosting.client.datastoreservice.proto.DatastoreService;
import com.google.apphosting.client.serviceapp.RpcException;
import com.google.apphosting.client.serviceapp.RpcHandler;
import com.google.apphosting.client.serviceapp.ServiceRegistry;
import com.google.apphosting.datastore.DatastoreV4;
import com.google.apphosting.datastore.DatastoreV4.EntityResult;
import com.google.apphosting.datastore.DatastoreV4.QueryResultBatch;
import com.google.apphosting.datastore.DatastoreV4.QueryResultBatch.MoreResultsType;
import com.google.apphosting.datastore.EntityV4.Entity;
import com.google.apphosting.datastore.EntityV4.Key;
import com.google.apphosting.datastore.EntityV4.PartitionId;
import com.google.apphosting.datastore.EntityV4.Property;
import com.google.apphosting.datastore.EntityV4.Value;
import com.google.apphosting.datastore.InMemoryDatastoreV4;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;

/** Each job through the registered handlers, with the in-memory backend as the delegate. */
public class DatastoreRpcServiceTest {

  /**
   * 1 << 20 is 1,048,576 bytes, the response cap for every call that is not testing the size
   * limit.
   */
  private static final int MAX_BYTES = 1 << 20;

  /**
   * JUnit creates a new instance for each test method, so each test gets its own empty registry.
   */
  private final ServiceRegistry registry = new ServiceRegistry();

  @Before
  public void setUp() {
    // The delegate is global state; internFailuresMapToCanonicalCodes leaves a throwing delegate
    // installed, so resetting it here is what keeps later tests working.
    ApiProxy.setDelegate(new InMemoryDatastoreV4());
    // The service is registered for dataset "app", which is why keys come back with dataset id
    // "app".
    new DatastoreRpcService("app").registerService(registry);
  }

  /**
   * The registry gives handlers without their types, so the caller's S picks the response type; a
   * wrong S fails only as a ClassCastException where the result is used.
   */
  @SuppressWarnings("unchecked")
  private <S extends MessageLite> S call(String version, String method, MessageLite request,
      int maxResponseBytes) throws RpcException {
    // For a version and method with no handler, getHandler gives null (see
    // blindWriteOnlyUnderV1Beta1), so the next line throws NullPointerException rather than
    // RpcException.
    RpcHandler<MessageLite, S> handler =
        (RpcHandler<MessageLite, S>) registry.getHandler("datastore", version, method);
    // The cap travels in CallOptions, and the handler measures its response against it.
    return handler.call(new RpcHandler.CallOptions(maxResponseBytes), request);
  }

  private <S extends MessageLite> S call(String method, MessageLite request) throws RpcException {
    return call("v1", method, request, MAX_BYTES);
  }

  /**
   * Fails the test if the call succeeds, and otherwise returns the exception so the caller can
   * check its code and message.
   */
  private RpcException failure(String method, MessageLite request) {
    return assertThrows(RpcException.class, () -> call(method, request));
  }

  /**
   * One path element with kind and id and no partition, as a client would send it.
   */
  static Key key(String kind, long id) {
    Key.Builder key = Key.newBuilder();
    key.addPathElementBuilder().setKind(kind).setId(id);
    return key.build();
  }

  /**
   * The form a key takes after the service fills in the dataset, used to compare returned entities
   * and keys.
   */
  static Key appKey(String kind, long id) {
    return key(kind, id).toBuilder().setPartitionId(PartitionId.newBuilder().setDatasetId("app"))
        .build();
  }

  static Value integer(long n) {
    return Value.newBuilder().setIntegerValue(n).build();
  }

  private DatastoreService.CommitResponse commit(DatastoreV4.Mutation.Builder mutation)
      throws RpcException {
    return call("commit", DatastoreService.CommitRequest.newBuilder()
        .setMode(DatastoreService.CommitRequest.Mode.NON_TRANSACTIONAL)
        .setMutation(mutation).build());
  }

  /**
   * Version and byte cap vary here because lookup changes both entity format and how many results
   * fit.
   */
  private DatastoreService.LookupResponse lookup(String version, int maxBytes, Key... keys)
      throws RpcException {
    return call(version, "lookup",
        DatastoreService.LookupRequest.newBuilder().addAllKey(List.of(keys)).build(), maxBytes);
  }

  @Test
  public void allocateIdsCompletesManyKeysInOrder() throws RpcException {
    DatastoreService.AllocateIdsRequest.Builder request =
        DatastoreService.AllocateIdsRequest.newBuilder();
    // Each key gets its own kind so the response order can be matched to the request order.
    for (int i = 0; i < 1200; i++) {
      request.addKeyBuilder().addPathElementBuilder().setKind("K" + i);
    }
    DatastoreService.AllocateIdsResponse response = call("allocateIds", request.build());

    assertEquals(1200, response.getKeyCount());
    Set<Long> ids = new HashSet<>();
    for (int i = 0; i < 1200; i++) {
      Key key = response.getKey(i);
      assertEquals("app", key.getPartitionId().getDatasetId());
      assertEquals("K" + i, key.getPathElement(0).getKind());
      // HashSet.add returns false for a value already present, so this asserts that all 1200 ids
      // differ.
      assertTrue(ids.add(key.getPathElement(0).getId()));
    }
    // key("K", 1) already has an id, so asking to allocate for it is rejected.
    assertEquals(Code.INVALID_ARGUMENT, failure("allocateIds",
        DatastoreService.AllocateIdsRequest.newBuilder().addKey(key("K", 1)).build()).getCode());
  }

  /**
   * The explicit type argument is needed because S cannot be inferred through the chained
   * getTransaction call.
   */
  private ByteString begin() throws RpcException {
    return this.<DatastoreService.BeginTransactionResponse>call("beginTransaction",
        DatastoreService.BeginTransactionRequest.getDefaultInstance()).getTransaction();
  }

  @Test
  public void transactionsCommitAndRollBack() throws RpcException {
    // Two open transactions at once; the first is committed and the second rolled back.
    ByteString first = begin();
    ByteString second = begin();

    call("commit", DatastoreService.CommitRequest.newBuilder().setTransaction(first)
        .setMutation(DatastoreV4.Mutation.newBuilder()
            .addInsert(entity(key("T", 1), "n", integer(1)))).build());
    call("rollback", DatastoreService.RollbackRequest.newBuilder().setTransaction(second).build());

    // A transaction that has been rolled back can no longer be committed.
    RpcException e = failure("commit",
        DatastoreService.CommitRequest.newBuilder().setTransaction(second).build());
    assertEquals(Code.INVALID_ARGUMENT, e.getCode());
    // The insert made in the first transaction is visible outside it after commit.
    assertEquals(1, lookup("v1", MAX_BYTES, key("T", 1)).getFoundCount());
    // A committed transaction handle is also rejected for reads.
    assertEquals(Code.INVALID_ARGUMENT, failure("lookup", DatastoreService.LookupRequest
        .newBuilder().addKey(key("T", 1)).setReadOptions(DatastoreV4.ReadOptions.newBuilder()
            .setTransaction(first)).build()).getCode());
  }

  @Test
  public void commitAppliesEachMutationAsAWhole() throws RpcException {
    // Kind without an id: an incomplete key, which only insertAutoId accepts.
    Key incomplete = Key.newBuilder().addPathElement(Key.PathElement.newBuilder().setKind("C"))
        .build();
    DatastoreV4.MutationResult inserted = commit(DatastoreV4.Mutation.newBuilder()
        .addInsert(entity(key("C", 1), "n", integer(1)))
        .addInsert(entity(key("C", 2), "n", integer(2)))
        .addInsertAutoId(entity(incomplete, "n", integer(3)))).getMutationResult();
    Key auto = inserted.getInsertAutoIdKey(0);
    assertTrue(auto.getPathElement(0).hasId());
    assertEquals(3, inserted.getIndexUpdates());

    // The upsert is sent in V1BETA1 form, so commit accepts entities in either format in the same
    // mutation.
    Entity v1beta1 = EntityTranslator.DEFAULT.toFormat(EntityTranslator.Format.V1BETA1,
        entity(key("C", 30), "n", integer(30)).toBuilder()).build();
    assertEquals(4, commit(DatastoreV4.Mutation.newBuilder()
        .addUpdate(entity(key("C", 1), "n", integer(10)))
        .addUpsert(v1beta1)
        .addDelete(key("C", 2))).getMutationResult().getIndexUpdates());

    // Found results follow request order among the found keys: C1, C30, then the auto-id key; C2
    // was deleted and comes back under missing.
    DatastoreService.LookupResponse read =
        lookup("v1beta2", MAX_BYTES, key("C", 1), key("C", 2), key("C", 30), auto);
    assertEquals(entity(appKey("C", 1), "n", integer(10)), read.getFound(0).getEntity());
    assertEquals(entity(appKey("C", 30), "n", integer(30)), read.getFound(1).getEntity());
    assertEquals(3, read.getFoundCount());
    // Missing entries hold only the key, already given the dataset id.
    assertEquals(appKey("C", 2), read.getMissing(0).getEntity().getKey());

    // Each mutation must fail as a whole: the first pairs a valid upsert with an update of C9,
    // which does not exist; the second inserts C1, which does; the third upserts an incomplete
    // key.
    for (DatastoreV4.Mutation.Builder bad : List.of(
        DatastoreV4.Mutation.newBuilder().addUpsert(entity(key("C", 4), "n", integer(4)))
            .addUpdate(entity(key("C", 9), "n", integer(9))),
        DatastoreV4.Mutation.newBuilder().addInsert(entity(key("C", 1), "n", integer(1))),
        DatastoreV4.Mutation.newBuilder().addUpsert(entity(incomplete, "n", integer(1))))) {
      assertEquals(Code.INVALID_ARGUMENT, assertThrows(RpcException.class, () -> commit(bad))
          .getCode());
    }
    // C4 is absent, so the valid upsert in the first failed mutation was not applied.
    assertEquals(0, lookup("v1", MAX_BYTES, key("C", 4)).getFoundCount());
  }

  @Test
  public void lookupSplitsDefersAndFormats() throws RpcException {
    // 350 keys, of which only the first ten are stored, each with a 100-character string.
    Key[] keys = new Key[350];
    DatastoreV4.Mutation.Builder mutation = DatastoreV4.Mutation.newBuilder();
    for (int i = 0; i < keys.length; i++) {
      keys[i] = appKey("L", i + 1);
      if (i < 10) {
        mutation.addInsert(entity(keys[i], "s",
            Value.newBuilder().setStringValue("x".repeat(100)).build()));
      }
    }
    commit(mutation);

    // Found and missing keep request order, so the first missing key is keys[10].
    DatastoreService.LookupResponse all = lookup("v1beta2", MAX_BYTES, keys);
    assertEquals(10, all.getFoundCount());
    assertEquals(340, all.getMissingCount());
    assertEquals(keys[10], all.getMissing(0).getEntity().getKey());
    assertTrue(all.getFound(0).getEntity().getProperty(0).hasValue());
    // V1BETA1 carries the property in the deprecated value list rather than in value.
    Property v1beta1 = lookup("v1beta1", MAX_BYTES, keys[0]).getFound(0).getEntity()
        .getProperty(0);
    assertFalse(v1beta1.hasValue());
    assertEquals(1, v1beta1.getDeprecatedValueCount());

    // Room for five keys as deferred, and for two found entities beyond their keys.
    int keyBytes = CodedOutputStream.computeMessageSize(
        DatastoreService.LookupResponse.DEFERRED_FIELD_NUMBER, keys[0]);
    // The found entities differ only in their key's id, which stays one byte for ids 1 to 10, so
    // this one size serves for each.
    int entityBytes = CodedOutputStream.computeMessageSize(
        DatastoreService.LookupResponse.FOUND_FIELD_NUMBER, all.getFound(0)) - keyBytes;
    // 2 × (keyBytes + entityBytes) for keys[0] and keys[1] found plus 3 × keyBytes for the rest
    // deferred adds up to exactly this cap, so two are found and three deferred.
    DatastoreService.LookupResponse limited =
        lookup("v1", 5 * keyBytes + 2 * entityBytes, keys[0], keys[1], keys[2], keys[3], keys[4]);
    assertEquals(2, limited.getFoundCount());
    assertEquals(List.of(keys[2], keys[3], keys[4]), limited.getDeferredList());

    // One byte less than five keys as deferred leaves no way to answer, and the whole lookup is
    // rejected.
    RpcException tooSmall = assertThrows(RpcException.class,
        () -> lookup("v1", 5 * keyBytes - 1, keys[0], keys[1], keys[2], keys[3], keys[4]));
    assertEquals(Code.INVALID_ARGUMENT, tooSmall.getCode());
    assertTrue(tooSmall.getMessage().startsWith("Too many keys"));
  }

  /**
   * Stores Q1 to Q25 with n one less than the id, so n runs 0 to 24, and returns a kind Q query
   * ordered by n ascending.
   */
  private DatastoreV4.Query.Builder insertQueryEntities() throws RpcException {
    DatastoreV4.Mutation.Builder mutation = DatastoreV4.Mutation.newBuilder();
    for (int n = 0; n < 25; n++) {
      mutation.addInsert(entity(key("Q", n + 1), "n", integer(n)));
    }
    commit(mutation);
    DatastoreV4.Query.Builder query = DatastoreV4.Query.newBuilder();
    query.addKindBuilder().setName("Q");
    query.addOrderBuilder().getPropertyBuilder().setName("n");
    return query;
  }

  private QueryResultBatch runQuery(String version, int maxBytes,
      DatastoreService.RunQueryRequest.Builder request) throws RpcException {
    return this.<DatastoreService.RunQueryResponse>call(version, "runQuery", request.build(),
        maxBytes).getBatch();
  }

  private QueryResultBatch runQuery(int maxBytes, DatastoreV4.Query.Builder query)
      throws RpcException {
    return runQuery("v1", maxBytes, DatastoreService.RunQueryRequest.newBuilder().setQuery(query));
  }

  private static DatastoreService.RunQueryRequest.Builder gql(String query, Value... args) {
    DatastoreV4.GqlQuery.Builder gql = DatastoreV4.GqlQuery.newBuilder().setQueryString(query);
    for (Value arg : args) {
      gql.addNumberArgBuilder().setValue(arg);
    }
    return DatastoreService.RunQueryRequest.newBuilder().setGqlQuery(gql);
  }

  /**
   * Reads the first property of each result from value or, in V1BETA1 form, from its first
   * deprecated value, so it works for every version.
   */
  private static List<Long> numbers(QueryResultBatch batch) {
    List<Long> numbers = new ArrayList<>();
    for (EntityResult result : batch.getEntityResultList()) {
      Property n = result.getEntity().getProperty(0);
      numbers.add((n.hasValue() ? n.getValue() : n.getDeprecatedValue(0)).getIntegerValue());
    }
    return numbers;
  }

  @Test
  public void runQueryJoinsBatchesUpToTheSizeLimit() throws RpcException {
    DatastoreV4.Query.Builder query = insertQueryEntities();
    QueryResultBatch all = runQuery(MAX_BYTES, query);
    assertEquals(25, all.getEntityResultCount());
    assertEquals(Long.valueOf(24), numbers(all).get(24));
    assertEquals(MoreResultsType.NO_MORE_RESULTS, all.getMoreResults());

    int resultBytes = CodedOutputStream.computeMessageSize(
        QueryResultBatch.ENTITY_RESULT_FIELD_NUMBER, all.getEntityResult(0));
    // With a cap of 15 results, one backend batch fits but a second would not, so the call stops
    // after BATCH_SIZE results with NOT_FINISHED; the following assertions show that batch is 10,
    // since the continuation starts at n = 10 and holds the other 15.
    QueryResultBatch first = runQuery(15 * resultBytes, query);
    assertEquals(InMemoryDatastoreV4.BATCH_SIZE, first.getEntityResultCount());
    assertEquals(MoreResultsType.NOT_FINISHED, first.getMoreResults());
    // setStartCursor changes the shared query builder, which is why the next query clears it
    // first.
    QueryResultBatch rest = runQuery(15 * resultBytes, query.setStartCursor(first.getEndCursor()));
    assertEquals(15, rest.getEntityResultCount());
    assertEquals(Long.valueOf(10), numbers(rest).get(0));
    assertEquals(MoreResultsType.NO_MORE_RESULTS, rest.getMoreResults());

    // Offset 3 and limit 4 give n 3 to 6, report 3 skipped, and MORE_RESULTS_AFTER_LIMIT because
    // 18 entities remain.
    QueryResultBatch page = runQuery("v1beta1", MAX_BYTES, DatastoreService.RunQueryRequest
        .newBuilder().setQuery(query.clearStartCursor().setOffset(3).setLimit(4)));
    assertEquals(List.of(3L, 4L, 5L, 6L), numbers(page));
    assertFalse(page.getEntityResult(0).getEntity().getProperty(0).hasValue());
    assertEquals(3, page.getSkippedResults());
    assertEquals(MoreResultsType.MORE_RESULTS_AFTER_LIMIT, page.getMoreResults());

    // The named argument @k is bound by name; key Q5 holds n = 4.
    DatastoreService.RunQueryRequest.Builder byKey = gql("SELECT * FROM Q WHERE __key__ = @k");
    byKey.getGqlQueryBuilder().addNameArgBuilder().setName("k")
        .setValue(Value.newBuilder().setKeyValue(key("Q", 5)));
    assertEquals(List.of(4L), numbers(runQuery("v1", MAX_BYTES, byKey)));
  }

  @Test
  public void queriesFilterOrderAndRejectWhatTheyCannotServe() throws RpcException {
    DatastoreV4.Query.Builder query = insertQueryEntities();
    // A kind C child of Q1 with n = 99, found only by the ancestor query below since the other
    // queries ask for kind Q.
    commit(DatastoreV4.Mutation.newBuilder().addInsert(entity(key("Q", 1).toBuilder()
        .addPathElement(Key.PathElement.newBuilder().setKind("C").setName("child")).build(),
        "n", integer(99))));
    // 5 <= n < 8 in descending order gives 7, 6, 5.
    assertEquals(List.of(7L, 6L, 5L), numbers(runQuery("v1", MAX_BYTES,
        gql("select * from Q where n >= @1 and n < @2 order by n desc", integer(5), integer(8)))));
    // 22 < n <= 24 gives 23 and 24, checking the strict and inclusive bounds the other way round.
    assertEquals(List.of(23L, 24L), numbers(runQuery("v1", MAX_BYTES,
        gql("SELECT * FROM Q WHERE n > @1 AND n <= @2", integer(22), integer(24)))));
    assertEquals(List.of(99L), numbers(runQuery("v1", MAX_BYTES,
        gql("SELECT * FROM C WHERE __key__ HAS ANCESTOR @1",
            Value.newBuilder().setKeyValue(key("Q", 1)).build()))));

    // clone keeps the shared query unchanged; the end cursor after the first three results stops
    // an unlimited query at n = 2.
    QueryResultBatch firstThree = runQuery(MAX_BYTES, query.clone().setLimit(3));
    assertEquals(List.of(0L, 1L, 2L),
        numbers(runQuery(MAX_BYTES, query.clone().setEndCursor(firstThree.getEndCursor()))));

    DatastoreV4.Query.Builder projection = query.clone();
    projection.addProjectionBuilder().getPropertyBuilder().setName("n");
    DatastoreService.RunQueryRequest.Builder literal = gql("SELECT * FROM Q WHERE n = 1");
    // Rejected: a projection query, the same projection written in GQL, and a GQL literal without
    // allowLiteral.
    for (DatastoreService.RunQueryRequest.Builder bad : List.of(
        DatastoreService.RunQueryRequest.newBuilder().setQuery(projection),
        gql("SELECT n FROM Q"),
        literal)) {
      assertEquals(Code.INVALID_ARGUMENT, assertThrows(RpcException.class,
          () -> runQuery("v1", MAX_BYTES, bad)).getCode());
    }
    // The same literal query is served once literals are allowed; the builder in the list is
    // reused.
    literal.getGqlQueryBuilder().setAllowLiteral(true);
    assertEquals(List.of(1L), numbers(runQuery("v1", MAX_BYTES, literal)));
  }

  @Test
  public void blindWriteOnlyUnderV1Beta1() throws RpcException {
    // blindWrite is registered only under v1beta1, so the other versions have no handler.
    assertNull(registry.getHandler("datastore", "v1", "blindWrite"));
    assertNull(registry.getHandler("datastore", "v1beta2", "blindWrite"));
    DatastoreService.BlindWriteResponse written = call("v1beta1", "blindWrite",
        DatastoreService.BlindWriteRequest.newBuilder().setMutation(DatastoreV4.Mutation
            .newBuilder().addUpsert(entity(key("B", 1), "n", integer(1)))).build(), MAX_BYTES);
    assertEquals(1, written.getMutationResult().getIndexUpdates());
    assertEquals(1, lookup("v1", MAX_BYTES, key("B", 1)).getFoundCount());
  }

  @Test
  public void internFailuresMapToCanonicalCodes() {
    // Each row holds the exception the backend throws, the canonical code expected, and the
    // message the RpcException should carry.
    Object[][] cases = {
      {new ApiProxy.ApplicationException(1, "bad"), Code.INVALID_ARGUMENT, "bad"},
      {new ApiProxy.ApplicationException(2, "busy"), Code.ABORTED, "busy"},
      {new ApiProxy.ApplicationException(3, "internal"), Code.INTERNAL, "internal"},
      {new ApiProxy.ApplicationException(4, "index"), Code.FAILED_PRECONDITION, "index"},
      {new ApiProxy.ApplicationException(5, "slow"), Code.DEADLINE_EXCEEDED, "slow"},
      {new ApiProxy.ApplicationException(6, "denied"), Code.PERMISSION_DENIED, "denied"},
      {new ApiProxy.ApplicationException(9, "off"), Code.UNAVAILABLE, "off"},
      {new ApiProxy.ApiDeadlineExceededException("late"), Code.DEADLINE_EXCEEDED, "late"},
      {new ApiProxy.RequestTooLargeException("big"), Code.INVALID_ARGUMENT, "big"},
      {new ApiProxy.CapabilityDisabledException("cap"), Code.UNAVAILABLE, "cap"},
      {new ApiProxy.OverQuotaException("quota"), Code.RESOURCE_EXHAUSTED, "quota"},
      {new ApiProxy.ApiProxyException("other"), Code.INTERNAL, "other"},
    };
    for (Object[] c : cases) {
      // A new delegate for each row, throwing that row's exception; the stub ApiProxy turns it
      // into a failed future.
      ApiProxy.setDelegate((packageName, methodName, request) -> {
        throw (RuntimeException) c[0];
      });
      // Rollback is used only as a call that reaches the backend; its empty transaction never gets
      // checked since the delegate throws first.
      RpcException e = failure("rollback",
          DatastoreService.RollbackRequest.newBuilder().setTransaction(ByteString.EMPTY).build());
      // The expected message labels the assertion so a failure names its row.
      assertEquals((String) c[2], c[1], e.getCode());
      // For ApplicationException the message is the detail alone, not the "ApplicationError: n:
      // detail" text the exception itself carries.
      assertEquals(c[2], e.getMessage());
    }
  }
}
