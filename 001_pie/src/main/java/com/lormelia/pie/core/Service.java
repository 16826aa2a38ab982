package com.lormelia.pie.core;

import com.lormelia.pie.core.sockets.ApiProgramSocket;
import com.lormelia.pie.listener.AttachControllerListener;
import com.lormelia.pie.util.ListenerEvent;
import com.lormelia.pie.util.ListenerPool;
import com.lormelia.pie.util.ThreadQueue;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Logger;

/**
 * Class used to represent a given Service/Connection type.  Maintains information about the the service 
 * and a pool of existing connections associated with the given service.
 *
 */
public class Service implements AttachControllerListener {
	private static Logger logger = Logger.getLogger(Service.class);
	
	/**
	 * The name assigned to the service.
	 */
	private String name;
	
	/**
	 * The queue of available sockets.
	 */
	ThreadQueue socketQueue = new ThreadQueue();
	
	/**
	 * Pool of listeners to this service.
	 */
	private ListenerPool listeners;
	
	/**
	 * The number of connections outstanding for this service.
	 */
	private int connections = 0; 
	
	/**
	 * Callers currently blocked in internalGetSocket.
	 */
	private int waiters = 0;
	
	/**
	 * Cleared by onShutdown. Once false, released sockets are closed instead of queued.
	 */
	private boolean running = true;
	
	private int minPorts = 0;
	
	private int maxPorts = 0;
	
	/**
	 * Delay in milliseconds before an idle socket is pinged. 60000 is one minute.
	 */
	private int pingTime = 60000;
	
	/**
	 * Daemon timer, so pending pings do not keep the JVM alive.
	 */
	private Timer timer = new Timer(true);
	
	/**
	 * Pending IdlePingTask per socket, at most one each. Guarded by synchronizing on the map.
	 */
	private Map timerTasks = new HashMap();
	
	/**
	 * Constructor for Service class.  
	 * @param name
	 * @param minPorts
	 * @param maxPorts
	 * @param listeners
	 */
	public Service(String name, int minPorts, int maxPorts, ListenerPool listeners) {
	    this.name = name;
	    this.listeners = listeners;
	    this.minPorts = minPorts;
	    this.maxPorts = maxPorts; 
	}
		
	/**
	 * Gets a socket for a given service name.  If none exists in the queue it will wait till
	 * one becomes available.
	 * 
	 * @return the first spare connection found
	 * @param timeOut the amount of time to wait in milliseconds before timing out 
	 */
	public ApiProgramSocket getSocket(final int timeOut) throws PieException {
	    listeners.fireEvent(new ListenerEvent() {
            public void informListener(Object listener) {
                ((ServiceListener) listener).onSocketRequested(
                        Service.this);
            }});
	    final ApiProgramSocket socket = internalGetSocket(timeOut);
        listeners.fireEvent(new ListenerEvent() {
            public void informListener(Object listener) {
                ((ServiceListener) listener).onSocketAcquired(
                        Service.this,socket);
            }});
        return socket;
	}

    private ApiProgramSocket internalGetSocket(int timeOut)
            throws PieException {
        // Fast path: no wait and no onEmpty event when a socket is idle.
        ApiProgramSocket socket = getSpareSocket();
		if(socket == null) {
		    try {
		        // Counted before onEmpty fires so listeners see this caller as waiting. The
		        // finally block undoes it on every exit.
		        synchronized (this) {
		            waiters++;
		        }
			    listeners.fireEvent(new ListenerEvent() {
	                public void informListener(Object listener) {
	                    ((ServiceListener) listener).onEmpty(
	                            Service.this);
	                }});
		        try {
			        // An interrupt is logged and then handled like a timeout.
			        socket = (ApiProgramSocket)socketQueue.getObject(timeOut);
				} catch (InterruptedException e) {
				    logger.debug("interrupted",e);
				}
			} finally {
			    synchronized (this) {
			        waiters--;
			    }
			}
			if (socket == null) {
			    listeners.fireEvent(new ListenerEvent() {
                    public void informListener(Object listener) {
                        ((ServiceListener) listener).onWaitTimeout(
                                Service.this);
                    }});
				logger.error("Connection to "+getName()+" took longer than "+timeOut+" ms");
				throw new PieException("No socket obtained within timeout period ("+timeOut+" ms)");				
			}
		}
        return socket;
    }
	
	public String getName() {
		return name;
	}

