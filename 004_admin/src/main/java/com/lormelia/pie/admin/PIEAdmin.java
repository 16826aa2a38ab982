/*
 * Builds the Swing administration window for a PIE server and connects it to a server that the
 * user picks. A tree on the left selects a card in a CardLayout on the right. The tree listener
 * works out the card name from the selected node's user object and loads that node's data into the
 * matching panel before the card is shown. main keeps asking for a server location until a
 * connection succeeds or the user cancels. It hands the resulting PIEApplicationRemote to the side
 * panel on the event thread.
 */
package com.lormelia.pie.admin;

import com.lormelia.pie.admin.client.AdminClientSocket;
import com.lormelia.pie.admin.client.PIEApplicationStub;
import com.lormelia.pie.admin.ui.AdminSidePanel;
import com.lormelia.pie.admin.ui.ConfigSettingsPanel;
import com.lormelia.pie.admin.ui.ConnectorConfigPanel;
import com.lormelia.pie.admin.ui.ConnectorDiagnosticsPanel;
import com.lormelia.pie.admin.ui.ExceptionDialog;
import com.lormelia.pie.admin.ui.ExecutorPanel;
import com.lormelia.pie.app.ApiCallFactory;
import com.lormelia.pie.app.ConnectorConfig;
import com.lormelia.pie.app.DatasetConfig;
import com.lormelia.pie.app.PIEApplicationRemote;
import com.lormelia.pie.core.PieException;
import com.lormelia.pie.diagnostics.DiagnosticData;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.rmi.Naming;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

public class PIEAdmin extends JFrame {

  /**
   * Navigation tree; its selection events drive the card switching, and setConfig passes the
   * server application to it.
   */
  private AdminSidePanel sidePanel;
  
  /**
   * Card that shows one dataset's connection state above a table of its API configuration
   * settings; the tree listener refills it through setDataset.
   */
  private static class DatasetPanel extends JPanel {
    private JTable settingsTable;
    private JLabel statusLabel;
    final private PIEAdmin admin;
        
    public DatasetPanel(PIEAdmin admin) {
      this.admin = admin;
      this.settingsTable = new JTable();
      this.statusLabel = new JLabel();
      setLayout(new GridBagLayout());
      
      JPanel stopStartPanel = new JPanel();
      stopStartPanel.setLayout(new GridBagLayout());
      JLabel label = new JLabel("Current Status : ");
      
      
      GridBagConstraints constraints = new GridBagConstraints();
      constraints.anchor = GridBagConstraints.NORTHWEST;
      constraints.gridy = 0;
      constraints.gridx = 0;
      constraints.weightx = 1.0;
      constraints.weighty = 1.0;
      stopStartPanel.add(label, constraints);
      
      constraints.anchor = GridBagConstraints.NORTHEAST;
      constraints.weightx = 1.0;      
      constraints.gridwidth = 2;
      constraints.gridx = 1;
      stopStartPanel.add(statusLabel, constraints);
      
      stopStartPanel.setBorder(BorderFactory.createTitledBorder("Status"));
      
      
      GridBagConstraints constraints1 = new GridBagConstraints();
      constraints1.fill = GridBagConstraints.BOTH;
      constraints1.anchor = GridBagConstraints.NORTH;
      constraints1.weightx = 1.0;
      constraints1.weighty = 1.0;
      constraints1.gridx = 0;
            
      add(stopStartPanel, constraints1);
      
      // With a weight of 5 against the status panel's 1, the settings table gets five sixths of
      // any extra height.
      constraints1.weighty = 5.0;
      add(new JScrollPane(settingsTable), constraints1);
      
    }
    
