/*
 * Table model for per-service port diagnostics: each row is one PortData and each column one of
 * its counters or wait times. SortableTableModel does the row ordering and change events, calling
 * getColumnValue both for display and for sorting.
 */
package com.lormelia.pie.admin;

import com.lormelia.pie.diagnostics.PortData;

public class PortsDataTableModel extends SortableTableModel {
  
  /**
   * Numbers are boxed so that sorting compares them numerically rather than as text; column
   * indexes outside 0 to 10 give null.
   */
  protected Comparable getColumnValue(Object obj, int columnIndex) {
    PortData entry = (PortData)obj;
    switch (columnIndex) {
      case 0:
        return entry.getPortName();
      case 1:
        return new Integer(entry.getWaitingCalls());
      case 2:
        return new Integer(entry.getRunningSockets());
      case 3:
        return new Integer(entry.getThrottledSockets());
      case 4:
        return new Integer(entry.getAvailableSockets());
      case 5:
        return new Integer(entry.getTotalSockets());
      case 6:
        return new Integer(entry.getExecutedCalls());
      case 7:
        return new Long(entry.getMinWaitTime());
      case 8:
        return new Long(entry.getMaxWaitTime());
      case 9:
        return new Float(entry.getAvgWaitTime());
      case 10:
        return new Integer(entry.getWaitTimeouts());
    }
    return null;
  }
  
  /**
   * The order and the count of 11 must match the cases in getColumnValue, since the parent uses
   * this array's length as the column count.
   */
  public String[] getColumnNames() {
    return new String[]{"Service", "Waiting", "Running", "Throttled", "Avail", "Total", "Calls", "Min Wait", "Max Wait", "Avg Wait", "Timeouts"};
  }
}
