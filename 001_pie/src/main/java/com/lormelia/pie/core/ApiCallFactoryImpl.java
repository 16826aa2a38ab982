/*
 * Exposes an RMI-exported factory that runs named API calls against the services held by an
 * AttachControllerImpl. execute wraps the name and parameters in an inner call object. That object
 * looks up the service for the API, borrows a socket from it, runs the call and hands the socket
 * back, firing queued, started, completed or failed events to the registered listeners. The
 * controller reference is the shared state: onShutdown clears it, and the unsynchronized methods
 * copy it into a local once before testing and using it.
 */
package com.lormelia.pie.core;

import com.lormelia.pie.app.ApiCall;
import com.lormelia.pie.app.ApiCallFactory;
import com.lormelia.pie.core.sockets.ApiProgramSocket;
import com.lormelia.pie.listener.ApiCallListener;
import com.lormelia.pie.listener.AttachControllerListener;
import com.lormelia.pie.util.ListenerEvent;
import com.lormelia.pie.util.ListenerPool;

import java.io.IOException;
import java.rmi.RemoteException;
import java.rmi.server.RemoteServer;
import java.rmi.server.UnicastRemoteObject;
import java.util.Collections;
import java.util.Map;

import org.apache.log4j.Logger;

public class ApiCallFactoryImpl extends RemoteServer implements
        AttachControllerListener, ApiCallFactory {

    private static Logger logger = Logger.getLogger(ApiCall.class);

    /**
     * Holds the ApiCallListener objects added through addApiExecutorListener; every call fires its
     * lifecycle events through this one pool.
     */
    private ListenerPool callListeners = new ListenerPool();

    private AttachControllerImpl attachController;

    public ApiCallFactoryImpl(AttachControllerImpl attachController)
            throws RemoteException {
        this.attachController = attachController;
        // Port 0 lets RMI pick an anonymous port, and exporting in the constructor makes the
        // object remotely reachable as soon as it is built.
        UnicastRemoteObject.exportObject(this, 0);
    }

    public void addApiExecutorListener(ApiCallListener callListener) {
        callListeners.addListener(callListener);
    }

    public ApiResponse execute(String api, Map data) throws PieException,
            IOException {
        // A fresh call object is built per execution, so no name or parameter state is shared
        // between concurrent calls.
        return new ApiCallImpl(api, data).execute();
    }

    /**
     * Clearing the controller makes isConnected return false and makes later calls, shutdowns and
     * resets fail with "not running".
     */
    public synchronized void onShutdown() {
        attachController = null;
    }

    /**
     * Synchronized with onShutdown, so the null check and the isConnected call see the same
     * controller.
     */
    public synchronized boolean isConnected() {
        return (attachController!=null && attachController.isConnected());
    }

    public ApiInfo[] getApiInfoArray() {
        // Read once, since onShutdown may clear the field on another thread.
        AttachControllerImpl controller = attachController;
        if (controller!=null)
            return controller.getApiInfoArray();
        // Returns an empty array rather than null after shutdown, so callers can loop over the
        // result without a check.
        return new ApiInfo[0];
    }

    public void shutdown() throws RemoteException {
        AttachControllerImpl controller = attachController;
        if (controller == null)
            throw new RemoteException("not running");
        controller.shutdown();
    }

    public void reset() throws RemoteException {
        AttachControllerImpl controller = attachController;
        if (controller == null)
            throw new RemoteException("not running");
        controller.reset();
    }

    private class ApiCallImpl implements ApiCall {
        private String name;

        private Map parameters;

        public ApiCallImpl(String name, Map parameters) {
            this.name = name;
            // The wrapper is a read-only view of the caller's map, so handlers cannot change it,
            // but later changes by the caller still show through; a null map throws
            // NullPointerException here.
            this.parameters = Collections.unmodifiableMap(parameters);
        }

        public String getName() {
            return name;
        }

        public Map getParameters() {
            return parameters;
        }

        public ApiResponse execute() throws PieException, IOException {
            if (logger.isDebugEnabled())
                logger.debug("call made to " + name);

            // Calls are rejected before any listener event fires, so no queued, started or failed
            // event is raised for them.
            // Read once, since onShutdown may clear the field on another thread.
            AttachControllerImpl controller = attachController;
            if (controller == null || !controller.isConnected())
                throw new PieException("not running");

            // An API name not registered by the controller at construction gives null, and the
            // call is refused before any event fires.
            final Service service = controller.getServiceForApi(name);
            if (service == null) {
                logger.error("Unknown api '" + name + "'");
                throw new PieException("Unknown Api");
            }
            if (logger.isDebugEnabled()) {
                logger.debug(name + " is in service " + service.getName());
            }

            // Decides in the finally block whether a failed event is needed.
            boolean callSuccess = false;

            callListeners.fireEvent(new ListenerEvent() {
                public void informListener(Object object) {
                    ApiCallListener listener = (ApiCallListener) object;
                    listener.onCallQueued(ApiCallImpl.this, service);
                }
            });

            // wait up to 60 seconds for a free socket
            final ApiProgramSocket socket = service
                    .getSocket(60000);

            // getSocket is outside the try, so the finally block only releases a socket that was
            // actually handed out.
            callListeners.fireEvent(new ListenerEvent() {
                public void informListener(Object object) {
                    ApiCallListener listener = (ApiCallListener) object;
                    listener.onCallStarted(ApiCallImpl.this, service, socket);
                }
            });

            if (logger.isDebugEnabled()) logger.debug("Socket acquired " + socket);
            try {
            final ApiResponse response = socket.executeCall(name, parameters);
            if (logger.isDebugEnabled()) {
                logger.debug("Call complete " + socket);
            }
            // Set before the completed event, so a listener that throws in onCallCompleted does
            // not also trigger onCallFailed; its exception still propagates.
            callSuccess = true;
                callListeners.fireEvent(new ListenerEvent() {
                    public void informListener(Object object) {
                        ApiCallListener listener = (ApiCallListener) object;
                        listener.onCallCompleted(ApiCallImpl.this, response);
                    }
                });
            return response;
            } finally {
                // Any exception from executeCall, checked or runtime, produces a failed event
                // before it propagates to the caller.
                if (!callSuccess) {
                    callListeners.fireEvent(new ListenerEvent() {
                        public void informListener(Object object) {
                            ApiCallListener listener = (ApiCallListener) object;
                            listener.onCallFailed(ApiCallImpl.this);
                        }
                    });
                }
                
                // Runs on success and failure alike, so the service always gets its socket back.
                service.releaseSocket(socket);
                logger.debug("Socket released "
                        + socket);
            }
        }
    }
}
