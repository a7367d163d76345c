/*
 * Holds the program's settings as Properties: built-in api_url and mqtt_url defaults, overlaid by
 * configuration.properties from the working directory when that file can be read. Values are
 * changed with setProperty and written back to the same file by saveConfiguration.
 */
package eu.garrobex.cloudlinker;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

public class Configuration
{
  private static final String FILE_NAME = "configuration.properties";

  private final Properties properties;

  public Configuration()
  {
    // Defaults point at the cloud stand-in on this machine; configuration.properties overrides them
    Properties defaults = new Properties();
    defaults.setProperty("api_url", "http://localhost:8080/api/");
    defaults.setProperty("mqtt_url", "tcp://localhost:1883");
    // Defaults kept this way are not written by store, so the saved file holds only keys that were
    // loaded or set.
    properties = new Properties(defaults);

    try (InputStream in = new FileInputStream(FILE_NAME))
    {
      properties.load(in);
    }
    catch (IOException e)
    {
      System.out.println("No " + FILE_NAME + " loaded: " + e.getMessage());
    }
  }

  public String getProperty(String key)
  {
    // A key found neither in the file nor in the defaults gives "", never null.
    return properties.getProperty(key, "");
  }

  public void setProperty(String key, String value)
  {
    properties.setProperty(key, value);
  }

  public void saveConfiguration()
  {
    try (OutputStream out = new FileOutputStream(FILE_NAME))
    {
      properties.store(out, "Cloudlinker Client");
    }
    catch (IOException e)
    {
      System.err.println("Could not save " + FILE_NAME + ": " + e.getMessage());
    }
  }
}
