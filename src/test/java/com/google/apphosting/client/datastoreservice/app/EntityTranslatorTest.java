/*
 * Round-trips an entity between V1BETA2 and V1BETA1 through EntityTranslator.DEFAULT and checks
 * how lists, nested entities and single values look in V1BETA1. The key, string and entity helpers
 * are shared with the other tests in this package.
 */
package com.google.apphosting.client.datastoreservice.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.apphosting.client.datastoreservice.app.EntityTranslator.Format;
import com.google.apphosting.datastore.EntityV4.Entity;
import com.google.apphosting.datastore.EntityV4.Key;
import com.google.apphosting.datastore.EntityV4.PartitionId;
import com.google.apphosting.datastore.EntityV4.Property;
import com.google.apphosting.datastore.EntityV4.Value;

import org.junit.Test;

public class EntityTranslatorTest {

  static Key key(String namespace, String kind, long id) {
    return Key.newBuilder()
        .setPartitionId(PartitionId.newBuilder().setNamespace(namespace))
        .addPathElement(Key.PathElement.newBuilder().setKind(kind).setId(id))
        .build();
  }

  static Value string(String s) {
    return Value.newBuilder().setStringValue(s).build();
  }

  static Entity entity(Key key, String name, Value value) {
    return Entity.newBuilder()
        .setKey(key)
        .addProperty(Property.newBuilder().setName(name).setValue(value))
        .build();
  }

  /** A V1BETA2 entity with a list holding a nested entity, and a nested entity property. */
  static Entity nestedV1Beta2(Key key) {
    // The same inner entity is used both as a list element and as the child property, so both
    // nesting paths get translated.
    Entity inner = entity(key, "tag", string("x"));
    return entity(key, "list", Value.newBuilder()
            .addListValue(string("a"))
            .addListValue(Value.newBuilder().setEntityValue(inner))
            .build()).toBuilder()
        .addProperty(Property.newBuilder().setName("child")
            .setValue(Value.newBuilder().setEntityValue(inner)))
        .build();
  }

  @Test
  public void roundTripsThroughV1Beta1() {
    EntityTranslator translator = EntityTranslator.DEFAULT;
    Entity v1beta2 = nestedV1Beta2(key("", "K", 1));

    // In V1BETA1 the two-element list becomes a multi property with two deprecated values, and the
    // nested entity's own property moves to deprecated values too.
    Entity v1beta1 = translator.toFormat(Format.V1BETA1, v1beta2.toBuilder()).build();
    Property list = v1beta1.getProperty(0);
    assertTrue(list.getDeprecatedMulti());
    assertEquals(2, list.getDeprecatedValueCount());
    assertEquals("x", list.getDeprecatedValue(1).getEntityValue().getProperty(0)
        .getDeprecatedValue(0).getStringValue());
    // A single entity value is not marked multi.
    assertFalse(v1beta1.getProperty(1).getDeprecatedMulti());
    // The formats are exclusive: each entity passes the check only for its own format.
    assertTrue(translator.isFormat(Format.V1BETA1, v1beta1));
    assertFalse(translator.isFormat(Format.V1BETA2, v1beta1));
    assertFalse(translator.isFormat(Format.V1BETA1, v1beta2));

    // Translating back yields an equal entity, so nothing is lost in V1BETA1.
    assertEquals(v1beta2, translator.toFormat(Format.V1BETA2, v1beta1.toBuilder()).build());
  }
}
