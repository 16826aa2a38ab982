/*
 * Contract for a manager connection that runs named commands, answers pings, reports whether it
 * broke, and closes with or without sending terminate.
 */
package com.lormelia.pie.core.sockets;

import com.lormelia.pie.core.ApiResponse;
import com.lormelia.pie.core.PieException;

import java.io.IOException;
import java.util.Map;

public interface ApiManagerSocket {
  
  ApiResponse executeCommand(String command, Map parameters) throws IOException, PieException;
  void terminate();
  void closeWithoutTerminate();
  boolean ping();
  boolean isBroken();
  
}
