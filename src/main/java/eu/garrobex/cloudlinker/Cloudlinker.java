/*
 * Runs the desktop client as one process per user: main takes an exclusive lock on a file in the
 * home directory, then builds a Cloudlinker and starts it. Startup adds a system tray icon when
 * supported, then either starts a Client with the stored organization ID and API key, or asks for
 * them in a modal dialog. The client and updateScheduler fields are replaced together by
 * startMqttClient, which start and the dialog's Save button both call. Update checks run on a
 * schedule and from the tray menu, and each shuts the client down before applying a downloaded
 * update.
 */
package eu.garrobex.cloudlinker;

import java.awt.AWTException;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.RandomAccessFile;
import java.net.URISyntaxException;
import java.nio.channels.FileLock;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class Cloudlinker
{
  public Configuration config;
  public HttpService http_service;
  /**
   * Null until startMqttClient runs; read by tray menu actions and the shutdown hook, which run on
   * other threads.
   */
  public Client client;

  /**
   * Kept in static fields for the life of the process so the lock stays held; after a successful
   * lock nothing here closes the file.
   */
  private static RandomAccessFile _lock_raf;
  private static FileLock _lock_instance;

  private ScheduledExecutorService updateScheduler;
  /**
   * Keeps a second shutdown hook from being registered when startMqttClient runs again after a
   * configuration change.
   */
  private boolean shutdownHookAdded = false;

  public Cloudlinker()
  {
    config = new Configuration();
    http_service = new HttpService();
  }

  public static void main(String[] args)
  {
    // Restarted by UpdateService.applyUpdate(): the replaced program's pid, waited for until it frees the lock
    if (args.length > 0) ProcessHandle.of(Long.parseLong(args[0])).ifPresent(old -> old.onExit().join());

    // A failed lock attempt and any exception both count as another instance running, and the
    // process exits with status 1.
    if (!acquireLock())
    {
      System.err.println("Another Cloudlinker instance is already running. Exiting.");
      System.exit(1);
    }

    Cloudlinker cloudlinker = new Cloudlinker();
    cloudlinker.start();
  }

  private static boolean acquireLock()
  {
    try
    {
      File lockFile = new File(System.getProperty("user.home"), ".cloudlinker.lock");
      _lock_raf = new RandomAccessFile(lockFile, "rw");
      // tryLock returns null without blocking when another process holds the lock; only the lock
      // matters, never the file's contents.
      _lock_instance = _lock_raf.getChannel().tryLock();

      if (_lock_instance == null)
      {
        _lock_raf.close();
        return false;
      }

      // Removed on normal JVM exit; a file left behind after a crash does not block a restart,
      // because only the OS lock is tested, not whether the file exists.
      lockFile.deleteOnExit();
      return true;
    }
    catch (Exception e)
    {
      return false;
    }
  }

  public void start()
  {
    try
    {
      boolean traySupported = SystemTray.isSupported();
      boolean guiAvailable = !GraphicsEnvironment.isHeadless();

      // The tray is set up before the credential check, so its Show configuration item exists even
      // when no credentials are stored yet.
      if (traySupported)
        startSystemTray();

      String organization_id = config.getProperty("organization_id");
      String api_key = config.getProperty("api_key");

      // Both values must be non-empty; otherwise the dialog asks for them, or on a headless
      // machine the user is told to edit the file.
      if (!organization_id.isEmpty() && !api_key.isEmpty())
      {
        startMqttClient();
      }
      else if (guiAvailable)
      {
        showConfigGui();
      }
      else
      {
        System.out.println("No GUI available. Please put 'organization_id' and 'api_key' manually in configuration.properties");
      }
    }
    catch (Exception e)
    {
      // Any startup failure is only printed, not rethrown.
      e.printStackTrace();
    }
  }

  private void startSystemTray()
  {
    if (!SystemTray.isSupported())
    {
      System.out.println("System tray is not supported.");
    }
    else
    {
      SystemTray tray = SystemTray.getSystemTray();
      Image image = null;
      try
      {
        // The code source location is the jar file when packaged, or the classes directory when
        // run from a build tree, which is why a directory is used as it is.
        File jarFile = new File(Cloudlinker.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        File jarDir  = jarFile.isDirectory() ? jarFile : jarFile.getParentFile();

        // Prefer the .png icon next to the jar, fall back to .ico
        File iconFile = new File(jarDir, "cloudlinker.png");
        if (!iconFile.exists())
          iconFile = new File(jarDir, "cloudlinker.ico");

        if (iconFile.exists())
          image = ImageIO.read(iconFile);
      }
      catch (URISyntaxException e)
      {
        System.err.println("Could not determine JAR location: " + e.getMessage());
      }
      catch (Exception e)
      {
        System.err.println("Could not load icon: " + e.getMessage());
      }

      // With no readable icon file, a 16x16 solid blue square is drawn so the tray icon can still
      // be added.
      if (image == null)
      {
        BufferedImage fallback = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = fallback.createGraphics();
        g.setColor(Color.BLUE);
        g.fillRect(0, 0, 16, 16);
        g.dispose();
        image = fallback;
      }

      PopupMenu popup = new PopupMenu();

      final TrayIcon trayIcon = new TrayIcon(image, "Cloudlinker Client v" + UpdateService.getVersion(), popup);
      trayIcon.setImageAutoSize(true);

      MenuItem configItem = new MenuItem("Show configuration");
      configItem.addActionListener(e -> showConfigGui());

      MenuItem jobsItem = new MenuItem("View last jobs");
      // The job history exists only once a Client has been started, so before that this menu item
      // does nothing.
      jobsItem.addActionListener(e -> {
        if (client != null && client.getJobHistory() != null)
          client.getJobHistory().show();
      });

      MenuItem updateItem = new MenuItem("Check for updates");
      updateItem.addActionListener(e -> {
        // The check, download and apply run on their own thread, so the AWT event thread stays
        // responsive during network I/O.
        new Thread(() -> {
          try
          {
            UpdateService updateService = new UpdateService(config, http_service);
            UpdateInfo info = updateService.checkForUpdate();
            if (info != null)
            {
              System.out.println("Update available: " + info.version);
              trayIcon.displayMessage("Cloudlinker", "Downloading update " + info.version + "...", TrayIcon.MessageType.INFO);
              if (updateService.downloadUpdate(info))
              {
                // The running client is shut down before the update is applied, matching the
                // scheduled path below.
                if (client != null) client.shutdown();
                updateService.applyUpdate(info);
              }
              else
              {
                trayIcon.displayMessage("Cloudlinker", "Update download failed. Please try again later.", TrayIcon.MessageType.WARNING);
              }
            }
            else
            {
              System.out.println("No update available.");
              if (SystemTray.isSupported())
                trayIcon.displayMessage("Cloudlinker", "You are running the latest version (" + UpdateService.getVersion() + ").", TrayIcon.MessageType.INFO);
            }
          }
          catch (Exception ex)
          {
            System.err.println("Update check failed: " + ex.getMessage());
          }
        }, "ManualUpdateCheck").start();
      });

      MenuItem exitItem = new MenuItem("Exit");
      // Shuts the client down, then exits with status 0; System.exit also runs the shutdown hook
      // registered in startMqttClient.
      exitItem.addActionListener(e -> {
        if (client != null) client.shutdown();
        System.exit(0);
      });

      popup.add(configItem);
      popup.add(jobsItem);
      popup.add(updateItem);
      popup.addSeparator();
      popup.add(exitItem);

      try
      {
        tray.add(trayIcon);
      }
      catch (AWTException e)
      {
        System.err.println("Could not add tray icon!");
        e.printStackTrace();
      }
    }
  }

  private void showConfigGui()
  {
    String organization_id = config.getProperty("organization_id");
    String api_key = config.getProperty("api_key");

    JTextField orgIdField = new JTextField(organization_id, 30);
    JTextField apiKeyField = new JTextField(api_key, 30);

    JPanel mainPanel = new JPanel();
    mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
    mainPanel.setBorder(BorderFactory.createEmptyBorder(30, 30, 30, 30));

    JPanel orgPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
    orgPanel.add(new JLabel("Organization ID:"));
    mainPanel.add(orgPanel);
    mainPanel.add(orgIdField);

    mainPanel.add(Box.createVerticalStrut(10));

    JPanel apiPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
    apiPanel.add(new JLabel("API Key:"));
    mainPanel.add(apiPanel);
    mainPanel.add(apiKeyField);

    mainPanel.add(Box.createVerticalStrut(20));

    JButton saveButton = new JButton("Save");
    JButton exitButton = new JButton("Close");

    JPanel buttonPanel = new JPanel();
    buttonPanel.setLayout(new FlowLayout(FlowLayout.CENTER));
    buttonPanel.add(saveButton);
    buttonPanel.add(exitButton);
    mainPanel.add(buttonPanel);

    // A modal dialog with no owner frame: setVisible at the end blocks the caller until Save,
    // Close or the window's close button disposes it.
    final JDialog dialog = new JDialog((JFrame) null, "Cloudlinker Client Configuration", true);
    dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
    dialog.getContentPane().add(mainPanel);
    dialog.pack();
    dialog.setLocationRelativeTo(null);

    saveButton.addActionListener(e -> {
      String orgid = orgIdField.getText().trim();
      String apikey = apiKeyField.getText().trim();

      // Values are trimmed first, so input made only of whitespace counts as empty and keeps the
      // dialog open with an error.
      if (!orgid.isEmpty() && !apikey.isEmpty())
      {
        config.setProperty("organization_id", orgid);
        config.setProperty("api_key", apikey);
        config.saveConfiguration();
        dialog.dispose();
        // This also restarts a client that was already running, so edited credentials take effect
        // right away.
        startMqttClient();
      }
      else
      {
        JOptionPane.showMessageDialog(dialog, "Both fields are mandatory.", "Cloudlinker Client", JOptionPane.ERROR_MESSAGE);
      }
    });

    exitButton.addActionListener(e -> dialog.dispose());

    dialog.setVisible(true);
  }

  public void startMqttClient()
  {
    // Stopping the previous client and its scheduler first keeps at most one client and one update
    // schedule alive after repeated saves.
    if (client != null)
    {
      System.out.println("Stopping existing MQTT client...");
      client.shutdown();
    }

    if (updateScheduler != null)
    {
      updateScheduler.shutdownNow();
      updateScheduler = null;
    }

    client = new Client(config);

    if (!shutdownHookAdded)
    {
      shutdownHookAdded = true;
      // The hook reads the client field when it runs, so it shuts down whichever client is current
      // at exit.
      Runtime.getRuntime().addShutdownHook(new Thread(() -> {
        System.out.println("Shutting down...");
        if (client != null) client.shutdown();
      }));
    }

    client.start();
    startUpdateScheduler();
  }

  private void startUpdateScheduler()
  {
    // A daemon thread, so pending update checks never keep the JVM alive on their own.
    updateScheduler = Executors.newSingleThreadScheduledExecutor(r -> {
      Thread t = new Thread(r, "UpdateChecker");
      t.setDaemon(true);
      return t;
    });

    updateScheduler.scheduleAtFixedRate(() -> {
      // Catching every exception inside the task matters: scheduleAtFixedRate cancels all later
      // runs once a run throws.
      try
      {
        System.out.println("Checking for updates...");
        UpdateService updateService = new UpdateService(config, http_service);
        UpdateInfo info = updateService.checkForUpdate();
        if (info != null)
        {
          System.out.println("Update available: " + info.version);
          if (updateService.downloadUpdate(info))
          {
            System.out.println("Update downloaded. Applying update...");
            if (client != null) client.shutdown();
            updateService.applyUpdate(info);
          }
        }
      }
      catch (Exception e)
      {
        System.err.println("Update check failed: " + e.getMessage());
      }
    }, 30, 6 * 60 * 60, TimeUnit.SECONDS);
  }
}
