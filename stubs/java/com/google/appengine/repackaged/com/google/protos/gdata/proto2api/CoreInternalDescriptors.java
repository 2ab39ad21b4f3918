// Stand-in for the gdata core descriptor holder: holds the descriptor of the stand-in
// gdata/rosy/proto/core.proto for the descriptors that use it.
package com.google.appengine.repackaged.com.google.protos.gdata.proto2api;

import com.google.appengine.repackaged.com.google.protobuf.Descriptors.FileDescriptor;

public final class CoreInternalDescriptors {

  public static FileDescriptor descriptor = Core.getDescriptor();
}
