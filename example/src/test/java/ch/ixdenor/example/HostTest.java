package ch.ixdenor.example;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;

/** Starts an example host on a free port for the test class, and calls it over HTTP. */
abstract class HostTest {
  static ExampleHost host;
  private static final HttpClient HTTP = HttpClient.newHttpClient();

  @BeforeAll
  static void startHost() throws Exception {
    host = ExampleHost.start(0);
  }

  @AfterAll
  static void stopHost() throws Exception {
    host.stop();
  }

  /** Calls the host as the user (none if null); a body starting with { is sent as JSON, else as a form. */
  static HttpResponse<String> call(String method, String path, String user, String body) throws Exception {
    String url = "http://127.0.0.1:" + host.getPort() + path
        + (user == null ? "" : (path.contains("?") ? "&" : "?") + "os_username=" + user);
    HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url)).header("Accept", "application/json");
    if (body != null) {
      request.header("Content-Type", body.startsWith("{") ? "application/json" : "application/x-www-form-urlencoded");
    }
    request.method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
    return HTTP.send(request.build(), HttpResponse.BodyHandlers.ofString());
  }

  static HttpResponse<String> get(String path, String user) throws Exception {
    return call("GET", path, user, null);
  }

  static JsonElement json(HttpResponse<String> response) {
    return JsonParser.parseString(response.body());
  }
}
