/*
 * Read-only view of one port's socket pool: socket counts by state, waiting and executed calls,
 * wait timeouts, and minimum, maximum and average wait times.
 */
package com.lormelia.pie.diagnostics;

/**
 * Information about the current status of one spesific port
 *
 */
public interface PortData extends DiagnosticData{
    public int getAvailableSockets();

    public int getExecutedCalls();
    public long getMaxWaitTime();
    public long getMinWaitTime();

    public String getPortName();
    public int getRunningSockets();
    public long getAvgWaitTime();

    public int getWaitingCalls();
    public int getWaitTimeouts() ;

    public int getTotalSockets();
    public int getThrottledSockets();

}
