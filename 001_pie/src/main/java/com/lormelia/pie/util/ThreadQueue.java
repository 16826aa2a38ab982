package com.lormelia.pie.util;

import java.util.LinkedList;

/**
 * This class manages a queue of objects. Objects can be queued and dequeued
 * immediately or they can be collected by a thread (waiter) which is blocked
 * until an object is made available. If a thread times out while
 * waiting for an object in <code>getObject()</code>, <code>null</code>
 * is returned.
 */

public class ThreadQueue 
{
    LinkedList waiters;
    LinkedList spares;
    private boolean shutdown;
    
    /**
     * Records the creating thread so shutdown can interrupt it. object is filled in by addObject
     * when it hands over an object.
     */
    private class QueueEntry 
    {
        private Thread thread;
        private Object object;
        
        private QueueEntry()
        {
            thread = Thread.currentThread();
        }
        
        private void interrupt()
        {
            thread.interrupt();
        }
    }

    /**
     * Constructor
     */
    public ThreadQueue()
    {
        waiters = new LinkedList();
        spares = new LinkedList();
        shutdown = false;
    }
    
    /**
     * Gets an object from the queue
     *
     * @return the next object in the queue or <code>null</code>
     * if the queue is empty.
     */
    public Object getSpareObject()
    {
        synchronized (spares)
        {
            if (!spares.isEmpty())
                return spares.removeFirst();
            else
                return null;
        }
    }

    /**
     * Removes the first occurance of the specified element from this Queue if
     * it is present. Returns <tt>true</tt> if this list contained the
     * specified element (or equivalantly, if this list changed as a
     * result of the call).
     *
     * @param obj element to be removed from this List, if present.
     * @return <tt>true</tt> if the Object was removed from the queue,
     * <tt>false</tt> if the Object was not in the queue.
     */
    public boolean removeObject(Object obj)
    {
        synchronized (spares)
        {
            return spares.remove(obj);
        }
    }

    /**
     * Gets an object from the queue
     *
     * @return the next object in the queue, or <code>null</code> on timeout
     * @throws InterruptedException if the queue is shut down or the thread is interrupted
     */
    public Object getObject(int timeout) throws InterruptedException
    {
        QueueEntry waiter = new QueueEntry();
        // Holding the waiter's monitor before it is listed means addObject's notify blocks until
        // this thread is inside wait(), so the wake-up cannot be lost.
        synchronized (waiter)
        {
            synchronized (waiters)
            {
                // Once shutdown is set, new callers fail at once instead of waiting.
                if (shutdown)
                    throw new InterruptedException("Pool closed");
                Object obj = getSpareObject();
                if (obj != null)
                    return obj;
                waiters.addLast(waiter);
            }
            
            try
            {
                // A timeout of 0 waits with no time limit.
                waiter.wait(timeout);
            }
            finally
            {
                synchronized (waiters)
                {
                    // A null object means timeout or interrupt. The entry is removed so addObject
                    // cannot hand an object to a thread that has stopped waiting. A null passed to
                    // addObject also comes back as null.
                    if (waiter.object == null)
                        waiters.remove(waiter);
                }
            }
            return waiter.object;
        }
    }
    
    /**
     * Adds an object to the pool
     */
    public void addObject(Object object)
    {
        QueueEntry waiter = null;
        synchronized (waiters)
        {
            // An object goes straight to the longest-waiting thread. With no waiters it is kept as
            // a spare for getObject or getSpareObject.
            if (waiters.isEmpty())
            {
                synchronized (spares)
                {
                    spares.addLast(object);
                }
            }
            else
            {
                waiter = (QueueEntry)
                    waiters.removeFirst();
                // Set before notify so the waiter reads it once it regains its own monitor.
                waiter.object = object;
            }
        }
        // Notified after the waiters lock is released, because getObject holds its waiter's
        // monitor when it takes the waiters lock.
        if (waiter != null)
        {
            synchronized (waiter)
            {
                waiter.notify();
            }
        }
    }
    
    /**
     * Gets the waiters count
     */
    public int getWaitCount()
    {
        return waiters.size();
    }
    
    /**
     * Gets the spares count
     */
    public int getSpareCount()
    {
        return spares.size();
    }

    /**
     * Shuts down this pool and interrupts all waiting threads.
     */
    public void shutdown()
    {
        shutdown = true;
        synchronized(waiters)
        {
            // Each listed thread's wait() then throws InterruptedException.
            while (!waiters.isEmpty())
            {
                ((QueueEntry)waiters.removeFirst()).interrupt();
            }
        }
    }

}