    /**
     * Builds a new sorted table model from the dataset's API configuration and replaces the
     * table's model; any remote call failure propagates to the tree listener, which shows an error
     * dialog.
     */
    public void setDataset(DatasetConfig dataset) throws RemoteException {
      Map configuration = dataset.getApiConfiguration();
      TableModel model = PIEAdmin.getSettingTableModel(configuration);
      ApiCallFactory factory = dataset.getCallFactory();
      // "Connected" needs both a call factory and a live connection; a dataset with no factory
      // counts as disconnected.
      if (factory != null && factory.isConnected()) {
        statusLabel.setText("Connected");
      } else {
        statusLabel.setText("Disconnected");
      }
      this.settingsTable.setModel(model);
    }
  };
  
  /**
   * Starts as a single space rather than empty, so the heading has text height before any node is
   * selected.
   */
  private JLabel sectionLabel = new JLabel(" ");
  /**
   * CardLayout container holding one card per panel name that getPanelName can return.
   */
  private JPanel placeHolder = new JPanel();
  private DatasetPanel datasetPanel = new DatasetPanel(this);
  private ExecutorPanel executorPanel;
  private ConnectorDiagnosticsPanel apiDataPanel;
  private ConnectorDiagnosticsPanel portDataPanel;
  private ConnectorConfigPanel configPanel;
  /**
   * Created on the first selection of the application node and then reused, so it stays bound to
   * the first application it was built for.
   */
  protected ConfigSettingsPanel globalConfig;
  
  /**
   * Must run on the event thread; main calls it through invokeAndWait.
   */
  public void setConfig(PIEApplicationRemote config) throws RemoteException {
    sidePanel.setConfig(config);
  }
  
