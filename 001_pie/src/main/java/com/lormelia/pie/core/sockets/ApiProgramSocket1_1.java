/*
 * Variant of the 1.0 program connection whose terminate reads a parsed reply through execute,
 * ignoring any PieException or IOException, and then closes the socket.
 */
package com.lormelia.pie.core.sockets;

import com.lormelia.pie.core.ApiConstructedCommand;
import com.lormelia.pie.core.PieException;
import com.lormelia.pie.util.ApiParser;

import java.io.IOException;

public class ApiProgramSocket1_1 extends ApiProgramSocket1_0 {
  public ApiProgramSocket1_1(BufferedSocket socket) throws IOException {
    super(socket);
  }
  
  public void terminate() {
    logger.info("terminating " + socket);
    // Marked broken first, so the socket counts as unusable whatever the terminate exchange does.
    broken = true;
    try {
      ApiConstructedCommand terminateCommand = new ApiConstructedCommand("terminate", null);
      socket.execute(terminateCommand, ApiParser.QUOTE, logger);
    } catch (PieException pe) {
    } catch (IOException ioe) {
    }
    try {
      socket.close();
    } catch (IOException ioe) {
      logger.warn("Exception closing socket", ioe);
    }
  }
}
