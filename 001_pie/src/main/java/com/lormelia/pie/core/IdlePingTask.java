package com.lormelia.pie.core;

import com.lormelia.pie.core.sockets.ApiProgramSocket;

import java.util.TimerTask;

/**
 * Pings a socket that is still idle in the queue and then returns it to the pool.
 */
class IdlePingTask extends TimerTask {
    private final ApiProgramSocket socket;
    private final Service service;

    IdlePingTask(Service service, ApiProgramSocket socket) {
        this.service = service;
        this.socket = socket;
    }

    /**
     * Acts only if the socket is still idle. A socket already taken by a caller is left alone.
     * Re-release schedules the next ping or closes a broken socket.
     */
    public void run() {
        if (service.socketQueue.removeObject(socket)) {
			socket.ping();
			service.internalReleaseSocket(socket);
		}
    }
}
