/*
 * Checks that EntityV4Normalizer, built for dataset "app", turns a V1BETA1 entity into V1BETA2
 * form with the dataset id set on its own key, on keys of nested entities and on key values, and
 * that it leaves keys alone that already carry a dataset id.
 */
package com.google.apphosting.client.datastoreservice.app;

import static com.google.apphosting.client.datastoreservice.app.EntityTranslatorTest.entity;
import static com.google.apphosting.client.datastoreservice.app.EntityTranslatorTest.key;
import static com.google.apphosting.client.datastoreservice.app.EntityTranslatorTest.nestedV1Beta2;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.google.apphosting.client.datastoreservice.app.EntityTranslator.Format;
import com.google.apphosting.datastore.EntityV4.Entity;
import com.google.apphosting.datastore.EntityV4.Key;
import com.google.apphosting.datastore.EntityV4.PartitionId;
import com.google.apphosting.datastore.EntityV4.Value;

import org.junit.Test;

public class EntityV4NormalizerTest {

  private final EntityV4Normalizer normalizer =
      new EntityV4Normalizer("app", EntityTranslator.DEFAULT);

  @Test
  public void v1Beta1EntityComesOutInternalWithDatasetIds() {
    Key bare = Key.newBuilder().addPathElement(Key.PathElement.newBuilder().setKind("K").setId(1))
        .build();
    // A third property, ref, holds the bare key as a value, so key values are normalized as well
    // as entity keys.
    Entity v1beta2 = nestedV1Beta2(bare).toBuilder()
        .addProperty(entity(bare, "ref", Value.newBuilder().setKeyValue(bare).build())
            .getProperty(0))
        .build();
    Entity v1beta1 =
        EntityTranslator.DEFAULT.toFormat(Format.V1BETA1, v1beta2.toBuilder()).build();

    Entity normalized = normalizer.normalizeEntity(v1beta1);

    Key full = bare.toBuilder().setPartitionId(PartitionId.newBuilder().setDatasetId("app"))
        .build();
    assertEquals(full, normalized.getKey());
    // The list's second element is the nested entity, whose key must be filled in too.
    assertEquals(full, normalized.getProperty(0).getValue().getListValue(1).getEntityValue()
        .getKey());
    assertEquals(full, normalized.getProperty(1).getValue().getEntityValue().getKey());
    assertEquals(full, normalized.getProperty(2).getValue().getKeyValue());
    // An entity already in normal form comes back as the same object, not a copy.
    assertSame(normalized, normalizer.normalizeEntity(normalized));
  }

  @Test
  public void partitionsKeepWhatTheyHave() {
    // A namespace already present is kept, and the dataset id is added beside it.
    assertEquals(PartitionId.newBuilder().setDatasetId("app").setNamespace("ns").build(),
        normalizer.normalizeKey(key("ns", "K", 1)).getPartitionId());
    Key given = key("", "K", 1).toBuilder()
        .setPartitionId(PartitionId.newBuilder().setDatasetId("other")).build();
    // A dataset id already present is kept even when it is not "app", and the key is returned as
    // the same object.
    assertSame(given, normalizer.normalizeKey(given));
  }
}
