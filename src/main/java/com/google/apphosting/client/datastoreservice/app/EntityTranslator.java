package com.google.apphosting.client.datastoreservice.app;

import com.google.apphosting.datastore.EntityV4;
import com.google.apphosting.datastore.EntityV4.Entity;
import com.google.apphosting.datastore.EntityV4.Property;
import com.google.apphosting.datastore.EntityV4.Value;
import com.google.apphosting.datastore.EntityV4.ValueOrBuilder;

/**
 * Translation of Entities between different formats depending on how the values of a Property
 * are stored:
 *
 * <p>- In the older format a property has the deprecated_value field set (with the deprecated
 * multi flag set for list values); - In the newer format a property has the value field set,
 * holding list values as the value's list values.
 */
public class EntityTranslator {

  /**
   * Possible format for Entity to take depending on the usage of the previous Entities (before the
   * normalization) or the future one (after normalization).
   */
  public enum Format {
    V1BETA1, // Before normalization were introduced in the front-end.
    V1BETA2 // After normalization were introduced in the front-end.
  }

  /**
   * Shared instance; the translator has no fields, so one instance can serve every caller.
   */
  public static final EntityTranslator DEFAULT = new EntityTranslator();

  /**
   * Returns whether the entity is in the given format, judged by its first property. An entity
   * without properties is in every format.
   */
  public boolean isFormat(Format format, EntityV4.EntityOrBuilder entity) {
    if (entity.getPropertyCount() == 0) {
      return true;
    }
    switch(format) {
      case V1BETA1:
        // Only property 0 is inspected, so an entity whose properties mix both formats is judged
        // by the first one alone.
        if (!entity.getProperty(0).hasValue()) {
          return true;
        }
        break;
      case V1BETA2:
        if (entity.getProperty(0).hasValue()) {
          return true;
        }
        break;
      default:
        throw new IllegalArgumentException("Unknown format: " + format);
    }
    return false;
  }

  public Entity.Builder toFormat(Format format, Entity.Builder entityBuilder) {
    switch(format) {
      case V1BETA1:
        toV1Beta1Format(entityBuilder);
        break;
      case V1BETA2:
        toV1Beta2Format(entityBuilder);
        break;
      default:
        throw new IllegalArgumentException("Unknown format: " + format);
    }
    return entityBuilder;
  }

  private void toV1Beta2Format(Entity.Builder entityBuilder) {
    for (Property.Builder prop : entityBuilder.getPropertyBuilderList()) {
      toV1Beta2Format(prop);
    }
  }

  private boolean hasEntityWithProperties(ValueOrBuilder value) {
    return value.hasEntityValue() && value.getEntityValueOrBuilder().getPropertyCount() > 0;
  }

  private void toV1Beta2Format(Property.Builder prop) {
    if (prop.getDeprecatedMulti()) {
      Value.Builder value = prop.getValueBuilder();

      // Old elements are appended after any list values the value already holds.
      value.addAllListValue(prop.getDeprecatedValueList());
      for (int i = 0; i < value.getListValueCount(); i++) {
        ValueOrBuilder subValue = value.getListValueOrBuilder(i);

        // Nested entities without properties are skipped, since they have nothing to convert.
        if (hasEntityWithProperties(subValue)) {
          toV1Beta2Format(
              value.getListValueBuilder(i).getEntityValueBuilder());
        }
      }
    } else if (prop.getDeprecatedValueCount() > 0) {
      // Without the multi flag only the first deprecated value is kept; any others are dropped by
      // the clear below.
      prop.setValue(prop.getDeprecatedValue(0));
      if (hasEntityWithProperties(prop.getValueOrBuilder())) {
        toV1Beta2Format(prop.getValueBuilder().getEntityValueBuilder());
      }
    }
    // Runs on every path, so a property with no deprecated values ends with no deprecated fields
    // and an untouched value.
    prop.clearDeprecatedMulti().clearDeprecatedValue();
  }

  private void toV1Beta1Format(Entity.Builder entityBuilder) {
    for (Property.Builder prop : entityBuilder.getPropertyBuilderList()) {
      toV1Beta1Format(prop);
    }
  }

  private void toV1Beta1Format(Property.Builder prop) {
    // A non-empty list becomes one deprecated value per element. Any other value, including an
    // unset one (read as the default instance), becomes a single deprecated value.
    if (prop.getValueOrBuilder().getListValueCount() > 0) {
      prop.setDeprecatedMulti(true);
      prop.addAllDeprecatedValue(prop.getValueOrBuilder().getListValueList());
    } else {
      prop.addDeprecatedValue(prop.getValue());
    }
    prop.clearValue();
    for (int i = 0; i < prop.getDeprecatedValueCount(); i++) {
      ValueOrBuilder value = prop.getDeprecatedValueOrBuilder(i);

      if (hasEntityWithProperties(value)) {
        toV1Beta1Format(prop.getDeprecatedValueBuilder(i).getEntityValueBuilder());
      }
    }
  }

}
