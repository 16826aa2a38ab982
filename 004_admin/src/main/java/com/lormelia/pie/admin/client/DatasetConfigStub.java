/*
 * Manages one named dataset on the server: its connectors, diagnostic data and configuration. Each
 * operation is a command carrying the dataset name over a shared AdminClientSocket. List results
 * arrive as indexed entries, and the getters walk these in order and wrap each one in a
 * client-side stub. Connector and call-factory stubs reuse the same socket, so all of the
 * dataset's traffic shares one connection, and executeCommand's synchronization runs its calls one
 * at a time.
 */
package com.lormelia.pie.admin.client;

import com.lormelia.pie.app.ApiCallFactory;
import com.lormelia.pie.app.ConnectorConfig;
import com.lormelia.pie.app.DatasetConfig;
import com.lormelia.pie.diagnostics.ApiData;
import com.lormelia.pie.diagnostics.DiagnosticData;
import com.lormelia.pie.diagnostics.PortData;
import com.lormelia.pie.util.IndexMap;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DatasetConfigStub implements DatasetConfig {

	private AdminClientSocket socket;
	private String name;

	public DatasetConfigStub(String name, AdminClientSocket socket) {
		this.socket = socket;
		this.name = name;
	}

	/**
	 * After creation the connector is addressed by the id the server returns, not by the class
	 * name passed in.
	 */
	public ConnectorConfig createConnector(String className) throws RemoteException {
		Map parameters = new HashMap();
		parameters.put("dataset", name);
		parameters.put("class-name", className);
		Map response = socket.executeCommand("create-connector", parameters);
		String connectorId = (String) response.get("connector");
		return new ConnectorConfigStub(socket, name, connectorId);
	}

	public void deleteConnector(String connectorDescription) throws RemoteException {
		Map parameters = new HashMap();
		parameters.put("dataset", name);
		parameters.put("connector", connectorDescription);
		socket.executeCommand("remove-connector", parameters);		
	}

	public ConnectorConfig[] getConnectors() throws RemoteException {
		Map parameters = new HashMap();
		parameters.put("dataset", name);
		Map response = socket.executeCommand("get-connectors", parameters);
		List output = new ArrayList();
		IndexMap map = new IndexMap(response);
		// Wraps each listed id without contacting the server, and each later call on these stubs
		// makes its own round trip.
		while(map.get("connector") != null) {
			output.add(new ConnectorConfigStub(socket, name, (String) map.get("connector")));
			map.nextIndex();
		}
		return (ConnectorConfig[]) output.toArray(new ConnectorConfig[output.size()]);
	}

	public DiagnosticData[] getPortData() throws RemoteException {
		Map parameters = new HashMap();
		parameters.put("dataset", name);
		Map response = socket.executeCommand("get-port-data", parameters);
		List output = new ArrayList();
		IndexMap map = new IndexMap(response);
		// Each PortDataStub parses the current entry before nextIndex moves on, so the order of
		// these two steps matters.
		while(map.get("port-name") != null) {
			output.add(new PortDataStub(map));
			map.nextIndex();
		}
		// The array is created as PortData[], which satisfies the DiagnosticData[] return type.
		return (PortData[]) output.toArray(new PortData[output.size()]);
	}

	public DiagnosticData[] getApiData() throws RemoteException {
		Map parameters = new HashMap();
		parameters.put("dataset", name);
		Map response = socket.executeCommand("get-api-data", parameters);
		List output = new ArrayList();
		IndexMap map = new IndexMap(response);
		while(map.get("api-name") != null) {
			output.add(new ApiDataStub(map));
			map.nextIndex();
		}
		return (ApiData[]) output.toArray(new ApiData[output.size()]);
	}

	public Map getApiConfiguration() throws RemoteException {
		Map parameters = new HashMap();
		parameters.put("dataset", name);
		Map response = socket.executeCommand("get-dataset-info", parameters);
		Map output = new HashMap();
		IndexMap map = new IndexMap(response);
		// Flattens indexed key/value pairs into one map, and a repeated key keeps its last value:
		// a=1, b=2, a=3 gives {a=3, b=2}.
		while(map.get("key") != null) {
			output.put(map.get("key"), map.get("value"));
			map.nextIndex();
		}
		return output;
	}

	/**
	 * Answered from the name given at construction, with no server call.
	 */
	public String getName() throws RemoteException {
		return name;
	}

	/**
	 * Builds a new stub on each call, sharing this socket.
	 */
	public ApiCallFactory getCallFactory() throws RemoteException {
		return new ApiCallFactoryStub(name, socket);
	}
	
	public void clearApiData() throws RemoteException {
		Map parameters = new HashMap();
		parameters.put("dataset", name);
		socket.executeCommand("clear-api-data", parameters);		
	}
	
	public void clearPortData() throws RemoteException {
		Map parameters = new HashMap();
		parameters.put("dataset", name);
		socket.executeCommand("clear-port-data", parameters);		
	}

}
