package eu.garrobex.cloudlinker;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Map;

/**
 * One HttpClient is shared by all requests of this service.
 */
public class HttpService
{
  private final HttpClient httpClient = HttpClient.newHttpClient();

  // A request to the cloud's API: the response body for a 2xx answer, null otherwise
  public String performHttpRequest(String url, String method, String body, String organizationId, String apiKey)
  {
    try
    {
      // Map.of throws on null values. The ids come from Configuration, which never returns null.
      Map<String, String> headers = Map.of("Content-Type", "application/json", "X-Organization-Id", organizationId, "X-Api-Key", apiKey);
      ClientHttpResponse response = performClientHttpRequest(url, method, headers, body);
      // A 2xx answer with no body returns "", so null only signals failure.
      if (response.statusCode / 100 == 2)
        return response.body;

      System.err.println(method + " " + url + " answered " + response.statusCode + ": " + response.body);
    }
    catch (Exception e)
    {
      System.err.println(method + " " + url + " failed: " + e);
    }
    return null;
  }

  // A request of an HTTP job: status code and body whatever the status; throws when the target cannot be reached
  public ClientHttpResponse performClientHttpRequest(String url, String method, Map<String, String> headers, String body) throws IOException, InterruptedException
  {
    // A malformed URL or a scheme other than http or https throws IllegalArgumentException,
    // unchecked, despite the declared exceptions.
    HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url))
      .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
    // The JDK client refuses restricted headers such as Host or Content-Length with
    // IllegalArgumentException.
    headers.forEach(request::header);

    // No timeout is set, so send waits as long as the target holds the connection open.
    HttpResponse<String> response = httpClient.send(request.build(), HttpResponse.BodyHandlers.ofString());
    return new ClientHttpResponse(response.statusCode(), response.body());
  }
}
