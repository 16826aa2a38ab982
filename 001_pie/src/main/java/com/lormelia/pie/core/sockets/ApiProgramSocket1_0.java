/*
 * Program connection over a BufferedSocket. executeCall sends "call <api>" with its parameters,
 * parses the reply, then reads one extra line that says whether the remote side is ready for the
 * next call. broken is cleared only when an exchange completes, as in the manager socket. ready is
 * set from that extra line, or later by waitTillReady.
 */
package com.lormelia.pie.core.sockets;

import com.lormelia.pie.core.ApiConstructedCommand;
import com.lormelia.pie.core.ApiResponse;
import com.lormelia.pie.core.PieException;
import com.lormelia.pie.util.ApiParser;

import java.io.IOException;
import java.util.Map;

import org.apache.log4j.Logger;

public class ApiProgramSocket1_0 implements ApiProgramSocket {
  
  protected static Logger logger = Logger.getLogger(ApiProgramSocket.class);
  
  protected BufferedSocket socket;
  protected boolean broken = false;
  
  /**
   * True until a call's trailing line is anything other than "ready".
   */
  protected boolean ready = true;
  
  private static final String READY_STRING = "ready";
  
  public ApiProgramSocket1_0(BufferedSocket socket) throws IOException {
    this.socket = socket;
    broken = false;
  }
  
  public boolean ping() {
    boolean newBroken = true;
    try {
      ApiResponse response = socket.execute(
        new ApiConstructedCommand("ping", null), ApiParser.QUOTE, null);
      if (response.getErrorCode() == 0) {
        newBroken = false;
      }    
    } catch (PieException ae) {
    } catch (IOException ae) {
      // handle below
    } finally {
			broken = newBroken;
    }
    return !newBroken;
  }
  
  public ApiResponse executeCall(String api, Map parameters) throws IOException, PieException {
    boolean newBroken = true;
    try {
      ApiResponse response = socket.execute(
			  new ApiConstructedCommand("call " + api, parameters), ApiParser.QUOTE, logger);
            // ready handling
      String checkReady = socket.readLine(null);
      logger.debug(checkReady);
      // Exactly "ready" sets ready; any other line, including null at end of stream, clears it.
      if (READY_STRING.equals(checkReady)) {
        ready = true;
      } else {
        ready = false;
      }
      newBroken = false;
      return response;
    } finally {
      broken = newBroken;
    }
  }
  
  public void terminate() {
    logger.info("terminating " + socket);
    broken = true;
    try {
      socket.writeLine("terminate", null);
    } catch (IOException ae) {
    }// best effort: a failed terminate is ignored
    try {
      socket.close();
    } catch (IOException ioe) {
      logger.warn("Exception closing socket", ioe);
    }
  }
  
  public synchronized boolean isBroken() {
    return broken;
  }
  
  public boolean isReady() {
    return ready;
  }
  
  public void waitTillReady() {
	// Does nothing when already broken or ready; otherwise blocks on one line read. A line other
	// than "ready" keeps ready false, so a caller may have to wait again, and an IOException marks
	// the socket broken.
	if(!broken && !ready) {
      boolean newBroken = true;
      try {
        String checkReady = socket.readLine(null);
        ready = READY_STRING.equals(checkReady); // may not be ready
        newBroken = false;
      } catch (IOException ioe) {
        logger.error("Exception while waiting on ready", ioe);
      } finally {
        broken = newBroken;
      }
	}
  }
}
