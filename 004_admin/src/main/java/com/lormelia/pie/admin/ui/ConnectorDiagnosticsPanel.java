/*
 * Shows a table of diagnostic rows for one dataset, filled from a subclass's getData and emptied
 * through its clearData. A combo box drives a single Swing Timer. The timer and the "Refresh Now"
 * button share one listener that calls refresh. If a remote read fails there, the combo is set
 * back to its first option and an error dialog is shown. "Reset Data" asks for confirmation,
 * clears through the subclass and then reads again. Clicking a column header tells the
 * SortableTableModel which model column to sort by.
 */
package com.lormelia.pie.admin.ui;

import com.lormelia.pie.admin.DatasetConfigProxy;
import com.lormelia.pie.admin.SortableTableModel;
import com.lormelia.pie.app.DatasetConfig;
import com.lormelia.pie.diagnostics.DiagnosticData;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.rmi.RemoteException;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.Timer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumnModel;

/**
 * Base panel that shows a dataset's diagnostic rows, refreshed by hand or on a timer. Subclasses
 * decide which data is read and how it is reset. The panel shows nothing until setDataset
 * supplies a dataset.
 */
public abstract class ConnectorDiagnosticsPanel extends JPanel {

    /**
     * Maps the clicked x position to a view column, then converts it to a model column. The sort
     * then follows the data even after the user has dragged columns into a new order.
     */
    private static class TableSortMouseListener extends MouseAdapter {

        public void mouseClicked(MouseEvent evt) {

            JTable table = ((JTableHeader) evt.getSource()).getTable();
            TableColumnModel colModel = table.getColumnModel();

            // The index of the column whose header was clicked
            int vColIndex = colModel.getColumnIndexAtX(evt.getX());
            int mColIndex = table.convertColumnIndexToModel(vColIndex);

            // Return if not clicked on any column header
            if (vColIndex == -1) {
                return;
            }

            ((SortableTableModel) table.getModel()).setSortColumn(mColIndex);
        }
    }

    /**
     * Entry for the refresh combo: toString gives the label the combo shows, and value is the
     * timer delay in milliseconds, where 0 means no automatic refresh.
     */
    private static class TimeListObject {
        private String displayString;
        private int value;

        public TimeListObject(String displayString, int value) {
            this.displayString = displayString;
            this.value = value;
        }

        public String toString() {
            return displayString;
        }
    }

    /**
     * Index 0 must stay the zero-delay "Never" entry, because the refresh error handler selects
     * index 0 to stop the timer.
     */
    private static final Object[] TIME_OPTIONS = {
            new TimeListObject("Never", 0),
            new TimeListObject("1 Second", 1000),
            new TimeListObject("5 Seconds", 5000),
            new TimeListObject("10 Seconds", 10000),
            new TimeListObject("30 Seconds", 30000),
            new TimeListObject("1 Minute", 60000),
            new TimeListObject("5 Minutes", 300000),
            new TimeListObject("10 Minutes", 600000),
            new TimeListObject("1 Hour", 3600000)
    };

    private DatasetConfigProxy dataset;
    private SortableTableModel tableModel;
    /**
     * Built with delay 0, which Timer uses for both its initial and repeat delay. It has no
     * listener until the constructor adds the refresh listener, and it stays stopped until a
     * non-zero option is chosen.
     */
    private Timer timer = new Timer(0, null);

    public ConnectorDiagnosticsPanel(SortableTableModel tableModel) {
        // Coalescing merges ticks that queue up while a slow remote read is running, so a backlog
        // fires one refresh instead of several in a row.
        timer.setCoalesce(true);
        timer.setRepeats(true);
        this.tableModel = tableModel;

        setLayout(new GridBagLayout());

        GridBagConstraints constraints = new GridBagConstraints();

        constraints.gridy = 0;

        add(new JLabel("Automatic Refresh Rate"), constraints);

        // The combo takes all spare width in the top row; the label and buttons, added with weight
        // 0, keep their preferred size.
        constraints.weightx = 1.0;
        constraints.fill = GridBagConstraints.HORIZONTAL;

        final JComboBox timeCombo = new JComboBox(TIME_OPTIONS);
        timeCombo.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                TimeListObject listObject = (TimeListObject) timeCombo.getSelectedItem();
                int delay = listObject.value;

                // Choosing "5 Seconds" calls setDelay(5000), which changes only the repeat delay.
                // The initial delay stays 0, so restart fires one refresh almost at once and then
                // one every 5000 ms.
                if (delay == 0) {
                    timer.stop();
                } else {
                    timer.setDelay(delay);
                    timer.restart();
                }
            }
        });
        add(timeCombo, constraints);


        constraints.weightx = 0.0;
        constraints.fill = GridBagConstraints.NONE;

        JButton refreshButton = new JButton("Refresh Now");
        add(refreshButton, constraints);


        JButton clearButton = new JButton("Reset Data");
        add(clearButton, constraints);

        // Second row: gridwidth 4 spans the label, combo and both buttons, and weighty gives the
        // table all spare height.
        constraints.gridy = 1;

        constraints.fill = GridBagConstraints.BOTH;
        constraints.weighty = 1.0;
        constraints.gridwidth = 4;

        final JTable table = new JTable(tableModel);
        table.getTableHeader().addMouseListener(new TableSortMouseListener());

        ActionListener refreshActionListener = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                try {
                    refresh();
                } catch (RemoteException e1) {
                    // Selecting "Never" fires the combo's listener, which stops the timer, so a
                    // failing read is not retried on every tick.
                    timeCombo.setSelectedIndex(0);
                    ExceptionDialog.handleException(ConnectorDiagnosticsPanel.this,
                            "Unable to read data", e1);
                }
            }
        };

        // Unlike the refresh listener, a failure here leaves the refresh rate as it is.
        ActionListener clearActionListener = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                try {
                    if (JOptionPane.YES_OPTION == JOptionPane.showConfirmDialog(ConnectorDiagnosticsPanel.this,
                            "Are you sure you wish to reset this data?",
                            "Resetting Data", JOptionPane.YES_NO_OPTION)) {
                        if (dataset != null) {
                            clearData(dataset);
                        }
                        // refresh itself skips the read when no dataset is set.
                        refresh();
                    }
                } catch (RemoteException e1) {
                    ExceptionDialog.handleException(ConnectorDiagnosticsPanel.this,
                            "Unable to read data", e1);
                }
            }
        };

        // One listener instance serves the timer for its whole life; later delay changes reuse it
        // rather than adding new ones.
        timer.addActionListener(refreshActionListener);
        refreshButton.addActionListener(refreshActionListener);
        clearButton.addActionListener(clearActionListener);

        add(new JScrollPane(table), constraints);
    }

    /**
     * The dataset is stored before the first read, so it stays set even if that read throws.
     */
    public void setDataset(DatasetConfigProxy dataset) throws RemoteException {
        this.dataset = dataset;
        // A RemoteException from this first read goes to the caller, not to an error dialog.
        refresh();
    }

    /**
     * Supplies the rows passed to the table model. refresh only calls it with a non-null dataset.
     */
    protected abstract DiagnosticData[] getData(DatasetConfig dataset) throws RemoteException;

    /**
     * Called only after the user confirms the reset and only when a dataset is set. The panel
     * rereads the data right afterwards.
     */
    protected abstract void clearData(DatasetConfig dataset) throws RemoteException;

    /**
     * Does nothing until a dataset is set. Failures go to the callers, each of which decides
     * whether to show a dialog or stop the timer.
     */
    private void refresh() throws RemoteException {
        if (dataset != null) {
            tableModel.refresh(getData(dataset));
        }
    }

}
