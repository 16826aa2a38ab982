package com.lormelia.pie.diagnostics;

/**
 * Cantains information about a spesific api.
 *
 */
public class ApiDataImpl implements ApiData, Cloneable{

    private String name;
    private int calls = 0;
    /**
     * Long.MAX_VALUE marks "no call yet"; getMinTime reports 0 until the first recordExecution.
     */
    private long minTime = Long.MAX_VALUE;
    private long maxTime = 0;
    private long totalTime = 0;

    private long lastModifiedTime = System.currentTimeMillis();
    private String serviceName;

    public ApiDataImpl(String name) {
        this.name = name;
    }

    /**
     * @return the name of the api
     */
    public String getName() {
        return name;
    }
    /**
     * @return the number of times called
     */
    public int getCalls() {
        return calls;
    }
    /**
     * @return the longest execution period
     */
    public long getMaxTime() {
        return maxTime;
    }
    /**
     * @return the shortest execution period
     */
    public long getMinTime() {
        if(minTime == Long.MAX_VALUE){
            return 0;
        }
        return minTime;
    }
    /**
     * @return the average execution time
     */
    public float getAvgTime() {
        if(calls == 0){
            return 0;
        }
        // Float division, so a total of 10 over 4 calls gives 2.5, not 2.
        return totalTime / (float) calls;
    }

    /**
     * Updates several fields with no locking, so callers that record from several threads must
     * serialize the calls.
     */
    void recordExecution(long time) {
        calls++;

        if(time > maxTime){
            maxTime = time;
        }

        if(time < minTime){
            minTime = time;
        }

        totalTime = totalTime + time;
        lastModifiedTime = System.currentTimeMillis();
    }

    /**
     * A shallow copy is enough here: all fields are primitives or Strings, so the clone is an
     * independent snapshot.
     */
    protected Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
            throw new Error("Cloning is broken"); //NON-NLS
        }
    }

    /**
     * @return the time the data was last modified
     */
    public long getLastModifiedTime() {
        return lastModifiedTime;
    }

    /**
     * Keeps name and serviceName and resets only the statistics, with minTime back to its
     * sentinel.
     */
    protected void clear() {
        calls = 0;
        minTime = Long.MAX_VALUE;
        maxTime = 0;
        totalTime = 0;
        lastModifiedTime = System.currentTimeMillis();
    }

    public long getTotalTime() {
        return totalTime;
    }
}
