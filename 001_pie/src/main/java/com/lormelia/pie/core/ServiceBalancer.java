/*
 * Runs a background thread that decides which service gets the next program connection, within a
 * cap of maxConnections. Services report through the ServiceListener callbacks: onEmpty queues a
 * service whose requests are waiting, registerService adds it to a rotation list, and socket
 * events adjust the connection count and wake the loop. Each pass picks the queued service with
 * the most waiters, or else tops up a service under its minimum or rotates through registered
 * ones. If the cap is reached it first closes a socket on another service, then asks the control
 * socket to launch the program and waits up to 30 seconds for addConnection to deliver the
 * connection.
 */
package com.lormelia.pie.core;

import com.lormelia.pie.core.sockets.ApiManagerSocket;
import com.lormelia.pie.core.sockets.ApiProgramSocket;
import com.lormelia.pie.listener.AttachControllerListener;
import com.lormelia.pie.util.ListenerEvent;
import com.lormelia.pie.util.ListenerPool;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

public class ServiceBalancer extends Thread implements ServiceListener
{
   private static Logger logger = Logger.getLogger(ServiceBalancer.class);

   private ApiManagerSocket controlSocket;
   private ListenerPool shutdownListeners = new ListenerPool();

   /**
    * Raised in onSocketAssigned and lowered in onSocketClosed; compared with maxConnections before
    * launching and in ensureCapacity.
    */
   private int connections = 0;
   private int maxConnections;
   /**
    * Rotation list of registered services: onEmpty moves a service to the tail, and run takes from
    * the tail and reinserts at the front, so the most recently empty service is served first.
    */
   private LinkedList lastEmpty = new LinkedList();
   /**
    * Services with requests waiting for a socket; entries leave once their waiting count reaches
    * zero or a socket becomes ready for them.
    */
   private LinkedList emptyPorts = new LinkedList();
   /**
    * Pending launches, matched by service name in addConnection.
    */
   private LinkedList expectedOpenings = new LinkedList();

   /**
    * Set by notifyBalancingRequired so that a wake-up arriving before the loop waits is not lost;
    * cleared by run once no queued service needs a socket.
    */
   private boolean balanceRequested = false;
   private boolean running = true;
   private boolean terminated = false;
   /**
    * Milliseconds the loop waits while idle before it pings the control socket.
    */
   private int pingTimeout = 30000;
   private Object lockObject = new Object();

   /**
    * Numbers each balancer thread's name and is never decremented.
    */
   private static int runningCount = 0;

   public ServiceBalancer(ApiManagerSocket controlSocket, int maxConnections)
   {
      super("ServiceBalancer-" + (runningCount ++));
      this.controlSocket = controlSocket;
      this.maxConnections = maxConnections;
   }

