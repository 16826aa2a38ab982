/*
 * Contract for a program connection that runs calls, pings, reports broken and ready state, and
 * can block until the remote side is ready.
 */
package com.lormelia.pie.core.sockets;

import com.lormelia.pie.core.ApiResponse;
import com.lormelia.pie.core.PieException;

import java.io.IOException;
import java.util.Map;

public interface ApiProgramSocket {
  ApiResponse executeCall(String api, Map parameters) throws IOException, PieException;
  void terminate();
  boolean ping();
  boolean isBroken();  
  boolean isReady();  
  void waitTillReady();  
}
