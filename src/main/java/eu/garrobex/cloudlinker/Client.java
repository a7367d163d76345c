/*
 * Connects to the MQTT broker at mqtt_url, using the organization id and API key as credentials,
 * and subscribes to that organization's jobs topic. Each JSON message becomes a JobRecord in the
 * JobHistoryWindow, and the job then runs on the single worker. Type 1 sends base64 content to the
 * local print service named like the job's printer, type 2 performs the HTTP request the payload
 * describes, and any other type fails. The outcome (status 4 or 5 with a result object) is written
 * to the history and POSTed to api_url + "jobs/status".
 */
package eu.garrobex.cloudlinker;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.ByteArrayInputStream;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.print.DocFlavor;
import javax.print.PrintException;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.SimpleDoc;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

public class Client implements MqttCallbackExtended
{
  private final Configuration config;
  private final HttpService httpService;
  private final JobHistoryWindow jobHistory;
  private final ObjectMapper mapper = new ObjectMapper();
  // One worker: jobs run in the order they arrive, and the MQTT thread is not held
  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  private MqttClient mqttClient;

  public Client(Configuration config)
  {
    this.config = config;
    this.httpService = new HttpService();
    this.jobHistory = new JobHistoryWindow(httpService, config);
  }

  public JobHistoryWindow getJobHistory()
  {
    return jobHistory;
  }

  public void start()
  {
    try
    {
      mqttClient = new MqttClient(config.getProperty("mqtt_url"), MqttClient.generateClientId(), new MemoryPersistence());
      mqttClient.setCallback(this);

      MqttConnectOptions options = new MqttConnectOptions();
      options.setUserName(config.getProperty("organization_id"));
      options.setPassword(config.getProperty("api_key").toCharArray());
      // Paho reconnects by itself and then calls connectComplete with reconnect set to true, which
      // is where the subscription is renewed.
      options.setAutomaticReconnect(true);

      mqttClient.connect(options);
      subscribe();
    }
    catch (MqttException e)
    {
      System.err.println("Could not connect to " + config.getProperty("mqtt_url") + ": " + e.getMessage());
    }
  }

  private void subscribe()
  {
    try
    {
      mqttClient.subscribe("cloudlinker/" + config.getProperty("organization_id") + "/jobs", 1);
      System.out.println("Connected to " + config.getProperty("mqtt_url") + ", waiting for jobs.");
    }
    catch (MqttException e)
    {
      System.err.println("Could not subscribe to the jobs: " + e.getMessage());
    }
  }

  @Override
  public void connectComplete(boolean reconnect, String serverURI)
  {
    // After an automatic reconnect the broker may have forgotten the subscription; subscribing on Paho's callback thread could block it
    if (reconnect)
      new Thread(this::subscribe, "MqttResubscribe").start();
  }

  public void shutdown()
  {
    // shutdownNow interrupts the job being run and discards queued ones, so those never get a
    // status report.
    worker.shutdownNow();
    // Still null when start was never called, or when the MqttClient constructor threw.
    if (mqttClient == null) return;
    try
    {
      if (mqttClient.isConnected())
        mqttClient.disconnect();
      mqttClient.close();
    }
    catch (MqttException e)
    {
      System.err.println("MQTT shutdown: " + e.getMessage());
    }
  }

  @Override
  public void messageArrived(String topic, MqttMessage message)
  {
    // Paho drops the connection when this throws
    try
    {
      JsonNode job = mapper.readTree(message.getPayload());
      JsonNode printerNode = job.get("printer");
      // A message without "printer" gives a null Printer, so a print job then fails on
      // printer.name inside runJob and is reported as Failed; missing id or name fields become "".
      Printer printer = printerNode == null ? null : new Printer(printerNode.path("id").asText(), printerNode.path("name").asText());
      // A missing job_type reads as 0 and ends in the unknown-type branch; the payload is kept as
      // JSON text, e.g. {"content":"..."}.
      JobRecord record = new JobRecord(job.path("job_id").asText(), job.path("job_type").asInt(), printer != null ? printer.name : null, mapper.writeValueAsString(job.path("payload")));

      jobHistory.addJob(record);
      worker.submit(() -> runJob(record, printer, job.path("payload")));
    }
    catch (Exception e)
    {
      System.err.println("Could not handle job message: " + e.getMessage());
    }
  }

  private void runJob(JobRecord record, Printer printer, JsonNode payload)
  {
    // The status becomes 5 only in the unknown-type branch or when an exception is thrown; a job
    // that returns normally stays at 4.
    int status = 4; // Completed
    ObjectNode result = mapper.createObjectNode();
    try
    {
      switch (record.jobType)
      {
        case 1: print(printer, payload, result); break;
        case 2: request(payload, result); break;
        default:
          status = 5;
          result.put("error", "Unknown job type " + record.jobType);
      }
    }
    catch (Exception e)
    {
      status = 5; // Failed
      result.put("error", e.getMessage() != null ? e.getMessage() : e.toString());
    }

    System.out.println("Job " + record.id + " (" + record.getJobTypeName() + "): status " + status + " " + result);
    jobHistory.updateJobStatus(record.id, status, result.toString());

    ObjectNode body = mapper.createObjectNode();
    body.put("job_id", record.id);
    body.put("status", status);
    body.set("result", result);
    httpService.performHttpRequest(config.getProperty("api_url") + "jobs/status", "POST", body.toString(),
      config.getProperty("organization_id"), config.getProperty("api_key"));
  }

  private void print(Printer printer, JsonNode payload, ObjectNode result) throws PrintException
  {
    // Every local print service is listed, and the first whose name equals printer.name exactly,
    // case included, receives the job.
    for (PrintService service : PrintServiceLookup.lookupPrintServices(null, null))
    {
      if (service.getName().equals(printer.name))
      {
        // Content is decoded only after a match; text that is not base64 throws
        // IllegalArgumentException, and the job is reported as Failed.
        byte[] content = Base64.getDecoder().decode(payload.path("content").asText());
        service.createPrintJob().print(new SimpleDoc(new ByteArrayInputStream(content), DocFlavor.INPUT_STREAM.AUTOSENSE, null), null);
        result.put("printer", printer.name);
        return;
      }
    }
    throw new PrintException("Printer not found: " + printer.name);
  }

  private void request(JsonNode payload, ObjectNode result) throws Exception
  {
    Map<String, String> headers = new HashMap<>();
    // Each field of "headers" becomes one request header, with its value taken as text; a missing
    // "headers" object adds no header.
    payload.path("headers").fields().forEachRemaining(h -> headers.put(h.getKey(), h.getValue().asText()));
    String body = payload.hasNonNull("body") ? payload.get("body").asText() : null;

    ClientHttpResponse response = httpService.performClientHttpRequest(payload.path("url").asText(), payload.path("method").asText("GET"), headers, body);
    // Whatever status code the target answers, 404 or 500 included, the job is reported with
    // status 4; only a target that cannot be reached makes it fail.
    result.put("status_code", response.statusCode);
    result.put("body", response.body);
  }

  @Override
  public void connectionLost(Throwable cause)
  {
    System.err.println("MQTT connection lost: " + cause.getMessage() + ", reconnecting...");
  }

  @Override
  public void deliveryComplete(IMqttDeliveryToken token)
  {
  }
}
