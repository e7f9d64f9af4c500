/*
 * Tests two JsonUtils helpers. One flattens a parsed JSON object into a map of strings; the other
 * fetches JSON over HTTP from a throwaway local server that records the Authorization header of
 * each request it gets.
 */
package ch.ixdenor.commons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class JsonUtilsTest {

  @Test
  void flattensObjectsAndArraysUnderTheirParentKeyAndSkipsNulls() {
    // The input covers a string, a null, a number, an object nested two levels deep and an array
    // of two strings.
    String json = "{\"a\":\"x\",\"n\":null,\"num\":3,\"o\":{\"b\":{\"c\":\"y\"}},\"tags\":[\"t0\",\"t1\"]}";
    // The expected map sets the rules. The null entry is dropped and the number becomes the text
    // "3". The innermost nested key is joined to its parent key with a capital letter, so b.c
    // becomes bC and the outer key o does not appear. Each array element gets its index appended
    // to the array's key.
    assertEquals(Map.of("a", "x", "num", "3", "bC", "y", "tags0", "t0", "tags1", "t1"),
        JsonUtils.parseJsonToMap(JsonParser.parseString(json).getAsJsonObject()));
  }

  @Test
  void fetchesJsonFromALocalServerWithAndWithoutBasicAuth() throws Exception {
    // Filled on the server's handler thread. String.valueOf turns a missing header into the text
    // "null", so that text marks a request sent without Authorization.
    List<String> authorizations = new ArrayList<>();
    // Port 0 lets the system pick a free port, and a backlog of 0 takes the system default.
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/data", exchange -> {
      authorizations.add(String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")));
      byte[] body = "{\"k\":\"v\"}".getBytes(StandardCharsets.UTF_8);
      exchange.sendResponseHeaders(200, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    server.start();
    try {
      String url = "http://127.0.0.1:" + server.getAddress().getPort();
      assertEquals("v", JsonUtils.getJsonFromUrl(url + "/data", "alice", "secret").get("k").getAsString());
      // With an empty password no Authorization header is sent, which the second recorded entry
      // shows.
      assertEquals("v", JsonUtils.getJsonFromUrl(url + "/data", "alice", "").get("k").getAsString());
      // The Basic scheme carries base64 of "user:password"; only the first request is expected to
      // send it.
      String basic = "Basic " + Base64.getEncoder().encodeToString("alice:secret".getBytes(StandardCharsets.UTF_8));
      assertEquals(List.of(basic, "null"), authorizations);
      // No context matches this path, so the server answers 404 and the helper is expected to
      // return null; null credentials are accepted as well.
      assertNull(JsonUtils.getJsonFromUrl(url + "/missing", null, null));
    } finally {
      // stop(0) shuts down at once, without waiting for open exchanges.
      server.stop(0);
    }
  }
}
