/*
 * Checks the descriptor holder classes: each must hold the same file descriptor content as its
 * generated proto class, and each held file must link all its declared dependencies so that no
 * message or enum field type is left in a placeholder file.
 */
package com.google.apphosting.client.datastoreservice.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.google.appengine.repackaged.com.google.appengine.api.search.SearchServicePbInternalDescriptors;
import com.google.appengine.repackaged.com.google.protobuf.Descriptors.Descriptor;
import com.google.appengine.repackaged.com.google.protobuf.Descriptors.FieldDescriptor;
import com.google.appengine.repackaged.com.google.protobuf.Descriptors.FileDescriptor;
import com.google.apphosting.api.search.DocumentPbInternalDescriptors;
import com.google.apphosting.client.datastoreservice.proto.DatastoreService;
import com.google.apphosting.client.datastoreservice.proto.DatastoreServiceInternalDescriptors;
import com.google.apphosting.datastore.DatastoreV4;
import com.google.apphosting.datastore.DatastoreV4InternalDescriptors;

import org.junit.Test;

public class DescriptorsTest {

  @Test
  public void generatedFilesEqualTheGivenDescriptors() {
    // toProto compares the descriptors' content, not their identity.
    assertEquals(DatastoreV4InternalDescriptors.descriptor.toProto(),
        DatastoreV4.getDescriptor().toProto());
    assertEquals(DatastoreServiceInternalDescriptors.descriptor.toProto(),
        DatastoreService.getDescriptor().toProto());
  }

  @Test
  public void givenDescriptorsLinkWithEveryDependency() {
    for (FileDescriptor file : new FileDescriptor[] {
        DatastoreV4InternalDescriptors.descriptor,
        DatastoreServiceInternalDescriptors.descriptor,
        DocumentPbInternalDescriptors.descriptor,
        SearchServicePbInternalDescriptors.descriptor}) {
      // Declared dependencies against linked ones, labelled with the file name; a dependency that
      // was not found makes the counts differ.
      assertEquals(file.getName(), file.toProto().getDependencyCount(),
          file.getDependencies().size());
      for (Descriptor message : file.getMessageTypes()) {
        assertResolved(message);
      }
    }
  }

  private static void assertResolved(Descriptor message) {
    for (FieldDescriptor field : message.getFields()) {
      // Only message and enum fields have a type that lives in some file; other fields get "",
      // which never matches.
      String file = field.getType() == FieldDescriptor.Type.MESSAGE
          ? field.getMessageType().getFile().getName()
          : field.getType() == FieldDescriptor.Type.ENUM
              ? field.getEnumType().getFile().getName() : "";
      // Descriptors built while allowing unknown dependencies put unresolved types in files whose
      // names end in placeholder.proto.
      assertFalse(field.getFullName(), file.endsWith("placeholder.proto"));
    }
    // Recursion covers the fields of nested messages at every depth.
    for (Descriptor nested : message.getNestedTypes()) {
      assertResolved(nested);
    }
  }
}
