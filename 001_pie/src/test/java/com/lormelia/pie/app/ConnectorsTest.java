/*
 * Drives each connector type of dataset pie2 end to end: a connector is created by class name
 * through the dataset, given one setting and started, then a real client calls through it. The
 * socket, RMI and SOAP connectors each serve test-service1a, which upper-cases its text input. The
 * RMI test also resets the call factory and checks that the same uri serves again. Another test
 * reads the application and a connector's setting over the RMI registry. The server and dataset
 * are shared by all tests, so connectors created in one test remain in the dataset for the others.
 */
package com.lormelia.pie.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lormelia.pie.PIERmiSafeClient;
import com.lormelia.pie.PIESocketClient;
import com.lormelia.pie.core.ApiInfo;
import com.lormelia.pie.core.ApiParsedResponse;
import com.lormelia.pie.core.ApiResponse;
import com.lormelia.pie.util.ApiParser;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.net.URL;
import java.rmi.Naming;
import java.rmi.NotBoundException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.axis.client.Call;
import org.apache.axis.client.Service;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The connectors of a dataset, made through the server's own classes, each carrying a call to the
 * stand-in; and the application reached over RMI.
 */
public class ConnectorsTest {
    private static PieTestServer server;
    private static DatasetConfig dataset;

    @BeforeClass
    public static void startServer() throws Exception {
        // With RMI on, so the registry exists for the RMI tests.
        server = new PieTestServer(true);
        server.attach(server.standIn("pie2"), "pie2");
        dataset = server.dataset("pie2");
    }

    /**
     * Fails the test, with the connector's status as the message, unless start left the connector
     * alive.
     */
    private static ConnectorConfig connector(String className, String setting, String value) throws Exception {
        ConnectorConfig connector = dataset.createConnector(className);
        connector.setSettingValue(setting, value);
        connector.start();
        assertTrue(connector.getStatusString(), connector.isAlive());
        return connector;
    }

    @Test
    public void socketServerConnectorServesPlainClients() throws Exception {
        // freePort releases the socket it found, so the connector can bind that number.
        int port = PieTestServer.freePort();
        ConnectorConfig connector = connector("com.lormelia.pie.app.LegacyServerConnector", "portNumber", String.valueOf(port));
        assertEquals("Listening on port " + port, connector.getStatusString());

        ApiResponse response = new PIESocketClient("localhost", port)
                .execute("test-service1a", Collections.singletonMap("text", "plain"));
        assertEquals(0, response.getErrorCode());
        assertEquals("PLAIN", response.getResponseParams().get("upper"));

        // Plain text over a raw socket: one api-ports line gets back one reply whose ports
        // parameter lists this connector's port.
        Socket socket = new Socket("localhost", port);
        try {
            Writer out = new OutputStreamWriter(socket.getOutputStream());
            out.write("api-ports\n");
            out.flush();
            String line = new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine();
            assertEquals(String.valueOf(port), new ApiParsedResponse(line, ApiParser.QUOTE).getResponseParams().get("ports"));
        } finally {
            socket.close();
        }

        connector.shutdown();
        // After shutdown the port is closed and isAlive turns false.
        assertFalse(connector.isAlive());

        // A dataset given no controller, as on a detach, has no call factory to hand its
        // connectors.
        DatasetConfigImpl detached = new DatasetConfigImpl("detached");
        detached.createConnector("com.lormelia.pie.app.LegacyServerConnector");
        detached.setController(null);
        assertEquals(null, detached.getCallFactory());
    }

    @Test
    public void rmiConnectorServesRmiClients() throws Exception {
        String uri = "rmi://localhost:" + server.rmiPort + "/pie2-calls";
        connector("com.lormelia.pie.app.RmiConnector", "uri", uri);

        PIERmiSafeClient client = new PIERmiSafeClient(uri);
        ApiResponse response = client.execute("test-service1a", Collections.singletonMap("text", "rmi"));
        assertEquals("RMI", response.getResponseParams().get("upper"));
        ApiInfo[] infos = client.getApiInfo();
        // The APIs of both programs, test-service1a and test-service2a.
        assertEquals(2, infos.length);

        // Reset Connection: the stand-in attaches again with a new call factory, bound in its place.
        dataset.getCallFactory().reset();
        // Polls until the new factory reports connected; the fresh client at the same uri then
        // shows the rebind worked.
        server.waitConnected("pie2", true);
        assertEquals("AGAIN", new PIERmiSafeClient(uri).execute("test-service1a", Collections.singletonMap("text", "again")).getResponseParams().get("upper"));

        try {
            new PIERmiSafeClient("rmi://localhost:" + server.rmiPort + "/nothing-here")
                    .execute("test-service1a", new HashMap());
            // A uri with nothing bound must surface as NotBoundException, not as a reply.
            fail("a uri with nothing bound must fail");
        } catch (NotBoundException expected) {
        }
    }

    @Test
    public void applicationIsReachedOverRmi() throws Exception {
        int port = PieTestServer.freePort();
        // Created but never started: only its setting is read remotely.
        dataset.createConnector("com.lormelia.pie.app.LegacyServerConnector").setSettingValue("portNumber", String.valueOf(port));

        PIEApplicationRemote remote = (PIEApplicationRemote) Naming.lookup("rmi://localhost:" + server.rmiPort + "/pie");
        ConnectorConfig[] connectors = PieTestServer.dataset(remote, "pie2").getConnectors();
        boolean found = false;
        for (int i = 0; i < connectors.length; i++) {
            // Any connector with this port counts, since connectors from other tests share the
            // dataset.
            found |= String.valueOf(port).equals(connectors[i].getSettingValue("portNumber"));
        }
        assertTrue("the connector's port setting is read over RMI", found);
        // The application's own port, as PieTestServer set it.
        assertEquals(String.valueOf(server.port), remote.getSettingValue("portNumber"));
    }

    @Test
    public void axisConnectorServesSoapCalls() throws Exception {
        int port = PieTestServer.freePort();
        ConnectorConfig connector = connector("com.lormelia.pie.app.AxisConnector", "portNumber", String.valueOf(port));
        URL endpoint = new URL("http://127.0.0.1:" + port + "/axis/services/PIE");

        Map output = soapExecute(endpoint, "test-service1a", Collections.singletonMap("text", "soap"));
        assertEquals("SOAP", output.get("upper"));
        assertEquals("4", output.get("length"));
        assertEquals("0", output.get("status"));

        Map missing = soapExecute(endpoint, "test-service1a", new HashMap());
        // A missing input comes back as status "1" with its message, not as a SOAP fault.
        assertEquals("1", missing.get("status"));
        assertEquals("Missing input: text", missing.get("message"));

        // Restart, as the console's Restart Connector does: the same port serves again.
        connector.shutdown();
        assertFalse(connector.isAlive());
        // Works on the same port because shutdown waited for the server thread.
        connector.start();
        assertTrue(connector.getStatusString(), connector.isAlive());
        assertEquals("0", soapExecute(endpoint, "test-service1a", Collections.singletonMap("text", "again")).get("status"));
    }

    private static Map soapExecute(URL endpoint, String api, Map inputs) throws Exception {
        Call call = (Call) new Service().createCall();
        call.setTargetEndpointAddress(endpoint);
        call.setOperationName("execute");
        // Inputs are copied into a HashMap whatever map the caller gave; the SOAP reply is cast
        // back to a Map.
        return (Map) call.invoke(new Object[] { api, new HashMap(inputs) });
    }
}
