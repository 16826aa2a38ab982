/*
 * Remote handle on one named dataset: it creates connectors by type, deletes them by name, and
 * hands out the ApiCallFactory used to run commands.
 */
package com.lormelia.pie.app;

import com.lormelia.pie.diagnostics.DiagnosticData;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Map;

public interface DatasetConfig extends Remote{

    public ConnectorConfig createConnector(String type) throws RemoteException;

    public void deleteConnector(String name) throws RemoteException;

    public ConnectorConfig[] getConnectors() throws RemoteException;

    /**
     * Port and API statistics come back as DiagnosticData arrays, paired with clearPortData and
     * clearApiData below.
     */
    DiagnosticData[] getPortData() throws RemoteException;

    DiagnosticData[] getApiData() throws RemoteException;

    Map getApiConfiguration() throws RemoteException;

    void clearApiData() throws RemoteException;

    void clearPortData() throws RemoteException;

    String getName() throws RemoteException;

    public ApiCallFactory getCallFactory() throws RemoteException;

}
