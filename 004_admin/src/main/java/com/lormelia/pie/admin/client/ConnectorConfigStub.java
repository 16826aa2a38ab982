/*
 * Controls and inspects one connector of one dataset on the server, known by dataset name and
 * connector id. Each request becomes a command over a shared AdminClientSocket. Nothing is cached,
 * so every getter and setter sends its own command and reads its answer from the returned map.
 * Server or connection errors reach the caller as RemoteException from executeCommand.
 */
package com.lormelia.pie.admin.client;

import com.lormelia.pie.app.Config;
import com.lormelia.pie.app.ConnectorConfig;
import com.lormelia.pie.util.IndexMap;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConnectorConfigStub implements ConnectorConfig {
	
	private AdminClientSocket socket;
	private String dataset;
	private String connectorId;

	public ConnectorConfigStub(AdminClientSocket socket, String dataset, String connectorId) {
		this.socket = socket;
		this.dataset = dataset;
		this.connectorId = connectorId;
	}
	
	/**
	 * getDescription, isAlive and getStatusString each send get-connector-status and read a single
	 * key, so reading all three costs three round trips.
	 */
	public String getDescription() throws RemoteException {
		Map params = new HashMap();
		params.put("dataset", dataset);
		params.put("connector", connectorId);
		Map response = socket.executeCommand("get-connector-status", params);
		return (String) response.get("description");
	}

	public void shutdown() throws RemoteException {
		Map params = new HashMap();
		params.put("dataset", dataset);
		params.put("connector", connectorId);
		socket.executeCommand("stop-connector", params);
	}

	public void start() throws RemoteException {
		Map params = new HashMap();
		params.put("dataset", dataset);
		params.put("connector", connectorId);
		socket.executeCommand("start-connector", params);
	}

	public boolean isAlive() throws RemoteException {
		Map params = new HashMap();
		params.put("dataset", dataset);
		params.put("connector", connectorId);
		Map response = socket.executeCommand("get-connector-status", params);
		// Boolean.valueOf is true only for "true" in any letter case, so a missing "alive" entry
		// gives false.
		return (Boolean.valueOf((String) response.get("alive"))).booleanValue();
	}

	public String getStatusString() throws RemoteException {
		Map params = new HashMap();
		params.put("dataset", dataset);
		params.put("connector", connectorId);
		Map response = socket.executeCommand("get-connector-status", params);
		return (String) response.get("status-string");
	}

	/**
	 * Fetches every setting with its value only to collect the names, which takes one round trip.
	 */
	public String[] getSettingNames() throws RemoteException {
		Config.Setting[] settings = getSettings();
		String[] output = new String[settings.length];
		for (int i = 0; i < settings.length; i++) {
			output[i] = settings[i].getName();
		}
		return output;
	}

	public Config.Setting[] getSettings() throws RemoteException {
		Map params = new HashMap();
		params.put("dataset", dataset);
		params.put("connector", connectorId);
		Map response = socket.executeCommand("get-connector-settings", params);
		List output = new ArrayList();
		IndexMap map = new IndexMap(response);
		// Each pass reads one name/value pair and then advances, and the loop stops at the first
		// index without a setting-name.
		while(map.get("setting-name") != null) {
			final String value = (String) map.get("setting-value");
			// The anonymous Setting captures the value as fetched, so getValue returns that
			// snapshot and not what the server holds later.
			Config.Setting setting = new Config.Setting((String) map.get("setting-name")) {

				public String getValue() {
					return value;
				}
				
			};
			output.add(setting);
			map.nextIndex();
		}
		return (Config.Setting[]) output.toArray(new Config.Setting[output.size()]);
	}

	/**
	 * The reply is ignored, but a non-zero error code still surfaces as RemoteException.
	 */
	public void setSettingValue(String name, String value) throws RemoteException {
		Map params = new HashMap();
		params.put("dataset", dataset);
		params.put("connector", connectorId);
		params.put("setting-name", name);
		params.put("setting-value", value);
		socket.executeCommand("set-connector-setting", params);
	}

	public String getSettingValue(String name) throws RemoteException {
		Map params = new HashMap();
		params.put("dataset", dataset);
		params.put("connector", connectorId);
		params.put("setting-name", name);
		Map response = socket.executeCommand("get-connector-setting", params);
		return (String) response.get("setting-value");
	}

}