   public void run()
   {
      logger.debug("#run() start");

      try {
         // The loop ends when reset or shutdown clears running, when the control socket breaks, or
         // when an exception escapes.
         while (running && !controlSocket.isBroken())
         {
            Service toOpen = null;

            logger.debug("#run() checking emptyPorts");

            // First pass drops queued services with no waiters and keeps the one with the most,
            // with ties keeping the earlier entry; waiting counts 0, 2, 3 remove the first and
            // choose the third.
            synchronized (emptyPorts) {
               for (Iterator iter = emptyPorts.iterator(); iter.hasNext();)
               {
                  Service port = (Service)iter.next();

                  if (port.getWaitingCount() <= 0) {
                     iter.remove();

                  } else if (toOpen == null || toOpen.getWaitingCount() < port.getWaitingCount()) {
                     toOpen = port;
                  }
               }
               if (toOpen == null) {
                  balanceRequested = false;
               }
            }

            // Second pass, only with spare capacity: a service under its minimum wins and moves to
            // the front; otherwise the tail is taken and moved to the front, so repeated passes
            // cycle through services.
            if (toOpen == null && connections < maxConnections)
            {
               logger.debug("#run() distributing spare sockets");

               synchronized (lastEmpty) {
                  for (Iterator iter = lastEmpty.iterator(); iter.hasNext();)
                  {
                     Service service = (Service)iter.next();
                     if (service.getSocketCount() < service.getMinPorts())
                     {
                        iter.remove();
                        toOpen = service;
                        lastEmpty.addFirst(toOpen);
                        break;
                     }
                  }
                  if (toOpen == null && !lastEmpty.isEmpty())
                  {
                     toOpen = (Service)lastEmpty.removeLast();
                     lastEmpty.addFirst(toOpen);
                  }
               }
            }

            // With nothing to open or no capacity freed, sleep unless a balance request is
            // pending, then ping the control socket unless one arrived meanwhile.
            if (toOpen == null || !ensureCapacity(toOpen))
            {
               logger.debug("#run() acquiring lock");
               synchronized (lockObject)
               {
                  if (!balanceRequested) {
                     logger.debug("#run() sleeping");
                     lockObject.wait(pingTimeout);
                     logger.debug("#run() waking up");
                  }
               }

               if (!balanceRequested) {
                  controlSocket.ping();
               }
            }
            else
            {
               // Blocks until the launched program connects or 30 seconds pass.
               createSocketFor(toOpen);
            }
         }
      }
      catch (InterruptedException e)
      {
         logger.warn("Disconnected due to interrupt ");
      }
      catch (IOException e)
      {
         logger.error("Disconnected due to I/O error", e);
      }
      catch (RuntimeException re)
      {
         logger.error("Shutdown due to unexpected error", re);
         // Rethrown so the thread ends with the error once the finally block has run.
         throw re;
      }
      finally
      {
         // Listeners hear of every exit; shutdown sets terminated so the control socket is
         // terminated, while reset only closes it.
         shutdownListeners.fireEvent(new ShutdownEvent());

         if (terminated) {
            controlSocket.terminate();
         } else {
            controlSocket.closeWithoutTerminate();
         }

         logger.info("exiting");
      }

      logger.debug("#run() end");
   }

   public void onEmpty(Service port)
   {
      logger.debug("#onEmpty() start");

      synchronized (emptyPorts) {
         logger.debug(port + " is empty");
         // Queued once, and only if the service can take another socket, a maxPorts of 0 being
         // treated as unlimited.
         if (!emptyPorts.contains(port) && (port.getMaxPorts() == 0 || port.getMaxPorts() > port.getSocketCount())) {
            emptyPorts.add(port);
         }
      }
      synchronized (lastEmpty) {
         // Removing then appending moves the service to the tail, which the second pass of run
         // takes first.
         lastEmpty.remove(port);
         lastEmpty.addLast(port);
      }

      notifyBalancingRequired();

      logger.debug("#onEmpty() end");
   }

   protected void shutdown()
   {
      logger.debug("#shutdown() start");

      // The notify wakes a waiting run loop so it sees running is false without waiting out
      // pingTimeout.
      synchronized (lockObject) {
         this.running = false;
         this.terminated = true;
         lockObject.notify();
      }

      logger.debug("#shutdown() end");
   }

   protected void reset()
   {
      logger.debug("#shutdown() start");

      // Unlike shutdown, terminated stays false, so the control socket is closed without being
      // terminated.
      synchronized (lockObject) {
         this.running = false;
         lockObject.notify();
      }

      logger.debug("#shutdown() end");
   }

   public void addConnection(String name, ApiProgramSocket socket) {
      logger.debug("#addConnection() start");

      // Hands the socket to the first pending launch with the same service name, or terminates it
      // when no launch matches or the name is null.
      if (name != null)
      {
         ExpectedSocket es = null;
         logger.debug("about to sync on expectedOpenings");
         synchronized (expectedOpenings)
         {
            logger.debug("synced on expectedOpenings");
            Iterator iter = expectedOpenings.iterator();
            while (iter.hasNext()) {
               ExpectedSocket expected = (ExpectedSocket)iter.next();
               if (name.equals(expected.service.getName()))
               {
                  iter.remove();
                  es = expected;
                  break;
               }
            }
         }
         // es is locked only once expectedOpenings is released, because createSocketFor holds es
         // when it takes expectedOpenings.
         if (es != null)
         {
            // Set before the notify; waitForSocket reads it once its wait returns, and
            // createSocketFor holds the es monitor until then, so the notify cannot come before
            // the wait.
            es.setSocket(socket);

            logger.debug("about to sync on es");
            synchronized (es) {
               logger.debug("synced on es");
               es.notify();
            }
            logger.debug("Connection established for " + name);
            return;
         }

         logger.error("No connection expected for " + name);
         socket.terminate();
      }
      else
      {
         logger.error("Connection has no program name");
         socket.terminate();
      }
      logger.debug("#addConnection() end");
   }

