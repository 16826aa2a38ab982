/*
 * Read-only per-API call statistics: call count and minimum, maximum, average and total execution
 * times.
 */
package com.lormelia.pie.diagnostics;

/**
 * contains ApiData information 
 * 
 */
public interface ApiData extends DiagnosticData{
    public String getName();
    public int getCalls();

    public long getMaxTime();

    public long getMinTime();

    public float getAvgTime();

    public long getTotalTime();
}
