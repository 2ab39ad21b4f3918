package com.google.apphosting.client.datastoreservice.app;

import com.google.appengine.repackaged.com.google.common.base.Function;
import com.google.apphosting.client.datastoreservice.app.EntityTranslator.Format;
import com.google.apphosting.datastore.EntityV4.Entity;
import com.google.apphosting.datastore.EntityV4.EntityOrBuilder;
import com.google.apphosting.datastore.EntityV4.Key;
import com.google.apphosting.datastore.EntityV4.KeyOrBuilder;
import com.google.apphosting.datastore.EntityV4.PartitionId;
import com.google.apphosting.datastore.EntityV4.PropertyOrBuilder;
import com.google.apphosting.datastore.EntityV4.Value;
import com.google.apphosting.datastore.EntityV4.ValueOrBuilder;

import javax.annotation.Nullable;

/**
 * Fills in the default dataset id on partition ids and keys, and brings entities to V1BETA2 with
 * their nested keys normalized. Public methods return the same instance when nothing changes,
 * which callers rely on for identity comparisons.
 */
class EntityV4Normalizer {
  private static final Format INTERNAL_FORMAT = Format.V1BETA2;

  private final PartitionId defaultPartitionId;
  private final EntityTranslator translator;

  private final Function<Key, Key> keyTransform = new Function<Key, Key>() {
    @Override
    public Key apply(Key input) {
      return normalizeKey(input);
    }
  };

  private final Function<Entity, Entity> entityTransform = new Function<Entity, Entity>() {
    @Override
    public Entity apply(Entity input) {
      return normalizeEntity(input);
    }
  };

  public EntityV4Normalizer(String defaultDatasetId, EntityTranslator translator) {
    this(PartitionId.newBuilder().setDatasetId(defaultDatasetId).build(), translator);
  }

  private EntityV4Normalizer(PartitionId defaultPartitionId, EntityTranslator translator) {
    this.defaultPartitionId = defaultPartitionId;
    this.translator = translator;
  }

  /**
   * Construct and return a new {@link EntityV4Normalizer} with the specified <code>
   * newDefaultPartitionId</code>. Return this object if the <code>newDefaultPartitionId</code> is
   * equal to its current default partition id.
   */
  public EntityV4Normalizer overrideDefaultPartitionId(PartitionId newDefaultPartitionId) {
    // An equal partition id yields this same normalizer rather than a copy.
    if (newDefaultPartitionId.equals(defaultPartitionId)) {
      return this;
    }
    return new EntityV4Normalizer(newDefaultPartitionId, translator);
  }

  /**
   * Normalize the specified <code>partitionId</code> by filling in the default dataset id if it is
   * missing.
   *
   * @param partitionId is the partition id to normalize.
   * @return the normalized partition id to use.
   */
  public PartitionId normalizePartitionId(@Nullable PartitionId partitionId) {
    if (partitionId == null) {
      return defaultPartitionId;
    }
    // A partition id that has a dataset id is returned unchanged, whatever its other fields.
    if (partitionId.hasDatasetId()) {
      return partitionId;
    }
    // A fully empty partition id maps to the default one. Any other partition id without a dataset
    // id, for example one with only a namespace, keeps its fields and gets only the default
    // dataset id.
    if (partitionId.equals(PartitionId.getDefaultInstance())) {
      return defaultPartitionId;
    }
    PartitionId.Builder normalizedPartitionIdBuilder = partitionId.toBuilder();
    normalizedPartitionIdBuilder.setDatasetId(defaultPartitionId.getDatasetId());
    return normalizedPartitionIdBuilder.build();
  }

  private boolean isNormalKey(KeyOrBuilder key) {
    return key.hasPartitionId() && key.getPartitionId().hasDatasetId();

  }

  /**
   * Normalize the {@link Key} by normalizing its partition id if it has no dataset id.
   */
  public Key normalizeKey(Key key) {
    if (isNormalKey(key)) {
      return key;
    }

    Key.Builder normalizedKeyBuilder = key.toBuilder();
    // An unset partition id reads as the default instance here, so such keys receive the whole
    // default partition id.
    normalizedKeyBuilder.setPartitionId(normalizePartitionId(key.getPartitionId()));
    return normalizedKeyBuilder.build();
  }

  private boolean isNormalValue(ValueOrBuilder value, int remainingRecursionAllowed) {
    if (value.hasKeyValue()) {
      if (!isNormalKey(value.getKeyValue())) {
        return false;
      }
    } else if (value.hasEntityValue()) {
      if (!isNormalEntity(value.getEntityValue(), remainingRecursionAllowed)) {
        return false;
      }
    }
    // List values are checked even when the value also holds a key or an entity.
    for (ValueOrBuilder subValue : value.getListValueList()) {
      if (!isNormalValue(subValue, remainingRecursionAllowed)) {
        return false;
      }
    }
    return true;
  }

