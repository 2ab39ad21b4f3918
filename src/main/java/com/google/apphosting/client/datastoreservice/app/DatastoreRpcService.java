/*
 * Wires up the api datastore service. One intern service, one entity normalizer and one translator
 * are shared by every handler created here, and registerService registers those handlers under the
 * "datastore" service once per version name. The lookup and runQuery handlers also get a transform
 * that rewrites each returned entity into their version's format.
 */
package com.google.apphosting.client.datastoreservice.app;

import com.google.appengine.repackaged.com.google.common.base.Function;
import com.google.appengine.repackaged.com.google.common.collect.ImmutableMap;
import com.google.appengine.repackaged.com.google.protobuf.MessageLite;
import com.google.apphosting.client.serviceapp.ProtoJsonConverter;
import com.google.apphosting.client.serviceapp.RpcHandler;
import com.google.apphosting.client.serviceapp.RpcService;
import com.google.apphosting.client.serviceapp.ServiceRegistry;
import com.google.apphosting.datastore.DatastoreV4;
import com.google.apphosting.datastore.EntityV4;

import java.util.Map;

/**
 * This is a proxy service that converts an Api Datastore Service call into an
 * Intern Datastore Service call and converts the response from the intern
 * format to the api format.
 */
public class DatastoreRpcService implements RpcService {

  /** Maximum number of keys sent in one intern AllocateIds call. */
  private static final int MAX_KEYS_PER_BATCH = 500;

  /**
   * Shared by every handler built below, so all intern calls go through this one instance.
   */
  private final InternDatastoreRpcService internService;
  private final EntityV4Normalizer entityNormalizer;
  private final EntityTranslator entityTranslator;
  private final ProtoJsonConverter protoJsonConverter = null;
  /**
   * Holds exactly two entries, V1BETA1 and V1BETA2; any other format gets null from this map.
   */
  private final Map<EntityTranslator.Format, Function<DatastoreV4.EntityResult, DatastoreV4.EntityResult>> resultTransforms;

  /**
   * @param defaultDatasetId the default dataset id
   */
  public DatastoreRpcService(String defaultDatasetId) {
// The public path builds a new intern service of its own.
this(defaultDatasetId, new InternDatastoreRpcService());
  }

  /*
   * Package-private constructor taking an explicit intern service.
   */
  DatastoreRpcService(String defaultDatasetId, InternDatastoreRpcService internService) {
// The normalizer uses the given default dataset id with the default translator, and the result
// transforms use that same translator.
this(
        internService,
        new EntityV4Normalizer(defaultDatasetId, EntityTranslator.DEFAULT),
        EntityTranslator.DEFAULT);
  }

  private DatastoreRpcService(
      InternDatastoreRpcService internDatastoreRpcService,
      EntityV4Normalizer entityNormalizer,
      EntityTranslator entityTranslator) {
    this.internService = internDatastoreRpcService;
    this.entityNormalizer = entityNormalizer;
    this.entityTranslator = entityTranslator;
    // The transforms are built once, so every lookup and runQuery handler for a given format
    // shares the same function.
    this.resultTransforms =
        ImmutableMap.of(
            EntityTranslator.Format.V1BETA1,
            newResultTransform(EntityTranslator.Format.V1BETA1),
            EntityTranslator.Format.V1BETA2,
            newResultTransform(EntityTranslator.Format.V1BETA2));
  }

  @Override
  public ProtoJsonConverter getProtoJsonConverter() {
    return protoJsonConverter;
  }

  AllocateIdsHandler newAllocateIdsHandler(int maxKeysPerBatch) {
    return new AllocateIdsHandler(internService, entityNormalizer, maxKeysPerBatch);
  }

  BeginTransactionHandler newBeginTransactionHandler() {
    return new BeginTransactionHandler(internService);
  }

  CommitHandler newCommitHandler() {
    return new CommitHandler(internService, entityNormalizer);
  }

  RollbackHandler newRollbackHandler() {
    return new RollbackHandler(internService);
  }

  /**
   * outputFormat selects the result transform, and any format other than V1BETA1 or V1BETA2 yields
   * a null transform.
   */
  LookupHandler newLookupHandler(EntityTranslator.Format outputFormat) {
    return new LookupHandler(internService, entityNormalizer, resultTransforms.get(outputFormat));
  }

  RunQueryHandler newRunQueryHandler(EntityTranslator.Format outputFormat) {
    return new RunQueryHandler(internService, entityNormalizer, resultTransforms.get(outputFormat));
  }

  @Override
  public void registerService(ServiceRegistry registry) {
    String[] v1beta1 = {"v1beta1"};
    // "v1" is served by the same handlers as "v1beta2".
    String[] v1beta2 = {"v1", "v1beta2"};
    String[] all = {"v1", "v1beta1", "v1beta2"};

    // One commit handler serves commit on every version and also, through BlindWriteHandler,
    // serves blindWrite.
    CommitHandler commitHandler = newCommitHandler();

    // For example, allocateIds is registered three times, as datastore/v1, datastore/v1beta1 and
    // datastore/v1beta2, always with the same handler object.
    registerHandler(registry, all, "allocateIds", newAllocateIdsHandler(MAX_KEYS_PER_BATCH));
    registerHandler(registry, all, "beginTransaction", newBeginTransactionHandler());
    registerHandler(registry, all, "commit", commitHandler);
    registerHandler(registry, all, "rollback", newRollbackHandler());

    // Lookup and runQuery need one handler per output format, so v1beta1 gets separate instances
    // from v1beta2 and v1.
    registerHandler(registry, v1beta1, "lookup", newLookupHandler(EntityTranslator.Format.V1BETA1));
    registerHandler(registry, v1beta2, "lookup", newLookupHandler(EntityTranslator.Format.V1BETA2));

    registerHandler(registry, v1beta1, "runQuery", newRunQueryHandler(EntityTranslator.Format.V1BETA1));
    registerHandler(registry, v1beta2, "runQuery", newRunQueryHandler(EntityTranslator.Format.V1BETA2));

    // blindWrite is registered only under v1beta1.
    registerHandler(registry, v1beta1, "blindWrite", new BlindWriteHandler(commitHandler));
  }

  private <R extends MessageLite, S extends MessageLite> void registerHandler(
      ServiceRegistry registry,
      String[] versions,
      String methodName,
      RpcHandler<R, S> handler) {
    // Every version name in the array is registered with the same handler instance.
    for (String versionName : versions) {
      registry.registerHandler("datastore", versionName, methodName, handler);
    }
  }

  /**
   * Converts the entity only when isFormat reports that it is not already in the target format.
   * The result is a new EntityResult that holds only the entity, so no other field of the input
   * result is carried over.
   */
  Function<DatastoreV4.EntityResult, DatastoreV4.EntityResult> newResultTransform(
      final EntityTranslator.Format format) {
    return new Function<DatastoreV4.EntityResult, DatastoreV4.EntityResult>() {
      @Override
      public DatastoreV4.EntityResult apply(DatastoreV4.EntityResult input) {
EntityV4.Entity entity =
            entityTranslator.isFormat(format, input.getEntity())
                ? input.getEntity()
                : entityTranslator.toFormat(format, input.getEntity().toBuilder()).build();
        return DatastoreV4.EntityResult.newBuilder().setEntity(entity).build();
      }
    };
  }
}
