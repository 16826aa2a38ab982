/*
 * Shows a remote application's datasets as a tree whose visible top entry is the application. Each
 * dataset node gets three fixed child nodes (API statistics, service statistics, test APIs), then
 * one child per connector. setConfig installs a fresh model and calls refreshNames, which fetches
 * the dataset list and adds or removes only the dataset nodes that differ from the current
 * children. The cell renderer labels every node through getPrettyName, and refreshNames locks the
 * application node while it edits that node's children.
 */
package com.lormelia.pie.admin.ui;

import com.lormelia.pie.admin.DatasetConfigProxy;
import com.lormelia.pie.app.ConnectorConfig;
import com.lormelia.pie.app.DatasetConfig;
import com.lormelia.pie.app.PIEApplicationRemote;

import java.awt.Component;
import java.awt.GridBagLayout;
import java.rmi.RemoteException;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.swing.JTree;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

public class AdminSidePanel extends JTree {

	public static final String ROOT_NODE = "Configuration";
	public static final String PORT_STATISTICS = "Service Statistics";
	public static final String API_STATISTICS = "Api Statistics";
	public static final String TEST_APIS = "Test Apis";
	private PIEApplicationRemote config;
	private DefaultMutableTreeNode applicationNode;
	private DefaultTreeModel treeModel;

	/**
	 * Replaces the whole model: a root with no user object holds the single application node, and
	 * because the root is hidden the application becomes the top entry. A null config still builds
	 * the tree, but it stays disabled and has no datasets, since refreshNames returns at once.
	 */
	public void setConfig(PIEApplicationRemote config) {
		this.config = config;
		applicationNode = new DefaultMutableTreeNode(this.config);
		DefaultMutableTreeNode node = new DefaultMutableTreeNode();
		treeModel = new DefaultTreeModel(node);
		node.add(applicationNode);
		setModel(treeModel);
		refreshNames();
		setEnabled(this.config != null);
	}

	public PIEApplicationRemote getPIEApplication() {
		return config;
	}

	/**
	 * A node is labelled by its user object: the dataset name, the fixed root text for the
	 * application, or the connector description. A node with no user object gives "", and anything
	 * else goes through String.valueOf, so the fixed statistics nodes show their own strings.
	 */
	public String getPrettyName(Object value) throws RemoteException {
		if (value instanceof DefaultMutableTreeNode) {
			value = ((DefaultMutableTreeNode) value).getUserObject();
			if (value == null) {
				return "";
			}
			if (value instanceof DatasetConfig) {
				return ((DatasetConfig) value).getName();
			} else if (value instanceof PIEApplicationRemote) {
				return ROOT_NODE;
			} else if (value instanceof ConnectorConfig) {
				return ((ConnectorConfig) value).getDescription();
			}
		}
		return String.valueOf(value);
	}


	public AdminSidePanel() {

		setRootVisible(false);

		setCellRenderer(new DefaultTreeCellRenderer() {
			@Override
			public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded,
					boolean leaf, int row, boolean hasFocus) {
					try{
						 return super.getTreeCellRendererComponent(tree, getPrettyName(value), selected, 
								 expanded, leaf, row, hasFocus);
					}catch(RemoteException re){
						// If a remote call fails, the node is rendered the default way from the
						// raw node.
						return super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
					}


			}

		});

		(new DatasetMenu()).listenTo(this);
		(new ConnectorMenu()).listenTo(this);
		(new ApplicationMenu()).listenTo(this);
		
		setLayout(new GridBagLayout());

	}
	
	private DefaultMutableTreeNode createTreeNode(DatasetConfig config) throws RemoteException{
		DefaultMutableTreeNode node = new DefaultMutableTreeNode(config);
		// The three fixed nodes are added before the connectors, so connector children start at
		// index 3.
		ConnectorConfig[] connectors =config.getConnectors();
		//Create extra nodes.
		node.add( new DefaultMutableTreeNode(API_STATISTICS));
		node.add( new DefaultMutableTreeNode(PORT_STATISTICS));
		node.add( new DefaultMutableTreeNode(TEST_APIS));
		
		
		for(int i=0; i<connectors.length;i++){
			DefaultMutableTreeNode newChild = new DefaultMutableTreeNode(connectors[i]);
			node.add(newChild);
		}
		
		return node;
	}

	public void refreshNames() {
		if (config == null) {
			return;
		}
		try {
			DatasetConfig[] datasets = config.getDatasets();
			synchronized (applicationNode) {
				// keep the nodes of datasets that are still there, so we
				// compare the old elements with the new ones and only add
				// or remove the differences
				Set existing = new HashSet();
				// The set holds the user objects of the current children; the match below relies
				// on them being equal (equals and hashCode) to the freshly fetched datasets. A
				// match is kept and removed from the set, and whatever remains afterwards is
				// stale.
				for (Enumeration e = applicationNode.children(); e.hasMoreElements();) {
					existing.add(((DefaultMutableTreeNode) e.nextElement()).getUserObject());
				}
				for (int i = 0; i < datasets.length; i++) {
					if (!existing.remove(datasets[i])) {
						DefaultMutableTreeNode node = createTreeNode(new DatasetConfigProxy(datasets[i]));
						// Each new node goes to index 0, so new datasets appear in reverse fetch
						// order: fetching [A, B] with neither present yields children B, A.
						treeModel.insertNodeInto(node, applicationNode, 0);
					}
				}
				for (Iterator i = existing.iterator(); i.hasNext();) {
					DefaultMutableTreeNode node = getTreeNode(i.next());
					treeModel.removeNodeFromParent(node);
				}
			}
		} catch (RemoteException e) {
			ExceptionDialog.handleException(this, "Unable to create connector", e);
		}
		// This runs even after a remote failure, so the application node is expanded whenever a
		// config is set.
		expandPath(new TreePath(applicationNode.getPath()));
	}

	private DefaultMutableTreeNode getTreeNode(Object dataset) {
		for (Enumeration e = applicationNode.children(); e.hasMoreElements();) {
			DefaultMutableTreeNode child = (DefaultMutableTreeNode) e.nextElement();
			if (child.getUserObject().equals(dataset)) {
				return child;
			}
		}
		return null;
	}


	public void addTreeSelectionListener(TreeSelectionListener listener) {
		super.addTreeSelectionListener(listener);
	}

}
