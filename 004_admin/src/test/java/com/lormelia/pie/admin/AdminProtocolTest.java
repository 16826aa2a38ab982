/*
 * Drives the server's admin protocol end to end through PIEApplicationStub, DatasetConfigStub and
 * AdminClientSocket, against one PieTestServer started once for the class with a
 * ProgramManagerStandIn attached as dataset pie2. The server is static and shared, and JUnit does
 * not fix the test order, so state left by one test is seen by the others: a changed setting, call
 * counts, extra connectors or datasets. For that reason count checks use lower bounds and
 * temporary datasets are removed again. Error cases are checked through the RemoteException the
 * client raises and the text at the end of its message.
 */
package com.lormelia.pie.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lormelia.pie.PIESocketClient;
import com.lormelia.pie.admin.client.AdminClientSocket;
import com.lormelia.pie.admin.client.DatasetConfigStub;
import com.lormelia.pie.admin.client.PIEApplicationStub;
import com.lormelia.pie.app.ApiCallFactory;
import com.lormelia.pie.app.Config;
import com.lormelia.pie.app.ConnectorConfig;
import com.lormelia.pie.app.DatasetConfig;
import com.lormelia.pie.app.PieTestServer;
import com.lormelia.pie.core.ApiInfo;
import com.lormelia.pie.core.ApiResponse;
import com.lormelia.pie.diagnostics.ApiData;
import com.lormelia.pie.diagnostics.PortData;
import com.lormelia.pie.stubs.ProgramManagerStandIn;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The admin protocol through the admin's own client classes, against a running server with the
 * stand-in attached as pie2.
 */
