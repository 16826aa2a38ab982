/*
 * Serves one client connection of the legacy socket server, taking its call factory from the
 * owning connector and adding an "api-ports" command that reports that connector's maximum
 * connections and port number.
 */
package com.lormelia.pie.app;

import com.lormelia.pie.core.ApiConstructedResponse;
import com.lormelia.pie.core.ExecutorListeningSocket1_0;
import com.lormelia.pie.core.sockets.BufferedSocket;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class LegacyServerSocket extends ExecutorListeningSocket1_0 {
    private LegacyServerConnector connector;

    public LegacyServerSocket(LegacyServerConnector legacyConnector, BufferedSocket socket) throws IOException {
        super(socket);
        connector = legacyConnector;
        addCommandHandler(new SimpleCallFactoryCommandHandler("api-ports") {
        	public ApiConstructedResponse getResponse(ApiCallFactory callFactory, Map parameters) {
                Map response = new HashMap();
                // Both values are read fresh from the connector's settings on each request and
                // sent as strings.
                response.put("max_connections", String.valueOf(connector.getMaxConnections()));
                response.put("ports", String.valueOf(connector.getPortNumber()));
                return new ApiConstructedResponse(response);
            }
        });
    }

    protected ApiCallFactory getApiCallFactory() {
        return connector.getCallFactory();
    }

    protected boolean isAlive() {
        // The connection stops once the connector is shut down, even if the socket itself is still
        // open.
        return connector.isAlive() && super.isAlive();
    }
}
