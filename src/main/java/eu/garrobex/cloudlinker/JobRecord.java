/*
 * Describes one received job and maps its numeric type and status codes to names for the job
 * history table.
 */
package eu.garrobex.cloudlinker;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

public class JobRecord
{
  public String id;
  public int jobType;
  public String deviceName;
  public String payload;
  public int status;
  public String result;
  public LocalDateTime receivedAt;

  public JobRecord(String id, int jobType, String deviceName, String payload)
  {
    this.id = id;
    this.jobType = jobType;
    this.deviceName = deviceName;
    this.payload = payload;
    this.status = 3; // Pending
    this.result = "";
    // The time of construction is taken as the time the job was received.
    this.receivedAt = LocalDateTime.now();
  }

  public String getJobTypeName()
  {
    switch (jobType)
    {
      case 1: return "Print";
      case 2: return "HTTP";
      // For example, jobType 7 gives "Unknown (7)".
      default: return "Unknown (" + jobType + ")";
    }
  }

  /**
   * Codes 1 to 5 map to names; any other value, for example 0, shows as Unknown.
   */
  public String getStatusName()
  {
    switch (status)
    {
      case 1: return "Created";
      case 2: return "Launched";
      case 3: return "Pending";
      case 4: return "Completed";
      case 5: return "Failed";
      default: return "Unknown";
    }
  }

  public String getReceivedAtFormatted()
  {
    // Time of day only, for example 14:05:09; the date is dropped.
    return receivedAt.format(DateTimeFormatter.ofPattern("HH:mm:ss"));
  }
}
