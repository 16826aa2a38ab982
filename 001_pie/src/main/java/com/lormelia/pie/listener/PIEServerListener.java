package com.lormelia.pie.listener;

import com.lormelia.pie.core.AttachControllerImpl;

/**
 * This interface is used to monitor general state changes of the server.
 */
public interface PIEServerListener
{
    /**
     * This method is called when an agent attaches.
     * @param agent the name of the agent that attached
     * @param controller the controller of the attachment
     */
    void onAttach(String agent, AttachControllerImpl controller);
}
