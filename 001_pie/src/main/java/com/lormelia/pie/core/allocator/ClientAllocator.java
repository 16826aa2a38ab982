/*
 * Serves a client connection by starting a listener thread that executes API calls against
 * whichever attach controller occupies the named slot at the time. Only protocol 1.0, or no
 * protocol at all, is accepted.
 */
package com.lormelia.pie.core.allocator;

import com.lormelia.pie.app.ApiCallFactory;
import com.lormelia.pie.core.ApiConstructedResponse;
import com.lormelia.pie.core.AttachControllerImpl;
import com.lormelia.pie.core.ExecutorListeningSocket1_0;
import com.lormelia.pie.core.PIEServer;
import com.lormelia.pie.core.PieException;
import com.lormelia.pie.core.sockets.BufferedSocket;
import com.lormelia.pie.util.ApiParser;

import java.io.IOException;
import java.rmi.RemoteException;
import java.util.Map;

import org.apache.log4j.Logger;

public class ClientAllocator implements AllocatorHandler {
    private static final Logger logger = Logger.getLogger(ClientAllocator.class);

    private PIEServer server;

    public ClientAllocator(PIEServer server) {
        this.server = server;
    }


    public boolean handle(BufferedSocket socket, Map settings) throws PieException, IOException {
        String name = (String) settings.get("name");

        final PIEServer.ControllerSlot controllerSlot = server.getControllerSlot(name);
        String protocol = (String) settings.get("protocol");
        // Any other protocol gets an error response with code -2 and a false result, after which
        // the caller sends terminate and closes the socket.
        if (protocol != null && !"1.0".equals(protocol)) {
            ApiConstructedResponse response = new ApiConstructedResponse(-2, "Invalid Protocol");
            socket.writeLine(response.getResponseLine(ApiParser.QUOTE), logger);
            return false;
        }
        // The socket moves to its own thread, so handle returns at once.
        new Thread(new ExecutorListeningSocket1_0(socket) {
            protected void process(BufferedSocket socket) throws IOException {
                socket.writeLine("status=0", logger);
                super.process(socket);
            }

            protected ApiCallFactory getApiCallFactory() throws RemoteException {
                // The slot is read on every call, so a controller installed by a later attach is
                // picked up; null comes back while nothing is attached.
                AttachControllerImpl controller = controllerSlot.getController();
                return controller != null ? controller.getCallFactory() : null;
            }
        }).start();
        return true;
    }

}
