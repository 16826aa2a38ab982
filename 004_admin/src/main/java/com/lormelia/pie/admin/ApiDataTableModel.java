/*
 * Supplies the rows of the API statistics table from a dataset's API diagnostics. getColumnValue
 * turns each ApiData entry into a Comparable for each of the five columns named in getColumnNames,
 * in the same order, and getData fetches the entries from the dataset. Sorting and refresh are
 * inherited from SortableTableModel.
 */
package com.lormelia.pie.admin;

import com.lormelia.pie.app.DatasetConfig;
import com.lormelia.pie.diagnostics.ApiData;
import com.lormelia.pie.diagnostics.DiagnosticData;

import java.rmi.RemoteException;

public class ApiDataTableModel extends SortableTableModel {
    protected Comparable getColumnValue(Object object, int columnIndex) {
        // Assumes every row object is an ApiData; any other type throws ClassCastException.
        ApiData entry = (ApiData) object;
        switch (columnIndex) {
            case 0:
                return entry.getName();
            case 1:
                // Numbers are boxed as Long or Float so they compare as numbers, not as text; a
                // column index outside 0 to 4 gives null.
                return new Long(entry.getCalls());
            case 2:
                return new Long(entry.getMinTime());
            case 3:
                return new Long(entry.getMaxTime());
            case 4:
                return new Float(entry.getAvgTime());
            default:
                return null;
        }
    }

    protected DiagnosticData[] getData(DatasetConfig dataset) throws RemoteException {
        return dataset.getApiData();
    }

    public String[] getColumnNames() {
        return new String[]{"Api Name", "Calls", "Min Call Time", "Max Call Time", "Avg Call Time"};
    }
}