   public void onSocketReady(Service port, ApiProgramSocket socket)
   {
      logger.debug("#onSocketReady() start");
      synchronized (emptyPorts)
      {
         emptyPorts.remove(port);
      }
      logger.debug("#onSocketReady() end");
   }

   public void onSocketReleased(Service port, ApiProgramSocket socket)
   {
      // Wakes the loop without setting balanceRequested, so a wake-up with nothing to do ends in a
      // ping.
      synchronized (lockObject) {
         lockObject.notify();
      }
   }

   public void onSocketAcquired(Service port, ApiProgramSocket socket)
   {
   }

   public void onSocketClosed(Service port, ApiProgramSocket socket)
   {
      logger.debug("#onSocketClosed() start");
      synchronized (lockObject)
      {
         // Frees one slot against maxConnections and wakes the loop to use it.
         connections --;
         lockObject.notify();
      }
      logger.debug("#onSocketClosed() end");
   }

   public void onSocketAssigned(Service port, ApiProgramSocket socket)
   {
      logger.debug("#onSocketAssigned() start");
      // Counted on assignment and decremented in onSocketClosed, both under lockObject.
      synchronized (lockObject) {
         connections ++;
      }
      // Also wakes the loop through onSocketReleased.
      onSocketReleased(port, socket);
      logger.debug("#onSocketAssigned() end");
   }

   public void onSocketRequested(Service port)
   {
   }

   private void notifyBalancingRequired()
   {
      logger.debug("#notifyBalancingRequired() start");
      synchronized (lockObject) {
         balanceRequested = true;
         logger.debug("notifying");
         lockObject.notify();
      }
      logger.debug("#notifyBalancingRequired() end");
   }

   /**
    * Returns true once a socket may be opened for exclusion: at once if under the cap, else after
    * closing one socket on another service in escalating passes over a snapshot of lastEmpty.
    */
   private boolean ensureCapacity(Service exclusion)
   {
      logger.debug("#ensureCapacity() start");

      if (connections < maxConnections) {
         return true;
      }

      List allSockets;
      synchronized (lastEmpty) {
         allSockets = new ArrayList(lastEmpty);
      }

      for (Iterator iter = allSockets.iterator(); iter.hasNext();)
      {
         Service port = (Service)iter.next();
         if (port == exclusion) {
            continue;
         }

         synchronized (port) {
            // Gentlest pass: close an idle socket only where a service has more available sockets
            // than its minimum.
            if (port.getAvailableCount() > port.getMinPorts() &&
                  port.closeSocket())
            {
               if (logger.isDebugEnabled())
               {
                  logger.debug("#ensureCapacity spare available socket closed on " + port.getName());
               }
               return true;
            }
         }
      }

      for (Iterator iter = allSockets.iterator(); iter.hasNext();)
      {
         Service port = (Service)iter.next();
         if (port == exclusion) {
            continue;
         }

         synchronized (port) {
            // Next pass: the first other service above its minimum; true is returned whatever
            // closeSocket gives, and createSocketFor checks the cap again.
            if (port.getSocketCount() <= port.getMinPorts()) {
               continue;
            }
            if (port.closeSocket() && logger.isDebugEnabled())
            {
               logger.debug("#ensureCapacity socket closed on " + port.getName());
            }
         }

         return true;
      }

      // Last resort: close sockets below minPorts when the minimums cannot all be met

      int totalMinPorts = 0;
      for (Iterator iter = allSockets.iterator(); iter.hasNext();)
      {
         totalMinPorts += ((Service)iter.next()).getMinPorts();
      }
      // Three services with a minimum of 2 and maxConnections 5 total 6, above 5, so one socket
      // closes on the first other service that allows it.
      if (totalMinPorts > maxConnections)
      {
         logger.warn("Min Connections total exceeds total connections");

         for (Iterator iter = allSockets.iterator(); iter.hasNext();)
         {
            Service port = (Service)iter.next();
            if (port == exclusion) {
               continue;
            }

            synchronized (port) {
               if (!port.closeSocket()) {
                  continue;
               }
               if (logger.isDebugEnabled())
               {
                  logger.debug("#ensureCapacity socket closed on " + port.getName());
               }
            }

            return true;
         }
      }

      logger.debug("#ensureCapacity() end - no socket closed");

      // False makes run sleep instead of launching.
      return false;
   }

