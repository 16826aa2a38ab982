/*
 * Delivers events to listeners that are held through weak references, using one daemon thread per
 * pool. fireEvent appends an event to a shared queue and wakes the thread, which takes events in
 * order and calls informListener on each listener that is still reachable. After each event the
 * thread notifies the event object, which lets fireEventAndWait block until delivery is done.
 * addListener and removeListener swap in a fresh copy of the listener list instead of editing it,
 * so the thread's iteration is never disturbed. finalize clears the running flag and wakes the
 * thread.
 */
package com.lormelia.pie.util;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * This class manages the firing of events to registered listeners.
 */
public class ListenerPool
{
    private static final Logger logger = Logger.getLogger(ListenerPool.class);
    private ListenerThread listenerThread = new ListenerThread();

    private static final class ListenerThread extends Thread
    {
        /**
         * Shared by all pools and used only for thread names, giving ListenerThread-0,
         * ListenerThread-1 and so on.
         */
        private static int runningCount = 0;
        /**
         * Holds WeakReference entries and is replaced whole by addListener and removeListener,
         * never changed in place.
         */
        private List listeners = new ArrayList();
        private ReferenceQueue queue = new ReferenceQueue();
        /**
         * FIFO of pending events; it is also the monitor used to wake this thread.
         */
        private LinkedList events = new LinkedList();
        /**
         * Cleared by finalize; the loop still drains any queued events before it exits.
         */
        private boolean running = true;

        /**
         * Constructor
         */
        public ListenerThread()
        {
            super("ListenerThread-" + (runningCount++));
            // A daemon thread does not keep the JVM running.
            setDaemon(true);
        }

        /**
         * This method processes any events posted to this Pool.
         */
        public void run()
        {
            try
            {
                while (running || !events.isEmpty())
                {
                    ListenerEvent event;
                    synchronized (events)
                    {
                        if (!events.isEmpty())
                            event = (ListenerEvent) events.removeFirst();
                        else
                        {
                            // Woken by fireEvent or finalize; a wake-up with running false ends
                            // the loop without taking an event.
                            events.wait();
                            if (!running)
                                break;

                            event = (ListenerEvent) events.removeFirst();
                        }
                    }
                    fireEventNow(event);
                }
            }
            catch (InterruptedException e)
            {
                logger.error("Listener Executor interrupted");
            }
            finally
            {
                // If running is still true here, the loop ended by interruption rather than by
                // shutdown.
                if (running)
                    logger.error("Listener halted unexpectedly");

                //Wake up all still waiting for the events they posted
                Iterator iter = events.iterator();
                while (iter.hasNext())
                {
                    Object event = iter.next();
                    synchronized (event)
                    {
                        event.notify();
                    }
                }
            }
        }

        private void fireEventNow(ListenerEvent event)
        {
            Iterator iter = listeners.iterator();
            while (iter.hasNext())
            {
                // A null result means the listener was garbage collected; the dead entry is pruned
                // later by addListener or removeListener.
                Object listener = ((WeakReference)iter.next()).get();
                try
                {
                    if (listener != null)
                    {
                        event.informListener(listener);
                    }
                    else
                    {
                        logger.debug("Reference to listener lost");
                    }
                }
                catch (Exception e)
                {
                    // The exception is swallowed so that one failing listener does not stop
                    // delivery to the others.
                    logger.error("Listener threw exception", e);
                }
            }
            // Releases any fireEventAndWait caller blocked on this event; notify requires holding
            // the event's monitor.
            synchronized (event)
            {
                event.notify();    
            }
        }
    }

    /**
     * Constructor
     */
    public ListenerPool()
    {
        super();
        listenerThread.start();
    }

    /**
     * Shutdown
     */
    protected void finalize()
    {
        listenerThread.running = false;
        synchronized (listenerThread.events)
        {
            listenerThread.events.notify();
        }
    }

    /**
     * Adds the given <code>Listener</code> to the list
     * @param listener to add
     */
    public synchronized void addListener(Object listener)
    {
        // Copy, prune, then swap the reference, so fireEventNow keeps iterating the old list
        // safely; synchronized stops two concurrent adds from losing one another.
        LinkedList newListeners = new LinkedList(listenerThread.listeners);
        Iterator iter = newListeners.iterator();
        //remove orphaned weak references
        while (iter.hasNext())
        {
            if (((WeakReference)iter.next()).get() == null)
                iter.remove();
        }
        // Duplicates are not checked, so a listener added twice is informed twice per event.
        newListeners.add(new WeakReference(listener));
        listenerThread.listeners = newListeners;
    }

    /**
     * Removes the given <code>Listener</code> from the list
     * @param listener to remove
     */
    public synchronized void removeListener(Object listener)
    {
        LinkedList newListeners = new LinkedList(listenerThread.listeners);
        Iterator iter = newListeners.iterator();
        while (iter.hasNext())
        {
            Object obj = ((WeakReference)iter.next()).get();
            // Compares by identity, not equals, and removes every matching entry along with any
            // cleared references.
            if (obj == null || listener == obj)
                iter.remove();
        }
        listenerThread.listeners = newListeners;
    }

    /**
     * This method queues the given event for all registered <code>WeakReference</code>s.
     * @param event the <code>ListenerEvent</code> to handle
     */
    public void fireEvent(ListenerEvent event)
    {
        synchronized (listenerThread.events)
        {
            listenerThread.events.addLast(event);
            // Wakes the thread if it is waiting on an empty queue.
            listenerThread.events.notify();
        }
    }

    /**
     * This method fires the given event to all registered <code>WeakReference</code>s
     * and waits while the events are handled.
     * @param event the <code>ListenerEvent</code> to handle
     */
    public void fireEventAndWait(ListenerEvent event)
    {
        try
        {
            // The event's monitor is taken before queueing, so the thread's notify cannot come
            // before this wait starts; wait releases the monitor so the thread can notify.
            synchronized (event)
            {
                fireEvent(event);
                event.wait();
            }
        }
        catch (InterruptedException e)
        {
            // On interrupt this returns early, while the event stays queued and is still
            // delivered.
            logger.warn("Interrupted while waiting for listener event", e);
        }
    }
}