  public PIEAdmin() {
    super("PIE Administration");
	setBounds(50, 50, 750, 500);
	// Closing the window ends the whole JVM, not just this frame.
	addWindowListener(new WindowAdapter() {
	  public void windowClosing(WindowEvent e) {
	    System.exit(0);
	  }
	});

	
	JPanel contentPane = new JPanel();
	setContentPane(contentPane);
	contentPane.setLayout(new GridBagLayout());
	contentPane.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
	
	GridBagConstraints constraints = new GridBagConstraints();
	constraints.fill = GridBagConstraints.BOTH;
	constraints.anchor = GridBagConstraints.WEST;
    constraints.gridx = 0;
    constraints.gridy = 0;
    constraints.weightx = 1.0;
    constraints.weighty = 1.0;
    constraints.gridheight = 1;
    
    this.sidePanel = new AdminSidePanel();
    getContentPane().add(new JScrollPane(sidePanel), constraints);
    TreeSelectionListener treeListener = new TreeSelectionListener() {
      public void valueChanged(TreeSelectionEvent e) {
        try {
          CardLayout cl = (CardLayout)(placeHolder.getLayout());
          // getPanelName runs first because it also loads the selected object into its panel, and
          // may add a new card, before the card is shown.
          cl.show(placeHolder, getPanelName(e.getPath()));
          sectionLabel.setText(sidePanel.getPrettyName(e.getPath().getLastPathComponent()));          
        } catch (RemoteException e1) {
          ExceptionDialog.handleException(PIEAdmin.this, "Unable to read object name", e1);
        }
       
      }
      
      // Maps a tree path to a card name. A dataset child labelled "Service Statistics", "Api
      // Statistics" or "Test Apis" picks the port, API or executor card. A dataset, connector or
      // application node picks its own card. Anything else, including a failed remote read, falls
      // back to "BLANK", except a node with no user object, which returns "EMPTY".
      public String getPanelName(TreePath path) {
        if (path.getLastPathComponent() == null || !(path.getLastPathComponent() instanceof DefaultMutableTreeNode)) {
          return "BLANK";
        }
        
        DefaultMutableTreeNode node = (DefaultMutableTreeNode)path.getLastPathComponent();
        Object obj = node.getUserObject();
        if (obj == null) {
          return "EMPTY";
        } else if (obj instanceof String) {
          if (node.getParent() == null || !(node.getParent() instanceof DefaultMutableTreeNode)) {
            return "BLANK";
          }
          DefaultMutableTreeNode parentNode = (DefaultMutableTreeNode)node.getParent();
          Object parentObj = parentNode.getUserObject();
          try {            
            if (parentObj instanceof DatasetConfig) {              
              if ("Service Statistics".equals(obj)) {
                // The parent was checked to be a DatasetConfig, but these panels are given it cast
                // to DatasetConfigProxy.
                portDataPanel.setDataset(((DatasetConfigProxy)parentObj));
                return "PORT_DATA";
              } else if ("Api Statistics".equals(obj)) {
                apiDataPanel.setDataset(((DatasetConfigProxy)parentObj));
                return "API_DATA";
              } else if ("Test Apis".equals(obj)) {                
                executorPanel.setDataset(((DatasetConfigProxy)parentObj));
                return "EXECUTOR";
              }
              // Unknown labels, and String nodes whose parent is not a dataset, end on the blank
              // card.
              return "BLANK";
            } 
          } catch (RemoteException e1) {
            ExceptionDialog.handleException(PIEAdmin.this, "Unable to read statistics", e1);
            return "BLANK";
          }          
        } else if (obj instanceof DatasetConfig) {
          try {
            DatasetConfig dataset = (DatasetConfig)obj;
            datasetPanel.setDataset(dataset);
            return "DATASET";
          } catch (RemoteException e1) {
            ExceptionDialog.handleException(PIEAdmin.this, "Unable to read api configuration", e1);
            return "BLANK";
          }
        } else if (obj instanceof ConnectorConfig) {
          try {
            // The connector card is built lazily under the name "CONFIG_PANEL" and rebuilt only
            // when a different connector object is selected.
            if (configPanel == null) {
              configPanel = new ConnectorConfigPanel((ConnectorConfig)obj);
              placeHolder.add(configPanel, "CONFIG_PANEL");
            } else if (configPanel.getConnector() != obj) {
              if (configPanel != null) {
                placeHolder.remove(configPanel);
              }
              configPanel = new ConnectorConfigPanel((ConnectorConfig)obj);              
              placeHolder.add(configPanel, "CONFIG_PANEL");
            }
            return "CONFIG_PANEL";
          } catch (RemoteException e1) {
            ExceptionDialog.handleException(PIEAdmin.this, "Unable to read configuration data", e1);
            return "BLANK";
          }          
        } else if (obj instanceof PIEApplicationRemote) {
          try {
            if (globalConfig == null) {
              globalConfig = new ConfigSettingsPanel((PIEApplicationRemote)obj);              
              placeHolder.add(globalConfig, "GLOBAL_CONFIG");
            }
            return "GLOBAL_CONFIG";
          } catch (RemoteException e1) {
            ExceptionDialog.handleException(PIEAdmin.this, "Unable to read configuration data", e1);
            return "BLANK";
          }          
        }
      
      
        // Reached by String nodes whose parent is not a dataset and by user objects of any other
        // type.
        return "BLANK";
      }  
    };
    sidePanel.addTreeSelectionListener(treeListener);

    // Fills the tree with no server before any connection is made.
    sidePanel.setConfig(null);
    
    
    
    
    
    JButton refreshButton = new JButton("Refresh");
        
    // The Refresh button sits under the side panel only (column 0, row 1) and takes no extra
    // height.
    constraints.gridy = 1;
    constraints.gridx = 0;
    constraints.weighty = 0;
    constraints.fill = GridBagConstraints.HORIZONTAL;
    contentPane.add(refreshButton, constraints);
    
    refreshButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // Only refreshes the names shown in the tree; it does not reload the open card's data.
        sidePanel.refreshNames();
      }
    });
    
    constraints.gridx = 1;
    constraints.gridy = 0;
    constraints.fill = GridBagConstraints.BOTH;
    constraints.weighty = 1.0;
    // Against the side panel's weight of 1, the right-hand area gets three quarters of any extra
    // width.
    constraints.weightx = 3.0;
    placeHolder.setLayout(new CardLayout());
    // Empty card used as the fallback for unknown or failed selections.
    placeHolder.add(new JLabel(), "BLANK");
    
    this.executorPanel = new ExecutorPanel();
    // The two diagnostics panels share one class and differ only in the table model and in which
    // dataset calls fetch and clear their rows.
    this.apiDataPanel = new ConnectorDiagnosticsPanel(new ApiDataTableModel()) {
      protected DiagnosticData[] getData(DatasetConfig dataset) throws RemoteException {
        return dataset.getApiData();
      }
      protected void clearData(DatasetConfig dataset) throws RemoteException {
        dataset.clearApiData();
      }
    };   
    this.portDataPanel = new ConnectorDiagnosticsPanel(new PortsDataTableModel()) {
      protected DiagnosticData[] getData(DatasetConfig dataset) throws RemoteException {
        return dataset.getPortData();
      }
      protected void clearData(DatasetConfig dataset) throws RemoteException {
        dataset.clearPortData();
      }
    };
    
    placeHolder.add(this.portDataPanel, "PORT_DATA");
    placeHolder.add(this.apiDataPanel, "API_DATA");
    placeHolder.add(this.executorPanel, "EXECUTOR");
    // These four cards are created eagerly; the connector and global config cards are added later
    // on first selection.
    placeHolder.add(this.datasetPanel, "DATASET");
    placeHolder.setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0)); 
    
    sectionLabel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.black), 
        BorderFactory.createLineBorder(Color.white, 3)));
    sectionLabel.setBackground(Color.white);
    sectionLabel.setForeground(Color.black);
    sectionLabel.setOpaque(true);
    
    JPanel rightHandPanel = new JPanel();
    rightHandPanel.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 0));
    rightHandPanel.setLayout(new BorderLayout());
    rightHandPanel.add(sectionLabel, BorderLayout.NORTH);
    rightHandPanel.add(placeHolder, BorderLayout.CENTER);
    contentPane.add(rightHandPanel, constraints);
      
	// The frame is shown before main connects, so the prompt and error dialogs have a visible
	// parent.
	show();
}

  /**
   * Asks for the server location, or reads it from the first argument, and keeps retrying until
   * one succeeds. Each failure shows a dialog and prompts again, prefilled with the last value.
   * Cancelling the prompt closes the window and returns.
   */
  public static void main(String[] args) throws IOException, MalformedURLException, RemoteException, NotBoundException {    
    String nativeLF = UIManager.getSystemLookAndFeelClassName();
    
    try {
      UIManager.setLookAndFeel(nativeLF);      
    } catch (InstantiationException e) {
      e.printStackTrace();
    } catch (ClassNotFoundException e) {
      e.printStackTrace();
    } catch (UnsupportedLookAndFeelException e) {
      e.printStackTrace();
    } catch (IllegalAccessException e) {
      e.printStackTrace();
    }
    
    final PIEAdmin screen = new PIEAdmin();
        
    String rmiUri = null;
    if (args.length > 0) {
      rmiUri = args[0];
    } else {
      rmiUri = (String)JOptionPane.showInputDialog(screen, "Enter the location of the PIE server", 
          "PIE Server Location", JOptionPane.PLAIN_MESSAGE, null, null, "localhost:7000");
    }
    // A null location means the user cancelled the dialog.
    while (rmiUri != null) {
      try {    
        final PIEApplicationRemote app;
        if (rmiUri.startsWith("rmi://")) {
          app = (PIEApplicationRemote)Naming.lookup(rmiUri);
        } else {
          int colonIndex = rmiUri.indexOf(':');
          if (colonIndex < 0) {
            app = new PIEApplicationStub(new AdminClientSocket(rmiUri, 7000));
          } else {
            String host = rmiUri.substring(0, colonIndex);
            // A non-numeric port such as "host:abc" throws NumberFormatException, which is
            // reported as "Invalid port number".
            int port = Integer.parseInt(rmiUri.substring(colonIndex + 1));
            app = new PIEApplicationStub(new AdminClientSocket(host, port));
          }
        }
        // Fetching the datasets is a probe, so a bad connection fails here before the UI is
        // touched.
        app.getDatasets();
        // The Runnable cannot throw a checked exception, so a failure from setConfig is carried
        // out through this one-element array.
        final RemoteException[] ex = new RemoteException[1];
        SwingUtilities.invokeAndWait(new Runnable() {
          public void run() {
            try {
              screen.setConfig(app);
            } catch (RemoteException e) {
              ex[0] = e;
            }
          }  
        });
        // RemoteException is an IOException, so rethrowing it lands in the IOException handler
        // below and triggers a new prompt.
        if (ex[0] != null) {
          throw ex[0];
        }
        // Success: the connection is kept and the retry loop ends.
        return;
      } catch (InterruptedException e) {
        ExceptionDialog.handleException(screen, "Interrupted while loading configuration", e);
      } catch (InvocationTargetException e) {
        ExceptionDialog.handleException(screen, "Failure while loading configuration", e);
      } catch (IOException e) {
        ExceptionDialog.handleException(screen, "Failure while loading configuration", e);
      } catch (NotBoundException e) {
        ExceptionDialog.handleException(screen, "Failure while loading configuration", e);
      } catch (PieException e) {
        ExceptionDialog.handleException(screen, "Failure while loading configuration", e);
      } catch (NumberFormatException e) {
        ExceptionDialog.handleException(screen, "Invalid port number", e);
      }
      
      rmiUri = (String)JOptionPane.showInputDialog(screen, "Enter the URI of PIE", 
          "PIE Server Location", JOptionPane.PLAIN_MESSAGE, null, null, rmiUri);
    }
    // Only reached after the user cancels; the window is closed without an exit call.
    screen.dispose();
  }
  
  /**
   * Turns a configuration map into a two-column Setting/Value table. Rows are sorted by the
   * integer in a key's brackets, and keys with equal index are sorted by name. For example "b",
   * "x[10]" and "a[2]" come out as "b" (index -1), "a[2]", "x[10]". Keys must be Strings, and any
   * key containing '[' needs a ']' after it with an integer between them, or the sort throws.
   */
  public static TableModel getSettingTableModel(Map configuration) {
    Object[][] output; 
    if (configuration != null) {
      Map.Entry[] sortedEntries = (Map.Entry[])configuration.entrySet().toArray(new Map.Entry[configuration.size()]);
      Arrays.sort(sortedEntries, new Comparator() {
        public int compare(Object o1, Object o2) {
          String name1 = (String)((Map.Entry)o1).getKey();
          String name2 = (String)((Map.Entry)o2).getKey();
          Integer index1 = getIndex(name1);
          Integer index2 = getIndex(name2);
          // Equal indexes, including all unbracketed keys at -1, fall back to plain string order.
          if (index1.equals(index2)) {
            return name1.compareTo(name2);
          }
          return index1.compareTo(index2);
        }        
        private Integer getIndex(String name) {
          int bracket1 = name.indexOf('[');
          if (bracket1 < 0) {
            return new Integer(-1);
          }
          String number = name.substring(bracket1 + 1, name.indexOf(']'));
          return new Integer(number);
        }
      });
      output = new Object[sortedEntries.length][];
      for (int i=0; i<sortedEntries.length; i++) {
        Map.Entry entry = sortedEntries[i];
        output[i] = new Object[]{
          entry.getKey(),
          entry.getValue()
        };
      }
    } else {
      // A null configuration gives a two-row array whose rows are left null.
      output = new Object[2][];
    }
    
    return new DefaultTableModel(output, new String[]{"Setting", "Value"});
  }
}
