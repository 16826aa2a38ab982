/*
 * Joins a program connection to the attach controller already registered under the given name,
 * wrapping the socket through the subclass. Without such a controller the connection is refused.
 */
package com.lormelia.pie.core.allocator;

import com.lormelia.pie.core.AttachControllerImpl;
import com.lormelia.pie.core.PIEServer;
import com.lormelia.pie.core.PieException;
import com.lormelia.pie.core.sockets.ApiProgramSocket;
import com.lormelia.pie.core.sockets.BufferedSocket;

import java.io.IOException;
import java.util.Map;

import org.apache.log4j.Logger;

public abstract class ServiceAllocator implements AllocatorHandler {
    private static final Logger logger = Logger.getLogger(ServiceAllocator.class);

    private final PIEServer server;


    public ServiceAllocator(PIEServer server) {
        this.server = server;
    }

    public abstract ApiProgramSocket createSocket(BufferedSocket socket) throws IOException;

    public boolean handle(BufferedSocket socket, Map settings) throws PieException, IOException {
        String name = (String) settings.get("name");
        String program = (String) settings.get("program");

        PIEServer.ControllerSlot slot = server.getControllerSlot(name);

        AttachControllerImpl controller = slot.getController();
        // A service connection cannot fill a slot itself; an attach for the same name has to
        // arrive first.
        if (controller == null) {
            logger.error("No attach connection exists for " + name);
            return false;
        }
        // The socket is registered under the client's program value, which is null if the client
        // sent none.
        controller.addConnection(program, createSocket(socket));
        return true;
    }
}
