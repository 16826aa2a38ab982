/*
 * Holds one API's call statistics, parsed once from a server response entry and only read
 * afterward.
 */
package com.lormelia.pie.admin.client;

import com.lormelia.pie.diagnostics.ApiData;
import com.lormelia.pie.util.IndexMap;

public class ApiDataStub implements ApiData {
	
	private String name;
	private int calls;
	private long maxTime;
	private long minTime;
	private float avgTime;
	private long totalTime;
	private long lastModifiedTime;

	/**
	 * Reads from the map as the caller has positioned it, and the caller advances it afterward.
	 * Each numeric entry except total-time must be present, or parseInt or parseLong receives null
	 * and throws NumberFormatException.
	 */
	public ApiDataStub(IndexMap map) {
		this.name = (String) map.get("api-name");
		this.calls = Integer.parseInt((String) map.get("calls"));
		this.maxTime = Long.parseLong((String) map.get("max-time"));
		this.minTime = Long.parseLong((String) map.get("min-time"));
		this.avgTime = Float.parseFloat((String) map.get("avg-time"));
		// Only total-time is optional, and it falls back to 0 when absent.
		String totalTimeValue = (String) map.get("total-time");
		if (totalTimeValue == null) {
			this.totalTime = 0;
		}
		else {
			this.totalTime = Long.parseLong(totalTimeValue);
		}
		this.lastModifiedTime = Long.parseLong((String) map.get("last-modified-time"));
	}

	public String getName() {
		return name;
	}
	
	public int getCalls() {
		return calls;
	}
	
	public long getMaxTime() {
		return maxTime;
	}
	
	public long getMinTime() {
		return minTime;
	}
	
	public float getAvgTime() {
		return avgTime;
	}

	public long getLastModifiedTime() {
		return lastModifiedTime;
	}

	public long getTotalTime() {
		return totalTime;
	}

}
