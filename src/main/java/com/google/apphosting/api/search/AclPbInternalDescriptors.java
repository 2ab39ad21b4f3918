/*
 * Reads AclPb's file descriptor once, when the class initializes, into a public static field that
 * other descriptor holders read.
 */
package com.google.apphosting.api.search;

import com.google.appengine.repackaged.com.google.protobuf.Descriptors.FileDescriptor;

/** Holds the descriptor of storage/onestore/v3/acl.proto for the descriptors that use it. */
public final class AclPbInternalDescriptors {

  public static FileDescriptor descriptor = AclPb.getDescriptor();
}