  private boolean isNormalEntity(EntityOrBuilder entity, int remainingRecursionAllowed) {
    if (remainingRecursionAllowed <= 0) {
      // Too deeply nested to check, treat it as needing normalization.
      return false;
    }
    // Depth budget: normalizeEntity passes 2, so the top entity and entities one level down are
    // fully checked. An entity nested two levels down reports false.
    remainingRecursionAllowed--;

    if (entity.hasKey()) {
      if (!isNormalKey(entity.getKey())) {
        return false;
      }
    }
    for (PropertyOrBuilder property : entity.getPropertyOrBuilderList()) {
      // Properties without the value field are not checked; normalizeEntity converts the format
      // before calling this.
      if (property.hasValue()) {
        if (!isNormalValue(property.getValueOrBuilder(), remainingRecursionAllowed)) {
          return false;
        }
      }
    }
    return true;
  }

  /**
   * Normalize the {@link Value} by normalizing the {@link Key} instances it holds directly, in its
   * entity value or in its list values. If no normalization is required, the same value is
   * returned.
   */
  public Value normalizeValue(Value value) {
    if (value.hasKeyValue()) {
      Key key = value.getKeyValue();
      Key normalizedKey = normalizeKey(key);
      // Identity works because normalizeKey returns its argument when no change is needed. A new
      // Value is built only on change.
      if (normalizedKey != key) {
        Value.Builder valueBuilder = value.toBuilder();
        valueBuilder.setKeyValue(normalizedKey);
        return valueBuilder.build();
      }
    } else if (value.hasEntityValue()) {
      Entity subEntity = value.getEntityValue();
      Entity normalizedSubEntity = normalizeEntity(subEntity);
      if (normalizedSubEntity != subEntity) {
        Value.Builder valueBuilder = value.toBuilder();
        valueBuilder.setEntityValue(normalizedSubEntity);
        return valueBuilder.build();
      }
    } else if (value.getListValueCount() > 0) {
      // Built lazily on the first changed element, so an unchanged list returns the original
      // value.
      Value.Builder valueBuilder = null;
      for (int index = 0; index < value.getListValueCount(); index++) {
        Value subValue = value.getListValue(index);
        Value normalizedSubValue = normalizeValue(subValue);
        if (subValue != normalizedSubValue) {
          if (valueBuilder == null) {
            valueBuilder = value.toBuilder();
          }
          valueBuilder.setListValue(index, normalizedSubValue);
        }
      }
      if (valueBuilder != null) {
        return valueBuilder.build();
      }
    }
    return value;
  }

  /**
   * Mutates and returns the given builder. Nested entities are normalized at any depth through
   * normalizeValue.
   */
  private Entity.Builder normalizeEntity(Entity.Builder entityBuilder) {
    if (entityBuilder.hasKey()) {
      entityBuilder.setKey(normalizeKey(entityBuilder.getKey()));
    }

    for (int propertyIndex = 0; propertyIndex < entityBuilder.getPropertyCount(); propertyIndex++) {
      PropertyOrBuilder property = entityBuilder.getPropertyOrBuilder(propertyIndex);
      if (property.hasValue()) {
        Value normalizedValue = normalizeValue(property.getValue());
        if (normalizedValue != property.getValue()) {
          entityBuilder.getPropertyBuilder(propertyIndex).setValue(normalizedValue);
        }
      }
    }
    return entityBuilder;
  }

  /**
   * Normalize the {@link Entity} by converting it to the internal format and normalizing the
   * {@link Key} instances it holds. If no normalization is required, the same entity is returned.
   */
  public Entity normalizeEntity(Entity entity) {
    if (!translator.isFormat(INTERNAL_FORMAT, entity)) {
      // A translated entity always goes through key normalization and is rebuilt, so a new
      // instance is returned.
      return normalizeEntity(translator.toFormat(INTERNAL_FORMAT, entity.toBuilder())).build();
    }
    // For example, entity → entity value → entity value is reported not normal and is rebuilt even
    // if all its keys have dataset ids.
    if (!isNormalEntity(entity, 2)) {
      return normalizeEntity(entity.toBuilder()).build();
    }
    return entity;
  }

  /**
   * Get a {@link Function} that normalizes a {@link Key}.
   */
  public Function<Key, Key> getKeyTransform() {
    return keyTransform;
  }

  /**
   * Get a {@link Function} that normalizes a {@link Entity}.
   */
  public Function<Entity, Entity> getEntityTransform() {
    return entityTransform;
  }
}
