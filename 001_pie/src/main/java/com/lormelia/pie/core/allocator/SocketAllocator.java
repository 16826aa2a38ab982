/*
 * Runs the opening handshake for one accepted socket on its own thread: it sends a who command,
 * reads the client's type and version, and picks a handler from the factory. When no handler
 * matches the exact version, it offers the highest registered version for that type and uses it if
 * the client answers with error code 0. A handler that returns true takes over the socket; in
 * every other case the client is sent terminate and the socket is closed.
 */
package com.lormelia.pie.core.allocator;

import com.lormelia.pie.core.ApiConstructedCommand;
import com.lormelia.pie.core.ApiResponse;
import com.lormelia.pie.core.PieException;
import com.lormelia.pie.core.sockets.BufferedSocket;
import com.lormelia.pie.util.ApiParser;

import java.io.IOException;
import java.net.Socket;
import java.util.Collections;
import java.util.Map;

import org.apache.log4j.Logger;

public class SocketAllocator extends Thread {
    private static Logger logger = Logger.getLogger(SocketAllocator.class);

    private SocketAllocatorFactory factory;
    private Socket socket;

    public SocketAllocator(SocketAllocatorFactory factory, Socket s) {
        socket = s;
        this.factory = factory;
    }

    public void run() {
        try {
            logger.info("connected " + socket);
            BufferedSocket bufferedSocket = new BufferedSocket(socket);
            try {
                ApiConstructedCommand who = new ApiConstructedCommand("who", null);
                ApiResponse response = bufferedSocket.execute(who, ApiParser.QUOTE, logger);

                Map responseParams = response.getResponseParams();
                String typestr = (String) responseParams.get("type");

                String versionStr = (String) responseParams.get("version");
                // Clients that send no version are treated as 1.0.
                if (versionStr == null)
                    versionStr = "1.0";
                AllocatorHandler handler = factory.getAllocator(typestr, versionStr);
                if (handler == null) {
                    // check version compatibility.
                    String compatibleVersion = factory.getBestVersion(typestr);
                    if (compatibleVersion == null) {
                        logger.error("Invalid socket type " + typestr);
                    } else {
                        ApiConstructedCommand compat = new ApiConstructedCommand("check-compatible", Collections.singletonMap("version", compatibleVersion));
                        response = bufferedSocket.execute(compat, ApiParser.QUOTE, logger);
                        if (response.getErrorCode() == 0) {
                            handler = factory.getAllocator(typestr, compatibleVersion);
                        } else {
                            logger.error("Incompatible version " + versionStr + " for socket type " + typestr);
                        }
                    }
                }
                // Returning here leaves the socket open, because the handler now owns it.
                if (handler != null && handler.handle(bufferedSocket, responseParams))
                    return;
            } catch (PieException e) {
                // A failed who or check-compatible exchange falls through to the terminate path.
                logger.error("Error processing api-who", e);
            }
            bufferedSocket.writeLine("terminate", logger);
            bufferedSocket.close();
        } catch (IOException e) {
            logger.error("Exception initialising socket", e);
            try {
                socket.close();
            } catch (IOException e1) {
                logger.error("Exception closing unusable socket", e1);
            }
        }

    }

}
