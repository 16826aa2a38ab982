/*
 * Sends text commands to a broker over sockets borrowed from a SocketGroup pool and turns each
 * one-line reply into an ApiResponse. The constructors resolve the host and build the pool, and
 * the socket-default getters and setters pass straight through to that pool. execute builds a
 * "call" line and internalExecute carries every request. It borrows a socket, applies the per-call
 * timeout and the pool's no-delay, linger and keep-alive settings, and sends the line. It then
 * hands the socket back for reuse only when the reply's error code is 0. getApiInfoArray fetches
 * "api-list" and then makes one "api-params" request per listed name through getApiInfo.
 */
package com.lormelia.pie;

import com.lormelia.pie.core.ApiInfo;
import com.lormelia.pie.core.ApiResponse;
import com.lormelia.pie.core.PieException;
import com.lormelia.pie.util.ApiParseException;
import com.lormelia.pie.util.ApiParser;
import com.lormelia.pie.util.MaybeLogger;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

public class PIESocketClient implements PIEClient {
    
    
    /** Logging */
    private static MaybeLogger logger = 
                               MaybeLogger.getLogger(PIESocketClient.class);
       
    
    public static final int PIEBROKER_PORT = 6800;
    /**
     * Passed as the pool's maxConnections, where 0 means no limit. A pool at its capacity returns
     * null, so the null check in internalExecute can only fire if a positive limit is later set
     * through getSocketPool().
     */
    public static final int PIEBROKER_MAX_CONNECTIONS = 0;
    
    private SocketGroup m_sockets = null;
    
    public PIESocketClient() throws UnknownHostException {
        init("localhost", PIEBROKER_PORT, null);
    }
    
    public PIESocketClient(String broker, int port)
        throws UnknownHostException {
        init(broker, port, null);
    }
    
    public PIESocketClient(String broker, int port, String dataset)
        throws UnknownHostException {
        init(broker, port, dataset);
    }
    
    /**
     * @param broker "host", "host:port" or "host:port:dataset".
     */
    public PIESocketClient(String broker) throws UnknownHostException {
        
        // Examples: "h" uses port 6800 and no dataset; "h:7000" uses port 7000; "h:7000:pie2" also
        // sets dataset "pie2". Everything after the second colon becomes the dataset, and a
        // non-numeric port throws NumberFormatException.
        int colonIndex = broker.indexOf(':');
        if (colonIndex < 0) {
            init(broker, PIEBROKER_PORT, null);
        }
        else {
            String ip = broker.substring(0, colonIndex);
            int secondColon = broker.indexOf(':', colonIndex + 1);
            if (secondColon < 0) {
                int port = Integer.parseInt(broker.substring(colonIndex + 1));
                init(ip, port, null);                
            }
            else {
                int port = Integer.parseInt(broker.substring(colonIndex + 1, secondColon));
                String dataset = broker.substring(secondColon + 1);
                init(ip, port, dataset);                
            }
        }
        
    }
    
    /**
     * A null broker fails on equals. The host lookup happens in the SocketGroup constructor, but
     * no socket is opened until the first request.
     */
    private void init(String broker, int port, String dataset) throws UnknownHostException {
        
        if (broker.equals("")) {
            throw new IllegalArgumentException();
        }
        
        m_sockets = new SocketGroup(broker, port, dataset,
                                              PIEBROKER_MAX_CONNECTIONS);
    }
    
    public SocketGroup getSocketPool() {
        return m_sockets;
    }
    
    public InetAddress getBroker() {
        return m_sockets.getInetAddress();
    }
    
    public int getPort() {
        return m_sockets.getPort();
    }
    
    /**
     * Returns -1 when linger is off, otherwise the configured seconds.
     */
    public int getSocketDefaultLinger(){
        return m_sockets.getSocketDefaultLinger();            
    }
    
    public boolean getSocketDefaultTCPNoDelay(){
        return m_sockets.getSocketDefaultTCPNoDelay();
    }
    
    /**
     * This value is only reported: each call's read timeout comes from the timeout argument given
     * to execute.
     */
    public int getSocketDefaultTimeout(){
        return m_sockets.getSocketDefaultTimeout();
    }
    
    public boolean getSocketDefaultKeepAlive(){
        return m_sockets.getSocketDefaultKeepAlive();
    }    

    public void setSocketDefaultTimeout( int socketDefaultTimeOut ){
        m_sockets.setSocketDefaultTimeout(socketDefaultTimeOut);
    }
    
    /**
     * @param socketDefaultLinger - turn linger on.
     * @param socketDefaultLingerTime - number of seconds to linger.
     * linger on and set it to a time, linger off and it doesn't matter what time.
     */
    public void setSocketDefaultLinger( boolean socketDefaultLinger , int socketDefaultLingerTime){
        m_sockets.setSocketDefaultLinger(socketDefaultLinger, socketDefaultLingerTime);
    }
    
    public void setSocketDefaultTCPNoDelay( boolean socketDefaultTCPNoDelay ){
        m_sockets.setSocketDefaultTCPNoDelay(socketDefaultTCPNoDelay);
    }
    
