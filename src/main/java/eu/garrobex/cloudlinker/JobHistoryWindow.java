/*
 * Keeps an in-memory, newest-first list of received jobs and shows it in a Swing window with a
 * table, a details pane and a relaunch action per row. addJob and updateJobStatus change the
 * shared synchronized list and queue a table refresh with invokeLater, so the refresh runs on the
 * Swing event thread. The table model reads that same list directly, so a table row index is also
 * the list index used by the selection and click handlers. Relaunching posts the job's id to the
 * API on a background thread and reports the outcome in a dialog.
 */
package eu.garrobex.cloudlinker;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;

public class JobHistoryWindow
{
  /**
   * Index 0 holds the most recent job because addJob inserts at the front.
   */
  private final List<JobRecord> jobs = Collections.synchronizedList(new ArrayList<>());
  private final JobTableModel tableModel = new JobTableModel();
  private JFrame frame;
  private final HttpService httpService;
  private final Configuration config;

  public JobHistoryWindow(HttpService httpService, Configuration config)
  {
    this.httpService = httpService;
    this.config = config;
  }

  public void addJob(JobRecord job)
  {
    // Inserting at index 0 shifts every existing row down by one; for example, the job shown in
    // row 0 moves to row 1.
    jobs.add(0, job);
    if (tableModel != null)
      SwingUtilities.invokeLater(tableModel::fireTableDataChanged);
  }

  /**
   * Only the first record whose id matches is changed; an unknown id changes nothing and fires no
   * refresh.
   */
  public void updateJobStatus(String jobId, int status, String result)
  {
    for (JobRecord job : jobs)
    {
      if (job.id.equals(jobId))
      {
        job.status = status;
        job.result = result;
        SwingUtilities.invokeLater(tableModel::fireTableDataChanged);
        break;
      }
    }
  }

  public void show()
  {
    // Runs on the event thread; a visible frame is only brought to the front, while a missing or
    // hidden frame leads to a new window being built.
    SwingUtilities.invokeLater(() -> {
      if (frame != null && frame.isVisible())
      {
        frame.toFront();
        frame.requestFocus();
        return;
      }

      createWindow();
    });
  }

  private void createWindow()
  {
    frame = new JFrame("Cloudlinker - Job History");
    // Closing hides the frame rather than disposing it.
    frame.setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
    frame.setSize(900, 500);
    frame.setLocationRelativeTo(null);

    JTable table = new JTable(tableModel);
    table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    table.setRowHeight(28);

    // Indexes follow the model's six columns: Time, Type, Device, Status, Payload and the unnamed
    // relaunch column.
    table.getColumnModel().getColumn(0).setPreferredWidth(60);
    table.getColumnModel().getColumn(1).setPreferredWidth(60);
    table.getColumnModel().getColumn(2).setPreferredWidth(120);
    table.getColumnModel().getColumn(3).setPreferredWidth(70);
    table.getColumnModel().getColumn(4).setPreferredWidth(300);
    table.getColumnModel().getColumn(5).setPreferredWidth(60);

    // Status column renderer with colors
    table.getColumnModel().getColumn(3).setCellRenderer(new DefaultTableCellRenderer()
    {
      @Override
      public Component getTableCellRendererComponent(JTable t, Object value, boolean isSelected, boolean hasFocus, int row, int column)
      {
        Component c = super.getTableCellRendererComponent(t, value, isSelected, hasFocus, row, column);
        // Colours are set only for unselected rows so the selection colours stay; the default
        // branch resets the colour because the same renderer component paints every cell in the
        // column.
        if (!isSelected)
        {
          String status = value != null ? value.toString() : "";
          switch (status)
          {
            case "Completed": c.setForeground(new Color(22, 128, 57)); break;
            case "Failed": c.setForeground(new Color(185, 28, 28)); break;
            case "Pending": c.setForeground(new Color(180, 130, 0)); break;
            default: c.setForeground(Color.DARK_GRAY); break;
          }
        }
        return c;
      }
    });

    // Relaunch button column
    table.getColumnModel().getColumn(5).setCellRenderer(new ButtonRenderer());
    // The button in column 5 is only painted by ButtonRenderer, so clicks are found here by
    // hit-testing the mouse position; the bounds check drops clicks outside any row, where
    // rowAtPoint gives -1.
    table.addMouseListener(new MouseAdapter()
    {
      @Override
      public void mouseClicked(MouseEvent e)
      {
        int row = table.rowAtPoint(e.getPoint());
        int col = table.columnAtPoint(e.getPoint());
        if (col == 5 && row >= 0 && row < jobs.size())
        {
          relaunchJob(jobs.get(row));
        }
      }
    });

    JScrollPane scrollPane = new JScrollPane(table);

    JTextArea detailArea = new JTextArea(5, 80);
    detailArea.setEditable(false);
    detailArea.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
    JScrollPane detailScroll = new JScrollPane(detailArea);
    detailScroll.setBorder(BorderFactory.createTitledBorder("Details"));

    table.getSelectionModel().addListSelectionListener(e -> {
      // Skips intermediate events while the selection is still changing, so the details are built
      // once for each final selection.
      if (!e.getValueIsAdjusting())
      {
        int row = table.getSelectedRow();
        if (row >= 0 && row < jobs.size())
        {
          JobRecord job = jobs.get(row);
          StringBuilder sb = new StringBuilder();
          sb.append("Job ID: ").append(job.id).append("\n");
          sb.append("Type: ").append(job.getJobTypeName()).append("\n");
          sb.append("Device: ").append(job.deviceName != null ? job.deviceName : "N/A").append("\n");
          sb.append("Status: ").append(job.getStatusName()).append("\n");
          sb.append("Received: ").append(job.receivedAt).append("\n\n");
          sb.append("--- Payload ---\n").append(formatJson(job.payload)).append("\n\n");
          // Records start with an empty result, so the Result section appears only after
          // updateJobStatus has stored a non-empty one.
          if (job.result != null && !job.result.isEmpty())
          {
            sb.append("--- Result ---\n").append(formatJson(job.result));
          }
          detailArea.setText(sb.toString());
          detailArea.setCaretPosition(0);
        }
      }
    });

    JSplitPane splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, scrollPane, detailScroll);
    splitPane.setResizeWeight(0.65);

