/*
 * Accepts an attach connection for a named slot. It shuts down any live controller in that slot,
 * reserves licensed connections from the host's license controller, and installs a new controller
 * over a socket built by the subclass. The slot object is the lock, so two attaches to the same
 * name run one after the other. Each reservation is tied to the new controller by a listener that
 * hands the granted count back on shutdown.
 */
package com.lormelia.pie.core.allocator;

import com.lormelia.pie.core.AttachControllerImpl;
import com.lormelia.pie.core.HostLicenseController;
import com.lormelia.pie.core.PIEServer;
import com.lormelia.pie.core.PieException;
import com.lormelia.pie.core.sockets.ApiManagerSocket;
import com.lormelia.pie.core.sockets.BufferedSocket;
import com.lormelia.pie.listener.AttachControllerListener;

import java.io.IOException;
import java.util.Map;

import org.apache.log4j.Logger;

public abstract class AttachAllocator implements AllocatorHandler {

    private static Logger logger = Logger.getLogger(AttachAllocator.class);
    private final PIEServer server;

    public AttachAllocator(PIEServer server) {
        this.server = server;
    }

    /**
     * Subclasses wrap the handshaken socket in the socket type the new controller drives; this is
     * called only after a reservation succeeds.
     */
    public abstract ApiManagerSocket createSocket(BufferedSocket socket);

    public boolean handle(BufferedSocket socket, Map settings) throws PieException, IOException {
        String host = (String) settings.get("host");
        String name = (String) settings.get("name");
        logger.info("New connection made to '" + name + "'");
        PIEServer.ControllerSlot slot = server.getControllerSlot(name);
        synchronized (slot) {
            AttachControllerImpl oldcon = slot.getController();
            // A connected predecessor is shut down first, so the slot never keeps two live
            // controllers; a disconnected one is simply overwritten by setController.
            if (oldcon != null && oldcon.isConnected()) {
                logger.warn("Terminating existing connection to '" + name + "'");
                oldcon.shutdown();
            }
            // get host manager
            HostLicenseController hostController = server.getHostController(host, (String) settings.get("lic-con"));
            if (hostController == null)
                return false;

            // A missing or non-numeric max-con value fails the attach; Integer.parseInt throws
            // NumberFormatException for null as well.
            String maxconStr = (String) settings.get("max-con");
            int maxcons = 0;
            try {
                maxcons = Integer.parseInt(maxconStr);
            } catch (NumberFormatException e) {
                logger.error("Could not parse max connection string '" + maxconStr + "'");
                return false;
            }
            // The returned count is what was actually granted and replaces the request: a request
            // of 8 answered with 3 is warned about below and the controller gets a limit of 3,
            // while 0 rejects the attach.
            maxcons = hostController.getConnections(maxcons);
            if (maxcons == 0) {
                logger.error("No more connections licensed for host");
                return false;
            }
            ApiManagerSocket apiSocket = createSocket(socket);
            // create connection controller
            if (maxcons < Integer.parseInt(maxconStr))
                logger.warn(Integer.parseInt(maxconStr) + " connections are not available. Only " + maxcons + " allocated");
            AttachControllerImpl controller = new AttachControllerImpl(apiSocket, settings, maxcons);
            // The releaser returns the granted count, not the requested one.
            controller.addAttachControllerListener(new MaxConnectionsReleaser(hostController, maxcons));
            logger.debug("Informing listeners of new Attachment");
            slot.setController(controller);
            return true;
        }
    }

    /**
     * Gives a fixed number of reserved host connections back to the license controller when its
     * controller shuts down.
     */
    private static class MaxConnectionsReleaser implements AttachControllerListener {

        private HostLicenseController hostController;

        private int maxConnections;


        private MaxConnectionsReleaser(HostLicenseController hostController, int maxConnections) {
            this.hostController = hostController;
            this.maxConnections = maxConnections;
        }

        public void onShutdown() {
            hostController.releaseConnections(maxConnections);
        }
    }
}
