/*
 * Right-click menu for connector nodes in the admin tree, offering deletion. The listener that
 * listenTo adds to the tree reacts to a popup trigger over a connector node. It records that
 * connector and a DatasetConfig found on the node's path, then shows the menu. The delete action
 * uses those recorded values and then reloads the tree names. listenTo must run first, since it
 * supplies the tree the action refreshes.
 */
package com.lormelia.pie.admin.ui;

import com.lormelia.pie.app.ConnectorConfig;
import com.lormelia.pie.app.DatasetConfig;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.rmi.RemoteException;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

public class ConnectorMenu {
    JPopupMenu menu = new JPopupMenu();
    private JMenuItem deleteConnector = new JMenuItem("Delete Connector");
    private AdminSidePanel tree;
    /**
     * Set by the tree listener just before the menu is shown and read by the delete action.
     */
    ConnectorConfig connector;
    DatasetConfig dataset;

    public ConnectorMenu() {
        deleteConnector.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                try {
                    // The connector is removed by its description, so that string identifies it
                    // within the dataset.
                    dataset.deleteConnector(connector.getDescription());
                    tree.refreshNames();
                } catch (RemoteException e1) {
                    ExceptionDialog.handleException(menu.getTopLevelAncestor(), "Could not create Dataset", e1);
                    e1.printStackTrace();
                }
            }
        });

        menu.add(deleteConnector);
    }

    public void listenTo(final AdminSidePanel tree) {
        this.tree = tree;

        tree.addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent evt) {
                // Some platforms report the popup trigger on press and others on release, so both
                // events run the same check.
                mouseReleased(evt);
            }

            public void mouseReleased(MouseEvent evt) {
                if (evt.isPopupTrigger()) {
                    TreePath path = tree.getPathForLocation(evt.getX(), evt.getY());
                    if (path != null) {
                        Object obj = getObject(path.getLastPathComponent());
                        if (obj instanceof ConnectorConfig) {
                            connector = (ConnectorConfig) obj;
                            dataset = null;

                            Object[] pathObjects = path.getPath();
                            // Walks from the leaf toward the root, overwriting on each match, so
                            // the ancestor kept is the one nearest the root. For a path [root,
                            // app, dataset, connector], only index 2 matches.
                            for (int i = pathObjects.length; i > 0; i--) {
                                Object parent = getObject(pathObjects[i - 1]);
                                if (parent instanceof DatasetConfig) {
                                    dataset = (DatasetConfig) parent;
                                }
                            }

                            // With no dataset on the path there is nothing to delete from, so no
                            // menu appears.
                            if (dataset != null) {
                                menu.show(evt.getComponent(), evt.getX(), evt.getY());
                            }
                        }
                    }
                }
            }

            // Tree nodes that are DefaultMutableTreeNode are unwrapped to their user object; other
            // nodes are tested as they are.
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
