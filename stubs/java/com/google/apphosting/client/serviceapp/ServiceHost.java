// Stand-in for the serviceapp host: installs the in-memory datastore_v4 backend as the ApiProxy
// delegate, creates and registers DatastoreRpcService, and serves each registered handler over HTTP
// on localhost as POST /{service}/{version}/{method} with a binary protobuf body.
package com.google.apphosting.client.serviceapp;

import com.google.appengine.repackaged.com.google.net.util.error.Codes.Code;
import com.google.appengine.repackaged.com.google.protobuf.InvalidProtocolBufferException;
import com.google.appengine.repackaged.com.google.protobuf.MessageLite;
import com.google.apphosting.api.ApiProxy;
import com.google.apphosting.client.datastoreservice.app.DatastoreRpcService;
import com.google.apphosting.datastore.InMemoryDatastoreV4;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public final class ServiceHost {

  private ServiceHost() {}

  /** Arguments: port (8080), default dataset id ("app"), max response bytes (1048576). */
  public static void main(String[] args) throws IOException {
    HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080,
        args.length > 1 ? args[1] : "app",
        args.length > 2 ? Integer.parseInt(args[2]) : 1 << 20);
    System.out.println("Serving on http://localhost:" + server.getAddress().getPort() + "/");
  }

  /** Starts the service on the loopback address; port 0 takes a free one. */
  public static HttpServer start(int port, String datasetId, int maxResponseBytes)
      throws IOException {
    ApiProxy.setDelegate(new InMemoryDatastoreV4());
    ServiceRegistry registry = new ServiceRegistry();
    new DatastoreRpcService(datasetId).registerService(registry);
    HttpServer server =
        HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/", exchange -> {
      String[] path = exchange.getRequestURI().getPath().split("/");
      RpcHandler<?, ?> handler =
          path.length == 4 ? registry.getHandler(path[1], path[2], path[3]) : null;
      if (handler == null) {
        send(exchange, 404, new byte[0]);
      } else {
        dispatch(exchange, handler, maxResponseBytes);
      }
    });
    server.start();
    return server;
  }

  private static <R extends MessageLite> void dispatch(
      HttpExchange exchange, RpcHandler<R, ?> handler, int maxResponseBytes) throws IOException {
    int status = 200;
    MessageLite response;
    try {
      response = handler.call(new RpcHandler.CallOptions(maxResponseBytes),
          handler.getParser().parseFrom(exchange.getRequestBody()));
    } catch (InvalidProtocolBufferException e) {
      status = 400;
      response = handler.makeError(Code.INVALID_ARGUMENT, "Unparsable request: " + e.getMessage());
    } catch (RpcException e) {
      status = httpStatus(e.getCode());
      response = handler.makeError(e.getCode(), e.getMessage());
    }
    send(exchange, status, response.toByteArray());
  }

  private static int httpStatus(Code code) {
    switch (code) {
      case INVALID_ARGUMENT:
      case FAILED_PRECONDITION:
        return 400;
      case PERMISSION_DENIED:
        return 403;
      case ABORTED:
        return 409;
      case RESOURCE_EXHAUSTED:
        return 429;
      case UNAVAILABLE:
        return 503;
      case DEADLINE_EXCEEDED:
        return 504;
      default:
        return 500;
    }
  }

  private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
    exchange.getResponseHeaders().set("Content-Type", "application/x-protobuf");
    exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
    exchange.getResponseBody().write(body);
    exchange.close();
  }
}
