/*
 * Carries an available update's version, download URL and expected SHA-256 checksum as public
 * fields.
 */
package eu.garrobex.cloudlinker;

public class UpdateInfo
{
  public String version;
  public String downloadUrl;
  public String checksumSha256;

  public UpdateInfo(String version, String downloadUrl, String checksumSha256)
  {
    this.version = version;
    this.downloadUrl = downloadUrl;
    this.checksumSha256 = checksumSha256;
  }
}
