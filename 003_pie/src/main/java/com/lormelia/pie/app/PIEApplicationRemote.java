package com.lormelia.pie.app;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Remote funciton available from the server
 *
 */
public interface PIEApplicationRemote extends Remote, Config {

    /**
     * delete the dataset with a given name
     * @param name dataset name
     * @throws RemoteException
     */
    public void removeDataset(String name) throws RemoteException;

    /**
     * Create a dataset with a given name
     * @param name dataset name
     * @return a dataset
     * @throws RemoteException
     */
    public DatasetConfig createDataset(String name) throws RemoteException;

    /**
     *
     * @return an array of the registered datasets
     * @throws RemoteException
     */
    public DatasetConfig[] getDatasets() throws RemoteException;
    
}
