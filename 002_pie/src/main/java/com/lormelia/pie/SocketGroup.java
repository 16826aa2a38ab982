package com.lormelia.pie;

import com.lormelia.pie.core.ApiConstructedResponse;
import com.lormelia.pie.core.ApiParsedCommand;
import com.lormelia.pie.core.ApiParsedResponse;
import com.lormelia.pie.core.ApiResponse;
import com.lormelia.pie.core.PieException;
import com.lormelia.pie.util.ApiParser;
import com.lormelia.pie.util.MaybeLogger;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

/**
 * Manages a pool of Sockets to a host and port. Sockets are obtained with
 * getConnection and must be handed back with releaseConnection.
 */
public class SocketGroup {
        
    /** Logging */
    private static MaybeLogger logger = 
                               MaybeLogger.getLogger(SocketGroup.class);
    
    /** The InetAddress that is being socketGroup. */
    private InetAddress ip = null;
    /** The port that all the sockets are connected to. */
    private int port = 0;
    /** Access to the allocated Socket's. Only use when synchronized. */
    private LinkedList allocated = new LinkedList();
    /** Access to the available Socket's. Only use when synchronized. */
    private LinkedList available = new LinkedList();
	/** The maximum number of Socket's that will be cached for this host. */
    private int maxConnections = 0;
	/** The dataset name to use when connecting. */
	private String dataset;
        
    /* Socket Specific Properties */
    
    boolean m_socketDefaultLinger        = false;
    /**
     * Seconds to linger. Used only while m_socketDefaultLinger is true.
     */
    int     m_socketDefaultLingerTime    = 0;
    boolean m_socketDefaultTCPNoDelay    = false;
    boolean m_socketDefaultKeepAlive     = true;
    /**
     * 5 * 60 * 1000 = 300000 ms, which is five minutes.
     */
    int     m_socketDefaultTimeOut       = 5 * 60 * 1000;
    
    
    /**
     * Port 0 and maxConnections 0 are accepted. A maxConnections of 0 means no limit.
     */
    public SocketGroup(InetAddress ip, int port, String dataset, int maxConnections) {
        if (ip == null) {
            throw new NullPointerException();
        }
        if (port < 0 || maxConnections < 0) {
            throw new IllegalArgumentException();
        }
        this.ip = ip;
        this.port = port;
		this.dataset = dataset;
        this.maxConnections = maxConnections;
    }

	/**
	 * No dataset is given, so no who handshake takes place when connecting.
	 */
	public SocketGroup(InetAddress ip, int port, int maxConnections) {
		this(ip, port, null, maxConnections);
	}

    public SocketGroup(InetAddress ip, Integer port, Integer maxConnections) {
        // A null Integer argument throws NullPointerException on unboxing.
        this(ip, port.intValue(), maxConnections.intValue());
    }    
   
    public SocketGroup(String name, int port, int maxConnections) throws UnknownHostException {
        this(InetAddress.getByName(name), port, maxConnections);  
    }
	
	public SocketGroup(String name, int port, String dataset, int maxConnections) 
			throws UnknownHostException {
		this(InetAddress.getByName(name), port, dataset, maxConnections);
	}

    public SocketGroup(String name, Integer port, Integer maxConnections)  
        throws UnknownHostException {
        this(name, port.intValue(), maxConnections.intValue());
    }        

    /**
     * Closes loaned sockets too. The lists are nulled afterwards, so the group must not be used
     * once this has run.
     */
    protected void finalize() {
        close();
        allocated = null;
        available = null;
        maxConnections = 0;
    }
        
    /**
     * Utility method for pooling Sockets. This is the total number of Sockets held.
     * @return the number of Sockets on loan to this SocketGroup from the pool and in
     *         the pool.
     */
    private int size() {
        // Locks are reentrant, so callers already holding this lock may call size().
        int size = 0;
        synchronized (this) {
            size = getAllocated() + getAvailable();
        }
        return size;
    }

    /**
     * Removes all cached connections held by this SocketGroup. Calls to
     * <CODE>releaseConnection</CODE> will still be honored but the Socket's
     * released will be closed and discarded and not returned to the pool.
     */
    public void close() {
        synchronized (this) {
            Iterator iter = available.iterator();
            while (iter.hasNext()) {
                closeSocket((Socket)iter.next());
                iter.remove();
            }

            // Loaned sockets are closed under their borrowers. Their later releaseConnection no
            // longer finds them in allocated and closes them again, and the IOException from that
            // is ignored in closeSocket.
            iter = allocated.iterator();
            while (iter.hasNext()) {
                closeSocket((Socket)iter.next());
                iter.remove();
            }
        }
    }

    /**
     * Utility method to close a Socket up.
     */
    protected void closeSocket(Socket s) {
        
        try {
            // Every socket in this pool is a ProntoSocket, so this sends terminate before closing.
            s.close();
        }
        catch (IOException ex) {
            // The user did not care that we could not dispose of the Socket.
        }
    }

