package eu.garrobex.cloudlinker;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

import eu.garrobex.cloudlinker.stubs.CloudStandIn;
import eu.garrobex.cloudlinker.stubs.PrinterStandIn;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CloudlinkerTest
{
  static CloudStandIn cloud;
  static PrinterStandIn printer;
  static Client client;
  static Configuration config;
  static final HttpService http = new HttpService();
  static final ObjectMapper mapper = new ObjectMapper();
  @TempDir static Path printed;

  @BeforeAll
  static void start() throws IOException
  {
    cloud = new CloudStandIn("org-test", "key-test", 18830, 18080);
    printer = new PrinterStandIn(9100, printed.toFile());
    // serve blocks in accept, so it gets its own thread; the loop ends when stop closes the
    // socket.
    new Thread(printer::serve).start();

    config = new Configuration();
    config.setProperty("organization_id", "org-test");
    config.setProperty("api_key", "key-test");
    config.setProperty("api_url", "http://localhost:18080/api/");
    config.setProperty("mqtt_url", "tcp://localhost:18830");
    client = new Client(config);
    // start returns after connecting and subscribing, so jobs posted from now on reach the client.
    client.start();
  }

  @AfterAll
  static void stop() throws IOException
  {
    client.shutdown();
    printer.stop();
    cloud.stop();
  }

  // Creates a job on the cloud, the cloud's own way, and waits for the client to report its result
  static JsonNode runJob(String job) throws Exception
  {
    String jobId = mapper.readTree(http.performHttpRequest("http://localhost:18080/api/jobs", "POST", job, "org-test", "key-test")).path("job_id").asText();
    // Waits at most 200 × 100 ms = 20 s; on timeout the job is returned without "status", which
    // then reads as 0 in the assertions.
    for (int i = 0; i < 200 && !cloud.jobs.get(jobId).has("status"); i++)
      Thread.sleep(100);
    return cloud.jobs.get(jobId);
  }

  @Test
  void printJobReachesThePrinterByteForByte() throws Exception
  {
    // The 256 bytes 0 to 255 cover every byte value, so any text conversion on the way to the
    // printer would show.
    byte[] document = new byte[256];
    for (int i = 0; i < document.length; i++)
      document[i] = (byte) i;

    JsonNode job = runJob("{\"job_type\": 1, \"printer\": {\"id\": \"p1\", \"name\": \"Office\"}, \"payload\": {\"content\": \""
      + Base64.getEncoder().encodeToString(document) + "\"}}");
    assertEquals(4, job.path("status").asInt(), job.toString());
    assertEquals("Office", job.path("result").path("printer").asText());

    File[] received = new File[0];
    // Printing may finish after the status report, so the .prn file is polled for up to 20 s;
    // files still being received end in .part and are not counted.
    for (int i = 0; i < 200 && received.length == 0; i++, Thread.sleep(100))
      received = printed.toFile().listFiles((dir, name) -> name.endsWith(".prn"));
    assertEquals(1, received.length);
    assertArrayEquals(document, Files.readAllBytes(received[0].toPath()));
  }

  @Test
  void httpJobReportsStatusCodeAndBody() throws Exception
  {
    // Port 0 lets the system pick a free port, which is read back through getAddress().getPort().
    HttpServer endpoint = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    endpoint.createContext("/device", exchange -> {
      // Echoes the method, the X-Token header and the body, so one assertion sees all three
      // arrive: "PUT t1 on".
      byte[] answer = (exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("X-Token") + " "
        + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
      exchange.sendResponseHeaders(201, answer.length);
      try (OutputStream out = exchange.getResponseBody())
      {
        out.write(answer);
      }
    });
    endpoint.start();
    try
    {
      JsonNode job = runJob("{\"job_type\": 2, \"payload\": {\"url\": \"http://localhost:" + endpoint.getAddress().getPort()
        + "/device\", \"method\": \"PUT\", \"headers\": {\"X-Token\": \"t1\"}, \"body\": \"on\"}}");
      assertEquals(4, job.path("status").asInt(), job.toString());
      assertEquals(201, job.path("result").path("status_code").asInt());
      assertEquals("PUT t1 on", job.path("result").path("body").asText());
    }
    finally
    {
      endpoint.stop(0);
    }
  }

  @Test
  void failingJobsReportFailedWithTheirError() throws Exception
  {
    JsonNode job = runJob("{\"job_type\": 1, \"printer\": {\"id\": \"p2\", \"name\": \"Nowhere\"}, \"payload\": {\"content\": \"AA==\"}}");
    assertEquals(5, job.path("status").asInt());
    assertEquals("Printer not found: Nowhere", job.path("result").path("error").asText());

    // Nothing is expected to listen on port 1, so the request throws; only a non-empty error is
    // checked, since the message text varies.
    job = runJob("{\"job_type\": 2, \"payload\": {\"url\": \"http://localhost:1/closed\"}}");
    assertEquals(5, job.path("status").asInt());
    assertFalse(job.path("result").path("error").asText().isEmpty());

    job = runJob("{\"job_type\": 7, \"payload\": {}}");
    assertEquals(5, job.path("status").asInt());
    assertEquals("Unknown job type 7", job.path("result").path("error").asText());
  }

  @Test
  void updateIsOfferedWhenNewerAndKeptOnlyWithItsChecksum() throws Exception
  {
    File jar = File.createTempFile("update", ".jar");
    Files.write(jar.toPath(), "new program".getBytes(StandardCharsets.UTF_8));
    UpdateService updateService = new UpdateService(config, http);
    try
    {
      cloud.updateJar = jar;
      cloud.updateVersion = UpdateService.getVersion();
      assertNull(updateService.checkForUpdate());
      cloud.updateVersion = "0.99.99";
      assertNull(updateService.checkForUpdate());

      cloud.updateVersion = UpdateService.getVersion() + ".1";
      UpdateInfo info = updateService.checkForUpdate();
      assertNotNull(info);
      assertTrue(updateService.downloadUpdate(info));
      assertArrayEquals(Files.readAllBytes(jar.toPath()), Files.readAllBytes(Path.of("cloudlinker-update.jar")));

      // Every occurrence of the first hex digit is replaced by 'a', or by 'b' when it already was
      // 'a', so the checksum no longer matches the file.
      info.checksumSha256 = info.checksumSha256.replace(info.checksumSha256.charAt(0), info.checksumSha256.charAt(0) == 'a' ? 'b' : 'a');
      assertFalse(updateService.downloadUpdate(info));
      assertFalse(Files.exists(Path.of("cloudlinker-update.jar")));

      // The id and key here come only from configuration.properties or are empty, so the API
      // answers 401 and checkForUpdate throws IOException.
      Configuration wrongKey = new Configuration();
      wrongKey.setProperty("api_url", config.getProperty("api_url"));
      assertThrows(IOException.class, () -> new UpdateService(wrongKey, http).checkForUpdate());
    }
    finally
    {
      cloud.updateJar = null;
    }
  }

  @Test
  void savedConfigurationComesBack()
  {
    Configuration saved = new Configuration();
    saved.setProperty("organization_id", "org-saved");
    saved.setProperty("api_key", "key-saved");
    // Writes configuration.properties into the working directory, replacing any file already
    // there.
    saved.saveConfiguration();

    Configuration loaded = new Configuration();
    assertEquals("org-saved", loaded.getProperty("organization_id"));
    assertEquals("key-saved", loaded.getProperty("api_key"));
    // api_url was never set, so it comes from the built-in default rather than from the file.
    assertEquals("http://localhost:8080/api/", loaded.getProperty("api_url"));
    assertEquals("", loaded.getProperty("no_such_key"));
  }
}
