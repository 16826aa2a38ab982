/*
 * Shares a fixed number of licensed connections among callers, treating a licence of 0 as
 * unlimited; both methods are synchronized so concurrent callers see one consistent count.
 */
package com.lormelia.pie.core;

public final class HostLicenseController {
    private int remainingConnections;

    private boolean unlimited;

    public HostLicenseController(int licensedConn) {
        unlimited = (licensedConn == 0);
        remainingConnections = licensedConn;
    }

    public synchronized int getConnections(int requestedConnections) {
        if (unlimited)
            return requestedConnections;
        // Grants as many as remain, e.g. 3 left and 5 asked gives 3 and leaves 0.
        int connections = Math.min(requestedConnections,
                remainingConnections);
        remainingConnections -= connections;
        return connections;
    }

    public synchronized void releaseConnections(int releasedConnections) {
        if (unlimited)
            return;
        remainingConnections += releasedConnections;
    }
}
