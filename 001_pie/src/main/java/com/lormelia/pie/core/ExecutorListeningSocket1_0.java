/*
 * Adds the command set of a line-based protocol that exposes an ApiCallFactory over a socket:
 * "ping", "api-params", "api-list" and "call <name>". CallFactoryCommandHandler fetches the
 * factory from the subclass's getApiCallFactory for each command and answers status -1 "Connection
 * Down" when it is absent or disconnected. SimpleCallFactoryCommandHandler adds matching on an
 * exact command name and passes only the parameter map on. ListeningSocket tries the handlers in
 * the order they are added here and uses the first that accepts.
 */
package com.lormelia.pie.core;

import com.lormelia.pie.app.ApiCallFactory;
import com.lormelia.pie.core.sockets.BufferedSocket;
import com.lormelia.pie.util.ApiParseException;

import java.io.IOException;
import java.rmi.RemoteException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public abstract class ExecutorListeningSocket1_0 extends ListeningSocket
        implements Runnable {

    public abstract class CallFactoryCommandHandler implements
            CommandHandler {

        public abstract boolean handles(ApiCommand command);

        /**
         * Final so that every handler goes through the connection check, including ping.
         */
        public final ApiConstructedResponse getResponse(ApiCommand command)
                throws IOException, PieException {
            ApiCallFactory callFactory = getApiCallFactory();
            if (callFactory == null || !callFactory.isConnected()) {
                return new ApiConstructedResponse(-1, "Connection Down");
            } else {
                return getResponse(callFactory, command);
            }
        }

        protected abstract ApiConstructedResponse getResponse(
                ApiCallFactory callFactory, ApiCommand command)
                throws IOException, PieException;
    }

    public abstract class SimpleCallFactoryCommandHandler extends
            CallFactoryCommandHandler {
        private String commandName;

        public SimpleCallFactoryCommandHandler(String command) {
            commandName = command;
        }

        public boolean handles(ApiCommand command) {
            // Exact, case-sensitive match on the whole command word.
            return commandName.equals(command.getCommand());
        }

        protected final ApiConstructedResponse getResponse(
                ApiCallFactory callFactory, ApiCommand command)
                throws IOException, PieException {
            return getResponse(callFactory, command.getParameters());
        }

        protected abstract ApiConstructedResponse getResponse(
                ApiCallFactory callFactory, Map parameters) throws IOException,
                PieException;
    }

    public ExecutorListeningSocket1_0(BufferedSocket socket)
            throws IOException {
        super(socket);
        addCommandHandler(new SimpleCallFactoryCommandHandler("ping") {
            public ApiConstructedResponse getResponse(
                    ApiCallFactory callFactory, Map parameters) {
                // Status 0 with no message; a ping only reaches here while the factory is
                // connected.
                return new ApiConstructedResponse(0, null);
            }
        });
        addCommandHandler(new SimpleCallFactoryCommandHandler("api-params") {
            public ApiConstructedResponse getResponse(
                    ApiCallFactory callFactory, Map parameters)
                    throws ApiParseException, RemoteException {
                String apiName = (String) parameters.get("api");
                ApiInfo info = null;
                // Linear search over the factory's API list; the first entry with a matching name
                // is used.
                ApiInfo[] infoArray = callFactory.getApiInfoArray();
                for (int i = 0; i < infoArray.length; i++) {
                    if (infoArray[i].getName().equals(apiName)) {
                        info = infoArray[i];
                        break;
                    }
                }
                if (info == null) {
                    return new ApiConstructedResponse(-1,
                            "Unknown api");
                } else {
                    Map output = new HashMap();
                    output.put("service", info.getServiceName());
                    // Inputs and outputs share one running counter, so with two inputs and one
                    // output the keys are param[0] and param[1] marked IN, then param[2] marked
                    // OUT.
                    ApiInfo.ApiParameter params[][] = new ApiInfo.ApiParameter[][] {
                            info.getInputs(), info.getOutputs() };
                    String dir[] = new String[] { "IN", "OUT" };
                    int count = 0;
                    for (int i = 0; i < params.length; i++) {
                        for (int j = 0; j < params[i].length; j++, count++) {
                            output.put("param[" + count + "]",
                                    params[i][j].getName());
                            output.put("type[" + count + "]",
                                    params[i][j].getType());
                            output.put("dir[" + count + "]", dir[i]);
                            output.put("pic[" + count + "]",
                                    params[i][j].getPic());
                            // An occurs[n] key is written only when the parameter has a count, so
                            // readers must allow it to be absent for some n.
                            Integer occurs = params[i][j].getOccurs();
                            if (occurs != null) {
                                output.put("occurs[" + count + "]",
                                        occurs.toString());
                            }
                        }
                    }

                    return new ApiConstructedResponse(output);
                }
            }
        });
        addCommandHandler(new SimpleCallFactoryCommandHandler("api-list") {
            public ApiConstructedResponse getResponse(
                    ApiCallFactory callFactory, Map parameters)
                    throws RemoteException, ApiParseException {
                StringBuffer buff = new StringBuffer();
                // Joins names with commas, e.g. three APIs give "a,b,c"; with no APIs the value is
                // an empty string.
                ApiInfo[] info = getApiCallFactory().getApiInfoArray();
                for (int i = 0; i < info.length; i++) {
                    if (i > 0)
                        buff.append(',');
                    buff.append(info[i].getName());
                }
                return new ApiConstructedResponse(Collections
                        .singletonMap("apis", buff.toString()));
            }
        });
        addCommandHandler(new CallFactoryCommandHandler() {
            public boolean handles(ApiCommand command) {
                // The trailing space in the prefix means a bare "call" is not handled and falls
                // through to "Unknown command".
                return (command.getCommand().startsWith("call "));
            }

            public ApiConstructedResponse getResponse(
                    ApiCallFactory callFactory, ApiCommand command)
                    throws RemoteException, PieException, IOException {
                // substring(5) drops "call ", and trim removes extra spaces, so "call  foo " runs
                // "foo".
                String apiName = command.getCommand().substring(5).trim();
                // A PieException from the call, such as "Unknown Api" or "not running", reaches
                // ListeningSocket.getResponse and becomes a status -1 reply with its message.
                ApiResponse apiResponse = getApiCallFactory().execute(apiName,
                        command.getParameters());
                return new ApiConstructedResponse(apiResponse);
            }
        });
    }

    /**
     * Called for every command, so implementations may return a different factory or null over the
     * connection's life.
     */
    protected abstract ApiCallFactory getApiCallFactory()
            throws RemoteException;
}
