package com.lormelia.pie.diagnostics;

/**
 * Contains statistics from a spesific port
 *
 */
public class PortDataImpl implements Cloneable, PortData {
    private String portName;
    private int totalSockets;
    private int waitingCalls;
    private int runningSockets;
    private int availableSockets;
    private int executedCalls;
    private int throttledSockets;
    /**
     * Long.MAX_VALUE marks "no wait recorded yet"; getMinWaitTime reports 0 until the first
     * recordWait.
     */
    private long minWaitTime = Long.MAX_VALUE;
    private long maxWaitTime;
    private long totalWaitTime;
    private int waitTimeouts;
    private long lastModifiedTime;

    /**
     * All counters start at 0; minWaitTime starts at its sentinel.
     */
    PortDataImpl(String portName){
        this.portName = portName;
    }
    /**
     * @return the number of sockets currently available
     */
    public int getAvailableSockets(){
        return availableSockets;
    }
    /**
     * @return the number of calls made
     */
    public int getExecutedCalls(){
        return executedCalls;
    }
    /**
     * @return the number of sockets released but not yet ready again
     */
    public int getThrottledSockets(){
        return throttledSockets;
    }
    /**
     * @return the maximum time we've waitet for a socket
     */
    public long getMaxWaitTime(){
        return maxWaitTime;
    }
    /**
     * @return the shortest time we've waitet for a sokcet
     */
    public long getMinWaitTime(){
        if(minWaitTime == Long.MAX_VALUE) return 0;
        return minWaitTime;
    }
    /**
     * @return the name of the port
     */
    public String getPortName(){
        return portName;
    }
    /**
     * @return the number of sockets currently running
     */
    public int getRunningSockets(){
        return runningSockets;
    }
    /**
     * @return the average wat time
     */
    public long getAvgWaitTime(){
        // Guards against division by zero before the first recorded wait.
        if(executedCalls == 0) return 0;
        // Integer division truncates, so 10 over 4 calls gives 2.
        return totalWaitTime / executedCalls;
    }

    public int getWaitingCalls(){
        return waitingCalls;
    }

    public int getWaitTimeouts() {
        return waitTimeouts;
    }

    void waitTimeout() {
        lastModifiedTime = System.currentTimeMillis();
        waitingCalls--;
        waitTimeouts++;
    }

    /**
     * Each request must later be matched by acquired or waitTimeout, because both of them
     * decrement waitingCalls.
     */
    void requested() {
        lastModifiedTime = System.currentTimeMillis();
        waitingCalls++;
    }
    /**
     * A new socket counts toward both the total and the available sockets.
     */
    void created() {
        lastModifiedTime = System.currentTimeMillis();
        this.totalSockets++;
        this.availableSockets ++;

    }
    /**
     * A socket moves from running to throttled. It becomes available again only through ready.
     */
    void released() {
        lastModifiedTime = System.currentTimeMillis();
        this.throttledSockets++;
        this.runningSockets--;
    }
    /**
     * Moves one call out of waiting and one socket from available to running.
     */
    void acquired() {
        lastModifiedTime = System.currentTimeMillis();
        waitingCalls--;
        runningSockets ++;
        availableSockets --;

    }

    /**
     * Each recorded wait counts as one executed call, which the average divides by.
     */
    void recordWait(long waitTime){
        lastModifiedTime = System.currentTimeMillis();
        if(waitTime < minWaitTime) minWaitTime = waitTime;
        if(waitTime > maxWaitTime) maxWaitTime = waitTime;
        totalWaitTime += waitTime;
        executedCalls ++;
    }


    /**
     * Assumes the closed socket was in the available state, since it is taken from that count.
     */
    void closed() {
        lastModifiedTime = System.currentTimeMillis();
        availableSockets--;
        totalSockets--;
    }

    public int getTotalSockets() {
        return totalSockets;
    }

    /**
     * Shallow copy of primitives and one String gives a detached snapshot for callers.
     */
    protected Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
            throw new Error("Cloning is broken"); //NON-NLS
        }
    }

    /* (non-Javadoc)
     * @see com.lormelia.pie.diagnostics.DiagnosticData#getLastModifiedTime()
     */
    public long getLastModifiedTime() {
        return lastModifiedTime;
    }

    /**
     * Reverses released: one socket moves from throttled back to available.
     */
    void ready() {
        lastModifiedTime = System.currentTimeMillis();
        throttledSockets--;
        availableSockets++;
    }

    /**
     * Clears only the cumulative wait statistics. Socket counts and waitingCalls describe current
     * state and are kept.
     */
    void clear() {
        executedCalls = 0;
        maxWaitTime = 0;
        minWaitTime = Long.MAX_VALUE;
        totalWaitTime = 0;
        waitTimeouts = 0;
        lastModifiedTime = System.currentTimeMillis();
    }

}
