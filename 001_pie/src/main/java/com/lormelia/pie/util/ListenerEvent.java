package com.lormelia.pie.util;

/**
 * This interface is used by the {@link ListenerPool} to fire an event to
 * a list of registered <code>WeakReference</code>s to listeners. The listeners
 * are <em>weak</em> to ensure that they don't cause a memory leak. The method
 * <code>informListener()</code> is where the <code>Listener</code> should be
 * notified.
 */
public interface ListenerEvent
{
    /**
     * Runs on the pool's thread once per live listener; an exception thrown here is logged and the
     * other listeners are still informed.
     */
    void informListener(Object listener);
}
