/*
 * Checks the socket path from the client library to the attached program manager: a successful
 * call, the error statuses for a missing input, an unknown API and an unattached dataset, the API
 * listing, and attaching at an unknown version. It also checks that a mismatched client protocol
 * is refused in both directions. One server without RMI is started for the class, with pie2
 * attached once. The refusal test also plays the server itself to watch how the client library
 * reacts.
 */
package com.lormelia.pie.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lormelia.pie.PIESocketClient;
import com.lormelia.pie.core.ApiInfo;
import com.lormelia.pie.core.ApiResponse;
import com.lormelia.pie.stubs.ProgramManagerStandIn;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The main job end to end: the server, the stand-in attached as dataset pie2, and the client
 * library calling an API through the server port.
 */
public class ServerCallTest {
    private static PieTestServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // False: no RMI registry is needed here.
        server = new PieTestServer(false);
        server.attach(server.standIn("pie2"), "pie2");
    }

    @Test
    public void clientCallGetsComputedOutputs() throws Exception {
        PIESocketClient client = new PIESocketClient("localhost", server.port, "pie2");
        ApiResponse response = client.execute("test-service1a", Collections.singletonMap("text", "Hello pie"));
        assertEquals(0, response.getErrorCode());
        assertEquals("HELLO PIE", response.getResponseParams().get("upper"));
        // "Hello pie" has nine characters, so length comes back as the string "9".
        assertEquals("9", response.getResponseParams().get("length"));
    }

    @Test
    public void errorPaths() throws Exception {
        // The host:port:dataset string form reaches the same dataset as the three-argument
        // constructor.
        PIESocketClient client = new PIESocketClient("localhost:" + server.port + ":pie2");
        ApiResponse missing = client.execute("test-service1a", new HashMap());
        // Status 1 is the API's own refusal; the two -1 cases below are answered without any
        // program running the call.
        assertEquals(1, missing.getErrorCode());
        assertEquals("Missing input: text", missing.getErrorMessage());

        ApiResponse unknown = client.execute("no-such-api", new HashMap());
        assertEquals(-1, unknown.getErrorCode());
        assertEquals("Unknown Api", unknown.getErrorMessage());

        ApiResponse down = new PIESocketClient("localhost", server.port, "never-attached")
                .execute("test-service1a", Collections.singletonMap("text", "x"));
        assertEquals(-1, down.getErrorCode());
        assertEquals("Connection Down", down.getErrorMessage());
    }

    @Test
    public void apiInfoListsBothProgramsApis() throws Exception {
        PIESocketClient client = new PIESocketClient("localhost", server.port, "pie2");
        ApiInfo[] infos = client.getApiInfoArray();
        // Keyed by name, so the count checks distinct APIs.
        Map byName = new HashMap();
        for (int i = 0; i < infos.length; i++) {
            byName.put(infos[i].getName(), infos[i]);
        }
        assertEquals(2, byName.size());
        ApiInfo sum = (ApiInfo) byName.get("test-service2a");
        assertEquals(2, sum.getInputs().length);
        assertEquals("sum", sum.getOutputs()[0].getName());
        assertEquals("test-service2", sum.getServiceName());
        assertEquals("test-service1", ((ApiInfo) byName.get("test-service1a")).getServiceName());
    }

    /**
     * A manager claiming a version the server has no allocator for is asked check-compatible and
     * served at the best version the server has.
     */
    @Test
    public void unknownVersionAttachesThroughCheckCompatible() throws Exception {
        server.attach(new ProgramManagerStandIn("localhost", server.port, "newer", "1.9"), "newer");
        ApiResponse response = new PIESocketClient("localhost", server.port, "newer")
                .execute("test-service2a", twoInputs("40", "2"));
        assertEquals(0, response.getErrorCode());
        // 40 plus 2, returned as a string.
        assertEquals("42", response.getResponseParams().get("sum"));
    }

    /**
     * Inputs a and b for test-service2a.
     */
    static Map twoInputs(String a, String b) {
        Map inputs = new HashMap();
        inputs.put("a", a);
        inputs.put("b", b);
        return inputs;
    }

    @Test
    public void clientWithOtherProtocolIsRefused() throws Exception {
        // Acts as a client by hand: it answers the server's who prompt claiming protocol 2.0 and
        // expects status -2.
        Socket socket = new Socket("localhost", server.port);
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            Writer out = new OutputStreamWriter(socket.getOutputStream());
            assertTrue(in.readLine().startsWith("who"));
            out.write("status=0 (type=\"client\",name=\"pie2\",protocol=\"2.0\")\n");
            out.flush();
            assertEquals("status=-2,message=\"Invalid Protocol\"", in.readLine());
        } finally {
            socket.close();
        }

        // The client library, refused the same way, closes its socket.
        final ServerSocket refusing = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        // The client blocks waiting for replies, so it runs on its own thread, and its expected
        // failure is swallowed there.
        new Thread() {
            public void run() {
                try {
                    new PIESocketClient("127.0.0.1", refusing.getLocalPort(), "pie2").execute("test-service1a", new HashMap());
                } catch (Exception expected) {
                }
            }
        }.start();
        // Blocks until the client thread connects.
        Socket accepted = refusing.accept();
        try {
            // A client that never closes fails the final read after five seconds instead of
            // hanging the test.
            accepted.setSoTimeout(5000);
            BufferedReader in = new BufferedReader(new InputStreamReader(accepted.getInputStream()));
            Writer out = new OutputStreamWriter(accepted.getOutputStream());
            out.write("who ()\n");
            out.flush();
            // The client's identification reply names its type as client.
            assertTrue(in.readLine().indexOf("type=\"client\"") > 0);
            out.write("status=-2,message=\"Invalid Protocol\"\n");
            out.flush();
            // End of stream: after the -2 status the client has closed its socket.
            assertEquals(null, in.readLine());
        } finally {
            accepted.close();
            refusing.close();
        }
    }
}