   private void createSocketFor(Service toOpen) throws InterruptedException, IOException
   {
      if (logger.isDebugEnabled()) {
         logger.debug("#createSocketFor(" + toOpen.getName() + ") start");
      }

      // At or above the cap nothing is launched.
      if (connections < maxConnections)
      {
         logger.debug("Creating a socket");

         ExpectedSocket es = new ExpectedSocket(toOpen);
         // The es monitor is held through registering, launching and waiting, locking es before
         // expectedOpenings as addConnection expects.
         synchronized (es)
         {
            synchronized (expectedOpenings) {
               expectedOpenings.add(es);
            }

            try
            {
               // A failed command is logged and the launch abandoned.
               controlSocket.executeCommand("launch-service", Collections.singletonMap("program", toOpen.getName()));
               es.waitForSocket();
            }
            catch (PieException e)
            {
               logger.error("Call to create-server failed", e);
            }
            finally {
               // Removed in every case, so a connection arriving later finds no match and is
               // terminated.
               synchronized (expectedOpenings) {
                  expectedOpenings.remove(es);
               }
            }
         }
      }

      logger.debug("#createSocketFor() end");
   }

   public void onWaitTimeout(Service port)
   {
      logger.debug("#onWaitTimeout() start");
      synchronized (emptyPorts) {
         // A service stays queued while other requests still wait.
         if (port.getWaitingCount() == 0) {
            emptyPorts.remove(port);
         }
      }
      logger.debug("#onWaitTimeout() end");
   }

   protected void registerService(Service service)
   {
      logger.debug("#registerService() start");
      synchronized (lastEmpty) {
         // Duplicates are ignored; a new service joins the tail.
         if (!lastEmpty.contains(service)) {
            lastEmpty.add(service);
         }
      }
      logger.debug("#registerService() end");
   }

   public boolean isRunning()
   {
      // False once reset or shutdown is called, even before the thread has exited.
      return running && isAlive();
   }

   /**
    * Pairs a pending launch with the socket that addConnection delivers; its monitor is where the
    * two threads meet.
    */
   private static class ExpectedSocket
   {
      private Service service;
      private ApiProgramSocket socket;

      public ExpectedSocket(Service service)
      {
         this.service = service;
      }

      public void setSocket(ApiProgramSocket socket)
      {
         this.socket = socket;
      }

      public void waitForSocket() throws InterruptedException
      {
         logger.debug("ExpectedSocket#waitForSocket() start");

         // The caller holds this monitor; after a notify or 30 seconds a null socket means no
         // connection arrived.
         wait(30000);

         logger.debug("Pinging new socket");

         if (socket != null) {
            // A socket that answers the ping goes to the service; one that fails is terminated.
            if (socket.ping()) {
               logger.debug("New socket succeeded ping");
               service.assignSocket(socket);
            }
            else {
               logger.error("New socket failed ping");
               socket.terminate();
            }
         } else {
            logger.error("Socket not created within timeout period");
         }

         logger.debug("ExpectedSocket#waitForSocket() end");
      }
   }

   /**
    * Registered listeners are told when the run loop exits.
    */
   public void addListener(AttachControllerListener listener)
   {
      logger.debug("#addListener() start");
      shutdownListeners.addListener(listener);
      logger.debug("#addListener() end");
   }

   public int getMaxConnections()
   {
      return maxConnections;
   }

   /**
    * Fired from run's finally; each listener must be an AttachControllerListener, as
    * informListener casts to it.
    */
   private static class ShutdownEvent implements ListenerEvent
   {
      public ShutdownEvent()
      {
      }

      public void informListener(Object listener)
      {
         ((AttachControllerListener)listener).onShutdown();
      }
   }

}
