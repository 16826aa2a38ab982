/*
 * Runs a server application whose settings and datasets are restored from an XML file at launch
 * and written back to the same file at shutdown. main sets up log4j, logs build times, then
 * createApplication rebuilds a PIEApplication through XStream, falling back to a ".bak" copy or
 * built-in defaults. start opens a PIEServer, registers an admin handler and may create an RMI
 * registry and bind this object in it. Server attach events find or create a named dataset config
 * and hand it the new controller; the methods that read or change the datasets list lock on that
 * list.
 */
package com.lormelia.pie.app;

import com.lormelia.pie.core.AdminListeningSocket1_0;
import com.lormelia.pie.core.AttachControllerImpl;
import com.lormelia.pie.core.PIEServer;
import com.lormelia.pie.core.PieException;
import com.lormelia.pie.core.allocator.AllocatorHandler;
import com.lormelia.pie.core.sockets.BufferedSocket;
import com.lormelia.pie.listener.PIEServerListener;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.converters.reflection.ObjectAccessException;
import com.thoughtworks.xstream.converters.reflection.PureJavaReflectionProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.rmi.AlreadyBoundException;
import java.rmi.Naming;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

public class PIEApplication extends ConfigImpl implements PIEServerListener, PIEApplicationRemote {
	static final Logger logger = Logger.getLogger(PIEApplication.class);
			
	/**
	 * Setting keys handed to ConfigImpl; start() reads them, and createApplication writes a
	 * default for each when no config file exists.
	 */
	private static final String[] SETTING_NAMES = { "portNumber", "rmiRegistryPort", "rmiAdminUri", "rmiRegistryEnabled" };
	/**
	 * Transient, so XStream leaves the running server out of the saved XML; it stays null until
	 * start() runs.
	 */
	private transient PIEServer server;
	/**
	 * Saved with the application; holds DatasetConfigImpl entries and is the lock object for every
	 * dataset method here.
	 */
	private List datasets = new ArrayList();
	
	public PIEApplication() throws RemoteException {
		super(SETTING_NAMES);
	}
	
	public void start() throws IOException {
		// The 7000 passed here matches the portNumber default that createApplication writes.
		server = new PIEServer(getIntSetting("portNumber", 7000));
		server.addListener(this);
		// Each admin 1.0 connection gets its own AdminListeningSocket1_0 on a new thread, so the
		// handler returns at once without waiting for the session to end.
		server.addAllocatorHandler("admin", "1.0", new AllocatorHandler() {
			public boolean handle(BufferedSocket socket, Map settings) throws PieException, IOException {	
				AdminListeningSocket1_0 adminSocket = new AdminListeningSocket1_0(PIEApplication.this, socket);
				new Thread(adminSocket).start();
				return true;
			}			
		});
		server.start();
		
		Integer rmiRegistryPort = getIntegerSetting("rmiRegistryPort");
		if (getBoolSetting("rmiRegistryEnabled", true)) {
			logger.debug("Starting registry on port " + rmiRegistryPort);
			LocateRegistry.createRegistry(rmiRegistryPort.intValue());
			logger.info("RMI Registry created on port " + rmiRegistryPort);
		
			String rmiAdminUri = getSettingValue("rmiAdminUri");
			if (rmiAdminUri != null) {
				try {
					logger.debug("Binding to " + rmiAdminUri);
					// A name already in use raises AlreadyBoundException; every bind failure is
					// only logged and startup carries on without the RMI admin object.
					Naming.bind(rmiAdminUri, this);
					logger.info("Administration Object bound to  " + rmiAdminUri);
				} catch (MalformedURLException e) {
					logger.error("Unable to bind to " + rmiAdminUri, e);
				} catch (RemoteException e) {
					logger.error("Unable to bind to " + rmiAdminUri, e);
				} catch (AlreadyBoundException e) {
					logger.error("Unable to bind to " + rmiAdminUri, e);
				}
			}
		}
	}
	
