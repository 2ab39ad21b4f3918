// Stand-in for the serviceapp host's registry: keeps each handler under its service, version and
// method, so that the host finds the one a call names.
package com.google.apphosting.client.serviceapp;

import java.util.HashMap;
import java.util.Map;

public class ServiceRegistry {

  private final Map<String, RpcHandler<?, ?>> handlers = new HashMap<>();

  public void registerHandler(
      String service, String version, String method, RpcHandler<?, ?> handler) {
    handlers.put(service + "/" + version + "/" + method, handler);
  }

  /** The handler registered for the call, or null. */
  public RpcHandler<?, ?> getHandler(String service, String version, String method) {
    return handlers.get(service + "/" + version + "/" + method);
  }
}
