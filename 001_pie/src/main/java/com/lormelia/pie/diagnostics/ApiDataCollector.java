/*
 * Gathers per-API timing statistics from call listener events. onCallStarted records a start time
 * per call; onCallCompleted removes it and adds the elapsed milliseconds to the entry named after
 * the call; onCallFailed only drops the start time. Entries are created on first use or up front
 * by populate, and snapShot returns clones. The map lock is held only to find or create an entry,
 * and updates lock the entry itself.
 */
package com.lormelia.pie.diagnostics;

import com.lormelia.pie.app.ApiCall;
import com.lormelia.pie.core.ApiInfo;
import com.lormelia.pie.core.ApiParsedResponse;
import com.lormelia.pie.core.ApiResponse;
import com.lormelia.pie.core.AttachControllerImpl;
import com.lormelia.pie.core.Service;
import com.lormelia.pie.core.sockets.ApiProgramSocket;
import com.lormelia.pie.listener.ApiCallListener;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

public class ApiDataCollector implements ApiCallListener, DiagnosticDataCollector {
  
  private static final Logger logger = Logger.getLogger(ApiDataCollector.class);
  
  // Shared by the call factories this collector listens to, each with its own listener thread.
  private Map startTimes = Collections.synchronizedMap(new HashMap());
  /**
   * API name to ApiDataImpl, guarded by synchronizing on the map itself.
   */
  private Map data = new HashMap();
  
  public ApiDataCollector() {
  }
  
  /**
   * Finds or creates the entry under the map lock, then runs function under that entry's own lock,
   * so updates to different APIs do not block each other. A null function only ensures the entry
   * exists.
   */
  private void withEntry(String name, EntryFunction function) {
    ApiDataImpl entry = null;
    synchronized (data) {
      entry = (ApiDataImpl) data.get(name);
      if (entry == null) {
        if (logger.isDebugEnabled()) {
          logger.debug("Creating Entry " + name);
        }
        entry = new ApiDataImpl(name);
        data.put(name, entry);
      }
    }
    if (function != null) {
      synchronized (entry) {
        function.execute(entry);
      }
    }
  }
  
  public void onCallCompleted(ApiCall call, ApiResponse response) {
    final Long startTime = (Long) startTimes.remove(call);
    if (logger.isDebugEnabled()) {
      int responseLength;
      if (response instanceof ApiParsedResponse) {
        responseLength = ((ApiParsedResponse) response).getRawResponseLine().length();
      } else {
        responseLength = -1;
      }
      logger.debug((System.currentTimeMillis() - startTime.longValue()) + "\t" + responseLength + "\t" + call.getName());
    }
    withEntry(call.getName(), new EntryFunction() {
      public void execute(ApiDataImpl entry) {
        // Elapsed time is read again here, so any wait for the entry lock is included.
        entry.recordExecution(System.currentTimeMillis() - startTime);
      }
    });
  }
  
  //--- Defaults
  //--- No-op hooks that subclasses may override.
  protected void onRowCreated(int number) {
  }
  
  protected void onRowChanged(int number) {
  }
  
  //--- End Defaults
  
  
  public void onCallQueued(ApiCall call, Service port) {
  }
  
  public void onCallStarted(ApiCall call, Service port, ApiProgramSocket socket) {
    startTimes.put(call, new Long(System.currentTimeMillis()));
  }

  public void onCallFailed(ApiCall call) {
    startTimes.remove(call);
  }
  
  public DiagnosticData[] snapShot() {
    ApiData[] apiData;
    synchronized(data) {
      apiData = new ApiData[data.size()];
      int i = 0;
      // Entries are cloned while the map lock is held, so the array matches the map's membership
      // at one moment.
      for(Iterator iter = data.values().iterator(); iter.hasNext();i++) {
        apiData[i] = (ApiData)((ApiDataImpl)iter.next()).clone();
      }
    }
    return apiData;    
  }

  public void populate(AttachControllerImpl controller) {
    ApiInfo[] apiInfo = controller.getApiInfoArray();
    for (int i = 0; i < apiInfo.length; i++) {
      withEntry(apiInfo[i].getName(), null);
    }
  }   
  
  public void clear() {
    synchronized (data) {
      for (Iterator iter = data.values().iterator(); iter.hasNext();) {
        ((ApiDataImpl)iter.next()).clear();
      }
    }
  }

  private interface EntryFunction {
    void execute(ApiDataImpl entry);
  }
}