	/**
	 * Lookup and creation share one lock, so two attaches for "x" at the same time yield a single
	 * "x" entry; setController runs after the lock is released.
	 */
	public void onAttach(String name, AttachControllerImpl newController) {
		try {
			logger.debug("New attach for " + name);

			DatasetConfigImpl config;
			synchronized (datasets) {
				config = getDatasetConfig(name);
				if (config == null) {
					config = (DatasetConfigImpl)createDataset(name);
				}	
			}
			config.setController(newController);
		} catch (RemoteException e) {
			logger.error("Could not attach to config '" + name + "'", e);
		}
	}
	
		/**
		 * Linear search returning the first entry whose name matches, or null; locking again is
		 * harmless because Java monitors are reentrant.
		 */
		private DatasetConfigImpl getDatasetConfig(String name) throws RemoteException {
			synchronized (datasets) {
				for (Iterator iter = datasets.iterator(); iter.hasNext(); ) {
					DatasetConfigImpl config = (DatasetConfigImpl)iter.next();
					if (config.getName().equals(name)) {
						return config;
					}
				}
			}
			return null;
		}

	/**
	 * Adds without checking names, so two calls with "x" give two entries and getDatasetConfig
	 * then returns only the first; onAttach avoids this by looking up first under the same lock.
	 */
	public DatasetConfig createDataset(String name) throws RemoteException {
		synchronized (datasets) {		
			DatasetConfigImpl config = new DatasetConfigImpl(name);
			datasets.add(config);
			return config;
		}
	}
	
	/* (non-Javadoc)
		 * @see com.lormelia.pie.app.PIEApplicationRemote#getDatasets()
		 */
	public DatasetConfig[] getDatasets() {
		synchronized (datasets) {
			// Copies the list into a new array under the lock, so callers get a snapshot that
			// later changes do not affect.
			return (DatasetConfig[])datasets.toArray(new DatasetConfig[0]) ;
		}
	}
	
	/**
	 * Uses the log4j.configuration system property or else "log4j.properties" in the working
	 * directory; if that file is missing, logging is left as it is, and otherwise
	 * configureAndWatch reloads it when it changes.
	 */
	private static void configureLogging() {
		String logFile = System.getProperty("log4j.configuration");
		if (logFile == null) {
			logFile = "log4j.properties";
		}
		
		if (new File(logFile).exists()) {
			System.out.println("Reading logging configuration from " + logFile);
			LogManager.resetConfiguration();
			PropertyConfigurator.configureAndWatch(logFile);
		}
	}
	
	/**
	 * Only after the main file parses is it copied byte for byte to "<name>.bak", so the backup
	 * always holds the last file that loaded; a failed copy is only logged.
	 */
	private static PIEApplication createApplication(String configFileName) throws IOException {
		PIEApplication pieApp;
		if (new File(configFileName).exists()) {
			logger.info("Reading configuration from '" + configFileName + "'");
			XStream stream = createXStream();
			try {
				FileReader inputFile = new FileReader(configFileName);
				try {
					pieApp = (PIEApplication)stream.fromXML(inputFile);
					
					try {
						FileInputStream fis = new FileInputStream(configFileName);
						try {
							FileOutputStream fos = new FileOutputStream(configFileName + ".bak");
							try {
								// Copies in 1024-byte chunks, writing exactly the i bytes each
								// read returned until read gives -1.
								byte[] buf = new byte[1024];
								int i = 0;
								while((i = fis.read(buf)) != -1) {
									fos.write(buf, 0, i);
								}	
							} finally {
								fos.close();
							}
						} finally {
							fis.close();
						}
					} catch (Exception e) {
						logger.error("Could not backup configuration", e);
					}
					
				} finally {
					inputFile.close();
				}
			} catch (IOException ioe) {
				// Only an IOException gets here; the backup is parsed instead, and with no backup
				// the error is rethrown out of main.
				if (new File(configFileName + ".bak").exists()) {
					logger.error("Error reading from configuration file, reading from backup", ioe);
					FileReader inputFile = new FileReader(configFileName + ".bak");
					try {
						pieApp = (PIEApplication)stream.fromXML(inputFile);
					} finally {
						inputFile.close();
					}
				} else {
					throw ioe;
				}				
			}
		} else {
			logger.warn("No configuration exists, using default configuration");
			// With no file, these defaults are written into a fresh instance and saved to the
			// config file at shutdown.
			pieApp = new PIEApplication();
			pieApp.setSettingValue("portNumber", "7000");
			pieApp.setSettingValue("rmiRegistryEnabled", "false");
			pieApp.setSettingValue("rmiRegistryPort", "1099");
			pieApp.setSettingValue("rmiAdminUri", "rmi://localhost/pie");
		}
		return pieApp;
	}
	
