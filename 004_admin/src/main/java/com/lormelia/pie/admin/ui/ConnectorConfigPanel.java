/*
 * Shows one connector's run state with Start and Shutdown buttons, above a ConfigSettingsPanel
 * built on the same connector. refreshStatus is the only place that reads the remote state; it
 * runs once at construction and after each successful start or shutdown. It sets the status word,
 * enables only the button that applies, and renders the connector's status text as HTML in a
 * label.
 */
package com.lormelia.pie.admin.ui;

import com.lormelia.pie.app.ConnectorConfig;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.rmi.RemoteException;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class ConnectorConfigPanel extends JPanel
{
	private ConnectorConfig connector;
	JLabel statusLabel = new JLabel();
	JLabel detailedStatusLabel = new JLabel();
	JButton startButton = new JButton("Start"), stopButton = new JButton("Shutdown");
	
	public ConnectorConfigPanel(final ConnectorConfig connector) throws RemoteException {
		this.connector = connector;
		setLayout(new GridBagLayout());
		JPanel fieldPanel = new ConfigSettingsPanel(connector);
		JPanel stopStartPanel = new JPanel();
		JLabel label = new JLabel("Current Status : ");
		
		// If start or stop fails, refreshStatus is skipped and the labels keep their previous
		// state.
		startButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try	{
					connector.start();
					refreshStatus();
				} catch (RemoteException e1) {
					ExceptionDialog.handleException(ConnectorConfigPanel.this, "Unable to start connector", e1);
				}
			}
		});
		
		stopButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					connector.shutdown();
					refreshStatus();
				} catch (RemoteException e1) {
					ExceptionDialog.handleException(ConnectorConfigPanel.this, "Unable to stop connector", e1);
				}
			}
		});
		
		stopStartPanel.setLayout(new GridBagLayout());
		GridBagConstraints gbcStart = new GridBagConstraints();
		gbcStart.anchor = GridBagConstraints.NORTHWEST;
		gbcStart.gridy = 0;
		gbcStart.gridx = 0;
		gbcStart.weightx = 1;
		
		stopStartPanel.add(label, gbcStart);
		gbcStart.anchor = GridBagConstraints.NORTHEAST;
		gbcStart.weightx = 1;
		gbcStart.gridwidth = 2;
		gbcStart.gridx = 1;

		// The status word spans columns 1 and 2 beside the caption; the detail text fills the
		// whole next row, and the buttons sit under columns 1 and 2.
		stopStartPanel.add(statusLabel, gbcStart);
			
		gbcStart.anchor = GridBagConstraints.CENTER;
		gbcStart.weightx = 1;
		gbcStart.weighty = 1;
		gbcStart.gridwidth = 3;
		gbcStart.gridx = 0;
		gbcStart.gridy = 1;
		stopStartPanel.add(detailedStatusLabel, gbcStart);
	
		
		gbcStart.anchor = GridBagConstraints.SOUTH;
		gbcStart.gridwidth = 1;
		gbcStart.weightx = 1;
		gbcStart.weighty = 0;
		gbcStart.gridy = 2;
		gbcStart.gridx = 1;
		stopStartPanel.add(startButton, gbcStart);
		
		gbcStart.weightx = 0;
		gbcStart.gridx = 2;
		gbcStart.gridy = 2;
		stopStartPanel.add(stopButton, gbcStart);
		
		stopStartPanel.setBorder(BorderFactory.createTitledBorder("Status"));
		fieldPanel.setBorder(BorderFactory.createTitledBorder("Configuration Settings"));
		
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.fill = GridBagConstraints.BOTH;
		gbc.anchor = GridBagConstraints.NORTH;
		gbc.weightx = 1;
		gbc.weighty = 1;
		gbc.gridx = 0;
		add(stopStartPanel, gbc);
		// Both boxes stack in column 0 and share spare height 1 to 5, status box to settings box.
		gbc.weighty = 5;
		add(fieldPanel, gbc);
		refreshStatus();
	}
	
	private void refreshStatus() throws RemoteException {
		// Each state enables exactly one of the two buttons.
		if (connector.isAlive()) {
			statusLabel.setText("Running");
			stopButton.setEnabled(true);
			startButton.setEnabled(false);
		} else {
			statusLabel.setText("Stopped");
			stopButton.setEnabled(false);
			startButton.setEnabled(true);
		}
		String text;
		// A connector whose implementation lacks getStatusString raises AbstractMethodError, which
		// is treated as empty text.
		try {
			text = connector.getStatusString();
		} catch (AbstractMethodError ame) {
			text = "";
		}
		// Null text becomes "" with no HTML wrapper. Otherwise every newline becomes a break, so
		// "up\nidle" turns into "up<br>idle".
		if (text == null) {
			text = "";
		} else {
			int newlineIndex;
			while ((newlineIndex = text.indexOf('\n')) >= 0)
				text = text.substring(0, newlineIndex) + "<br>" + text.substring(newlineIndex + 1);
			// isAlive is asked again here, so the colour reflects the state at this moment. Only a
			// stopped connector's text is red; either is wrapped in HTML so the line breaks show.
			if (!connector.isAlive())
				text = "<html><body><font color=\"red\">" + text + "</font></body></html>";
			else
				text = "<html><body>" + text + "</body></html>";
		}
		detailedStatusLabel.setText(text);
	}
	
	public ConnectorConfig getConnector() {
		return connector;
	}
}
