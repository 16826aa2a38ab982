/*
 * Publishes a dataset's call factory as a SOAP service whose one RPC operation, execute, passes an
 * API name and input map to the factory and returns the reply flattened into a single map.
 * setDataset stores the factory and, when autoStart is set, calls start. start deploys the
 * service, binds the port, runs Axis's server on a thread of its own and records the outcome in
 * the status string. Requests run on this instance, so execute reads whatever callFactory
 * setDataset last stored. shutdown stops the server and waits for its thread, after which start
 * may bind the same port again.
 */
package com.lormelia.pie.app;

import com.lormelia.pie.core.ApiResponse;
import com.lormelia.pie.core.PieException;

import java.io.IOException;
import java.net.BindException;
import java.net.ServerSocket;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Map;

import org.apache.axis.MessageContext;
import org.apache.axis.configuration.SimpleProvider;
import org.apache.axis.handlers.soap.SOAPService;
import org.apache.axis.providers.java.RPCProvider;
import org.apache.axis.transport.http.SimpleAxisServer;
import org.apache.log4j.Logger;

/**
 * SOAP server configured by portNumber and autoStart. Axis's own SimpleAxisServer serves one RPC
 * operation, execute(api, inputs), at http://host:portNumber/axis/services/PIE and runs it through
 * the dataset's call factory.
 */
public class AxisConnector extends ConfigImpl implements Connector, ConnectorConfig {
    static final Logger logger = Logger.getLogger(AxisConnector.class);

    /**
     * Name the service is deployed under in start; it is the last segment of the endpoint path
     * that clients call.
     */
    public static final String SERVICE_NAME = "PIE";

    /**
     * Null until setDataset runs; while it is null or disconnected, execute answers status "-1"
     * without calling it.
     */
    private transient ApiCallFactory callFactory;
    /**
     * Set only after the server thread has started, and cleared by shutdown; isAlive depends on
     * it.
     */
    private transient SimpleAxisServer server;
    private transient Thread serverThread;
    private transient String statusString;

    public AxisConnector() throws RemoteException {
        super(new String[]{"portNumber", "autoStart"});
    }

    public int getPortNumber() {
        // 0 when the setting is missing, and start refuses 0.
        return getIntSetting("portNumber", 0);
    }

    /**
     * The SOAP operation. Returns the output parameters of the call plus its status under
     * "status" and its message, when there is one, under "message".
     */
    public Map execute(String api, Map inputs) throws PieException, IOException {
        Map output = new HashMap();
        if (callFactory == null || !callFactory.isConnected()) {
            output.put("status", "-1");
            output.put("message", "Connection Down");
            return output;
        }
        // Output parameters go in before status and message, so those two keys replace any output
        // of the same name; for test-service1a with text "soap" the map holds upper "SOAP", length
        // "4" and status "0".
        ApiResponse response = callFactory.execute(api, inputs);
        if (response.getResponseParams() != null) {
            output.putAll(response.getResponseParams());
        }
        output.put("status", String.valueOf(response.getErrorCode()));
        if (response.getErrorMessage() != null) {
            output.put("message", response.getErrorMessage());
        }
        return output;
    }

    //Connector

    public void setDataset(DatasetConfig dataset) throws RemoteException {
        this.callFactory = dataset.getCallFactory();
        // The isAlive check keeps a repeated setDataset from binding the port a second time.
        if (getBoolSetting("autoStart", false) && isAlive() == false) {
            start();
        }
    }

    //ConnectorConfig

    public void start() {
        if (isAlive()) return;

        final int portNumber = getPortNumber();
        // Zero covers an unset port; no server is made and isAlive stays false.
        if (portNumber <= 0) {
            statusString = "Port Number must be a positive integer";
            return;
        }
        try {
            // Every request is answered by this connector itself rather than a new object.
            SOAPService service = new SOAPService(new RPCProvider() {
                protected Object makeNewServiceObject(MessageContext msgContext, String clsName) {
                    return AxisConnector.this;
                }
            });
            service.setOption("className", AxisConnector.class.getName());
            // Only execute can be called over SOAP, even though the service object is this whole
            // connector.
            service.setOption("allowedMethods", "execute");
            SimpleProvider provider = new SimpleProvider();
            provider.deployService(SERVICE_NAME, service);

            SimpleAxisServer newServer = new SimpleAxisServer();
            newServer.setMyConfig(provider);
            newServer.setServerSocket(new ServerSocket(portNumber));
            // Run on a thread of our own, so that shutdown can wait for it to let go of the port.
            serverThread = new Thread(newServer, "AxisConnector - " + portNumber);
            serverThread.start();
            // Assigned last, so a failure above leaves server null and isAlive false.
            server = newServer;
            logger.info("Axis SOAP Connector listening on port " + portNumber);
            statusString = "Listening on port " + portNumber;
        }
        catch (BindException e) {
            statusString = e.getMessage() + "\nTry another port number";
        }
        catch (Exception e) {
            statusString = e.toString();
            logger.error("Unable to start server on port " + portNumber, e);
        }
    }

    public void shutdown() {
        logger.info("Axis SOAP Connector shutting down");
        if (server != null) {
            server.stop();
            try {
                // Joining means the port is released before shutdown returns, so an immediate
                // start can bind it again.
                serverThread.join();
            } catch (InterruptedException e) {
            }
            server = null;
        }
    }

    public boolean isAlive() {
        // True only between a successful start and shutdown, while the server's socket is open.
        return server != null && server.getServerSocket() != null && !server.getServerSocket().isClosed();
    }

    public String getDescription() {
        return "Axis SOAP Connector (" + getPortNumber() + ")";
    }

    public String getStatusString() throws RemoteException {
        return statusString;
    }
}
