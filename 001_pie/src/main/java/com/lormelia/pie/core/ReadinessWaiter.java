package com.lormelia.pie.core;

import com.lormelia.pie.core.sockets.ApiProgramSocket;

/**
 * Waits for a socket to become ready before handing it back to the service.
 */
class ReadinessWaiter extends Thread {

    private final ApiProgramSocket socket;
    private final Service service;

    ReadinessWaiter(Service service, ApiProgramSocket socket) {
        this.service = service;
        this.socket = socket;
    }

    /**
     * One thread per not-ready socket. It blocks until ready, then queues or closes the socket
     * through readySocket.
     */
    public void run() {
        socket.waitTillReady();
		service.readySocket(socket);
    }
}
