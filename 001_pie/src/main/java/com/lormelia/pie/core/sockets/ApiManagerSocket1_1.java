/*
 * Variant of the 1.0 manager connection whose terminate goes through execute, so it reads and
 * parses a reply before closing.
 */
package com.lormelia.pie.core.sockets;

import com.lormelia.pie.core.ApiConstructedCommand;
import com.lormelia.pie.core.PieException;
import com.lormelia.pie.util.ApiParser;

import java.io.IOException;

public class ApiManagerSocket1_1 extends ApiManagerSocket1_0 {
  public ApiManagerSocket1_1(BufferedSocket socket) {
    super(socket);
  }
  
  public void terminate() {
    logger.info("terminating " + socket);
    broken = true;
    try {
      ApiConstructedCommand terminateCommand = new ApiConstructedCommand("terminate", null);
      // Failures of the terminate exchange are only logged; the socket is closed afterwards either
      // way.
      socket.execute(terminateCommand, ApiParser.QUOTE, logger);
    } catch (PieException pe) {
      logger.warn("Error while terminating socket", pe);
    } catch (IOException ioe) {
      logger.warn("Error while terminating socket", ioe);
    }
    try {
      socket.close();
    } catch (IOException ioe) {
      logger.warn("Exception closing socket", ioe);
    }
  }
}