    public void setSocketDefaultKeepAlive(boolean socketDefaultKeepAlive){
        m_sockets.setSocketDefaultKeepAlive(socketDefaultKeepAlive);
    }
        
    /**
     * For example, execute("svc", props, 5000) sends "call svc" directly followed by the quoted
     * parameter string, with a 5000 ms read timeout. This method adds no separator of its own.
     */
    public ApiResponse execute(String apiName, Map inProps, int timeout)
        throws PieException, IOException {
        
        // Create the request
        String parameters = ApiParser.QUOTE.createParameterString(inProps);
        
        // Execute the Request
        return internalExecute(timeout, new StringBuffer()
                                               .append("call ")
                                               .append(apiName)
                                               .append(parameters)
                                               .toString()
        );
        
    }

    /**
     * Sends a command over a pooled socket and returns the parsed response.
     * The socket is closed instead of pooled if the call did not succeed.
     */
    private ApiResponse internalExecute(int timeout, String command) throws IOException, PieException, SocketException {
        // Get a connection or throw an exception if the pool is exhausted.
        
        logger.debug("Obtaining connection");
        
        // Reuses an idle pooled socket or opens a new one, which does the "who" handshake when a
        // dataset is set. A failure here happens before the try, so there is nothing to release.
        Socket s = m_sockets.getConnection();      
        if (s ==  null) {
            throw new PieException("Max connections has been reached");
        }
        // Stays false if any later step throws, so the finally block closes the socket instead of
        // pooling it.
        boolean ok = false;
        
        try {
            // Settings are applied on every call because a pooled socket keeps whatever the
            // previous borrower set.
            s.setSoTimeout(timeout);
            
            // Load the socket properties	
            // 1. TCP No Delay
            boolean tcpNoDelay = m_sockets.getSocketDefaultTCPNoDelay();
            s.setTcpNoDelay(tcpNoDelay);
                        
            // 2. Get Socket Default Linger
            boolean linger = false;
            // The pool reports -1 when linger is off. Here 0 is also treated as off, and the time
            // is ignored when linger is off.
            int lingerTime = m_sockets.getSocketDefaultLinger();
            if(lingerTime > 0){
                linger = true;
            }
            s.setSoLinger(linger, lingerTime);
               
            // 3. KeepAlive
            boolean keepAlive = m_sockets.getSocketDefaultKeepAlive();
            
            try{
                // If the runtime lacks this method, the call goes ahead without keep-alive.
                s.setKeepAlive(keepAlive);
            }
            catch(NoSuchMethodError e) {
                // keep alive may be missing on older runtimes
            }
               
            // The cast holds because the pool only creates ProntoSocket instances. The command is
            // written as one line and exactly one line is read back.
            ApiResponse response = ((SocketGroup.ProntoSocket)s).execute(command);
            // A nonzero error code does not throw; the response is still returned, but the socket
            // is discarded on release.
            ok = (response.getErrorCode() == 0);
            return response;
        }
        finally {
            // Closing a ProntoSocket writes "terminate" before the socket shuts.
            m_sockets.releaseConnection(s, !ok);
        }
    }    
     
    public ApiResponse execute(String apiName, Map inProps)
        throws PieException, IOException {
        // A timeout of 0 blocks until a reply arrives or the connection fails.
        return execute(apiName, inProps, 0);
        
    }

    public ApiInfo getApiInfo(final String prontoName) 
        throws SocketException, ApiParseException, IOException,
            PieException {
        
        // Create the request
        Map params = Collections.singletonMap("api", prontoName);
        // Produces the parameters for a single api=<name> entry.
        String parameters = ApiParser.QUOTE.createParameterString(params);
        
        ApiResponse response = internalExecute(0, new StringBuffer()
                                               .append("api-params ")
                                               .append(parameters)
                                               .toString()
        );
        String prontoService = 
            (String)response.getResponseParams().get("service");
        
        // The trailing {} makes an anonymous subclass of ApiInfo holding the service name, the API
        // name and the full reply.
        return new ApiInfo(prontoService, prontoName, response) {};
    }
    
    public ApiInfo[] getApiInfoArray() 
        throws SocketException, ApiParseException, IOException,
            PieException {
        
        ApiResponse response =  internalExecute(0, "api-list");
        
        // Turns a failed list reply into a PieException carrying the server's message.
        if(response.getErrorCode() != 0) {
            throw new PieException(response.getErrorMessage());
        }
        
        String strApiInfo = 
            (String)response.getResponseParams().get("apis");
        // For example, "a,b" yields two names. Empty pieces are skipped, so "a,,b" also yields
        // two, and an empty string gives an empty array.
        StringTokenizer stok = new StringTokenizer(strApiInfo, ",");
        List lApiInfo = new ArrayList();
        while(stok.hasMoreTokens()){
            String prontoName = stok.nextToken();
            // Each name costs another round trip. The list call's socket is already released, so
            // these requests can reuse it.
            ApiInfo info = getApiInfo(prontoName);
            lApiInfo.add(info);
        }
        return (ApiInfo[])
            lApiInfo.toArray(new ApiInfo[lApiInfo.size()]);
        
    }
}
