/*
 * Builds a Swing panel that runs any API of one dataset. setDataset loads the API list from the
 * call factory into the combo, each selection rebuilds the input table through showInputs, and the
 * Execute button reads the table into a map, calls the factory and shows the reply. The apiInfo
 * array and the combo items are filled together in the same order, so a combo index picks its
 * ApiInfo. Listeners run on the Swing event thread, so the interface waits while the factory call
 * runs.
 */
package com.lormelia.pie.admin.ui;

import com.lormelia.pie.admin.DatasetConfigProxy;
import com.lormelia.pie.admin.PIEAdmin;
import com.lormelia.pie.app.ApiCallFactory;
import com.lormelia.pie.core.ApiInfo;
import com.lormelia.pie.core.ApiResponse;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

/**
 * Lets the user try the APIs of one dataset: pick an API, fill in its input parameters and run it
 * through the dataset's call factory. The status, message and output parameters of the reply are
 * shown below.
 */
public class ExecutorPanel extends JPanel {
    private JLabel statusLabel = new JLabel();
    private JComboBox apiCombo = new JComboBox();
    private JButton executeButton = new JButton("Execute");
    private JTable inputTable = new JTable();
    private JLabel resultLabel = new JLabel(" ");
    private JTable outputTable = new JTable();

    private ApiCallFactory callFactory;
    /**
     * Parallel to the combo items; it starts empty so showInputs works before any dataset is set.
     */
    private ApiInfo[] apiInfo = new ApiInfo[0];

    public ExecutorPanel() {
        setLayout(new GridBagLayout());

        JPanel apiPanel = new JPanel();
        apiPanel.setLayout(new GridBagLayout());
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.anchor = GridBagConstraints.WEST;
        constraints.gridy = 0;
        apiPanel.add(new JLabel("Current Status : "), constraints);
        constraints.gridwidth = 2;
        // The status label spans two columns, so it lines up over the combo and the button below.
        apiPanel.add(statusLabel, constraints);

        constraints.gridy = 1;
        constraints.gridwidth = 1;
        apiPanel.add(new JLabel("Api : "), constraints);
        constraints.weightx = 1.0;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        apiPanel.add(apiCombo, constraints);
        // Weight and fill are reset after the combo so the button keeps its natural width.
        constraints.weightx = 0.0;
        constraints.fill = GridBagConstraints.NONE;
        apiPanel.add(executeButton, constraints);
        apiPanel.setBorder(BorderFactory.createTitledBorder("Api"));

        JPanel outputPanel = new JPanel();
        outputPanel.setLayout(new GridBagLayout());
        GridBagConstraints outputConstraints = new GridBagConstraints();
        outputConstraints.gridx = 0;
        outputConstraints.anchor = GridBagConstraints.WEST;
        outputPanel.add(resultLabel, outputConstraints);
        outputConstraints.fill = GridBagConstraints.BOTH;
        outputConstraints.weightx = 1.0;
        outputConstraints.weighty = 1.0;
        outputPanel.add(new JScrollPane(outputTable), outputConstraints);
        outputPanel.setBorder(BorderFactory.createTitledBorder("Result"));

        JScrollPane inputPane = new JScrollPane(inputTable);
        inputPane.setBorder(BorderFactory.createTitledBorder("Input Parameters"));

        // The three parts are stacked in one column; the two tables share the spare height.
        GridBagConstraints panelConstraints = new GridBagConstraints();
        panelConstraints.fill = GridBagConstraints.BOTH;
        panelConstraints.gridx = 0;
        panelConstraints.weightx = 1.0;
        // Added before weighty is set, so the API row keeps its own height.
        add(apiPanel, panelConstraints);
        panelConstraints.weighty = 1.0;
        add(inputPane, panelConstraints);
        add(outputPanel, panelConstraints);

        // Fires on every selection change, including while setDataset empties and refills the
        // combo, so showInputs must cope with no selection.
        apiCombo.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                showInputs();
            }
        });
        executeButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                execute();
            }
        });
    }

    /**
     * Reads the APIs of the dataset's call factory. A missing or disconnected factory shows
     * "Disconnected" and offers nothing to run.
     */
    public void setDataset(DatasetConfigProxy dataset) throws RemoteException {
        // Read fresh on each call, so switching datasets replaces the factory that execute uses.
        callFactory = dataset.getCallFactory();
        if (callFactory != null && callFactory.isConnected()) {
            statusLabel.setText("Connected");
            apiInfo = callFactory.getApiInfoArray();
        } else {
            statusLabel.setText("Disconnected");
            apiInfo = new ApiInfo[0];
        }
        apiCombo.removeAllItems();
        for (int i = 0; i < apiInfo.length; i++) {
            apiCombo.addItem(apiInfo[i].getName());
        }
        // Only a dataset with at least one API enables Execute.
        executeButton.setEnabled(apiInfo.length > 0);
        resultLabel.setText(" ");
        outputTable.setModel(new DefaultTableModel());
        // Rebuilt explicitly for the first API, or as an empty table when there is none.
        showInputs();
    }

    /**
     * One row per input parameter of the chosen API; only the value column can be edited.
     */
    private void showInputs() {
        int index = apiCombo.getSelectedIndex();
        // Index -1, with nothing selected, gives an empty table.
        ApiInfo.ApiParameter[] inputs = index < 0 ? new ApiInfo.ApiParameter[0] : apiInfo[index].getInputs();
        Object[][] rows = new Object[inputs.length][];
        for (int i = 0; i < inputs.length; i++) {
            // Values start as empty strings, so an input left untouched is sent as "".
            rows[i] = new Object[] { inputs[i].getName(), "" };
        }
        inputTable.setModel(new DefaultTableModel(rows, new String[] { "Parameter", "Value" }) {
            public boolean isCellEditable(int row, int column) {
                // Names stay read-only because execute uses them as the parameter keys.
                return column == 1;
            }
        });
    }

    private void execute() {
        if (inputTable.isEditing()) {
            // Commits a value still being typed; otherwise the last edit would be missing from the
            // map.
            inputTable.getCellEditor().stopCellEditing();
        }
        Map params = new HashMap();
        for (int i = 0; i < inputTable.getRowCount(); i++) {
            // The key is the parameter name and the value is the cell as it stands.
            params.put(inputTable.getValueAt(i, 0), inputTable.getValueAt(i, 1));
        }
        try {
            ApiResponse response = callFactory.execute((String) apiCombo.getSelectedItem(), params);
            resultLabel.setText("Status : " + response.getErrorCode() + "    Message : "
                    + (response.getErrorMessage() == null ? "" : response.getErrorMessage()));
            // The output parameters are shown with the same table model used for settings.
            outputTable.setModel(PIEAdmin.getSettingTableModel(response.getResponseParams()));
        } catch (Exception e) {
            // Any failure, remote or not, goes to an error dialog and the previous result stays
            // shown.
            ExceptionDialog.handleException(this, "Unable to execute api", e);
        }
    }
}
