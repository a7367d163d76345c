/*
 * Holds an HTTP status code and response body as two public fields.
 */
package eu.garrobex.cloudlinker;

public class ClientHttpResponse
{
  public int statusCode;
  public String body;

  public ClientHttpResponse(int statusCode, String body)
  {
    this.statusCode = statusCode;
    this.body = body;
  }
}
