/*
 * Right-click menu for dataset nodes in the admin tree, with items to add a connector, reset the
 * connection and delete the dataset. listenTo adds a tree listener with the same pattern as the
 * connector menu. It records the clicked dataset and an application found on its path, then
 * enables Reset only for a live connection and Delete only for one that is not connected. Each
 * action uses the recorded values and then reloads the tree names.
 */
package com.lormelia.pie.admin.ui;

import com.lormelia.pie.admin.DatasetConfigProxy;
import com.lormelia.pie.app.ApiCallFactory;
import com.lormelia.pie.app.DatasetConfig;
import com.lormelia.pie.app.PIEApplicationRemote;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.rmi.RemoteException;

import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

public class DatasetMenu {
    /**
     * Pairs the label shown in the chooser (through toString) with the class name that is passed
     * to createConnector. The private constructor limits instances to the entries built here.
     */
    public static class ConnectorInformation {
        private String desc;
        private String className;

        private ConnectorInformation(String desc, String className) {
            this.desc = desc;
            this.className = className;
        }

        /**
         * @see java.lang.Object#toString()
         */
        public String toString() {
            return getDescription();
        }

        /**
         * @return Returns the desc.
         */
        public String getDescription() {
            return desc;
        }

        /**
         * @return Returns the className.
         */
        public String getClassName() {
            return className;
        }
    }

    /**
     * This order is the order of the chooser list, and entry 0 is its preselected choice.
     */
    public static final ConnectorInformation[] CONNECTOR_INFO = { new ConnectorInformation("Socket Server",
            "com.lormelia.pie.app.LegacyServerConnector"),
            new ConnectorInformation("RMI Connector", "com.lormelia.pie.app.RmiConnector"),
            new ConnectorInformation("Axis SOAP Connector (experimental)", "com.lormelia.pie.app.AxisConnector") };

    JPopupMenu menu = new JPopupMenu();
    private JMenuItem newConnector = new JMenuItem("New Connector");
    JMenuItem resetConnection = new JMenuItem("Reset Connection");
    JMenuItem delete = new JMenuItem("Delete");
    DatasetConfigProxy datasetConfig;
    PIEApplicationRemote app;
    private AdminSidePanel tree;

    public DatasetMenu() {
        newConnector.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
            	try {
            		// Given an array of choices, showInputDialog shows a selection list and
            		// returns the chosen object, or null when the dialog is closed or cancelled.
            		ConnectorInformation connectorInformation = (ConnectorInformation)JOptionPane.showInputDialog(
            			null,
            			"Select a component type",
            			"Create New Connector",
            			JOptionPane.PLAIN_MESSAGE,
            			null,
            			CONNECTOR_INFO,
            			CONNECTOR_INFO[0]);
            		// Dialog was cancelled
            		if (connectorInformation == null) {
            			return;
            		}
            
                    // The class name, not the label, goes to the dataset, which creates the
                    // connector from it.
                    datasetConfig.createConnector(connectorInformation.getClassName());
                    tree.refreshNames();
                } catch (RemoteException e1) {
                    ExceptionDialog.handleException(menu.getTopLevelAncestor(), "Could not create Connector", e1);
                    e1.printStackTrace();
                }
            }
        });

        resetConnection.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                try {
                    // The menu enables this item only when the call factory existed and was
                    // connected when the menu opened.
                    datasetConfig.getCallFactory().reset();
                    tree.refreshNames();
                } catch (RemoteException e1) {
                    ExceptionDialog.handleException(menu.getTopLevelAncestor(), "Could not reset Connection", e1);
                    e1.printStackTrace();
                }
            }
        });

        delete.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                try {
                	// The name is read remotely inside the try, so a failure while building the
                	// prompt reaches the same error dialog.
                	int response = JOptionPane.showConfirmDialog(null,
                			"Are you sure you want to delete the settings for '" + datasetConfig.getName() + "'\n" +
                			"(This action cannot be undone)", "Delete Dataset", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
                	if(response == JOptionPane.YES_OPTION) {
                		// The dataset is removed by name through the application found on the
                		// clicked node's path.
                		app.removeDataset(datasetConfig.getName());
                		tree.refreshNames();
                	}
                } catch (RemoteException e1) {
                    ExceptionDialog.handleException(menu.getTopLevelAncestor(), "Could not remove Dataset", e1);
                    e1.printStackTrace();
                }
            }
        });

        menu.add(newConnector);
        menu.add(resetConnection);
        menu.add(delete);
    }

    public void listenTo(final AdminSidePanel tree) {
        this.tree = tree;

        tree.addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent evt) {
                mouseReleased(evt);
            }

            public void mouseReleased(MouseEvent evt) {
                if (evt.isPopupTrigger()) {
                    TreePath path = tree.getPathForLocation(evt.getX(), evt.getY());
                    if (path != null) {
                        Object obj = getObject(path.getLastPathComponent());
                        if (obj instanceof DatasetConfig) {
                            datasetConfig = (DatasetConfigProxy) obj;
                            app = null;

                            Object[] pathObjects = path.getPath();
                            // Same leaf-to-root walk as the connector menu, keeping the match
                            // nearest the root. Here the menu is shown even when no application is
                            // found.
                            for (int i = pathObjects.length; i > 0; i--) {
                                Object parent = getObject(pathObjects[i - 1]);
                                if (parent instanceof PIEApplicationRemote) {
                                    app = (PIEApplicationRemote) parent;
                                }
                            }
                            try {
								ApiCallFactory callFactory = datasetConfig.getCallFactory();
								// A connected dataset gets Reset enabled and Delete disabled, so
								// it cannot be deleted from this menu. A null or disconnected
								// factory gives the reverse.
								if (callFactory != null && callFactory.isConnected()) {
									resetConnection.setEnabled(true);
									delete.setEnabled(false);
								} else {
									resetConnection.setEnabled(false);
									delete.setEnabled(true);
								}
								menu.show(evt.getComponent(), evt.getX(), evt.getY());
							} catch (RemoteException e) {
								e.printStackTrace();
								ExceptionDialog.handleException(tree, "Could not read Connection status", e);
							}
                        }
                    }
                }
            }

            private Object getObject(Object node) {
                if (node instanceof DefaultMutableTreeNode) {
                    return ((DefaultMutableTreeNode) node).getUserObject();
                } else {
                    return node;
                }

            }
        });
    }
}
