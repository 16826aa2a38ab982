/*
 * Lets a dataset hand itself to a connector that serves it.
 */
package com.lormelia.pie.app;

import java.rmi.RemoteException;

public interface Connector {
    public void setDataset(DatasetConfig dataSet) throws RemoteException;
}
