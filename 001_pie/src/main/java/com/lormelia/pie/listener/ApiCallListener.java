package com.lormelia.pie.listener;

import com.lormelia.pie.app.ApiCall;
import com.lormelia.pie.core.ApiResponse;
import com.lormelia.pie.core.Service;
import com.lormelia.pie.core.sockets.ApiProgramSocket;

/**
 * This interface provides an event based mechanism whereby a listener can
 * monitor the progress of API calls through the server.
 */
public interface ApiCallListener
{
    /**
     * This method is called once the ApiCall is on the queue.
     * @param call the ApiCall being monitored
     * @param service the Service that will process the ApiCall
     */
    void onCallQueued(ApiCall call, Service service);
    
    /**
     * This method is called when a ApiCall has been launched by the server.
     * @param call the ApiCall being monitored
     * @param service the Service that will process the ApiCall
     * @param socket the socket used
     */
    void onCallStarted(ApiCall call, Service service, ApiProgramSocket socket);
    
    /**
     * This method is called when a ApiCall has failed
     * @param call the ApiCall being monitored
     */
    void onCallFailed(ApiCall call);
    
    /**
     * This method is called when a ApiCall has completed.
     * @param call the ApiCall being monitored
     * @param response the output of the API
     */
    void onCallCompleted(ApiCall call, ApiResponse response);
}
