/*
 * Builds the service and API registry from a configuration map by querying a manager socket during
 * construction, then leaves running to a ServiceBalancer. The constructor walks the indexed
 * "program" entries, creates a Service for each with optional min and max counts, registers it
 * with the balancer, and asks the manager for "api-list" and then "api-params" per API to fill the
 * name-to-service and info maps. Only after both maps are filled is the ApiCallFactoryImpl
 * created, bound to this controller. start, shutdown and reset forward to the balancer; shutdown
 * and reset then wait for it with join.
 */
package com.lormelia.pie.core;

import com.lormelia.pie.core.sockets.ApiManagerSocket;
import com.lormelia.pie.core.sockets.ApiProgramSocket;
import com.lormelia.pie.diagnostics.ApiDataCollector;
import com.lormelia.pie.diagnostics.PortDataCollector;
import com.lormelia.pie.listener.AttachControllerListener;
import com.lormelia.pie.util.IndexMap;
import com.lormelia.pie.util.ListenerPool;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class AttachControllerImpl {
    private static Logger logger = Logger.getLogger(AttachControllerImpl.class);

    private transient ApiDataCollector apiData = new ApiDataCollector();

    private transient PortDataCollector portData = new PortDataCollector();

    /**
     * Shared by every Service created in the constructor; the balancer is added first, so it is
     * informed of service events.
     */
    private ListenerPool serviceListeners = new ListenerPool();

    /**
     * Keyed by program name; a name repeated in the configuration replaces the earlier Service.
     */
    private Map services = new HashMap();

    /**
     * If two programs list the same API, the later program in index order wins the mapping.
     */
    private Map apiNameToService = new HashMap();

    private Map apiInfo = new HashMap();

    private Map apiConfiguration;

    private ServiceBalancer balancer;

    private ApiCallFactoryImpl callFactory;

    public ApiCallFactoryImpl getCallFactory() {
        return callFactory;
    }

    public AttachControllerImpl(ApiManagerSocket socket, Map responseParams, int maxConnections)
            throws IOException, PieException {
        balancer = new ServiceBalancer(socket, maxConnections);
        apiConfiguration = responseParams;
        serviceListeners.addListener(balancer);

        // The loop reads "program" at the current index and advances with nextIndex until the key
        // is absent, e.g. entries at 0 and 1 give two services, then stops at 2.
        IndexMap indexMap = new IndexMap(responseParams);
        while (true) {
            final String portName = (String)indexMap.get("program");
            if (portName==null) break;

            logger.debug("Service '"+portName+"' registered");
            // Missing min or max stays 0; a non-numeric value makes Integer.parseInt throw
            // NumberFormatException out of the constructor.
            int minPorts = 0;
            int maxPorts = 0;
            if (indexMap.get("min")!=null) minPorts = Integer.parseInt((String)indexMap.get("min"));
            if (indexMap.get("max")!=null) maxPorts = Integer.parseInt((String)indexMap.get("max"));

            Service service = new Service(portName,minPorts,maxPorts,serviceListeners);
            balancer.registerService(service);
            addAttachControllerListener(service);

            services.put(portName,service);
            ApiResponse response = socket.executeCommand("api-list",Collections.singletonMap("program",portName));
            IndexMap apiMap = new IndexMap(response.getResponseParams());
            while (true) {
                final String apiName = (String)apiMap.get("api");
                if (apiName==null) break;

                logger.debug("Api '"+apiName+"' registered on service '"+portName+"'");
                apiNameToService.put(apiName, service);
                Map params = new HashMap();
                params.put("program", portName);
                params.put("api",apiName);
                ApiResponse infoResponse = socket.executeCommand("api-params", params);
                apiInfo.put(apiName, new ApiInfo(portName,apiName, infoResponse));
                apiMap.nextIndex();
            }
            indexMap.nextIndex();
        }
        // Created last, so a call through the factory never sees half-filled maps; export failure
        // surfaces as the declared IOException.
        callFactory = new ApiCallFactoryImpl(this);
    }

    public void start() {
        balancer.start();
    }

    /**
     * Blocks until the balancer thread ends; an interrupt while waiting is only logged, and the
     * method then returns before the balancer has finished.
     */
    public void shutdown() {
        balancer.shutdown();
        try {
            balancer.join();
        } catch (InterruptedException e) {
            logger.error("Error waiting on shutdown",e);
        }
    }

    /**
     * Waits for the balancer thread to end, exactly as shutdown does.
     */
    public void reset() {
        balancer.reset();
        try {
            balancer.join();
        } catch (InterruptedException e) {
            logger.error("Error waiting on shutdown",e);
        }
    }

    public void addServiceListener(ServiceListener serviceListener) {
        serviceListeners.addListener(serviceListener);
    }

    /**
     * Listeners attach to the balancer, not to this object; each Service is added here during
     * construction.
     */
    public void addAttachControllerListener(AttachControllerListener listener) {
        balancer.addListener(listener);
    }

    public Service getServiceForApi(String name) {
        return (Service) apiNameToService.get(name);
    }

    public boolean isConnected() {
        return balancer.isRunning();
    }

    public ApiInfo[] getApiInfoArray() {
        // Order follows the HashMap, so callers get no fixed API order.
        return (ApiInfo[]) apiInfo.values().toArray(new ApiInfo[0]);
    }

    public void addConnection(String service, ApiProgramSocket socket) {
        balancer.addConnection( service, socket );
    }

    public Map getApiConfiguration() {
        return apiConfiguration;
    }

}
