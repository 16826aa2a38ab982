package com.lormelia.pie.stubs;

import com.lormelia.pie.core.ApiConstructedResponse;
import com.lormelia.pie.core.ApiParsedCommand;
import com.lormelia.pie.util.ApiParseException;
import com.lormelia.pie.util.ApiParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

/**
 * STAND-IN, not the real program manager. The outside program manager that attaches to the PIE
 * server is a host program we don't have; this plain replacement speaks its line protocol so the
 * server's attach, service and call paths can run. It attaches as dataset NAME with two made-up
 * programs, test-service1 (API test-service1a: IN text, OUT upper and length) and test-service2
 * (API test-service2a: IN a and b, OUT sum), opens a program connection for each launch-service,
 * exits on terminate and attaches again when the server closes the control connection without one.
 *
 * Usage: ProgramManagerStandIn [host [port [dataset [version]]]], defaults localhost 7000 pie2 1.0.
 */
public class ProgramManagerStandIn implements Runnable {

    /** Each program with its one API. */
    private static final String[][] PROGRAMS = { { "test-service1", "test-service1a" },
            { "test-service2", "test-service2a" } };

    /** Parameters of each API: name, type, dir and pic. */
    private static final Map API_PARAMS = new HashMap();
    static {
        API_PARAMS.put("test-service1a", new String[][] { { "text", "string", "IN", "X(80)" },
                { "upper", "string", "OUT", "X(80)" }, { "length", "numeric", "OUT", "9(5)" } });
        API_PARAMS.put("test-service2a", new String[][] { { "a", "numeric", "IN", "S9(9)" },
                { "b", "numeric", "IN", "S9(9)" }, { "sum", "numeric", "OUT", "S9(10)" } });
    }

    private String host;
    private int port;
    private String dataset;
    private String version;
    private volatile boolean terminated = false;

    public ProgramManagerStandIn(String host, int port, String dataset, String version) {
        this.host = host;
        this.port = port;
        this.dataset = dataset;
        this.version = version;
    }

    public static void main(String[] args) {
        new ProgramManagerStandIn(args.length > 0 ? args[0] : "localhost",
                args.length > 1 ? Integer.parseInt(args[1]) : 7000,
                args.length > 2 ? args[2] : "pie2",
                args.length > 3 ? args[3] : "1.0").run();
    }

