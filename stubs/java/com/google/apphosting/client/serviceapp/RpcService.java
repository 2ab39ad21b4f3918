// Stand-in for the serviceapp host's service type: what a host calls on a hosted service.
package com.google.apphosting.client.serviceapp;

public interface RpcService {

  /** Registers the service's handlers, one per version and method. */
  void registerService(ServiceRegistry registry);

  ProtoJsonConverter getProtoJsonConverter();
}
