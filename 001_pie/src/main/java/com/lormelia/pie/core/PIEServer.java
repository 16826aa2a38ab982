package com.lormelia.pie.core;

import com.lormelia.pie.core.allocator.AllocatorHandler;
import com.lormelia.pie.core.allocator.AttachAllocator;
import com.lormelia.pie.core.allocator.ClientAllocator;
import com.lormelia.pie.core.allocator.ServiceAllocator;
import com.lormelia.pie.core.allocator.SocketAllocatorFactory;
import com.lormelia.pie.core.sockets.ApiManagerSocket;
import com.lormelia.pie.core.sockets.ApiManagerSocket1_0;
import com.lormelia.pie.core.sockets.ApiManagerSocket1_1;
import com.lormelia.pie.core.sockets.ApiProgramSocket;
import com.lormelia.pie.core.sockets.ApiProgramSocket1_0;
import com.lormelia.pie.core.sockets.ApiProgramSocket1_1;
import com.lormelia.pie.core.sockets.BufferedSocket;
import com.lormelia.pie.listener.PIEServerListener;
import com.lormelia.pie.util.ListenerEvent;
import com.lormelia.pie.util.ListenerPool;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Primary class for the PIE server. Once instantiated a PIE can listen for 
 * incoming connections on a specified port. When connections are established 
 * it will dispatch the socket onto a class derived from the connection 
 * request.
 *
 */
public class PIEServer
{
    static final Logger logger = Logger.getLogger(PIEServer.class);

    /**
     * Controllers looked up by connection id in getHostController.
     */
    private transient Map hostControllers;
    
    /**
     * Controller slots keyed by name. Every access synchronizes on this map.
     */
    private transient Map attachControllers;
    
    /**
     * Pool containing listeners for status events.
     */
    private transient ListenerPool listeners = new ListenerPool();

    /**
     * The port number the server will listen on.
     */
    private int portNumber;

    /**
     * The server socket.
     */
    transient ServerSocket server;

    /**
     * Holds one allocator per connection type and protocol version, registered in the constructor.
     */
    transient SocketAllocatorFactory socketAllocatorFactory;

    /**
     * Registers five allocators. Each attach and service version builds its own socket class, so
     * supporting a new protocol version needs a new registration here.
     */
    public PIEServer() {
        hostControllers = new HashMap();
        attachControllers = new HashMap();
        socketAllocatorFactory = new SocketAllocatorFactory();
        socketAllocatorFactory.addAllocator("attach","1.0",new AttachAllocator(this){
            public ApiManagerSocket createSocket(BufferedSocket socket) {
                return new ApiManagerSocket1_0(socket);
            }
        }); 
        socketAllocatorFactory.addAllocator("attach","1.1",new AttachAllocator(this){
            public ApiManagerSocket createSocket(BufferedSocket socket) {
                return new ApiManagerSocket1_1(socket);
            }
        }); 
        socketAllocatorFactory.addAllocator("service","1.0",new ServiceAllocator(this){
            public ApiProgramSocket createSocket(BufferedSocket socket) throws IOException {
                return new ApiProgramSocket1_0(socket);
            }
        });
		socketAllocatorFactory.addAllocator("service","1.1",new ServiceAllocator(this){
		    public ApiProgramSocket createSocket(BufferedSocket socket) throws IOException {
		        return new ApiProgramSocket1_1(socket);
		    }
		});
		// Client connections are registered for version 1.0 only.
		socketAllocatorFactory.addAllocator("client","1.0",new ClientAllocator(this));
    }
    
    /**
     * Returns the controller already held for connectionId. Otherwise it builds one from conns,
     * parsed as a decimal count. Returns null when conns is null or not a number, for example
     * "ten".
     */
    public HostLicenseController getHostController(String connectionId, String conns){
        HostLicenseController hc = (HostLicenseController) hostControllers.get(connectionId);
        if (hc == null) {
            if (conns != null) {
	            try {
		            int connections = Integer.parseInt(conns);
		            hc = new HostLicenseController(connections);
	            } catch (NumberFormatException e){
	                logger.error("Could not parse licensed connection string '"+conns+"'");
	            }
            } else {
                logger.error("Licensed Connection count was not returned in call");
            }
        }
        return hc;
    }

    /**
     * Constructor for a Pie Server.
     * @param number which port number the PIE server should listen on
     */
    public PIEServer(int number)
    {
        // Runs the no-argument constructor first so the maps and allocators exist before the port
        // is set.
        this();
        portNumber = number;
    }

    /**
     * Start listening on the service port.
     */
    public void start() throws IOException
    {
        // Binding fails with IOException if the port is taken. Port 0 lets the system pick a free
        // port.
        server = new ServerSocket(portNumber);
        if (logger.isInfoEnabled()) {
			logger.info("PIE Server established on port "+portNumber);
        }
        // The acceptor reads the server field, so the socket must be assigned before this thread
        // starts.
        new ConnectionAcceptor(this).start();
    }

    public void addAllocatorHandler(String type, String version, AllocatorHandler handler) {
        socketAllocatorFactory.addAllocator(type,version,handler);
    }

    /**
     * Carries the slot name and its new controller to each PIEServerListener's onAttach. Listeners
     * in the pool must implement PIEServerListener or the cast fails.
     */
    private static final class NewAttachEvent implements ListenerEvent {
        
        private final AttachControllerImpl newController;
        private final String name;

        private NewAttachEvent(AttachControllerImpl inController, String name) {
            newController = inController;
            this.name = name;
        }
        
        /* (non-Javadoc)
         * @see com.lormelia.pie.util.ListenerEvent#informListener(java.lang.Object)
         */
        public void informListener(Object listener) {
            logger.debug("Listener informed "+listener);
            ((PIEServerListener) listener).onAttach(name,newController);
        }
    }
    
    /**
     * Reserves a controller slot, creating it if none exists for the name.
     * 
     * @param name the name of the slot
     * @return the slot registered under the name
     */
    public ControllerSlot getControllerSlot(String name) {
        // Locking on the map makes concurrent callers with the same name receive the same slot.
        synchronized(attachControllers) {
            ControllerSlot cs = (ControllerSlot) attachControllers.get(name);
            if (cs == null) {
                cs = new ControllerSlot(name);
                attachControllers.put(name,cs);
            }
            return cs;
        }
    }
    
    /**
     * Non-static so setController can fire events on the server's listener pool.
     */
    public class ControllerSlot {
        
        private String name;
        private AttachControllerImpl controller;
        
        public ControllerSlot(String name) {
            this.name = name;
        }
        
        public AttachControllerImpl getController() {
            return controller;
        }

        /**
         * Listeners are notified, and have returned, before the controller is started, so the
         * dataset's collectors see its first sockets. It is stored last, so getController returns
         * the previous value until start returns. A null controller reaches listeners and then
         * fails at start.
         */
        public void setController(AttachControllerImpl controller) {
            listeners.fireEventAndWait(new NewAttachEvent(controller,name));
            controller.start();
            this.controller = controller;
        }
    }

    /**
     * Add a notification listener to this Server.
     * @param listener a class that implements the PIEServerListener
     */
    public void addListener(PIEServerListener listener)
    {
		logger.debug("Listener added "+listener);
        listeners.addListener(listener);
    }

}
