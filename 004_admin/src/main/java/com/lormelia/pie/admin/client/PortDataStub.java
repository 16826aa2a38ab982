/*
 * Holds a snapshot of one port's socket counts and wait-time statistics, parsed from a server
 * response entry at construction and exposed through getters only.
 */
package com.lormelia.pie.admin.client;

import com.lormelia.pie.diagnostics.PortData;
import com.lormelia.pie.util.IndexMap;

public class PortDataStub implements PortData {
	
	private String portName;
	private int throttledSockets;
	private int waitingCalls;
	private long avgWaitTime;
	private int runningSockets;
	private int totalSockets;
	private int executedCalls;
	private long maxWaitTime;
	private long minWaitTime;
	private int availableSockets;
	private long lastModifiedTime;
	private int waitTimeouts;

	/**
	 * Reads from the map as the caller has positioned it, and the caller advances it afterward. No
	 * field has a default, so all eleven numeric entries must be present and parseable. Otherwise
	 * parseInt or parseLong throws NumberFormatException, which fails the whole getPortData call.
	 */
	public PortDataStub(IndexMap map) {
		this.portName = (String) map.get("port-name");
		this.availableSockets = Integer.parseInt((String) map.get("available-sockets"));
		// The average wait is parsed as a whole long, so a value such as "1.5" throws, whereas
		// ApiDataStub parses its average as a float.
		this.avgWaitTime = Long.parseLong((String) map.get("avg-wait-time"));
		this.executedCalls = Integer.parseInt((String) map.get("executed-calls"));
		this.lastModifiedTime = Long.parseLong((String) map.get("last-modified-time"));
		this.maxWaitTime = Long.parseLong((String) map.get("max-wait-time"));
		this.minWaitTime = Long.parseLong((String) map.get("min-wait-time"));
		this.runningSockets = Integer.parseInt((String) map.get("running-sockets"));
		this.throttledSockets = Integer.parseInt((String) map.get("throttled-sockets"));
		this.totalSockets = Integer.parseInt((String) map.get("total-sockets"));
		this.waitingCalls = Integer.parseInt((String) map.get("waiting-calls"));
		this.waitTimeouts = Integer.parseInt((String) map.get("wait-timeouts"));
	}

	public long getLastModifiedTime() {
		return lastModifiedTime;
	}

	public int getAvailableSockets() {
		return availableSockets;
	}

	public int getExecutedCalls() {
		return executedCalls;
	}

	public long getMaxWaitTime() {
		return maxWaitTime;
	}

	public long getMinWaitTime() {
		return minWaitTime;
	}

	public String getPortName() {
		return portName;
	}

	public int getRunningSockets() {
		return runningSockets;
	}

	public long getAvgWaitTime() {
		return avgWaitTime;
	}

	public int getWaitingCalls() {
		return waitingCalls;
	}

	public int getWaitTimeouts() {
		return waitTimeouts;
	}

	public int getTotalSockets() {
		return totalSockets;
	}

	public int getThrottledSockets() {
		return throttledSockets;
	}

}
