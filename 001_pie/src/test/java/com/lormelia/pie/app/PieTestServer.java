package com.lormelia.pie.app;

import com.lormelia.pie.stubs.ProgramManagerStandIn;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

/**
 * Test helper: a PIE server started through PIEApplication on a free loopback port, and the
 * program manager stand-in attached to it on its own thread.
 */
public class PieTestServer {
    public final PIEApplication app;
    public final int port;
    public final int rmiPort;

    public static int freePort() throws IOException {
        ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        try {
            return socket.getLocalPort();
        } finally {
            socket.close();
        }
    }

    /**
     * With withRmi, the RMI registry is created on a free port and the application bound at
     * rmi://localhost:PORT/pie.
     */
    public PieTestServer(boolean withRmi) throws IOException {
        port = freePort();
        rmiPort = withRmi ? freePort() : 0;
        app = new PIEApplication();
        app.setSettingValue("portNumber", String.valueOf(port));
        app.setSettingValue("rmiRegistryEnabled", String.valueOf(withRmi));
        app.setSettingValue("rmiRegistryPort", String.valueOf(rmiPort));
        app.setSettingValue("rmiAdminUri", "rmi://localhost:" + rmiPort + "/pie");
        app.start();
    }

    /**
     * Starts the stand-in for the dataset and waits until the dataset is connected.
     */
    public Thread attach(ProgramManagerStandIn standIn, String dataset) throws Exception {
        Thread thread = new Thread(standIn, "stand-in " + dataset);
        thread.setDaemon(true);
        thread.start();
        waitConnected(dataset, true);
        return thread;
    }

    public ProgramManagerStandIn standIn(String dataset) {
        return new ProgramManagerStandIn("localhost", port, dataset, "1.0");
    }

    public DatasetConfig dataset(String name) throws Exception {
        return dataset(app, name);
    }

    /**
     * The dataset of that name as the given application, local or remote, lists it; else null.
     */
    public static DatasetConfig dataset(PIEApplicationRemote app, String name) throws Exception {
        DatasetConfig[] datasets = app.getDatasets();
        for (int i = 0; i < datasets.length; i++) {
            if (datasets[i].getName().equals(name)) {
                return datasets[i];
            }
        }
        return null;
    }

    public void waitConnected(String name, boolean connected) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            DatasetConfig dataset = dataset(name);
            ApiCallFactory factory = dataset == null ? null : dataset.getCallFactory();
            if ((factory != null && factory.isConnected()) == connected) {
                return;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("dataset " + name + " connected never became " + connected);
    }
}
