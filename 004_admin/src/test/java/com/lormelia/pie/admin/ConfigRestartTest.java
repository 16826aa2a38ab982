/*
 * Runs the server twice as a separate JVM in a temporary directory, on one config.xml. Through the
 * admin protocol it checks that a dataset created during the first run is in the file after
 * shutdown and is loaded by the second run. startServer, connect and stop are used in that order:
 * the child needs time before its port accepts connections, and stop must let it exit so the file
 * is written before it is read.
 */
package com.lormelia.pie.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lormelia.pie.admin.client.AdminClientSocket;
import com.lormelia.pie.admin.client.PIEApplicationStub;
import com.lormelia.pie.app.DatasetConfig;
import com.lormelia.pie.app.PieTestServer;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * The server run as its README command runs it, in a child JVM: the configuration written on
 * shutdown is read back on the next start.
 */
public class ConfigRestartTest {

    private static Process startServer(File dir) throws IOException {
        // Uses the test's own JVM and class path, so the child sees the same classes; config.xml
        // is passed as a relative name.
        ProcessBuilder builder = new ProcessBuilder(new String[] {
                new File(System.getProperty("java.home"), "bin/java").getPath(),
                "--add-opens", "java.rmi/java.rmi.server=ALL-UNNAMED",
                "-cp", System.getProperty("java.class.path"),
                "com.lormelia.pie.app.PIEApplication", "config.xml" });
        // The working directory is the temporary directory, so the relative config.xml and its
        // backup resolve there.
        builder.directory(dir);
        builder.redirectErrorStream(true);
        // Output and errors go to server.log in that directory, which also keeps the child from
        // blocking on a full pipe.
        builder.redirectOutput(new File(dir, "server.log"));
        return builder.start();
    }

    private static PIEApplicationStub connect(int port) throws Exception {
        // Retries every 200 ms for up to 30 seconds while the child JVM starts listening, then
        // rethrows the last IOException.
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            try {
                return new PIEApplicationStub(new AdminClientSocket("localhost", port));
            } catch (IOException e) {
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
                Thread.sleep(200);
            }
        }
    }

    private static void stop(Process process) throws InterruptedException {
        process.destroy();
        // waitFor returns false on timeout, so a child that does not exit within 30 seconds fails
        // the test.
        assertTrue(process.waitFor(30, TimeUnit.SECONDS));
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    @Test
    public void datasetIsKeptAcrossRestart() throws Exception {
        File dir = Files.createTempDirectory("pie-config").toFile();
        int port = PieTestServer.freePort();
        FileWriter writer = new FileWriter(new File(dir, "config.xml"));
        // Starts with no datasets, on a free port, with the RMI registry disabled.
        writer.write("<com.lormelia.pie.app.PIEApplication>\n  <datasets/>\n  <settings>\n"
                + "    <setting><name>portNumber</name><value>" + port + "</value></setting>\n"
                + "    <setting><name>rmiRegistryEnabled</name><value>false</value></setting>\n"
                + "  </settings>\n</com.lormelia.pie.app.PIEApplication>\n");
        writer.close();

        Process first = startServer(dir);
        try {
            connect(port).createDataset("kept");
        } finally {
            stop(first);
        }
        // indexOf > 0 is enough here because the file starts with the root element, never with the
        // name.
        assertTrue(read(new File(dir, "config.xml")).indexOf("<name>kept</name>") > 0);

        Process second = startServer(dir);
        try {
            DatasetConfig[] datasets = connect(port).getDatasets();
            assertEquals(1, datasets.length);
            assertEquals("kept", datasets[0].getName());
            // The backup is the file this start read, so it holds the dataset too.
            assertTrue(read(new File(dir, "config.xml.bak")).indexOf("<name>kept</name>") > 0);
        } finally {
            stop(second);
        }
    }
}
