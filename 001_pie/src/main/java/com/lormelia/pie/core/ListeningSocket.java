/*
 * Serves a line-based command protocol on a BufferedSocket. process reads one line at a time,
 * getResponse parses it and dispatches it to the first registered handler whose handles accepts
 * it, and the formatted response is written back as one line. run drives process until the peer
 * closes, a "terminate" line arrives or isAlive turns false, and then closes the socket.
 * Subclasses add handlers in their constructors and may override isAlive and getApiParser.
 */
package com.lormelia.pie.core;

import com.lormelia.pie.core.sockets.BufferedSocket;
import com.lormelia.pie.util.ApiParseException;
import com.lormelia.pie.util.ApiParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

public abstract class ListeningSocket implements Runnable {
    public interface CommandHandler {
        public boolean handles(ApiCommand command);

        public ApiConstructedResponse getResponse(ApiCommand command)
                throws PieException, IOException;
    }

    protected Logger logger = Logger.getLogger(getClass());

    private BufferedSocket socket;

    /**
     * Order matters: handlers are tried in insertion order and the first match wins.
     */
    private List commandHandlers = new ArrayList();

    public ListeningSocket(BufferedSocket socket) throws IOException {
        this.socket = socket;
    }

    protected void addCommandHandler(CommandHandler commandHandler) {
        commandHandlers.add(commandHandler);
    }

    public ApiConstructedResponse getResponse(String input)
            throws IOException {
        try {
            // A PieException from parsing or from a handler becomes a status -1 reply with its
            // message, so the connection stays open.
            ApiCommand command = new ApiParsedCommand(input, getApiParser());
            Iterator iter = commandHandlers.iterator();
            while (iter.hasNext()) {
                CommandHandler commandHandler = (CommandHandler) iter.next();
                if (commandHandler.handles(command))
                    return commandHandler.getResponse(command);
            }
            logger.error("Unknown Command : " + input);
            // Reached only when no handler accepted the command.
            return new ApiConstructedResponse(-1, "Unknown command");
        } catch (PieException e1) {
            logger.debug("error executing call", e1);
            return new ApiConstructedResponse(-1, e1.getMessage());
        }
    }

    protected boolean isAlive() {
        return true;
    }

    /**
     * RuntimeExceptions are logged and rethrown, IOExceptions are logged and swallowed, and the
     * socket is closed in every case.
     */
    public void run() {
        try {
            try {
                logger.debug("Listening for input");
                process(socket);
                logger.debug("Normal shutdown");
            } catch (RuntimeException e) {
                logger.error("Unexpected exception", e);
                throw e;
            } catch (IOException e) {
                logger.error("Error in server socket", e);
            }
        } finally {
            logger.debug("Closing socket");
            try {
                socket.close();
            } catch (IOException e) {
                logger.error("unable to close socket", e);
            }
        }
    }

    protected void process(BufferedSocket socket) throws IOException {
        while (isAlive()) {
            String input = socket.readLine(logger);
            if (input == null) {
                logger.warn("socket closed prematurely");
                break;
            } else if (input.startsWith("terminate")) {
                logger.debug("Connection terminated");
                break;
            } else {
                String response;
                try {
                    response = getResponse(input).getResponseLine(
                            getApiParser());
                } catch (ApiParseException e) {
                    logger.error(e.getMessage());
                    // Fallback line sent when the response cannot be formatted, so the client
                    // still gets one reply per command.
                    response = "status=-1,message=\"Invalid Response from API\"";
                }
                socket.writeLine(response, logger);
            }
        }
    }

    protected ApiParser getApiParser() {
        // The same parser is used both to read commands and to write responses.
        return ApiParser.QUOTE;
    }
}
