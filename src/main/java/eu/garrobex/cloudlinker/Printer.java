/*
 * Pairs a printer identifier with its display name as public fields.
 */
package eu.garrobex.cloudlinker;

public class Printer
{
  public String id;
  public String name;

  public Printer(String id,String name)
  {
    this.id = id;
    this.name = name;
  }
}