    /**
     * Sets the maximum number of Socket's that can be allocated concurrently
     * by and in the SocketGroup.
     * @param newMax a non-negative number. If 0 then there is no
     *        limit to the number of cached Socket's; otherwise no new Sockets
     *        will be allocated after <code>max</code> is reached.
     * @exception IllegalArgumentException if newMax is negative.
     */
    public void setMaxConnections(int newMax) {
        if (newMax < 0) {
            throw new IllegalArgumentException();
        }
        
        maxConnections = newMax;
        
        // Only idle sockets are closed, oldest first, and loaned ones are left alone. With 3
        // loaned, 4 idle and a new max of 5, two idle sockets are closed, leaving 3 + 2 = 5.
        if (maxConnections > 0) {
            synchronized (this) {
                // Get rid of currently cached connections
                while (!available.isEmpty() && size() > maxConnections) {
                    Socket s = (Socket)available.removeFirst();
                    closeSocket(s);
                }
            }
        }
    }

    /**
     * Gets a Socket from the SocketGroup, if one is available. If none are
     * available a new Socket is created. If the maximum number of
     * Socket's is reached null is returned.
     * @return A Socket for use by the callee, and must done with usage of it
     *         use the releaseConnection method in this SocketGroup. Failure to do so
     *         will result in the Socket being invalid and depending on the
     *         maximum number of Connections that will take the connection
     *         limit down.
     */
    Socket getConnection() throws PieException, IOException {
        synchronized (this) {
            // Idle sockets are taken from the head, and releaseConnection appends to the tail, so
            // the idle sockets rotate.
            if (!available.isEmpty()) {
                Socket s = (Socket) available.removeFirst();
                allocated.add(s);
                return s;
            }
            // Create a new Socket if we can
            if (maxConnections == 0 || size() < maxConnections) {
                // Connecting and the who handshake run while holding the lock, so other threads
                // wait. If this throws, nothing is added and the count is unchanged.
                Socket s = new ProntoSocket(this, ip, port);
                allocated.add(s);
                return s;
            }
            // Else, we have reached capacity, so return null.
        }
        return null;
    }
    
    /**
     * Access to the InetAddress this SocketGroup is using Socket's connected to.
     * @return the InetAddress of the host this SocketGroup is connected to.
     */
    public InetAddress getInetAddress() {
        return ip;
    }
    
    /**
     * Access to the port that the Socket's held by this SocketGroup use.
     * @return The port that all the Socket's are using.
     */
    public int getPort() {
        return port;
    }
    
    /**
     * Releases a Socket back to this SocketGroup. The Socket passed in is
     * expected to be released regardless of it's state.
     * @param s The Socket to put back in this SocketGroup. Must be non-null.
     * @param close Boolean, if <code>true</code> ensure the Socket is closed.
     *             Forcing the SocketGroup to clean itself up.
     * @exception NullPointerException if <code>s</code> is null. 
     */
    void releaseConnection(Socket s, boolean close) {
        if (s == null) {
            throw new NullPointerException();
        }
        
        synchronized (this) {
            
            // A socket missing from allocated, for example after close(), is always closed rather
            // than pooled. size() already excludes s here: with max 2, one other socket loaned and
            // none idle, size is 1, so s is kept.
            if (allocated.remove(s)) {
                // Put back in the cache pool if open and no size restraint or
                // max connections has not been reached
                if (!close && (maxConnections == 0 || size() < maxConnections)) {
                    available.add(s);
                    return;

                }
            }
        }
        closeSocket(s);
    }
    
    /**
     * Access for statistics indicting how many Socket's have been allocated by
     * the SocketGroup. This does NOT include the number of Socket's still available.
     * @return the number of Socket's on loan to this SocketGroup from the pool.
     */
    public int getAllocated() {
        return allocated.size();
    }

    /**
     * This is the number of available Socket's that can be retrieved without
     * having to allocate a new Socket from memory.
     * @return the number of available Socket's in the pool.
     */
    public int getAvailable() {
        return available.size();
    }

    /**
     * The maximum number of Socket's allowed to be available and allocated.
     * If unlimited will return 0.
     * @return the maximum number of concurrently allocated Socket's
     */
    public int getMaxConnections() {
        return maxConnections;
    }

    public int getSocketDefaultLinger(){
        // -1 signals linger off. With linger on and time 0, this returns 0, which PIESocketClient
        // also treats as off.
        int socketLingerTime = -1;
        if(m_socketDefaultLinger){
            socketLingerTime = m_socketDefaultLingerTime;
        }
        return socketLingerTime;            
    }
    
    public boolean getSocketDefaultTCPNoDelay(){
        return m_socketDefaultTCPNoDelay;
    }
    
    public int getSocketDefaultTimeout(){
        return m_socketDefaultTimeOut;
    }
    
    public boolean getSocketDefaultKeepAlive(){
        return m_socketDefaultKeepAlive;
    }    
    
