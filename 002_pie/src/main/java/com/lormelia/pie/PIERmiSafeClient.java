package com.lormelia.pie;

import com.lormelia.pie.app.ApiCallFactory;
import com.lormelia.pie.core.ApiInfo;
import com.lormelia.pie.core.ApiResponse;
import com.lormelia.pie.core.PieException;

import java.io.IOException;
import java.net.MalformedURLException;
import java.rmi.Naming;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.util.Map;

/**
 * This PIE client implementation connects to an RMI PIE server.
 */
public class PIERmiSafeClient implements PIEClient {

    /** Default location of pie server. */
	public final static String DEFAULT_LOCATION = "rmi://localhost/pie";

	/** Persistent location of pie server. */
	private String rmiLocation;

    /** Persistent connection to pie server. */
	private ApiCallFactory server = null;

    /**
     * Default constructor. Uses default pie server location.
     */
	public PIERmiSafeClient() {
		this(DEFAULT_LOCATION);
	}

    /**
     * Uses the passed in server location.
     */
	public PIERmiSafeClient(String rmiLocation) {
		this.rmiLocation = rmiLocation;
	}

	public ApiResponse execute(String name, Map params) throws
            RemoteException, MalformedURLException, PieException, IOException, 
            NotBoundException {
	
		// Try the cached stub first. An IOException, which includes RemoteException, falls through
		// to exactly one fresh lookup, and any failure there reaches the caller.
		if (this.server != null) {
			try {
				return executeWithServer(name, params, this.server);
			} catch (IOException e) {
				// Will try again...
            }
		}

		return executeWithServer(name, params, this.createNewServer());
	}

    ApiCallFactory createNewServer() throws 
		    MalformedURLException, RemoteException, NotBoundException {
    	// Looks up the stub at the configured RMI URL on every call, with no retry here.
    	return (ApiCallFactory) Naming.lookup(this.rmiLocation);
    }

    ApiResponse executeWithServer(String name, Map params, 
            ApiCallFactory newServer) throws PieException, IOException, 
            RemoteException {
		// Remote call the execute
    	try {
    		ApiResponse returnValue = newServer.execute(name, params);
    		// The stub is cached only after a call returns without throwing, so a stub that throws
    		// never becomes the cached one.
    		this.server = newServer;
    		return returnValue;
    	}
        catch(RuntimeException re){
            // Runtime exceptions are printed and rethrown; they do not trigger the retry in
            // execute, which catches only IOException.
            re.printStackTrace();
            throw re;
        }
    }

    ApiInfo[] getApiInfoWithServer(ApiCallFactory newServer) throws 
        RemoteException{
    	ApiInfo[] apiInfo = newServer.getApiInfoArray();
		// Same rule as executeWithServer: cache the stub only after the call has succeeded.
		this.server = newServer;
        return apiInfo;
    }

	public ApiInfo[] getApiInfo() throws RemoteException, 
            MalformedURLException, NotBoundException { 
    	if (this.server != null) {
    		try {
				return getApiInfoWithServer(this.server);
			}
    		catch (IOException e) {
				// Will try again...
            }
    	}

    	return getApiInfoWithServer(createNewServer());
	}
}
