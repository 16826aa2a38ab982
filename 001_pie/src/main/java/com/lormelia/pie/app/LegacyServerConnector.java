/*
 * Runs a TCP socket server as a connector, with the port, connection limit and auto-start flag
 * kept as settings. start opens a ServerSocket on the configured port and starts an accept thread,
 * which runs each client in its own LegacyServerSocket thread inside a shared thread group.
 * shutdown sets the flag, closes the socket so that accept fails, and waits for the accept thread.
 * setDataset takes the dataset's call factory and starts the server when autoStart is "true".
 * Failures to start are reported through statusString rather than thrown.
 */
package com.lormelia.pie.app;

import com.lormelia.pie.core.sockets.BufferedSocket;

import java.io.IOException;
import java.net.BindException;
import java.net.ServerSocket;
import java.net.Socket;
import java.rmi.RemoteException;

import org.apache.log4j.Logger;

public class LegacyServerConnector extends ConfigImpl implements Connector, ConnectorConfig {
    static final Logger logger = Logger.getLogger(LegacyServerConnector.class);

    /**
     * These counters only number the thread group and connection thread names.
     */
    private static int serverCount = 0;
    static int connectionCount = 0;

    /**
     * The accept loop runs while this is false, and isAlive also needs it to be false.
     */
    transient boolean shutdown = true;

    private transient Thread serverThread;
    /**
     * The factory for generating calls based on client requests.
     */
    private transient ApiCallFactory callFactory;
    /**
     * The socket for this server.
     */
    transient ServerSocket serverSocket;
    private transient String statusString;

    public LegacyServerConnector() throws RemoteException {
        super(new String[]{"portNumber", "maxConnections", "autoStart"});
        shutdown = false;
    }

    public int getMaxConnections() {
        // Gives 0 when the setting is missing or not an integer.
        return getIntSetting("maxConnections", 0);
    }

    public int getPortNumber() {
        return getIntSetting("portNumber", 0);
    }

    /**
     * Returns call factory of this socket server
     *
     * @return Returns the call factory
     */
    public ApiCallFactory getCallFactory() {
        return callFactory;
    }

    //Connector

    public void setDataset(DatasetConfig dataset) throws RemoteException {
        this.callFactory = dataset.getCallFactory();
        // Auto-start happens whenever a dataset is set and the server is not already running.
        if (getBoolSetting("autoStart", false) && isAlive() == false) {
            start();
        }
    }

    //ConnectorConfig

    public void start() {
        // Prevents opening a second socket while the server is already running.
        if (isAlive()) return;

        final int portNumber = getPortNumber();
        // An unset or non-numeric port gives 0 and leaves only a status message.
        if (portNumber <= 0) {
            statusString = "Port Number must be a positive integer";
            return;
        }
        try {
            serverSocket = new ServerSocket(portNumber);
            // Reset so that a start after shutdown runs the accept loop again.
            shutdown = false;
            logger.info("Legacy Socket Server listening on port " + portNumber);
            final ThreadGroup threadGroup = new ThreadGroup("LegacyServer(" + serverCount++ + ") - " + portNumber);
            serverThread = new Thread(threadGroup, threadGroup.getName()) {
                public void run() {
                    try {
                        while (!shutdown) {
                            // Blocks until a client connects; closing the socket in shutdown makes
                            // this throw and ends the loop.
                            Socket socket = serverSocket.accept();
                            new Thread(threadGroup, new LegacyServerSocket(LegacyServerConnector.this, new BufferedSocket(socket)), "LegacyConnection(" + connectionCount++ + ") - " + portNumber).start();
                        }
                    }
                    catch (IOException e) {
                        // When shutdown is true the exception comes from shutdown closing the
                        // socket, so nothing is logged.
                        if (!shutdown) {
                            logger.error("Server shutdown due to exception", e);
                            // Closed so that a later start can bind the port again.
                            try {
                                serverSocket.close();
                            } catch (IOException e1) {
                                logger.error("Error shutting down server socket", e1);
                            }
                        }
                    }
                }
            };

            serverThread.start();
            statusString ="Listening on port " + portNumber;
        }
        catch (BindException e) {
            // Caught before IOException because BindException is a subclass, typically raised when
            // the port is already in use.
            statusString = e.getMessage()  + "\nTry another port number";
        }
        catch (IOException e) {
            statusString = e.toString();
            logger.error("Unable to start server on port " + portNumber);
        }

    }

    public void shutdown() {
        logger.info("Legacy Socket Server shutting down");
        shutdown = true;
        // Null if start never opened a socket.
        if (serverSocket != null) {
            try {
                serverSocket.close();
            } catch (IOException e) {
                logger.error("Error shutting down server socket", e);
            }
            try {
                serverThread.join();
            } catch (InterruptedException e) {
            }
        }
    }

    public boolean isAlive() {
        // True only between a successful start and either shutdown or the accept loop ending on an
        // error.
        return !shutdown && serverThread != null && serverThread.isAlive();
    }

    public boolean isAutoStartEnabled() {
        // Always true, whatever the autoStart setting holds.
        return true;
    }

    public String getDescription() {
        return "Socket Server (" + getPortNumber() + ")";
    }

    public String getStatusString() throws RemoteException  {
        return statusString;
    }
}
