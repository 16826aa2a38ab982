/*
 * Gathers per-service socket statistics from two sources. ServiceListener callbacks map each
 * socket lifecycle event to a shared EntryFunction applied to that service's PortDataImpl. Call
 * listener callbacks time how long each call waits between being queued and being started. Entries
 * are keyed by service name, created on demand or by populate, and snapShot returns clones. Lookup
 * runs under the map lock and each update under the entry's lock.
 */
package com.lormelia.pie.diagnostics;

import com.lormelia.pie.app.ApiCall;
import com.lormelia.pie.core.ApiInfo;
import com.lormelia.pie.core.ApiResponse;
import com.lormelia.pie.core.AttachControllerImpl;
import com.lormelia.pie.core.Service;
import com.lormelia.pie.core.ServiceListener;
import com.lormelia.pie.core.sockets.ApiProgramSocket;
import com.lormelia.pie.listener.ApiCallListener;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

public class PortDataCollector
  implements ServiceListener, ApiCallListener, DiagnosticDataCollector {

  private static final Logger logger = Logger.getLogger(PortDataCollector.class);
  
  /**
   * Stateless functions shared by all events of one kind. Their toString starts with
   * "EntryFunction{", which withEntry checks before tracing; the per-call wait function keeps the
   * default toString and is not traced.
   */
  private static final EntryFunction READY = new EntryFunction() {
    public void execute(PortDataImpl entry) {
      entry.ready();
    }
    public String toString() { 
      return "EntryFunction{Ready}"; 
    }
  };
  
  private static final EntryFunction RELEASED = new EntryFunction() {
    public void execute(PortDataImpl entry) {
      entry.released();
    }
    public String toString() { 
      return "EntryFunction{Released}"; 
    }
  };
  private static final EntryFunction ACQUIRED = new EntryFunction() {
    public void execute(PortDataImpl entry) {
      entry.acquired();
    }
    public String toString() { 
      return "EntryFunction{Acquired}"; 
    }
  };
  private static final EntryFunction CREATED = new EntryFunction() {
    public void execute(PortDataImpl entry) {
      entry.created();
    }
    public String toString() { 
      return "EntryFunction{Created}"; 
    }
  };
  private static final EntryFunction CLOSED = new EntryFunction() {
    public void execute(PortDataImpl entry) {
      entry.closed();
    }
    public String toString() { 
      return "EntryFunction{Closed}"; 
    }
  };
  private static final EntryFunction REQUESTED = new EntryFunction() {
    public void execute(PortDataImpl entry) {
      entry.requested();
    }
    public String toString() { 
      return "EntryFunction{Requested}"; 
    }
  };
  private static final EntryFunction WAIT_TIMEOUT = new EntryFunction() {
    public void execute(PortDataImpl entry) {
      entry.waitTimeout();
    }
    public String toString() { 
      return "EntryFunction{Timeout}"; 
    }
  };
  
  /**
   * Call to the time it was queued, guarded by synchronizing on the map; the entry is removed when
   * the call starts, completes or fails.
   */
  private Map runningCalls;
  private Map data;
  
  public PortDataCollector() {
    runningCalls = new HashMap();
    data = new HashMap();
  }
  
  public void onEmpty(Service port) {
  }
  
  /**
   * Looks up or creates the entry under the map lock, then applies function under the entry lock;
   * a null function only creates the entry. The debug lines trace a named event through both lock
   * phases.
   */
  private void withEntry(String portName, EntryFunction function) {
    if(logger.isDebugEnabled() && function != null
         && function.toString().startsWith("EntryFunction{")) {
      logger.debug(portName + "\t" + function);
    }
      PortDataImpl entry = null;
      synchronized (data) {
        entry = (PortDataImpl) data.get(portName);
        if (entry == null) {
          if (logger.isDebugEnabled()) {
            logger.debug("Creating Entry " + portName);
          }
          entry = new PortDataImpl(portName);
          data.put(portName, entry);
        }
      }
    if(logger.isDebugEnabled() && function != null
         && function.toString().startsWith("EntryFunction{")) {
    logger.debug("end sync1");
    }
      if (function != null) {
        synchronized (entry) {
          function.execute(entry);
        }
      }
    if(logger.isDebugEnabled() && function != null
         && function.toString().startsWith("EntryFunction{")) {
    logger.debug("end sync2");
    }
  }

  public void onSocketReleased(Service port, ApiProgramSocket socket) {
    withEntry(port.getName(), RELEASED);
  }
  
  public void onSocketReady(Service port, ApiProgramSocket socket) {
    withEntry(port.getName(), READY);
  }

  public void onSocketAcquired(Service port, ApiProgramSocket socket) {
    withEntry(port.getName(), ACQUIRED);
  }

  public void onSocketClosed(Service port, ApiProgramSocket socket) {
    withEntry(port.getName(), CLOSED);
  }

  public void onSocketAssigned(Service port, ApiProgramSocket socket) {
    withEntry(port.getName(), CREATED);
  }

  public void onSocketRequested(Service port) {
    withEntry(port.getName(), REQUESTED);
  }
  public void onWaitTimeout(Service port) {
    withEntry(port.getName(), WAIT_TIMEOUT); 	 
  }  

  /**
   * Completion and failure only discard any queue time left for the call; neither records port
   * data.
   */
  public void onCallCompleted(ApiCall call, ApiResponse response) {
    synchronized (runningCalls) {
      runningCalls.remove(call);
    }
  }

  public void onCallQueued(ApiCall call, Service port) {
    synchronized (runningCalls) {
      runningCalls.put(call, new Long(System.currentTimeMillis()));
    }
  }

  /**
   * Wait equals now minus queue time: a call queued at 1000 ms and started at 1250 ms records 250
   * ms. The clock is read while the entry lock is held, so any lock wait adds to it.
   */
  public void onCallStarted(ApiCall call, Service port, ApiProgramSocket socket) {
    final Long startTime;
    synchronized (runningCalls) {
      startTime = (Long) runningCalls.remove(call);
    }
    withEntry(port.getName(), new EntryFunction() {
      public void execute(PortDataImpl entry) {
        entry.recordWait(System.currentTimeMillis() - startTime);
      }
    });
  }

  public void onCallFailed(ApiCall call) {
    synchronized (runningCalls) {
      runningCalls.remove(call);
    }
  }

  public DiagnosticData[] snapShot() {    
    PortData[] portData;
    synchronized(data) {
      portData = new PortData[data.size()];
      int i = 0;
      for(Iterator iter = data.values().iterator(); iter.hasNext();i++) {
        portData[i] = (PortData)((PortDataImpl)iter.next()).clone();
      }
    }
    return portData;
  }

  /**
   * Pre-creates one entry per service named in the controller's API info; APIs sharing a service
   * map to one entry.
   */
  public void populate(AttachControllerImpl controller) {
    ApiInfo[] infoArray = controller.getApiInfoArray();
    for (int i = 0; i < infoArray.length; i++) {
      withEntry(infoArray[i].getServiceName(), null);
    }
    
  }
  
  /**
   * Calls clear on each entry in place under the map lock; no entry is removed from the map.
   */
  public void clear() {
    synchronized (data) {
      for (Iterator iter = data.values().iterator(); iter.hasNext();) {
        ((PortDataImpl)iter.next()).clear();
      }
    }
  }
  

  private interface EntryFunction {
    void execute(PortDataImpl entry);
  }
}
