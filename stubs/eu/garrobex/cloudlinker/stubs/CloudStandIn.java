/*
 * STAND-IN for the Cloudlinker cloud (not the real service): its MQTT broker (an embedded Moquette) and its HTTP
 * API under /api/ (a JDK HttpServer), for one organization id and API key, with the jobs kept in memory.
 * Started by the README's command; the tests run it in their own JVM.
 */
package eu.garrobex.cloudlinker.stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.mqtt.MqttMessageBuilders;
import io.netty.handler.codec.mqtt.MqttQoS;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class CloudStandIn
{
  public final Map<String, ObjectNode> jobs = new ConcurrentHashMap<>();
  public File updateJar;
  public String updateVersion;

  private final String organizationId;
  private final String apiKey;
  private final int httpPort;
  private final Server broker = new Server();
  private final HttpServer http;
  private final ObjectMapper mapper = new ObjectMapper();

  public CloudStandIn(String organizationId, String apiKey, int mqttPort, int httpPort) throws IOException
  {
    this.organizationId = organizationId;
    this.apiKey = apiKey;
    this.httpPort = httpPort;

    Properties settings = new Properties();
    settings.setProperty("host", "127.0.0.1");
    settings.setProperty("port", String.valueOf(mqttPort));
    settings.setProperty("websocket_port", "disabled");
    settings.setProperty("allow_anonymous", "false");
    settings.setProperty("persistence_enabled", "false");
    settings.setProperty("netty.mqtt.message_size", String.valueOf(16 * 1024 * 1024));
    broker.startServer(new MemoryConfig(settings), Collections.emptyList(), null,
      (clientId, user, password) -> organizationId.equals(user) && password != null && apiKey.equals(new String(password, StandardCharsets.UTF_8)),
      null);

    http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
    http.createContext("/api/", this::handle);
    http.start();
  }

  public void stop()
  {
    http.stop(0);
    broker.stopServer();
  }

  private void handle(HttpExchange exchange) throws IOException
  {
    try
    {
      if (!organizationId.equals(exchange.getRequestHeaders().getFirst("X-Organization-Id"))
        || !apiKey.equals(exchange.getRequestHeaders().getFirst("X-Api-Key")))
      {
        reply(exchange, 401, "{\"error\": \"Unknown organization id or API key\"}".getBytes(StandardCharsets.UTF_8));
        return;
      }

      String route = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
      JsonNode request = route.startsWith("POST") ? mapper.readTree(exchange.getRequestBody()) : null;
      ObjectNode answer = mapper.createObjectNode();
      switch (route)
      {
        case "POST /api/jobs":
        {
          ObjectNode job = (ObjectNode) request;
          String jobId = UUID.randomUUID().toString();
          job.put("job_id", jobId);
          jobs.put(jobId, job);
          publish(job);
          answer.put("job_id", jobId);
          break;
        }
        case "POST /api/jobs/launch":
        {
          ObjectNode job = jobs.get(request.path("job_id").asText());
          if (job == null)
          {
            reply(exchange, 404, "{\"error\": \"Unknown job\"}".getBytes(StandardCharsets.UTF_8));
            return;
          }
          publish(job);
          answer.put("job_id", job.path("job_id").asText());
          break;
        }
        case "POST /api/jobs/status":
        {
          String jobId = request.path("job_id").asText();
          System.out.println("Job " + jobId + ": status " + request.path("status").asInt() + ", result " + request.path("result"));
          ObjectNode job = jobs.get(jobId);
          if (job != null)
          {
            job.set("status", request.path("status"));
            job.set("result", request.path("result"));
          }
          break;
        }
        case "GET /api/updates/latest":
          if (updateJar != null)
          {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(updateJar.toPath()));
            answer.put("version", updateVersion);
            answer.put("download_url", "http://localhost:" + httpPort + "/api/updates/download");
            answer.put("checksum_sha256", String.format("%064x", new BigInteger(1, digest)));
          }
          break;
        case "GET /api/updates/download":
          if (updateJar != null)
          {
            reply(exchange, 200, Files.readAllBytes(updateJar.toPath()));
            return;
          }
          // no update: not found
        default:
          reply(exchange, 404, "{\"error\": \"Not found\"}".getBytes(StandardCharsets.UTF_8));
          return;
      }
      reply(exchange, 200, mapper.writeValueAsBytes(answer));
    }
    catch (Exception e)
    {
      System.err.println("Cloud stand-in: " + e);
      reply(exchange, 400, "{\"error\": \"Bad request\"}".getBytes(StandardCharsets.UTF_8));
    }
  }

  private void publish(ObjectNode job) throws IOException
  {
    broker.internalPublish(MqttMessageBuilders.publish()
      .topicName("cloudlinker/" + organizationId + "/jobs")
      .qos(MqttQoS.AT_LEAST_ONCE)
      .retained(false)
      .payload(Unpooled.copiedBuffer(mapper.writeValueAsBytes(job)))
      .build(), "cloud");
  }

  private static void reply(HttpExchange exchange, int code, byte[] body) throws IOException
  {
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(code, body.length);
    try (OutputStream out = exchange.getResponseBody())
    {
      out.write(body);
    }
  }

  // Arguments: organization id, API key, and optionally an update jar and its version
  public static void main(String[] args) throws IOException
  {
    if (args.length != 2 && args.length != 4)
    {
      System.err.println("Usage: CloudStandIn <organization_id> <api_key> [<update jar> <update version>]");
      System.exit(2);
    }
    CloudStandIn cloud = new CloudStandIn(args[0], args[1], 1883, 8080);
    if (args.length == 4)
    {
      cloud.updateJar = new File(args[2]);
      cloud.updateVersion = args[3];
    }
    System.out.println("Cloud stand-in: MQTT on tcp://localhost:1883, API on http://localhost:8080/api/"
      + (cloud.updateJar != null ? ", offering update " + cloud.updateVersion : ", no update to offer"));
  }
}