    public void setSocketDefaultTimeout(int socketDefaultTimeOut){
        // 0 is allowed and, for Socket.setSoTimeout, means no timeout.
        if(socketDefaultTimeOut < 0){
            throw new IllegalArgumentException();
        }
        m_socketDefaultTimeOut = socketDefaultTimeOut;
    }    
    
    /**
     * @param socketDefaultLinger - turn linger on.
     * @param socketDefaultLingerTime - number of seconds to linger.
     * linger on and set it to a time, linger off and it doesn't matter what time.
     */
    public void setSocketDefaultLinger(boolean socketDefaultLinger, int socketDefaultLingerTime){
        // A negative time is rejected only when linger is on. With linger off, any time is stored
        // but the getter returns -1.
        if(( socketDefaultLinger ) && ( socketDefaultLingerTime < 0)){
            throw new IllegalArgumentException();
        }
        m_socketDefaultLinger = socketDefaultLinger;
        m_socketDefaultLingerTime = socketDefaultLingerTime;          
    }
        
    public void setSocketDefaultTCPNoDelay(boolean socketDefaultTCPNoDelay){
        m_socketDefaultTCPNoDelay = socketDefaultTCPNoDelay;
    }
    
    public void setSocketDefaultKeepAlive(boolean socketDefaultKeepAlive){
        m_socketDefaultKeepAlive = socketDefaultKeepAlive;
    }    
    
    //
    // Private Socket Class for use inside this pool
    //
    
    protected static class ProntoSocket extends Socket {
        
        private MaybeLogger logger;
        
        /**
         * Each ProntoSocket carries one command line and one reply line at a time. The
         * constructors connect, then run init.
         */
        public ProntoSocket(SocketGroup group, String name, int port) throws PieException, IOException {
            super(name, port);
            this.owner = group;
            logger = MaybeLogger.getLogger(ProntoSocket.class);
            try {
                init();
            } catch (PieException e) {
                // Already connected, so the socket is closed before the failure is passed on.
                super.close();
                throw e;
            } catch (IOException e) {
                super.close();
                throw e;
            }
        }
        
        public ProntoSocket(SocketGroup group, InetAddress ia, int port) throws PieException, IOException {
            super(ia, port);
            this.owner = group;
            logger = MaybeLogger.getLogger(ProntoSocket.class);
            try {
                init();
            } catch (PieException e) {
                // Already connected, so the socket is closed before the failure is passed on.
                super.close();
                throw e;
            } catch (IOException e) {
                super.close();
                throw e;
            }
        }
        
        private void init() throws PieException, IOException {
            // internalExecute later overrides this with the group default before every command.
            setTcpNoDelay(true);
            // No charset is given, so both streams use the platform default.
            writer = new BufferedWriter(new OutputStreamWriter(getOutputStream()));
            reader = new BufferedReader(new InputStreamReader(getInputStream()));

            // Handle the who command.
            if(owner.dataset != null) {
                String buf = reader.readLine();
                logger.debug(buf);
                ApiParsedCommand parsedCommand = new ApiParsedCommand(buf, ApiParser.QUOTE);

                if("who".equals(parsedCommand.getCommand())) {
                    Map params = new HashMap();
                    params.put("type", "client");
                    params.put("name", owner.dataset);
                    // The name sent is the dataset, and the protocol is always "1.0".
                    params.put("protocol", "1.0");

                    ApiConstructedResponse response = new ApiConstructedResponse(params);
					buf = response.getResponseLine(ApiParser.QUOTE);
                    logger.debug(buf);
                    
                    writer.write(buf);
                    writer.write("\n");
                    writer.flush();

					buf = reader.readLine();
					logger.debug(buf);
					ApiParsedResponse confirmResponse = new ApiParsedResponse(buf, ApiParser.QUOTE);

					// A nonzero confirmation code throws out of the constructor, so getConnection
					// adds nothing to the pool.
					if(confirmResponse.getErrorCode() != 0) {

						throw new PieException("Error connecting to server: " + confirmResponse.getErrorMessage());
					}
                }
            }
            logger.debug("Connection Established");
        }
                 
        /**
         * Blocks on readLine until a reply arrives or SO_TIMEOUT expires with
         * SocketTimeoutException. At end of stream, the null line goes to ApiParsedResponse as is.
         */
        public ApiResponse execute(String command) throws PieException, IOException {
            
            logger.debug(command);
            
            writer.write(command);
            writer.write("\n");
            writer.flush();
            
            String buf = reader.readLine();
            
            return new ApiParsedResponse(buf, ApiParser.QUOTE);
        }
        
        public void close() throws IOException {
            
            // writer is null only if init failed before creating it. Otherwise "terminate" is sent
            // before the socket closes; the socket is closed even when that write fails.
            try {
                if(writer != null) {
                    writer.write("terminate\n");
                    writer.flush();
                }
            } finally {
                super.close();
            }
        }
        
        /**
         * Socket pool this socket belongs to
         */
        private final SocketGroup owner;
        
        /**
         * Writer for the socket
         */
        private Writer writer;
        
        /**
         * Reader for the socket
         */
        private BufferedReader reader;
        
    }
    
}
