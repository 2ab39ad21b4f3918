/*
 * Reads EntityV4's file descriptor once, when the class initializes, into a public static field
 * that other descriptor holders read.
 */
package com.google.apphosting.datastore;

import com.google.appengine.repackaged.com.google.protobuf.Descriptors.FileDescriptor;

/** Holds the descriptor of apphosting/datastore/entity_v4.proto for the descriptors that use it. */
public final class EntityV4InternalDescriptors {

  public static FileDescriptor descriptor = EntityV4.getDescriptor();
}
