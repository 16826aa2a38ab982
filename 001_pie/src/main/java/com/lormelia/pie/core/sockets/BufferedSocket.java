/*
 * Line-oriented wrapper around a TCP Socket. writeLine appends a newline and flushes. readLine
 * returns the next line. execute pairs one written command line with the next line read, parsed
 * into an ApiParsedResponse. Nothing matches replies to requests, so the reply taken is simply
 * whatever line arrives next.
 */
package com.lormelia.pie.core.sockets;

import com.lormelia.pie.core.ApiConstructedCommand;
import com.lormelia.pie.core.ApiParsedResponse;
import com.lormelia.pie.core.ApiResponse;
import com.lormelia.pie.core.PieException;
import com.lormelia.pie.util.ApiParser;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;

import org.apache.log4j.Logger;

public class BufferedSocket {
  
  private Socket socket;
  private BufferedWriter out;
  private BufferedReader in;
  
  public BufferedSocket(Socket socket) throws IOException {
    // Nagle's algorithm is turned off so each flushed short line is sent at once instead of being
    // held for coalescing.
    socket.setTcpNoDelay(true);
    this.socket = socket;
    // Both streams use the platform default charset, so both ends must agree on it.
    out = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));
    in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
  }
  
  public void writeLine(String line, Logger logger) throws IOException {
    if (logger != null) {
      logger.debug(line);
    }
    out.write(line);
    out.write('\n');
    out.flush();
  }
  
  public String readLine(Logger logger) throws IOException {
    String line = in.readLine();
    if( logger != null ) {
      logger.debug(line);
    }
    return line;
  }

  public ApiResponse execute(ApiConstructedCommand command,
                             ApiParser parser, Logger logger) throws IOException, PieException { 
    writeLine(command.getCommandLine(parser), logger);
    return new ApiParsedResponse(readLine(logger), parser);
  }

  public void close() throws IOException {
    socket.close();
  }
}
