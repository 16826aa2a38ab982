/*
 * Wraps a BufferedSocket to send manager commands quoted with ApiParser.QUOTE and to track whether
 * the link is broken. executeCommand and ping leave the socket marked broken unless their exchange
 * completes, so isBroken reflects the last attempt. terminate marks it broken before sending
 * anything and then closes the socket.
 */
package com.lormelia.pie.core.sockets;

import com.lormelia.pie.core.ApiConstructedCommand;
import com.lormelia.pie.core.ApiResponse;
import com.lormelia.pie.core.PieException;
import com.lormelia.pie.util.ApiParser;

import java.io.IOException;
import java.util.Map;

import org.apache.log4j.Logger;

public class ApiManagerSocket1_0 implements ApiManagerSocket {
 
  protected Logger logger = Logger.getLogger(ApiManagerSocket.class);
  protected BufferedSocket socket;
  
  protected boolean broken = false;
  private boolean ready = true;
  
  public ApiManagerSocket1_0(BufferedSocket socket) {
    this.socket = socket;
    broken = false;
  }
  
  public ApiResponse executeCommand(String command, Map parameters)
    throws IOException, PieException {
		// Starts true so that any exception from execute leaves broken set in the finally block;
		// only a returned response clears it.
		boolean newBroken = true;
    try {
      ApiResponse response = socket.execute(
			new ApiConstructedCommand(command, parameters), ApiParser.QUOTE, logger);
			newBroken = false;
			return response;
    } finally {
			broken = newBroken;
		}
  }
  
  public void terminate() {
    logger.info("terminating " + socket);
    // Set before the write, so the socket counts as broken even if sending terminate fails.
    broken = true;
    try {
      socket.writeLine("terminate", null);
    } catch (IOException ae) {
      
    }// best effort: a failed terminate is ignored
    closeWithoutTerminate();
  }
  
  public void closeWithoutTerminate() {
    try {
      socket.close();
    } catch (IOException ioe) {
      logger.warn("Exception closing socket", ioe);
    }
  }
  
  public boolean ping() {
    boolean newBroken = true;
    try {
      ApiResponse response = socket.execute(
        new ApiConstructedCommand("ping", null), ApiParser.QUOTE, null);
      // A reply with a nonzero error code, a PieException or an IOException all leave newBroken
      // true, so ping returns false and broken is set.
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
  public boolean isBroken() {
    return broken;
  }

}
