/*
 * Shows a "New Dataset Config" popup when the application node of an AdminSidePanel is
 * right-clicked. It asks for a name, creates the dataset remotely and refreshes the tree. listenTo
 * must run before the item is used, since it stores the tree, and the mouse handler stores the
 * clicked application in app.
 */
package com.lormelia.pie.admin.ui;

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

public class ApplicationMenu {
	JPopupMenu menu = new JPopupMenu();
	private JMenuItem newDataset = new JMenuItem("New Dataset Config");
	PIEApplicationRemote app;
	private AdminSidePanel tree;

	public ApplicationMenu() {
		newDataset.addActionListener((new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					String newName = JOptionPane.showInputDialog(null,
							"Enter the dataset name");
					if (newName != null && newName.length() > 0) {
						// An empty or cancelled entry creates nothing, but the tree is still
						// refreshed below.
						app.createDataset(newName);
					} 
					tree.refreshNames();
				} catch (RemoteException e1) {
					ExceptionDialog.handleException(menu.getTopLevelAncestor(), "Could not create Dataset", e1);
					e1.printStackTrace();
				}
			}
		}));
		menu.add(newDataset);
	}

	public void listenTo(final AdminSidePanel tree) {
		this.tree = tree;
		tree.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent evt) {
				// Popup triggers arrive on press on some platforms and on release on others, so
				// both events run the same check.
				mouseReleased(evt);
			}

			public void mouseReleased(MouseEvent evt) {
				if (evt.isPopupTrigger()) {
					TreePath path = tree.getPathForLocation(evt.getX(), evt.getY());
					if (path == null) {
						return;
					}
					Object obj = getObject(path.getLastPathComponent());
					if (obj instanceof PIEApplicationRemote) {
						// Stored so that the menu action creates the dataset on the application
						// that was clicked.
						app = (PIEApplicationRemote) obj;
						menu.show(evt.getComponent(), evt.getX(), evt.getY());
					}

				}
			}

			private Object getObject(Object obj) {
				if (obj instanceof DefaultMutableTreeNode) {
					return ((DefaultMutableTreeNode) obj).getUserObject();
				}
				return obj;
			}
		});
	}
}
