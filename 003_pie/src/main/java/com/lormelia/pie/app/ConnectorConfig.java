package com.lormelia.pie.app;

import java.rmi.RemoteException;

/**
 * Interface for configuring connectors for a dataset
 *
 */
public interface ConnectorConfig extends Config {

    /**
     *
     * @return a description
     * @throws RemoteException
     */
    String getDescription() throws RemoteException;

    /**
     * Shutdown the connector
     * @throws RemoteException
     */
    void shutdown() throws RemoteException;

    /**
     * start the connector
     * @throws RemoteException
     */
    void start() throws RemoteException;

    /**
     *
     * @return true if the connector is alive
     * @throws RemoteException
     */
    boolean isAlive() throws RemoteException;

    /**
     *
     * @return a status string (IE: detailed information as to if the connector is alive
     * @throws RemoteException
     */
    String getStatusString() throws RemoteException;

}
