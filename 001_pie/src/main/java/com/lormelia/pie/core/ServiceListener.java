/*
 * Callbacks through which a Service reports queue and socket changes; ServiceBalancer uses them to
 * queue services, count connections and wake its loop.
 */
package com.lormelia.pie.core;

import com.lormelia.pie.core.sockets.ApiProgramSocket;

public interface ServiceListener
{
   void onEmpty(Service port);
   void onSocketRequested(Service port);
   void onSocketReleased(Service port, ApiProgramSocket socket);
   void onSocketAcquired(Service port, ApiProgramSocket socket);
   void onSocketClosed(Service port, ApiProgramSocket socket);
   void onSocketAssigned(Service port, ApiProgramSocket socket);
   void onWaitTimeout(Service port);
   void onSocketReady(Service port, ApiProgramSocket socket);
}
