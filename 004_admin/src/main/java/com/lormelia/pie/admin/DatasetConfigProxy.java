/*
 * Wraps a DatasetConfig and forwards every call to it unchanged, except getName, which returns the
 * name read once when the proxy is built. Reading the name therefore needs no further call to the
 * wrapped object and cannot throw RemoteException. All other methods pass their arguments and
 * results straight through, including any RemoteException.
 */
package com.lormelia.pie.admin;

import com.lormelia.pie.app.ApiCallFactory;
import com.lormelia.pie.app.ConnectorConfig;
import com.lormelia.pie.app.DatasetConfig;
import com.lormelia.pie.diagnostics.DiagnosticData;

import java.rmi.RemoteException;
import java.util.Map;

public class DatasetConfigProxy implements DatasetConfig {
    /**
     * Fixed when the proxy is built and never updated, so a later change to the wrapped dataset's
     * name is not seen here.
     */
    private String name;
    private DatasetConfig realObject;

    /**
     * The name is read first, so if that remote call fails the constructor throws and no proxy is
     * created.
     */
    public DatasetConfigProxy(DatasetConfig realObject) throws RemoteException {
        this.name = realObject.getName();
        this.realObject = realObject;
    }

    public String getName() {
        return name;
    }

    public ConnectorConfig createConnector(String className) throws RemoteException {
        return realObject.createConnector(className);
    }

    public void deleteConnector(String description) throws RemoteException {
        realObject.deleteConnector(description);
    }

    public DiagnosticData[] getApiData() throws RemoteException {
        return realObject.getApiData();
    }

    public ApiCallFactory getCallFactory() throws RemoteException {
        return realObject.getCallFactory();

    }

    public ConnectorConfig[] getConnectors() throws RemoteException {
        return realObject.getConnectors();
    }

    public DiagnosticData[] getPortData() throws RemoteException {
        return realObject.getPortData();
    }

    public Map getApiConfiguration() throws RemoteException {
        return realObject.getApiConfiguration();
    }

    public void clearApiData() throws RemoteException {
        realObject.clearApiData();
    }


    public void clearPortData() throws RemoteException {
        realObject.clearPortData();
    }
}
