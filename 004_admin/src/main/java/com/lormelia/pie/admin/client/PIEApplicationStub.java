/*
 * Handles application-level administration over a shared AdminClientSocket: it creates, lists and
 * removes datasets and reads or changes application settings. Datasets come back as
 * DatasetConfigStub objects bound to the same socket, so later dataset work also uses this
 * connection.
 */
package com.lormelia.pie.admin.client;

import com.lormelia.pie.app.Config;
import com.lormelia.pie.app.DatasetConfig;
import com.lormelia.pie.app.PIEApplicationRemote;
import com.lormelia.pie.util.IndexMap;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PIEApplicationStub implements PIEApplicationRemote {

	private AdminClientSocket socket;

	public PIEApplicationStub(AdminClientSocket socket) {
		this.socket = socket;
	}

	public void removeDataset(String dataset) throws RemoteException {
		// singletonMap supplies a fixed one-entry parameter map.
		socket.executeCommand("remove-dataset", Collections.singletonMap("dataset", dataset));
	}

	public DatasetConfig createDataset(String dataset) throws RemoteException {
		Map response = socket.executeCommand("create-dataset", Collections.singletonMap("dataset", dataset));
		// The stub is named by the "dataset" value in the server's reply rather than by the
		// argument.
		return new DatasetConfigStub((String) response.get("dataset"), socket);
	}

	public DatasetConfig[] getDatasets() throws RemoteException {
		// Passes null instead of a parameter map.
		Map response = socket.executeCommand("get-datasets", null);
		List output = new ArrayList();
		IndexMap map = new IndexMap(response);
		while(map.get("dataset") != null) {
			output.add(new DatasetConfigStub((String) map.get("dataset"), socket));
			map.nextIndex();
		}
		return (DatasetConfig[]) output.toArray(new DatasetConfig[output.size()]);
	}

	/**
	 * Built from getSettings, so it sends one get-app-settings command and keeps only the names.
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
		Map response = socket.executeCommand("get-app-settings", null);
		List output = new ArrayList();
		IndexMap map = new IndexMap(response);
		while(map.get("setting-name") != null) {
			final String value = (String) map.get("setting-value");
			// The value is captured when fetched, so getValue returns that snapshot rather than
			// later server changes.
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

	public void setSettingValue(String name, String value) throws RemoteException {
		Map params = new HashMap();
		params.put("setting-name", name);
		params.put("setting-value", value);
		socket.executeCommand("set-app-setting", params);
	}

	public String getSettingValue(String name) throws RemoteException {
		Map response = socket.executeCommand("get-app-setting", Collections.singletonMap("setting-name", name));
		return (String) response.get("setting-value");
	}

}