	/**
	 * First command-line argument, or "config.xml" when there is none.
	 */
	public static String getConfigFileName(String[] args) {
		if (args.length > 0) {
			return args[0];
		} else {
			return "config.xml";
		}		
	}
	
	/**
	 * Returns the build_time property of a classpath resource, or null, after logging, when the
	 * resource is missing or unreadable.
	 */
	private static String getVersion(String fileName) {
		try {
			InputStream inputStream = PIEApplication.class.getResourceAsStream(fileName);
			if (inputStream != null) {
				Properties props = new Properties();
				try {
					props.load(inputStream);
				} finally {
					inputStream.close();
				}
				return props.getProperty("build_time");
			} else {
				logger.error("Could not find version file " + fileName);
			}
		} catch (IOException e) {
			logger.error("Could not read version file " + fileName, e);
		}
		return null;
	}
	
	public static void main(final String[] args) throws IOException {
		configureLogging();

		logger.info("Server Built - " + getVersion("/server_version.txt"));
		logger.info("Common Files Built - " + getVersion("/common_version.txt"));
		
		final String configFileName = getConfigFileName(args);
		final PIEApplication app = createApplication(configFileName);
		app.start();
		
		// The XML is built in memory before FileWriter opens the file, because opening truncates
		// it; a failure while serializing therefore leaves the old config intact.
		Runtime.getRuntime().addShutdownHook(new Thread() {public void run() {
			try {
				logger.info("Initiating Shutdown");
				StringWriter sw = new StringWriter();
				createXStream().toXML(app, sw);
				FileWriter fw = new FileWriter(configFileName);
				try {
					fw.write(sw.toString());
				} finally {
					fw.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}});
	}
	
	/**
	 * The provider calls a type's no-argument constructor, private ones included, instead of
	 * bypassing constructors, so restoring PIEApplication still runs super(SETTING_NAMES); a type
	 * without one fails with ObjectAccessException.
	 */
	static XStream createXStream() {
		XStream stream = new XStream(new PureJavaReflectionProvider() {
			public Object newInstance(Class type) {
				try {
					Constructor[] constructors = type.getDeclaredConstructors();
					for (int i = 0; i < constructors.length; i++) {
						if (constructors[i].getParameterTypes().length == 0) {
							constructors[i].setAccessible(true);
							return constructors[i].newInstance();
						}					
					}
					throw new ObjectAccessException("Cannot construct " + type.getName());
				} catch (InstantiationException e) {
					throw new ObjectAccessException("Cannot construct " + type.getName(), e);
				} catch (IllegalAccessException e) {
					throw new ObjectAccessException("Cannot construct " + type.getName(), e);
				} catch (InvocationTargetException e) {
					throw new ObjectAccessException("Cannot construct " + type.getName(), e);
				}
			}
		});
		stream.alias("dataset", DatasetConfigImpl.class);
		stream.alias("setting", Config.Setting.class);
		return stream;
	}
	
	/* (non-Javadoc)
	 * @see com.lormelia.pie.app.PIEApplicationRemote#removeDataset(java.lang.String)
	 */
	public void removeDataset(String datasetName) throws RemoteException {
		// Removes every entry with that name, shutting down its call factory first if it is
		// connected; iter.remove keeps the iteration valid.
		synchronized (datasets) {
			for (Iterator iter = datasets.iterator(); iter.hasNext(); ) {
				DatasetConfigImpl datasetConfig = (DatasetConfigImpl)iter.next();
				if (datasetConfig.getName().equals(datasetName)) {
					ApiCallFactory controller = datasetConfig.getCallFactory();
					if (controller != null && controller.isConnected()) {
						controller.shutdown();
					}
					iter.remove();
				}
			}
		}
		
	}
}
