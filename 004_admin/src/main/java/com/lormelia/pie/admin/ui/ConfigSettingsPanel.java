/*
 * Builds an editing form for a remote Config, with one row per setting: a label plus a text field
 * or checkbox chosen from a static table keyed by setting name. Each field is kept in fieldMap
 * with its setting, and both buttons walk that map. Restore re-reads each value from the config
 * into its field, and Apply writes each field back by setting name. Values pass through the
 * ConfigField interface as strings, so both kinds of field are handled the same way.
 */
package com.lormelia.pie.admin.ui;

import com.lormelia.pie.app.Config;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public final class ConfigSettingsPanel extends JPanel {

	private interface ConfigField {
		public void setSettingValue(String val);
		public String getSettingValue();
	}
	public static class ConfigTextField extends JTextField implements ConfigField{
		public void setSettingValue(String val) {
			setText(val);
		}
		public String getSettingValue() {
			return getText();
		}
		
	}
	public static class ConfigBooleanField extends JCheckBox implements ConfigField{
		public void setSettingValue(String val) {
			// Boolean.valueOf ignores case, so "TRUE" checks the box, while null, "yes" or "1"
			// leave it clear; Apply would then write "false" for such a value.
			setSelected((val != null) && Boolean.valueOf(val).booleanValue());
		}
		public String getSettingValue() {
			return isSelected()? Boolean.TRUE.toString() : Boolean.FALSE.toString(); 
		}
	}
	/**
	 * Each entry is {label, field class}. The class needs a public no-argument constructor,
	 * because the panel creates fields reflectively.
	 */
	private static Map settingsMap = new HashMap() {
		public Object get(Object key) {
			Object ret = super.get(key);
			if (ret == null) {
				// unknown settings are shown with their key as label and a text field
				ret = new Object[] { key, ConfigTextField.class };
			}
			return ret;
		}

		{
			put("autoStart", new Object[] { "Start Automatically", ConfigBooleanField.class });
			put("portNumber", new Object[] { "Server Port Number", ConfigTextField.class });
			put("maxConnections", new Object[] { "Maximum Connections", ConfigTextField.class });
			put("uri", new Object[] { "RMI Location (URI)", ConfigTextField.class });
			put("rmiRegistryEnabled", new Object[] { "Enable RMI Registry" , ConfigTextField.class});
			put("rmiRegistryPort", new Object[] { "RMI Registry Port Number", ConfigTextField.class});
			put("rmiAdminUri", new Object[] { "Administration RMI Location (URI)",  ConfigTextField.class});
		}
	};
	private Map fieldMap = new HashMap();
	private Config config;

	public ConfigSettingsPanel(Config config) throws RemoteException {
		this.config = config;
		setLayout(new GridBagLayout());
		GridBagConstraints gridBLabel = new GridBagConstraints();
		gridBLabel.gridy = 0;

		Config.Setting[] settings = config.getSettings();

		// A label and its field share the row gridy; with gridx left relative, the label lands in
		// column 0 and its field in column 1.
		for (int i = 0; i < settings.length; i++) {
			gridBLabel.weightx = 1;
			gridBLabel.fill = GridBagConstraints.NONE;
			gridBLabel.anchor = GridBagConstraints.WEST;
			Object[] setting = (Object[]) settingsMap.get(settings[i].getName());
			add(new JLabel((String) setting[0]), gridBLabel);
			gridBLabel.fill = GridBagConstraints.HORIZONTAL;
			try {
				// If construction fails, only the trace is printed and the setting gets no field,
				// so Restore and Apply both skip it.
				ConfigField component = (ConfigField) ((Class)setting[1]).newInstance();
				component.setSettingValue(settings[i].getValue());
				fieldMap.put(component, settings[i]);
				add((Component) component, gridBLabel);
				gridBLabel.gridy++;
			} catch (InstantiationException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
		// The button panel spans both columns and takes all spare height, so it sits at the bottom
		// below the last row.
		gridBLabel.weighty = 1f;
		gridBLabel.gridwidth = 2;
		gridBLabel.anchor = GridBagConstraints.SOUTH;
		JPanel fieldButtonPanel = createButtonPanel();

		add(fieldButtonPanel, gridBLabel);
	}

	private JPanel createButtonPanel() {
		JPanel fieldButtonPanel = new JPanel();
		fieldButtonPanel.setLayout(new GridBagLayout());
		GridBagConstraints gridBButtons = new GridBagConstraints();

		gridBButtons.anchor = GridBagConstraints.SOUTH;
		gridBButtons.fill = GridBagConstraints.NONE;

		gridBButtons.weightx = 1;

		JButton resetButton = new JButton("Restore Settings");

		resetButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try{
					// HashMap iteration order is unspecified, so settings are read and written in
					// no fixed order.
					for (Iterator iter = fieldMap.entrySet().iterator(); iter.hasNext();) {
						Map.Entry entry = (Map.Entry) iter.next();
						String value = config.getSettingValue(((Config.Setting)entry.getValue()).getName());
						((ConfigField) entry.getKey()).setSettingValue(value);
					}
				}catch(RemoteException rmie){
					rmie.printStackTrace();
					ExceptionDialog.handleException(ConfigSettingsPanel.this, "Error restoring values", rmie);
				}
			}
		});

		JButton updateButton = new JButton("Apply");

		updateButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try{
					for (Iterator iter = fieldMap.entrySet().iterator(); iter.hasNext();) {
						Map.Entry entry = (Map.Entry) iter.next();
						// Every field is written, changed or not. A remote failure stops the loop,
						// leaving the settings already written applied and the rest untouched.
						config.setSettingValue(
								((Config.Setting)entry.getValue()).getName(),
								((ConfigField) entry.getKey()).getSettingValue()) ;
					}
				}catch(RemoteException rme) {
				   ExceptionDialog.handleException(ConfigSettingsPanel.this, "Error setting values", rme);
				}
			}
		});

		fieldButtonPanel.add(resetButton, gridBButtons);

		// Restore takes all the spare width and Apply none, which pushes Apply to the right edge.
		gridBButtons.weightx = 0;
		fieldButtonPanel.add(updateButton, gridBButtons);

		return fieldButtonPanel;
	}
}
