/*
 * Serves one named dataset's API calls and metadata by turning each request into a command on a
 * shared AdminClientSocket. Status, metadata and lifecycle requests go through executeCommand,
 * which checks the server's error code and resets the connection on failure, while execute calls
 * getResponse directly.
 */
package com.lormelia.pie.admin.client;

import com.lormelia.pie.app.ApiCallFactory;
import com.lormelia.pie.core.ApiInfo;
import com.lormelia.pie.core.ApiResponse;
import com.lormelia.pie.core.PieException;
import com.lormelia.pie.util.IndexMap;

import java.io.IOException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ApiCallFactoryStub implements ApiCallFactory {
	
	private String dataset;
	private AdminClientSocket socket;
	
	public ApiCallFactoryStub(String dataset, AdminClientSocket socket) {
		this.dataset = dataset;
		this.socket = socket;
	}

	/**
	 * Prefixes the command with "call", the dataset and the API name, so dataset "sales" and API
	 * "lookup" send "call sales lookup". The parsed response comes back as it is, with any
	 * non-zero error code left for the caller, and without executeCommand's locking or reconnect.
	 */
	public ApiResponse execute(String apiName, Map params) throws PieException, IOException, RemoteException {
		return socket.getResponse("call " + dataset + " " + apiName, params);
	}

	public boolean isConnected() throws RemoteException {
		Map params = new HashMap();
		params.put("dataset", dataset);
		Map response = socket.executeCommand("get-dataset-status", params);
		// new Boolean(String) is true only for "true" in any letter case, so a missing "connected"
		// entry gives false.
		return new Boolean((String) response.get("connected")).booleanValue();
	}
	
	private ApiInfo getApiInfo(String prontoName) throws RemoteException {
		Map params = new HashMap();
		params.put("api", prontoName);
		params.put("dataset", dataset);
		final Map response = socket.executeCommand("api-params ", params);
		
		return new ApiInfo(null, prontoName, response) {};
	}
	
	public ApiInfo[] getApiInfoArray() throws RemoteException {
		Map params = new HashMap();
		params.put("dataset", dataset);
		Map response = socket.executeCommand("api-array-list", params);
		List infoList = new ArrayList();
		IndexMap map = new IndexMap(response);
		// One api-array-list command plus one api-params command per listed API, so three APIs
		// cost four round trips.
		while(map.get("api") != null) {
			String apiName = (String) map.get("api");
			infoList.add(getApiInfo(apiName));
			map.nextIndex();
		}
		return (ApiInfo[]) infoList.toArray(new ApiInfo[infoList.size()]);
	}
	
	public void shutdown() throws RemoteException {
		Map params = new HashMap();
		params.put("dataset", dataset);
		socket.executeCommand("shutdown-dataset", params);
	}
	
	public void reset() throws RemoteException {
		Map params = new HashMap();
		params.put("dataset", dataset);
		socket.executeCommand("disconnect-dataset", params);
	}

}
