package com.lormelia.pie.listener;

/**
 * This interface is used to detect when the server is shutting down.
 */
public interface AttachControllerListener
{
    /**
     * This method is called when the server is shutting down.
     */
    void onShutdown();
}