    frame.getContentPane().add(splitPane);
    frame.setVisible(true);
  }

  private void relaunchJob(JobRecord job)
  {
    int confirm = JOptionPane.showConfirmDialog(frame, "Relaunch job " + job.id + " (" + job.getJobTypeName() + ")?", "Relaunch Job", JOptionPane.YES_NO_OPTION);

    if (confirm != JOptionPane.YES_OPTION) return;

    // The HTTP call runs off the event thread, and its outcome is shown back on the event thread
    // through invokeLater.
    new Thread(() -> {
      try
      {
        String orgId = config.getProperty("organization_id");
        String apiKey = config.getProperty("api_key");
        String apiUrl = config.getProperty("api_url");

        ObjectMapper mapper = new ObjectMapper();
        ObjectNode body = mapper.createObjectNode();
        body.put("job_id", job.id);

        // A null return is treated as failure; any other value counts as success, whatever it
        // contains.
        String result = httpService.performHttpRequest(
          apiUrl + "jobs/launch", "POST", mapper.writeValueAsString(body),
          orgId, apiKey
        );

        SwingUtilities.invokeLater(() -> {
          if (result != null)
            JOptionPane.showMessageDialog(frame, "Job relaunched successfully.", "Relaunch", JOptionPane.INFORMATION_MESSAGE);
          else
            JOptionPane.showMessageDialog(frame, "Failed to relaunch job.", "Error", JOptionPane.ERROR_MESSAGE);
        });
      }
      catch (Exception ex)
      {
        SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(frame, "Error: " + ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE));
      }
    }, "RelaunchJob").start();
  }

  /**
   * Parses the text into a generic structure and writes it back indented; text that is not valid
   * JSON comes back unchanged, and null or empty input gives an empty string.
   */
  private String formatJson(String json)
  {
    if (json == null || json.isEmpty()) return "";
    try
    {
      ObjectMapper mapper = new ObjectMapper();
      Object obj = mapper.readValue(json, Object.class);
      return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(obj);
    }
    catch (Exception e)
    {
      return json;
    }
  }

  private class JobTableModel extends AbstractTableModel
  {
    /**
     * The last column has an empty header and holds the relaunch button.
     */
    private final String[] columns = {"Time", "Type", "Device", "Status", "Payload", ""};

    @Override
    public int getRowCount() { return jobs.size(); }

    @Override
    public int getColumnCount() { return columns.length; }

    @Override
    public String getColumnName(int col) { return columns[col]; }

    @Override
    public Object getValueAt(int row, int col)
    {
      JobRecord job = jobs.get(row);
      switch (col)
      {
        case 0: return job.getReceivedAtFormatted();
        case 1: return job.getJobTypeName();
        case 2: return job.deviceName != null ? job.deviceName : "-";
        case 3: return job.getStatusName();
        // Cut to the first 80 characters; for example, a 200-character payload shows characters 0
        // to 79, while the details pane shows it in full.
        case 4: return job.payload != null ? job.payload.substring(0, Math.min(job.payload.length(), 80)) : "";
        case 5: return "Relaunch";
        default: return "";
      }
    }
  }

  private static class ButtonRenderer extends DefaultTableCellRenderer
  {
    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
    {
      // A new button is built for each painted cell and serves only as a picture; it receives no
      // clicks, which the table's mouse listener handles instead.
      JButton button = new JButton("Relaunch");
      button.setFont(button.getFont().deriveFont(11f));
      button.setMargin(new Insets(1, 4, 1, 4));
      return button;
    }
  }
}
