/*
 * A named dataset that keeps a list of connectors and links them to an attach controller.
 * setController hooks the port and API diagnostic collectors onto the controller and its call
 * factory, stores the API configuration, and then passes the dataset to each connector so they
 * pick up the new call factory. createConnector builds connectors by class name, and
 * deleteConnector removes them by description or hash code. The diagnostic snapshot and clear
 * methods pass straight through to the two collectors.
 */
package com.lormelia.pie.app;

import com.lormelia.pie.core.ApiCallFactoryImpl;
import com.lormelia.pie.core.AttachControllerImpl;
import com.lormelia.pie.diagnostics.ApiDataCollector;
import com.lormelia.pie.diagnostics.DiagnosticData;
import com.lormelia.pie.diagnostics.PortDataCollector;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class DatasetConfigImpl  extends ConfigImpl implements DatasetConfig {
    private static final Logger logger = Logger.getLogger(DatasetConfigImpl.class);

    /**
     * Transient fields are excluded from Java serialization, so only name, connectors and the
     * inherited settings list are serialized.
     */
    private transient Map apiConfiguration;

    private String name;
    private List connectors = new ArrayList();

    private transient AttachControllerImpl controller;
    private transient ApiDataCollector apiData = new ApiDataCollector();
    private transient PortDataCollector portData = new PortDataCollector();


    private DatasetConfigImpl() throws RemoteException {
        // No setting names, so every inherited setting lookup returns null.
        super(new String[]{});
    }


    protected DatasetConfigImpl(String name) throws RemoteException {
        this();
        this.name = name;
    }

    protected void setController(AttachControllerImpl controller) throws RemoteException {
        if (logger.isDebugEnabled()) {
            logger.debug("Controller for " + name + " has been set");
        }
        // The field is assigned before the connectors are told, because they call getCallFactory,
        // which reads it.
        this.controller = controller;
        synchronized (this) {
            // Fetched once, so the executor listeners and the attach-controller listener are all
            // attached to the same factory.
            ApiCallFactoryImpl callFactory = (controller != null) ? controller.getCallFactory() : null;
            if (controller != null) {
                controller.addServiceListener(portData);
                apiConfiguration = controller.getApiConfiguration();
                // The collectors are first filled from the controller's current state, then
                // registered to receive later executions.
                portData.populate(controller);
                apiData.populate(controller);
                callFactory.addApiExecutorListener(portData);
                callFactory.addApiExecutorListener(apiData);
            }

            // Runs even when controller is null, in which case each connector receives a null call
            // factory.
            for (Iterator iter = connectors.iterator(); iter.hasNext();) {
                Connector connector = (Connector)iter.next();
                connector.setDataset(this);
            }

            if (controller != null) {
                // The call factory is registered only after every connector has been handed the
                // dataset.
                controller.addAttachControllerListener(callFactory);
            }
        }
    }

    public synchronized ConnectorConfig createConnector(String connectorClassName) throws RemoteException {
        try {
            Class connectorClass = Class.forName(connectorClassName);
            // The class must implement both interfaces; otherwise null is returned and nothing is
            // added.
            if (Connector.class.isAssignableFrom(connectorClass) &&
               ConnectorConfig.class.isAssignableFrom(connectorClass)) {
               // newInstance needs an accessible no-argument constructor; the listed exceptions
               // are printed and turned into a null result.
               Connector connector = (Connector)connectorClass.newInstance();
               // The new connector gets the dataset before it is listed, so it holds the current
               // call factory and, for example, can auto-start at once.
               connector.setDataset(this);
               connectors.add(connector);
               return (ConnectorConfig)connector;
            }
            else {
                return null;
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            return null;
        } catch (InstantiationException e) {
            e.printStackTrace();
            return null;
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            return null;
        }
    }

    public synchronized void deleteConnector(String connectorDescription) throws RemoteException {
        for (Iterator iter = connectors.iterator(); iter.hasNext();) {
            ConnectorConfig connector = (ConnectorConfig)iter.next();
            // Matches the description, such as "Socket Server (8080)", or the decimal hash code;
            // every matching connector is removed.
            if (connectorDescription.equals(connector.getDescription()) ||
                connectorDescription.equals(String.valueOf(connector.hashCode()))) {
                iter.remove();
            }
        }
    }

    public synchronized ConnectorConfig[] getConnectors() {
        return (ConnectorConfig[])connectors.toArray(new ConnectorConfig[connectors.size()]);
    }

    public DiagnosticData[] getPortData() {
        return portData.snapShot();
    }

    public DiagnosticData[] getApiData() {
        return apiData.snapShot();
    }

    public void clearApiData() {
        apiData.clear();
    }

    public void clearPortData() {
        portData.clear();
    }

    public String getName() {
        return name;
    }

    public ApiCallFactory getCallFactory() {
        // Null until setController is given a non-null controller.
        if (controller != null) {
            return controller.getCallFactory();
        }
        return null;
    }

    public Map getApiConfiguration() throws RemoteException {
        return apiConfiguration;
    }
}