public class AdminProtocolTest {
    /**
     * Shared by every test; set once in startServer and never stopped here.
     */
    private static PieTestServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new PieTestServer(false);
        // The ProgramManagerStandIn answers who with program[0] test-service1 and program[1]
        // test-service2, each with one API, which is what datasetInfoStatusApisAndCall expects.
        server.attach(server.standIn("pie2"), "pie2");
    }

    /**
     * Each call opens a new admin connection to the shared server's port, so tests don't share a
     * client.
     */
    private static PIEApplicationStub admin() throws Exception {
        return new PIEApplicationStub(new AdminClientSocket("localhost", server.port));
    }

    @Test
    public void appSettingsAreReadAndSet() throws Exception {
        PIEApplicationStub admin = admin();
        assertEquals(String.valueOf(server.port), admin.getSettingValue("portNumber"));
        // The change stays on the shared server for the rest of the run.
        admin.setSettingValue("rmiAdminUri", "rmi://localhost/changed");
        assertEquals("rmi://localhost/changed", admin.getSettingValue("rmiAdminUri"));
        Config.Setting[] settings = admin.getSettings();
        // The server exposes four settings with portNumber first; adding a setting changes this
        // count.
        assertEquals(4, settings.length);
        assertEquals("portNumber", settings[0].getName());
        assertEquals(String.valueOf(server.port), settings[0].getValue());
    }

    @Test
    public void datasetsAreCreatedListedAndRemoved() throws Exception {
        PIEApplicationStub admin = admin();
        assertEquals("extra", admin.createDataset("extra").getName());
        assertNotNull(PieTestServer.dataset(admin, "extra"));
        // A dataset made from the admin side has no attached program manager, so its call factory
        // is not connected.
        assertFalse(PieTestServer.dataset(admin, "extra").getCallFactory().isConnected());
        admin.removeDataset("extra");
        // PieTestServer.dataset gives null once the name is gone, and pie2 is checked to be
        // untouched by the removal.
        assertEquals(null, PieTestServer.dataset(admin, "extra"));
        assertNotNull(PieTestServer.dataset(admin, "pie2"));
    }

    @Test
    public void datasetInfoStatusApisAndCall() throws Exception {
        DatasetConfig pie2 = PieTestServer.dataset(admin(), "pie2");
        Map info = pie2.getApiConfiguration();
        assertEquals("attach", info.get("type"));
        // Index 1 comes from the who reply, where the i-th program is sent as program[i].
        assertEquals("test-service2", info.get("program[1]"));

        ApiCallFactory factory = pie2.getCallFactory();
        assertTrue(factory.isConnected());
        ApiInfo[] apis = factory.getApiInfoArray();
        // Two programs with one API each give two entries.
        assertEquals(2, apis.length);
        for (int i = 0; i < apis.length; i++) {
            if (apis[i].getName().equals("test-service1a")) {
                assertEquals("text", apis[i].getInputs()[0].getName());
                // test-service1a has the two outputs upper and length.
                assertEquals(2, apis[i].getOutputs().length);
            }
        }

        ApiResponse response = factory.execute("test-service1a", Collections.singletonMap("text", "admin"));
        // The call reaches the test-service1 program connection, which upper-cases text, so admin
        // becomes ADMIN.
        assertEquals("ADMIN", response.getResponseParams().get("upper"));

        // An unknown name is reported in the response with code -1, not thrown.
        ApiResponse unknown = factory.execute("no-such-api", new HashMap());
        assertEquals(-1, unknown.getErrorCode());
        assertEquals("Unknown Api", unknown.getErrorMessage());
    }

    @Test
    public void statisticsAfterCallsAndTheirReset() throws Exception {
        // The calls go through an ordinary PIESocketClient on dataset pie2, so that they show up
        // in the statistics read through admin below.
        PIESocketClient client = new PIESocketClient("localhost", server.port, "pie2");
        for (int i = 0; i < 3; i++) {
            client.execute("test-service1a", Collections.singletonMap("text", "call " + i));
        }
        DatasetConfig pie2 = PieTestServer.dataset(admin(), "pie2");

        ApiData api = (ApiData) find(pie2.getApiData(), "test-service1a");
        // The check is >= because other tests on the shared server may have called test-service1a
        // first.
        assertTrue(api.getCalls() >= 3);
        PortData port = (PortData) find(pie2.getPortData(), "test-service1");
        assertTrue(port.getExecutedCalls() >= 3);
        // The one socket of test-service1, opened at attach, is counted.
        assertEquals(1, port.getTotalSockets());
        assertTrue(port.getMinWaitTime() <= port.getMaxWaitTime());

        // API figures and port figures are cleared separately, and each clear is checked by one of
        // the two asserts below.
        pie2.clearApiData();
        pie2.clearPortData();
        assertEquals(0, ((ApiData) find(pie2.getApiData(), "test-service1a")).getCalls());
        assertEquals(0, ((PortData) find(pie2.getPortData(), "test-service1")).getExecutedCalls());
    }

    /**
     * With the Api Statistics table sorted so that a row shows another data index, a refresh
     * reports the row of the API whose figures changed.
     */
    @Test
    public void apiStatisticsTableReportsTheChangedRow() throws Exception {
        DatasetConfig pie2 = PieTestServer.dataset(admin(), "pie2");
        ApiDataTableModel model = new ApiDataTableModel();
        model.refresh(pie2.getApiData());
        // A second call on the same column is made only when test-service1a is first in the data,
        // so that in either case its row differs from its data index, as the test needs.
        model.setSortColumn(0);
        if ("test-service1a".equals(((ApiData) pie2.getApiData()[0]).getName())) {
            model.setSortColumn(0);
        }
        // The row is read from the sorted model, so the expected event is in row terms, not in
        // data-index terms.
        int row = "test-service1a".equals(model.getValueAt(0, 0)) ? 0 : 1;
        // Collects each change event as first-last, for example 1-1 for a change to row 1 only; it
        // is final so the anonymous listener can add to it.
        final List updated = new ArrayList();
        model.addTableModelListener(new TableModelListener() {
            public void tableChanged(TableModelEvent e) {
                updated.add(e.getFirstRow() + "-" + e.getLastRow());
            }
        });
        Thread.sleep(5);
        new PIESocketClient("localhost", server.port, "pie2").execute("test-service1a", Collections.singletonMap("text", "x"));
        // The call is recorded on the listener thread, so the table is refreshed until it is seen.
        for (int i = 0; i < 50 && updated.isEmpty(); i++) {
            Thread.sleep(100);
            // The loop stops at the first event or after 50 tries of 100 ms, about five seconds.
            model.refresh(pie2.getApiData());
        }
        // Exactly one event, covering just the changed row: with row 1 the list must be [1-1].
        assertEquals(Collections.singletonList(row + "-" + row), updated);
    }

    private static Object find(Object[] data, String name) {
        for (int i = 0; i < data.length; i++) {
            // Anything that is not an ApiData is cast to PortData, so an array of any other type
            // throws ClassCastException.
            String dataName = data[i] instanceof ApiData ? ((ApiData) data[i]).getName() : ((PortData) data[i]).getPortName();
            if (dataName.equals(name)) {
                return data[i];
            }
        }
        // A missing name fails the test with the name in the message instead of returning null.
        throw new AssertionError("no data for " + name);
    }

    /**
     * disconnect-dataset closes the control connection, so the stand-in attaches again;
     * shutdown-dataset sends terminate (here as protocol 1.1 does), so the stand-in exits.
     */
    @Test
    public void disconnectThenShutdownDataset() throws Exception {
        // Protocol version 1.1 makes the ProgramManagerStandIn answer terminate with status=0
        // before it exits.
        ProgramManagerStandIn standIn = new ProgramManagerStandIn("localhost", server.port, "lifecycle", "1.1");
        Thread thread = server.attach(standIn, "lifecycle");
        DatasetConfig lifecycle = PieTestServer.dataset(admin(), "lifecycle");

        // reset closes the control connection; the ProgramManagerStandIn sees the close, waits a
        // second and attaches again, which waitConnected waits for.
        lifecycle.getCallFactory().reset();
        assertFalse(lifecycle.getCallFactory().isConnected());
        server.waitConnected("lifecycle", true);
        assertTrue(lifecycle.getCallFactory().isConnected());

        lifecycle.getCallFactory().shutdown();
        // join does not fail on timeout, so the isTerminated check below is what catches a
        // ProgramManagerStandIn still running after ten seconds.
        thread.join(10000);
        assertTrue(standIn.isTerminated());
        assertFalse(lifecycle.getCallFactory().isConnected());
    }

    /**
     * Commands on a connector id that does not exist, or on a dataset that never attached, are
     * answered with an error reply.
     */
    @Test
    public void unknownConnectorAndUnattachedDatasetGiveErrorReplies() throws Exception {
        AdminClientSocket socket = new AdminClientSocket("localhost", server.port);
        // A dataset created through admin has no program manager behind it, which gives the
        // Connection Down replies below.
        new PIEApplicationStub(socket).createDataset("unattached");
        Map connector = new HashMap();
        connector.put("dataset", "pie2");
        // No connector of pie2 has id 123.
        connector.put("connector", "123");
        assertErrorReply(socket, "start-connector", connector, "Unknown Connector");
        assertErrorReply(socket, "stop-connector", connector, "Unknown Connector");
        Map dataset = new HashMap();
        dataset.put("dataset", "unattached");
        assertErrorReply(socket, "disconnect-dataset", dataset, "Connection Down");
        assertErrorReply(socket, "shutdown-dataset", dataset, "Connection Down");
        dataset.put("api", "test-service1a");
        assertErrorReply(socket, "api-params", dataset, "Unknown api");
        // Removed again because the server is shared with the other tests.
        new PIEApplicationStub(socket).removeDataset("unattached");
    }

    /**
     * Fails unless the command raises RemoteException whose message ends with the given server
     * error text; the full message is shown on failure.
     */
    private static void assertErrorReply(AdminClientSocket socket, String command, Map parameters, String message) {
        try {
            socket.executeCommand(command, parameters);
            // fail throws AssertionError, which the RemoteException catch below does not swallow.
            fail(command + " must give an error");
        } catch (RemoteException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().endsWith("Error communicating with server: " + message));
        }
    }

    @Test
    public void unknownDatasetGivesAnError() throws Exception {
        AdminClientSocket socket = new AdminClientSocket("localhost", server.port);
        try {
            // The server does not know this dataset name, so the stub's first request must raise
            // RemoteException.
            new DatasetConfigStub("no-such-dataset", socket).getApiData();
            fail("an unknown dataset must give an error");
        } catch (RemoteException expected) {
        }
        // The next command connects again and is answered.
        assertNotNull(new PIEApplicationStub(socket).getDatasets());
    }

    @Test
    public void socketServerConnectorIsManaged() throws Exception {
        DatasetConfig pie2 = PieTestServer.dataset(admin(), "pie2");
        // Created by class name on the shared pie2 and deleted at the end, so later tests see the
        // original connector count.
        ConnectorConfig connector = pie2.createConnector("com.lormelia.pie.app.LegacyServerConnector");
        // A free port, so that the first start can bind it.
        int port = PieTestServer.freePort();
        connector.setSettingValue("portNumber", String.valueOf(port));
        connector.setSettingValue("maxConnections", "5");
        assertEquals("5", connector.getSettingValue("maxConnections"));

        connector.start();
        assertTrue(connector.isAlive());
        assertEquals("Listening on port " + port, connector.getStatusString());
        assertEquals("Socket Server (" + port + ")", connector.getDescription());
        connector.shutdown();
        assertFalse(connector.isAlive());

        ServerSocket taken = new ServerSocket(port, 1, InetAddress.getByName("127.0.0.1"));
        connector.start();
        taken.close();
        assertFalse(connector.isAlive());
        assertTrue(connector.getStatusString(), connector.getStatusString().endsWith("\nTry another port number"));

        // A port that is not a number is rejected with its own status text.
        connector.setSettingValue("portNumber", "abc");
        connector.start();
        assertFalse(connector.isAlive());
        assertEquals("Port Number must be a positive integer", connector.getStatusString());

        int before = pie2.getConnectors().length;
        // The connector is addressed by its current description.
        pie2.deleteConnector(connector.getDescription());
        assertEquals(before - 1, pie2.getConnectors().length);
    }
}
