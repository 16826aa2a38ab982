/*
 * Publishes a dataset's ApiCallFactory in the RMI naming service under the "uri" setting.
 * setDataset takes the factory and then rebinds or auto-starts; start binds and records a status
 * line, shutdown unbinds, and isAlive checks the binding with a lookup. boundName is set only by a
 * successful bind and cleared only by a successful unbind; being transient, it and the other
 * runtime fields start empty after a reload, so nothing is bound until setDataset runs.
 */
package com.lormelia.pie.app;

import java.net.MalformedURLException;
import java.rmi.AlreadyBoundException;
import java.rmi.Naming;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;

import org.apache.log4j.Logger;

public class RmiConnector extends ConfigImpl implements Connector, ConnectorConfig {

	private static final Logger logger = Logger.getLogger(RmiConnector.class);
			
	private transient ApiCallFactory callFactory; 
	private transient String boundName;
	private transient String statusString;
	
	/**
	 * Registers "autoStart" and "uri" as this connector's setting keys.
	 */
	protected RmiConnector() throws RemoteException {
		super(new String[] {"autoStart", "uri"});
	}
	
	/**
	 * @see com.lormelia.pie.app.Connector#setDataset(DatasetConfig)
	 */
	public void setDataset(DatasetConfig dataset) throws RemoteException {
		callFactory = dataset.getCallFactory();
		// A name still bound, to an earlier factory, is bound again to this one. Otherwise it
		// starts only when autoStart is true and a factory exists.
		if ((callFactory != null) && isAlive()) {
			shutdown();
			start();
		} else if (getBoolSetting("autoStart", false) && (callFactory != null)) {
			start();
		}
	}

	/**
	 * @see com.lormelia.pie.app.ConnectorConfig#getDescription()
	 */
	public String getDescription() throws RemoteException {
		return "Rmi Connector (" + getSettingValue("uri") + ")";
	}
	/**
	 * @see com.lormelia.pie.app.ConnectorConfig#shutdown()
	 */
	public void shutdown() throws RemoteException {
		// Does nothing if start() never bound. A successful unbind clears the status and the bound
		// name; any failure is recorded in statusString.
		if (boundName != null) {
			try {
				Naming.unbind(boundName);
				statusString = null;
				boundName = null;
			} catch (RemoteException e) {
				statusString = "ERROR: " + e.getMessage();
				logger.error("Unable to bind to " + boundName, e);
			} catch (MalformedURLException e) {
				statusString = "ERROR: " + e.getMessage();
				logger.error("Unable to bind to " + boundName, e);
			} catch (NotBoundException e) {
				statusString = "ERROR: " + e.getMessage();
				logger.error("Unable to bind to " + boundName, e);
			}
		}
	}

	/**
	 * @see com.lormelia.pie.app.ConnectorConfig#start()
	 */
	public void start() {
		// Does nothing when uri or the factory is missing; on failure boundName keeps its old
		// value and statusString holds the error text.
		String name = getSettingValue("uri");
		if ((name != null) && (callFactory != null)) {
			try {
				Naming.bind(name, callFactory);
				statusString = "Bound to " + name;
				boundName = name;
			} catch (MalformedURLException e) {
				statusString = "ERROR: " + e.getMessage();
				logger.error("Unable to bind to " + name, e);
			} catch (RemoteException e) {
				statusString = "ERROR: " + e.getMessage();
				logger.error("Unable to bind to " + name, e);
			} catch (AlreadyBoundException e) {
				statusString = "ERROR: " + e.getMessage();
				logger.error("Unable to bind to " + name, e);
			}
		}
	}
	
	/**
	 * True only when a name was bound and a lookup of it still succeeds; NotBoundException quietly
	 * means false, and other lookup errors are logged and also give false.
	 */
	public boolean isAlive() {
		try {
			return (boundName != null) && (Naming.lookup(boundName) != null);
		} catch (MalformedURLException e) {
			logger.error("Unable to check bound state", e);
		} catch (RemoteException e) {
			logger.error("Unable to check bound state", e);
		} catch (NotBoundException e) {
		}
		return false;
	}

	/**
	 * @see com.lormelia.pie.app.ConnectorConfig#getStatusString()
	 */
	public String getStatusString() throws RemoteException {
		return statusString;
	}
}
