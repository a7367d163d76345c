/*
 * STAND-IN for a network printer (a device): listens on 127.0.0.1:9100, as printers do for raw jobs, and writes
 * every document it receives to a file in its folder. The CUPS queue "Office" (stubs/setup-printer.sh) sends to it.
 */
package eu.garrobex.cloudlinker.stubs;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class PrinterStandIn
{
  private final ServerSocket server;
  private final File folder;

  public PrinterStandIn(int port, File folder) throws IOException
  {
    this.server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
    this.folder = folder;
    folder.mkdirs();
  }

  public void serve()
  {
    while (!server.isClosed())
    {
      try (Socket socket = server.accept(); InputStream in = socket.getInputStream())
      {
        File part = File.createTempFile("receiving-", ".part", folder);
        Files.copy(in, part.toPath(), StandardCopyOption.REPLACE_EXISTING);
        File document = new File(folder, "document-" + System.currentTimeMillis() + ".prn");
        part.renameTo(document);
        System.out.println("Printer stand-in: received " + document.length() + " bytes into " + document);
      }
      catch (IOException e)
      {
        if (!server.isClosed())
          System.err.println("Printer stand-in: " + e.getMessage());
      }
    }
  }

  public void stop() throws IOException
  {
    server.close();
  }

  // Argument: the folder for the documents (default: printed)
  public static void main(String[] args) throws IOException
  {
    PrinterStandIn printer = new PrinterStandIn(9100, new File(args.length > 0 ? args[0] : "printed"));
    System.out.println("Printer stand-in on 127.0.0.1:9100, writing documents into " + printer.folder.getAbsolutePath());
    printer.serve();
  }
}
