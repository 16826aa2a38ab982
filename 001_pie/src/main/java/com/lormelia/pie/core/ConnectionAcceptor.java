/*
 * Accepts connections on the server's listening socket in an endless loop and passes each one to
 * the server's allocator factory; an IOException ends the loop, closes the listening socket and is
 * logged.
 */
package com.lormelia.pie.core;

import java.io.IOException;
import java.net.Socket;

/**
 * Used to wait for and allocate connections
 * 
 *
 */
class ConnectionAcceptor extends Thread {
    
    private final PIEServer pieServer;

    ConnectionAcceptor(PIEServer pieServer) {
        this.pieServer = pieServer;
    }

	public void run() {
	    try {
		    try {
		        while (true) {
				    Socket sock = pieServer.server.accept();
				    if(PIEServer.logger.isDebugEnabled()){
	                    PIEServer.logger.info("Connection made");
				    }
				    // This call runs on the accepting thread, so the next accept waits until it
				    // returns.
				    pieServer.socketAllocatorFactory.allocateSocket(sock);
			    }
		    } finally {
		        pieServer.server.close();
		    }
	    } catch (IOException e) {
		    PIEServer.logger.error("Shutting down due to error",e);
	    }
	}
}
