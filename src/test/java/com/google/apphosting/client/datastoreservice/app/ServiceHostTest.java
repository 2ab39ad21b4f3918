/*
 * Starts the HTTP host on a free port and calls the datastore handlers as a client would, posting
 * serialized protobuf requests to /datastore/<version>/<method> and parsing the response bodies.
 * It checks a commit, the entity read back in V1BETA1 and V1BETA2 form, a 404 for a method not
 * registered under a version, and a 400 whose response header carries the canonical error. The
 * server is stopped in finally so that a failing assertion does not leave the port bound.
 */
package com.google.apphosting.client.datastoreservice.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.appengine.repackaged.com.google.protobuf.ByteString;
import com.google.appengine.repackaged.com.google.protobuf.MessageLite;
import com.google.appengine.repackaged.com.google.protos.gdata.proto2api.Core;
import com.google.apphosting.client.datastoreservice.proto.DatastoreService;
import com.google.apphosting.client.serviceapp.ServiceHost;
import com.google.apphosting.datastore.DatastoreV4;
import com.google.apphosting.datastore.EntityV4.Key;
import com.google.apphosting.datastore.EntityV4.Property;
import com.sun.net.httpserver.HttpServer;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.Test;

/** The start, as a client calls it over HTTP. */
public class ServiceHostTest {

  private final HttpClient client = HttpClient.newHttpClient();

  /**
   * The server's real port is read from its address, since it was started on port 0.
   */
  private HttpResponse<byte[]> post(HttpServer server, String path, MessageLite request)
      throws Exception {
    return client.send(HttpRequest.newBuilder(
            URI.create("http://localhost:" + server.getAddress().getPort() + path))
        .header("Content-Type", "application/x-protobuf")
        .POST(HttpRequest.BodyPublishers.ofByteArray(request.toByteArray())).build(),
        HttpResponse.BodyHandlers.ofByteArray());
  }

  @Test
  public void servesTheRegisteredHandlersOverHttp() throws Exception {
    // Port 0 lets the system pick a free port; 1 << 20 is the response cap in bytes.
    HttpServer server = ServiceHost.start(0, "app", 1 << 20);
    try {
      Key key = DatastoreRpcServiceTest.key("H", 1);
      HttpResponse<byte[]> committed = post(server, "/datastore/v1/commit",
          DatastoreService.CommitRequest.newBuilder()
              .setMode(DatastoreService.CommitRequest.Mode.NON_TRANSACTIONAL)
              .setMutation(DatastoreV4.Mutation.newBuilder().addInsert(
                  EntityTranslatorTest.entity(key, "n", DatastoreRpcServiceTest.integer(7))))
              .build());
      assertEquals(200, committed.statusCode());
      assertEquals(1, DatastoreService.CommitResponse.parseFrom(committed.body())
          .getMutationResult().getIndexUpdates());

      DatastoreService.LookupRequest lookup =
          DatastoreService.LookupRequest.newBuilder().addKey(key).build();
      Property v1beta1 = DatastoreService.LookupResponse.parseFrom(
          post(server, "/datastore/v1beta1/lookup", lookup).body()).getFound(0).getEntity()
          .getProperty(0);
      // The v1beta1 path returns the value in the deprecated list and leaves value unset.
      assertEquals(7, v1beta1.getDeprecatedValue(0).getIntegerValue());
      assertFalse(v1beta1.hasValue());
      Property v1beta2 = DatastoreService.LookupResponse.parseFrom(
          post(server, "/datastore/v1beta2/lookup", lookup).body()).getFound(0).getEntity()
          .getProperty(0);
      assertEquals(7, v1beta2.getValue().getIntegerValue());

      // A method not registered under the requested version answers 404.
      assertEquals(404, post(server, "/datastore/v1/blindWrite",
          DatastoreService.BlindWriteRequest.getDefaultInstance()).statusCode());

      // A transaction handle the backend never issued fails with 400.
      HttpResponse<byte[]> rolledBack = post(server, "/datastore/v1/rollback",
          DatastoreService.RollbackRequest.newBuilder()
              .setTransaction(ByteString.copyFromUtf8("unknown")).build());
      assertEquals(400, rolledBack.statusCode());
      // A failed call still answers with the method's response type; the error sits in its header.
      Core.ErrorProto error = DatastoreService.RollbackResponse.parseFrom(rolledBack.body())
          .getHeader().getErrors().getError(0);
      // The domain names the code enum, and the code arrives as the enum constant's name.
      assertEquals("util.error.Code", error.getDomain());
      assertEquals("INVALID_ARGUMENT", error.getCode());
      assertTrue(error.getExternalErrorMessage().contains("transaction"));
    } finally {
      // stop(0) closes the server without waiting for open exchanges.
      server.stop(0);
    }
  }
}
