// Stand-in for the intern datastore_v4 backend: the ApiProxy Delegate that a host installs. It keeps
// entities in memory, per dataset id and namespace in key order, and serves the datastore_v4
// methods that the service calls: BeginTransaction, Rollback, Commit, Lookup, AllocateIds, RunQuery
// and ContinueQuery (a GQL query only in the subset that parseGql reads).
package com.google.apphosting.datastore;

import com.google.appengine.repackaged.com.google.protobuf.ByteString;
import com.google.appengine.repackaged.com.google.protobuf.InvalidProtocolBufferException;
import com.google.appengine.repackaged.com.google.protobuf.TextFormat;
import com.google.apphosting.api.ApiProxy;
import com.google.apphosting.api.ApiProxy.ApiProxyException;
import com.google.apphosting.api.ApiProxy.ApplicationException;
import com.google.apphosting.datastore.DatastoreV4.AllocateIdsRequest;
import com.google.apphosting.datastore.DatastoreV4.AllocateIdsResponse;
import com.google.apphosting.datastore.DatastoreV4.BeginTransactionRequest;
import com.google.apphosting.datastore.DatastoreV4.BeginTransactionResponse;
import com.google.apphosting.datastore.DatastoreV4.CommitRequest;
import com.google.apphosting.datastore.DatastoreV4.CommitResponse;
import com.google.apphosting.datastore.DatastoreV4.CompositeFilter;
import com.google.apphosting.datastore.DatastoreV4.ContinueQueryRequest;
import com.google.apphosting.datastore.DatastoreV4.ContinueQueryResponse;
import com.google.apphosting.datastore.DatastoreV4.EntityResult;
import com.google.apphosting.datastore.DatastoreV4.Filter;
import com.google.apphosting.datastore.DatastoreV4.GqlQuery;
import com.google.apphosting.datastore.DatastoreV4.GqlQueryArg;
import com.google.apphosting.datastore.DatastoreV4.LookupRequest;
import com.google.apphosting.datastore.DatastoreV4.LookupResponse;
import com.google.apphosting.datastore.DatastoreV4.Mutation;
import com.google.apphosting.datastore.DatastoreV4.MutationResult;
import com.google.apphosting.datastore.DatastoreV4.PropertyFilter;
import com.google.apphosting.datastore.DatastoreV4.PropertyOrder;
import com.google.apphosting.datastore.DatastoreV4.Query;
import com.google.apphosting.datastore.DatastoreV4.QueryResultBatch;
import com.google.apphosting.datastore.DatastoreV4.QueryResultBatch.MoreResultsType;
import com.google.apphosting.datastore.DatastoreV4.ReadOptions;
import com.google.apphosting.datastore.DatastoreV4.RollbackRequest;
import com.google.apphosting.datastore.DatastoreV4.RollbackResponse;
import com.google.apphosting.datastore.DatastoreV4.RunQueryRequest;
import com.google.apphosting.datastore.DatastoreV4.RunQueryResponse;
import com.google.apphosting.datastore.EntityV4.Entity;
import com.google.apphosting.datastore.EntityV4.Key;
import com.google.apphosting.datastore.EntityV4.Property;
import com.google.apphosting.datastore.EntityV4.Value;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class InMemoryDatastoreV4 implements ApiProxy.Delegate {

  /** Most results that one query batch holds, whatever size the request suggests. */
  public static final int BATCH_SIZE = 10;

  private static final String KEY_PROPERTY = "__key__";

  /** Dataset id, namespace, then the path: kind, ids before names, a parent before its children. */
  static final Comparator<Key> KEY_ORDER =
      Comparator.comparing((Key key) -> key.getPartitionId().getDatasetId())
          .thenComparing(key -> key.getPartitionId().getNamespace())
          .thenComparing(Key::getPathElementList, InMemoryDatastoreV4::comparePaths);

  /** Values of different types in type order, values of one type by their value. */
  static final Comparator<Value> VALUE_ORDER =
      Comparator.comparingInt(InMemoryDatastoreV4::typeRank).thenComparing((a, b) -> {
        switch (typeRank(a)) {
          case 1:
            return Boolean.compare(a.getBooleanValue(), b.getBooleanValue());
          case 2:
            return Long.compare(a.getIntegerValue(), b.getIntegerValue());
          case 3:
            return Double.compare(a.getDoubleValue(), b.getDoubleValue());
          case 4:
            return a.getStringValue().compareTo(b.getStringValue());
          case 5:
            return ByteString.unsignedLexicographicalComparator()
                .compare(a.getBlobValue(), b.getBlobValue());
          case 6:
            return KEY_ORDER.compare(a.getKeyValue(), b.getKeyValue());
          default:
            return ByteString.unsignedLexicographicalComparator()
                .compare(a.toByteString(), b.toByteString());
        }
      });

  private static final Pattern GQL_TOKEN =
      Pattern.compile("\\s*('(?:[^']|'')*'|-?\\d+(?:\\.\\d+)?|@?\\w+|<=|>=|[=<>*,])");

  private NavigableMap<Key, Entity> entities = new TreeMap<>(KEY_ORDER);
  private final Map<String, Long> lastIds = new HashMap<>();
  private final Set<ByteString> transactions = new HashSet<>();
  private final Map<ByteString, QueryRun> queries = new HashMap<>();
  private long lastHandle;

  /** What is left of a query's results, for ContinueQuery. */
  private static final class QueryRun {
    final Query query;
    final List<Entity> results;
    final boolean moreAfterLimit;
    int skipped;
    int next;
    ByteString cursor;

    QueryRun(Query query, List<Entity> results, boolean moreAfterLimit, int skipped,
        ByteString cursor) {
      this.query = query;
      this.results = results;
      this.moreAfterLimit = moreAfterLimit;
      this.skipped = skipped;
      this.cursor = cursor;
    }
  }

  @Override
  public synchronized byte[] makeSyncCall(String packageName, String methodName, byte[] request) {
    if (!packageName.equals("datastore_v4")) {
      throw new ApiProxyException("No API package " + packageName);
    }
    try {
      switch (methodName) {
        case "BeginTransaction":
          BeginTransactionRequest.parseFrom(request);
          // Transactions in this stub are only handles that are checked for existence. Reads
          // inside one see the latest committed state, and Commit never fails on a conflict. Cloud
          // Datastore instead rejects a transactional commit when entities it read or wrote were
          // changed concurrently.
          ByteString transaction = newHandle();
          transactions.add(transaction);
          return BeginTransactionResponse.newBuilder().setTransaction(transaction).build()
              .toByteArray();
        case "Rollback":
          endTransaction(RollbackRequest.parseFrom(request).getTransaction());
          return RollbackResponse.getDefaultInstance().toByteArray();
        case "Commit":
          return commit(CommitRequest.parseFrom(request)).toByteArray();
        case "Lookup":
          return lookup(LookupRequest.parseFrom(request)).toByteArray();
        case "AllocateIds":
          AllocateIdsResponse.Builder allocated = AllocateIdsResponse.newBuilder();
          for (Key key : AllocateIdsRequest.parseFrom(request).getAllocateList()) {
            allocated.addAllocated(allocateId(key, entities));
          }
          return allocated.build().toByteArray();
        case "RunQuery":
          return runQuery(RunQueryRequest.parseFrom(request)).toByteArray();
        case "ContinueQuery":
          ByteString handle = ContinueQueryRequest.parseFrom(request).getQueryHandle();
          QueryRun run = queries.get(handle);
          if (run == null) {
            throw badRequest("Unknown query handle.");
          }
          return ContinueQueryResponse.newBuilder().setBatch(nextBatch(handle, run)).build()
              .toByteArray();
        default:
          throw new ApiProxyException("No method datastore_v4." + methodName);
      }
    } catch (InvalidProtocolBufferException e) {
      throw badRequest("Unparsable " + methodName + " request: " + e.getMessage());
    }
  }

  private static ApplicationException badRequest(String detail) {
    return new ApplicationException(DatastoreV4.Error.ErrorCode.BAD_REQUEST_VALUE, detail);
  }

  private ByteString newHandle() {
    return ByteString.copyFromUtf8(Long.toString(++lastHandle, 36));
  }

  private void endTransaction(ByteString transaction) {
    if (!transactions.remove(transaction)) {
      throw badRequest("Unknown or ended transaction.");
    }
  }

  private void checkReadOptions(ReadOptions readOptions) {
    if (readOptions.hasTransaction() && !transactions.contains(readOptions.getTransaction())) {
      throw badRequest("Unknown or ended transaction.");
    }
  }

  private static boolean isComplete(Key.PathElement element) {
    return element.hasId() || element.hasName();
  }

  private static Key checkComplete(Key key) {
    if (key.getPathElementCount() == 0 || !key.getPathElementList().stream()
        .allMatch(InMemoryDatastoreV4::isComplete)) {
      throw badRequest("Incomplete key: " + TextFormat.shortDebugString(key));
    }
    return key;
  }

  /** Gives an incomplete key a new id, unique within its dataset and unused in stored keys. */
  private Key allocateId(Key key, Map<Key, Entity> stored) {
    int last = key.getPathElementCount() - 1;
    if (last < 0 || isComplete(key.getPathElement(last))) {
      throw badRequest("Key is not incomplete: " + TextFormat.shortDebugString(key));
    }
    Key.Builder complete = key.toBuilder();
    do {
      complete.getPathElementBuilder(last)
          .setId(lastIds.merge(key.getPartitionId().getDatasetId(), 1L, Long::sum));
    } while (stored.containsKey(complete.build()));
    return complete.build();
  }

  /** One index update per property value. */
  private static int indexedValues(Entity entity) {
    int count = 0;
    if (entity != null) {
      for (Property property : entity.getPropertyList()) {
        count += Math.max(1, property.getValue().getListValueCount());
      }
    }
    return count;
  }

  /** Writes the entity; exists says whether it must exist already, null for either. */
  private static int write(Map<Key, Entity> into, Entity entity, Boolean exists) {
    Entity old = into.get(checkComplete(entity.getKey()));
    if (exists != null && exists != (old != null)) {
      throw badRequest((exists ? "No entity to update: " : "Entity already exists: ")
          + TextFormat.shortDebugString(entity.getKey()));
    }
    into.put(entity.getKey(), entity);
    return indexedValues(old) + indexedValues(entity);
  }

  /**
   * No limit applies here to the number of mutations in one commit or to the size of an entity,
   * whereas Cloud Datastore rejects commits that exceed its limits.
   */
  private CommitResponse commit(CommitRequest request) {
    if (request.getMode() == CommitRequest.Mode.TRANSACTIONAL) {
      endTransaction(request.getTransaction());
    }
    // Applied to a copy, which replaces the entities only when the whole mutation succeeds.
    NavigableMap<Key, Entity> next = new TreeMap<>(entities);
    Mutation mutation = request.getMutation();
    MutationResult.Builder result = MutationResult.newBuilder();
    int indexUpdates = 0;
    for (Entity entity : mutation.getUpsertList()) {
      indexUpdates += write(next, entity, null);
    }
    for (Entity entity : mutation.getUpdateList()) {
      indexUpdates += write(next, entity, true);
    }
    for (Entity entity : mutation.getInsertList()) {
      indexUpdates += write(next, entity, false);
    }
    for (Entity entity : mutation.getInsertAutoIdList()) {
      Key key = allocateId(entity.getKey(), next);
      result.addInsertAutoIdKey(key);
      indexUpdates += write(next, entity.toBuilder().setKey(key).build(), false);
    }
    for (Key key : mutation.getDeleteList()) {
      indexUpdates += indexedValues(next.remove(checkComplete(key)));
    }
    entities = next;
    return CommitResponse.newBuilder().setMutationResult(result.setIndexUpdates(indexUpdates))
        .build();
  }

  private LookupResponse lookup(LookupRequest request) {
    checkReadOptions(request.getReadOptions());
    LookupResponse.Builder response = LookupResponse.newBuilder();
    for (Key key : request.getKeyList()) {
      Entity found = entities.get(checkComplete(key));
      if (found != null) {
        response.addFound(EntityResult.newBuilder().setEntity(found));
      } else {
        // Every requested key comes back here as either found or missing, whereas Cloud Datastore
        // may also return some keys as deferred, for the caller to look up again.
        response.addMissing(EntityResult.newBuilder().setEntity(Entity.newBuilder().setKey(key)));
      }
    }
    return response.build();
  }

  private RunQueryResponse runQuery(RunQueryRequest request) {
    checkReadOptions(request.getReadOptions());
    Query query = request.hasGqlQuery() ? parseGql(request.getGqlQuery()) : request.getQuery();
    if (query.getKindCount() != 1) {
      throw badRequest("A query needs exactly one kind.");
    }
    // Cloud Datastore serves projection and group-by (distinct) queries, which this stub rejects
    // with a bad request.
    if (query.getProjectionCount() > 0 || query.getGroupByCount() > 0) {
      throw badRequest("Projection and group_by are not supported.");
    }
    String kind = query.getKind(0).getName();
    Comparator<Entity> order = order(query);
    Entity start = position(query.getStartCursor());
    Entity end = position(query.getEndCursor());
    List<Entity> matches = new ArrayList<>();
    // This scan needs no index and always sees the latest commit. Cloud Datastore answers queries
    // from indexes, fails a query that lacks a required composite index, and may return stale
    // results for queries without an ancestor filter, so a query that works here can fail or
    // differ there.
    for (Entity entity : entities.values()) {
      Key key = entity.getKey();
      if (key.getPartitionId().getDatasetId().equals(request.getPartitionId().getDatasetId())
          && key.getPartitionId().getNamespace().equals(request.getPartitionId().getNamespace())
          && key.getPathElement(key.getPathElementCount() - 1).getKind().equals(kind)
          && query.getOrderList().stream()
              .allMatch(o -> !values(entity, o.getProperty().getName()).isEmpty())
          && (!query.hasFilter() || matches(entity, query.getFilter()))
          && (start == null || order.compare(entity, start) > 0)
          && (end == null || order.compare(entity, end) <= 0)) {
        matches.add(entity);
      }
    }
    matches.sort(order);
    int skipped = Math.min(query.getOffset(), matches.size());
    int stop = query.hasLimit()
        ? Math.min(matches.size(), skipped + Math.max(0, query.getLimit())) : matches.size();
    QueryRun run = new QueryRun(query, matches.subList(skipped, stop), stop < matches.size(),
        skipped, skipped > 0 ? cursor(query, matches.get(skipped - 1)) : query.getStartCursor());
    ByteString handle = newHandle();
    QueryResultBatch batch = nextBatch(handle, run);
    RunQueryResponse.Builder response = RunQueryResponse.newBuilder().setBatch(batch);
    if (batch.getMoreResults() == MoreResultsType.NOT_FINISHED) {
      response.setQueryHandle(handle);
    }
    return response.build();
  }

  private QueryResultBatch nextBatch(ByteString handle, QueryRun run) {
    QueryResultBatch.Builder batch = QueryResultBatch.newBuilder()
        .setEntityResultType(EntityResult.ResultType.FULL)
        .setSkippedResults(run.skipped);
    run.skipped = 0;
    int to = Math.min(run.results.size(), run.next + BATCH_SIZE);
    for (Entity entity : run.results.subList(run.next, to)) {
      batch.addEntityResult(EntityResult.newBuilder().setEntity(entity));
    }
    if (to > run.next) {
      run.cursor = cursor(run.query, run.results.get(to - 1));
    }
    run.next = to;
    batch.setEndCursor(run.cursor);
    if (to < run.results.size()) {
      queries.put(handle, run);
      return batch.setMoreResults(MoreResultsType.NOT_FINISHED).build();
    }
    queries.remove(handle);
    return batch.setMoreResults(run.moreAfterLimit
        ? MoreResultsType.MORE_RESULTS_AFTER_LIMIT : MoreResultsType.NO_MORE_RESULTS).build();
  }

  /**
   * Values of mixed types sort here in a different order from Cloud Datastore, which places
   * integers before booleans and strings before doubles.
   */
  private static int typeRank(Value value) {
    return value.hasBooleanValue() ? 1 : value.hasIntegerValue() ? 2 : value.hasDoubleValue() ? 3
        : value.hasStringValue() ? 4 : value.hasBlobValue() ? 5 : value.hasKeyValue() ? 6
        : value.hasEntityValue() ? 7 : 0;
  }

  private static int comparePaths(List<Key.PathElement> a, List<Key.PathElement> b) {
    for (int i = 0; i < Math.min(a.size(), b.size()); i++) {
      Key.PathElement x = a.get(i);
      Key.PathElement y = b.get(i);
      int c = x.getKind().compareTo(y.getKind());
      if (c == 0) {
        c = Boolean.compare(x.hasName(), y.hasName());
      }
      if (c == 0) {
        c = x.hasName() ? x.getName().compareTo(y.getName()) : Long.compare(x.getId(), y.getId());
      }
      if (c != 0) {
        return c;
      }
    }
    return Integer.compare(a.size(), b.size());
  }

  /** The values of the named property, each element of a list on its own. */
  private static List<Value> values(Entity entity, String name) {
    List<Value> values = new ArrayList<>();
    if (name.equals(KEY_PROPERTY)) {
      values.add(Value.newBuilder().setKeyValue(entity.getKey()).build());
    }
    for (Property property : entity.getPropertyList()) {
      if (property.getName().equals(name) && property.hasValue()) {
        Value value = property.getValue();
        values.addAll(value.getListValueCount() > 0 ? value.getListValueList() : List.of(value));
      }
    }
    return values;
  }

  /** The value an entity sorts by: its least value ascending, its greatest descending. */
  private static Value sortValue(Entity entity, PropertyOrder order) {
    List<Value> values = values(entity, order.getProperty().getName());
    return order.getDirection() == PropertyOrder.Direction.DESCENDING
        ? Collections.max(values, VALUE_ORDER) : Collections.min(values, VALUE_ORDER);
  }

  /** The query's orders, then key order. */
  private static Comparator<Entity> order(Query query) {
    Comparator<Entity> order = (a, b) -> 0;
    for (PropertyOrder propertyOrder : query.getOrderList()) {
      Comparator<Entity> byValue = Comparator.comparing(
          entity -> sortValue(entity, propertyOrder), VALUE_ORDER);
      order = order.thenComparing(
          propertyOrder.getDirection() == PropertyOrder.Direction.DESCENDING
              ? byValue.reversed() : byValue);
    }
    return order.thenComparing(Entity::getKey, KEY_ORDER);
  }

  /** A cursor: the key and the sort values of the entity it stands after. */
  private static ByteString cursor(Query query, Entity entity) {
    Entity.Builder position = Entity.newBuilder().setKey(entity.getKey());
    for (PropertyOrder order : query.getOrderList()) {
      position.addPropertyBuilder().setName(order.getProperty().getName())
          .setValue(sortValue(entity, order));
    }
    return position.build().toByteString();
  }

  private static Entity position(ByteString cursor) {
    try {
      return cursor.isEmpty() ? null : Entity.parseFrom(cursor);
    } catch (InvalidProtocolBufferException e) {
      throw badRequest("Invalid cursor.");
    }
  }

  private static boolean matches(Entity entity, Filter filter) {
    for (Filter subFilter : filter.getCompositeFilter().getFilterList()) {
      if (!matches(entity, subFilter)) {
        return false;
      }
    }
    if (!filter.hasPropertyFilter()) {
      return true;
    }
    PropertyFilter propertyFilter = filter.getPropertyFilter();
    if (propertyFilter.getOperator() == PropertyFilter.Operator.HAS_ANCESTOR) {
      Key ancestor = propertyFilter.getValue().getKeyValue();
      Key key = entity.getKey();
      if (!propertyFilter.getProperty().getName().equals(KEY_PROPERTY)) {
        throw badRequest("HAS_ANCESTOR applies to __key__ only.");
      }
      return ancestor.getPathElementCount() <= key.getPathElementCount()
          && KEY_ORDER.compare(ancestor, key.toBuilder().clearPathElement()
              .addAllPathElement(key.getPathElementList()
                  .subList(0, ancestor.getPathElementCount())).build()) == 0;
    }
    for (Value value : values(entity, propertyFilter.getProperty().getName())) {
      int c = VALUE_ORDER.compare(value, propertyFilter.getValue());
      boolean match;
      switch (propertyFilter.getOperator()) {
        case LESS_THAN:
          match = c < 0;
          break;
        case LESS_THAN_OR_EQUAL:
          match = c <= 0;
          break;
        case GREATER_THAN:
          match = c > 0;
          break;
        case GREATER_THAN_OR_EQUAL:
          match = c >= 0;
          break;
        default:
          match = c == 0;
      }
      if (match) {
        return true;
      }
    }
    return false;
  }

  /**
   * Reads a GQL query of the subset {@code SELECT * FROM <kind> [WHERE <property> <op> <value>
   * [AND ...]] [ORDER BY <property> [ASC|DESC], ...] [LIMIT n] [OFFSET n]} as the same query. A
   * value is an argument, @name or @N, or a literal where the query allows them.
   */
  static Query parseGql(GqlQuery gql) {
    List<String> tokens = new ArrayList<>();
    Matcher matcher = GQL_TOKEN.matcher(gql.getQueryString());
    int at = 0;
    while (matcher.find(at) && matcher.start() == at) {
      tokens.add(matcher.group(1));
      at = matcher.end();
    }
    if (!gql.getQueryString().substring(at).isBlank()) {
      throw badRequest("Unsupported GQL at: " + gql.getQueryString().substring(at));
    }
    tokens.add("");
    Gql reader = new Gql(gql, tokens);
    reader.expect("SELECT");
    reader.expect("*");
    reader.expect("FROM");
    Query.Builder query = Query.newBuilder();
    query.addKindBuilder().setName(reader.name());
    if (reader.accept("WHERE")) {
      CompositeFilter.Builder and = CompositeFilter.newBuilder()
          .setOperator(CompositeFilter.Operator.AND);
      do {
        PropertyFilter.Builder condition = and.addFilterBuilder().getPropertyFilterBuilder();
        condition.getPropertyBuilder().setName(reader.name());
        condition.setOperator(reader.operator());
        condition.setValue(reader.value());
      } while (reader.accept("AND"));
      if (and.getFilterCount() == 1) {
        query.setFilter(and.getFilter(0));
      } else {
        query.getFilterBuilder().setCompositeFilter(and);
      }
    }
    if (reader.accept("ORDER")) {
      reader.expect("BY");
      do {
        PropertyOrder.Builder order = query.addOrderBuilder();
        order.getPropertyBuilder().setName(reader.name());
        if (reader.accept("DESC")) {
          order.setDirection(PropertyOrder.Direction.DESCENDING);
        } else {
          reader.accept("ASC");
        }
      } while (reader.accept(","));
    }
    if (reader.accept("LIMIT")) {
      query.setLimit(reader.number());
    }
    if (reader.accept("OFFSET")) {
      query.setOffset(reader.number());
    }
    reader.expect("");
    return query.build();
  }

  /** Reads the tokens of a GQL query, one by one. */
  private static final class Gql {
    final GqlQuery gql;
    final List<String> tokens;
    int next;

    Gql(GqlQuery gql, List<String> tokens) {
      this.gql = gql;
      this.tokens = tokens;
    }

    boolean accept(String token) {
      if (tokens.get(next).equalsIgnoreCase(token)) {
        next++;
        return true;
      }
      return false;
    }

    void expect(String token) {
      if (!accept(token)) {
        throw badRequest("Unsupported GQL: expected " + (token.isEmpty() ? "the end" : token)
            + " before " + String.join(" ", tokens.subList(next, tokens.size())));
      }
    }

    String name() {
      String token = tokens.get(next);
      if (!token.matches("[A-Za-z_]\\w*")) {
        expect("a name");
      }
      next++;
      return token;
    }

    int number() {
      String token = tokens.get(next);
      if (!token.matches("\\d+")) {
        expect("a number");
      }
      next++;
      return Integer.parseInt(token);
    }

    PropertyFilter.Operator operator() {
      String[] symbols = {"<", "<=", ">", ">=", "="};
      for (int i = 0; i < symbols.length; i++) {
        if (accept(symbols[i])) {
          return PropertyFilter.Operator.forNumber(i + 1);
        }
      }
      expect("HAS");
      expect("ANCESTOR");
      return PropertyFilter.Operator.HAS_ANCESTOR;
    }

    Value value() {
      String token = tokens.get(next++);
      if (token.matches("@\\d+")) {
        int index = Integer.parseInt(token.substring(1)) - 1;
        if (index >= 0 && index < gql.getNumberArgCount()
            && gql.getNumberArg(index).hasValue()) {
          return gql.getNumberArg(index).getValue();
        }
      } else if (token.startsWith("@")) {
        for (GqlQueryArg arg : gql.getNameArgList()) {
          if (arg.getName().equals(token.substring(1)) && arg.hasValue()) {
            return arg.getValue();
          }
        }
      } else if (gql.getAllowLiteral()) {
        Value.Builder literal = Value.newBuilder();
        if (token.startsWith("'")) {
          return literal.setStringValue(
              token.substring(1, token.length() - 1).replace("''", "'")).build();
        } else if (token.matches("-?\\d+")) {
          return literal.setIntegerValue(Long.parseLong(token)).build();
        } else if (token.matches("-?\\d+\\.\\d+")) {
          return literal.setDoubleValue(Double.parseDouble(token)).build();
        } else if (token.equalsIgnoreCase("true") || token.equalsIgnoreCase("false")) {
          return literal.setBooleanValue(Boolean.parseBoolean(token)).build();
        }
      }
      throw badRequest("Unsupported GQL value: " + token);
    }
  }
}