    /**
     * Keeps a control connection attached until the server sends terminate. A connection that
     * fails or is closed by the server is opened again after a second.
     */
    public void run() {
        while (!terminated) {
            try {
                Socket socket = new Socket(host, port);
                try {
                    log("control connection open to " + host + ":" + port);
                    terminated = serve(socket, null);
                } finally {
                    socket.close();
                }
            } catch (IOException e) {
                log("control connection failed: " + e);
            }
            if (!terminated) {
                log("attaching again");
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
        log("terminated");
    }

    public boolean isTerminated() {
        return terminated;
    }

    /**
     * Answers one connection line by line: the control connection when program is null, else a
     * program connection. Returns true when the server sent terminate, false when it closed the
     * connection.
     */
    private boolean serve(Socket socket, String program) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
        Writer out = new OutputStreamWriter(socket.getOutputStream());
        String line;
        while ((line = in.readLine()) != null) {
            if (line.startsWith("terminate")) {
                // 1.0 sends a bare line; 1.1 sends a request and reads a status line.
                if (!line.trim().equals("terminate")) {
                    writeLine(out, "status=0");
                }
                return true;
            }
            ApiConstructedResponse response;
            try {
                ApiParsedCommand command = new ApiParsedCommand(line, ApiParser.QUOTE);
                response = answer(command.getCommand(), command.getParameters(), program);
                writeLine(out, response.getResponseLine(ApiParser.QUOTE));
                if (program != null && command.getCommand().startsWith("call ")) {
                    writeLine(out, "ready");
                }
            } catch (ApiParseException e) {
                writeLine(out, "status=-1,message=\"Unreadable command\"");
            }
        }
        return false;
    }

    private ApiConstructedResponse answer(String command, Map params, String program) {
        Map output = new HashMap();
        if ("who".equals(command)) {
            output.put("version", version);
            output.put("name", dataset);
            if (program == null) {
                output.put("type", "attach");
                output.put("host", host);
                output.put("lic-con", "2");
                output.put("max-con", "4");
                for (int i = 0; i < PROGRAMS.length; i++) {
                    output.put("program[" + i + "]", PROGRAMS[i][0]);
                    output.put("min[" + i + "]", "1");
                    output.put("max[" + i + "]", "2");
                }
            } else {
                output.put("type", "service");
                output.put("program", program);
            }
        } else if ("ping".equals(command) || "check-compatible".equals(command)) {
            return new ApiConstructedResponse(0, null);
        } else if (program == null && "api-list".equals(command)) {
            for (int i = 0; i < PROGRAMS.length; i++) {
                if (PROGRAMS[i][0].equals(params.get("program"))) {
                    output.put("api[0]", PROGRAMS[i][1]);
                }
            }
        } else if (program == null && "api-params".equals(command)) {
            String[][] apiParams = (String[][]) API_PARAMS.get(params.get("api"));
            if (apiParams == null) {
                return new ApiConstructedResponse(-1, "Unknown api");
            }
            for (int i = 0; i < apiParams.length; i++) {
                output.put("param[" + i + "]", apiParams[i][0]);
                output.put("type[" + i + "]", apiParams[i][1]);
                output.put("dir[" + i + "]", apiParams[i][2]);
                output.put("pic[" + i + "]", apiParams[i][3]);
                output.put("occurs[" + i + "]", "1");
            }
        } else if (program == null && "launch-service".equals(command)) {
            launch((String) params.get("program"));
            return new ApiConstructedResponse(0, null);
        } else if (program != null && command.startsWith("call ")) {
            return call(command.substring(5).trim(), params);
        } else {
            return new ApiConstructedResponse(-1, "Unknown command");
        }
        return new ApiConstructedResponse(output);
    }

    /**
     * Outputs computed from the inputs; a missing input gives status 1 and a message.
     */
    private ApiConstructedResponse call(String api, Map params) {
        Map output = new HashMap();
        if ("test-service1a".equals(api)) {
            String text = (String) params.get("text");
            if (text == null) {
                return new ApiConstructedResponse(1, "Missing input: text");
            }
            output.put("upper", text.toUpperCase());
            output.put("length", String.valueOf(text.length()));
        } else if ("test-service2a".equals(api)) {
            String a = (String) params.get("a");
            String b = (String) params.get("b");
            if (a == null || b == null) {
                return new ApiConstructedResponse(1, "Missing input: " + (a == null ? "a" : "b"));
            }
            try {
                output.put("sum", String.valueOf(Long.parseLong(a.trim()) + Long.parseLong(b.trim())));
            } catch (NumberFormatException e) {
                return new ApiConstructedResponse(2, "Not a number: " + e.getMessage());
            }
        } else {
            return new ApiConstructedResponse(-1, "Unknown api");
        }
        return new ApiConstructedResponse(output);
    }

    /**
     * Opens a program connection back to the server on its own thread.
     */
    private void launch(final String program) {
        Thread thread = new Thread("program " + program) {
            public void run() {
                try {
                    Socket socket = new Socket(host, port);
                    try {
                        log("program connection open for " + program);
                        serve(socket, program);
                    } finally {
                        socket.close();
                    }
                    log("program connection closed for " + program);
                } catch (IOException e) {
                    log("program connection for " + program + " failed: " + e);
                }
            }
        };
        thread.setDaemon(true);
        thread.start();
    }

    private static void writeLine(Writer out, String line) throws IOException {
        out.write(line);
        out.write('\n');
        out.flush();
    }

    private static void log(String message) {
        System.out.println("stand-in: " + message);
    }
}
