package com.lormelia.pie.core.allocator;

import com.lormelia.pie.core.PieException;
import com.lormelia.pie.core.sockets.BufferedSocket;

import java.io.IOException;
import java.util.Map;

public interface AllocatorHandler {
    /**
     * Handles the socket passed in
     * @param socket The socket to handle. The socket will be in a state right after intial handshake
     * @param settings The properties passed by the client on initialisation
     * @return TRUE if the socket is handled, false if this allocator cannot handle the type.
     */
   boolean handle(BufferedSocket socket, Map settings) throws PieException, IOException;
}
