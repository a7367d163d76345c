/*
 * Checks the API's updates/latest for a newer program version, downloads the offered jar and keeps
 * it only if its SHA-256 matches, then swaps it in and restarts. The calls go in order:
 * checkForUpdate returns an UpdateInfo (null when the offer is not newer), downloadUpdate writes
 * cloudlinker-update.jar beside the running jar and verifies it, and applyUpdate moves that file
 * over the running jar and starts a new JVM on it.
 */
package eu.garrobex.cloudlinker;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;

public class UpdateService
{
  private final Configuration config;
  private final HttpService httpService;

  public UpdateService(Configuration config, HttpService httpService)
  {
    this.config = config;
    this.httpService = httpService;
  }

  // The pom's version, written into cloudlinker.version by the build
  public static String getVersion()
  {
    try (InputStream in = UpdateService.class.getResourceAsStream("/cloudlinker.version"))
    {
      return new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
    }
    catch (Exception e)
    {
      // A missing resource makes in null and lands here, so the current version counts as "0" and
      // any offered version with a nonzero part is newer.
      return "0";
    }
  }

  public UpdateInfo checkForUpdate() throws IOException
  {
    String url = config.getProperty("api_url") + "updates/latest";
    String answer = httpService.performHttpRequest(url, "GET", null, config.getProperty("organization_id"), config.getProperty("api_key"));
    // performHttpRequest gives null for any non-2xx answer or failed request, for example a 401
    // caused by a wrong key, and that becomes an IOException here.
    if (answer == null)
      throw new IOException("no answer from " + url);

    JsonNode latest = new ObjectMapper().readTree(answer);
    String version = latest.path("version").asText();
    if (!isNewer(version, getVersion()))
      return null;

    return new UpdateInfo(version, latest.path("download_url").asText(), latest.path("checksum_sha256").asText());
  }

  // Compared number by number: 1.10.0 is newer than 1.9.0
  private static boolean isNewer(String version, String current)
  {
    String[] a = version.split("\\.");
    String[] b = current.split("\\.");
    for (int i = 0; i < Math.max(a.length, b.length); i++)
    {
      int x = i < a.length ? number(a[i]) : 0;
      int y = i < b.length ? number(b[i]) : 0;
      if (x != y)
        return x > y;
    }
    return false;
  }

  private static int number(String part)
  {
    // Keeps only the leading digits: "3-SNAPSHOT" gives 3, and "rc1" gives "" and so 0.
    String digits = part.replaceAll("\\D.*", "");
    return digits.isEmpty() ? 0 : Integer.parseInt(digits);
  }

  public boolean downloadUpdate(UpdateInfo info) throws Exception
  {
    File file = updateFile();
    HttpRequest request = HttpRequest.newBuilder(URI.create(info.downloadUrl))
      .header("X-Organization-Id", config.getProperty("organization_id"))
      .header("X-Api-Key", config.getProperty("api_key"))
      .build();
    // Whatever body the server sends is written to the file; only the checksum below decides
    // whether the file is kept.
    HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofFile(file.toPath()));

    byte[] digest = MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file.toPath()));
    // %064x pads the number back to 64 hex digits, since BigInteger drops leading zero bytes;
    // equalsIgnoreCase also accepts an upper-case checksum.
    if (String.format("%064x", new BigInteger(1, digest)).equalsIgnoreCase(info.checksumSha256))
      return true;

    System.err.println("Update " + info.version + " does not match its checksum; deleted.");
    file.delete();
    return false;
  }

  public void applyUpdate(UpdateInfo info) throws IOException
  {
    File jar = runningJar();
    Files.move(updateFile().toPath(), jar.toPath(), StandardCopyOption.REPLACE_EXISTING);
    System.out.println("Updated to " + info.version + ", restarting...");

    // The new program waits for this one (pid as argument) to exit and free the single-instance lock
    String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
    new ProcessBuilder(java, "-jar", jar.getPath(), String.valueOf(ProcessHandle.current().pid())).inheritIO().start();
    // Exits right after starting the new process, so it can take over the jar and the lock.
    System.exit(0);
  }

  private static File runningJar()
  {
    try
    {
      return new File(UpdateService.class.getProtectionDomain().getCodeSource().getLocation().toURI());
    }
    catch (Exception e)
    {
      throw new IllegalStateException("Could not determine JAR location", e);
    }
  }

  private static File updateFile()
  {
    return new File(runningJar().getParentFile(), "cloudlinker-update.jar");
  }
}