	/**
	 * Retreive a spare socket from the available Queue structure.
	 * 
	 * @return a spare connection from the available queue.
	 */
	protected ApiProgramSocket getSpareSocket() {
		return (ApiProgramSocket)socketQueue.getSpareObject();
	}
	
	/**
	 * Close the next available socket
	 * 
	 * @return true if socket was closed
	 */
	public boolean closeSocket() {
		ApiProgramSocket socket = getSpareSocket();
		if (socket != null) {
			closeSocket(socket);
			return true;
		}
		return false;
	}

	/**
	 * Closes a specific socket and removes it from the pool.
	 * 
	 * @param socket which socket to close
	 */
	private void closeSocket(final ApiProgramSocket socket) {
	    socket.terminate();
	    listeners.fireEventAndWait(new ListenerEvent() {
            public void informListener(Object listener) {
                ((ServiceListener) listener).onSocketClosed(
                        Service.this,socket);
            }});
	    TimerTask task;
	    synchronized(timerTasks) {
			task = (TimerTask) timerTasks.remove(socket);
        }
        if (task != null) {
            task.cancel();
        }

		synchronized (this) {
			connections--;
		}
	    logger.info(getName()+" now has "+connections+" connections");
	}
	
	/**
	 * Adds and assigns a socket
	 * 
	 * @param socket socket to add
	 */
	public void assignSocket(final ApiProgramSocket socket) {
	    listeners.fireEventAndWait(new ListenerEvent() {
            public void informListener(Object listener) {
                ((ServiceListener) listener).onSocketAssigned(
                        Service.this,socket);
            }});
	    synchronized (this) {
	        connections++;
	    }
        logger.info(getName()+" now has "+connections+" connections");
	    internalReleaseSocket(socket);
	}
	
	/**
	 * Releses a socket back to the pool.
	 * @param socket which socket to release
	 */
	public void releaseSocket(final ApiProgramSocket socket) {					
		listeners.fireEvent(new ListenerEvent() {
            public void informListener(Object listener) {
                ((ServiceListener) listener).onSocketReleased(
                        Service.this,socket);
            }});
		if (socket.isReady()) {
			readySocket(socket);
		} else {
		    new ReadinessWaiter(this, socket).start();
		}
	}

	final void readySocket(final ApiProgramSocket socket) {
	    listeners.fireEvent(new ListenerEvent() {
            public void informListener(Object listener) {
                ((ServiceListener) listener).onSocketReady(
                        Service.this,socket);
            }});
		internalReleaseSocket(socket);
	}

	/**
	 * Broken sockets, and any socket after shutdown, are closed and uncounted instead of queued.
	 * Each queued socket gets a fresh ping timer that replaces the pending one.
	 */
	final void internalReleaseSocket(final ApiProgramSocket socket) {
		if (running && !socket.isBroken()) {
		    // Resets the delay to one minute on every release.
		    pingTime=60000;
		    if (pingTime > 0) {
		        TimerTask timerTask = new IdlePingTask(this, socket);
		        synchronized(timerTasks) {
					TimerTask old = (TimerTask) timerTasks.remove(socket);
                    if (old != null) {
                        old.cancel();
                    }
                    timerTasks.put(socket,timerTask);
                }
		        timer.schedule(timerTask, pingTime);
		    }
			// Queued after its ping task is registered, so a taker's release can find and replace
			// that task.
			socketQueue.addObject(socket);
		} else {
			closeSocket(socket);
		}
    }
	
	/**
	 * Add a listener to receive message for this service.
	 * 
	 * @param listener which class implementing <class>ServiceListener</class> should be added
	 */
	public void addListener(ServiceListener listener) {
		listeners.addListener(listener);
	}
	
	/**
	 * Returns the number of available sockets/threads.
	 * 
	 * @return available sockets
	 */
	public int getAvailableCount() {
		// Idle sockets only. getSocketCount includes sockets in use.
		return socketQueue.getSpareCount();
	}
	
	/**
	 * Returns the number of requests currently waiting for a socket.
	 * 
	 * @return number of waiting requests
	 */
	public int getWaitingCount() {
		return waiters;
	}
	
	/**
	 * Returns the number of connections held by this service.
	 * 
	 * @return number of connections held by this service
	 */
	public int getSocketCount() {
		return connections;
	}

    public int getMinPorts() {
        return minPorts;
    }

    public int getMaxPorts() {
        return maxPorts;
    }

    /* (non-Javadoc)
     * @see com.lormelia.pie.listener.AttachControllerListener#onShutdown()
     */
    public void onShutdown() {
        running = false;
        timer.cancel();
        while (closeSocket());
    }
}
