/*
 * Serves an administrative command protocol on a buffered socket, answering named commands that
 * read or change the datasets, connectors, settings and statistics of a PIEApplication. The
 * constructor registers command handlers with the ListeningSocket base class; each handler reports
 * through handles whether it takes a command, and getResponse builds an ApiConstructedResponse
 * from either a map of string or array values or an error code with a message. Datasets are looked
 * up by name, and connectors by the decimal string of their hashCode, so a client lists connectors
 * first to learn those identifiers. Commands beginning with "call " are forwarded to a dataset's
 * call factory.
 */
package com.lormelia.pie.core;

import com.lormelia.pie.app.ApiCallFactory;
import com.lormelia.pie.app.Config;
import com.lormelia.pie.app.ConnectorConfig;
import com.lormelia.pie.app.DatasetConfig;
import com.lormelia.pie.app.PIEApplication;
import com.lormelia.pie.core.sockets.BufferedSocket;
import com.lormelia.pie.diagnostics.ApiData;
import com.lormelia.pie.diagnostics.PortData;
import com.lormelia.pie.util.ApiParseException;
import com.lormelia.pie.util.ApiParser;
import com.lormelia.pie.util.DoubleQuoteNewLineApiParser;

import java.io.IOException;
import java.rmi.RemoteException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Every handler but one matches exact command names, and the remaining one matches the prefix
 * "call ", which none of those names start with, so no command is claimed by two handlers.
 */
public class AdminListeningSocket1_0 extends ListeningSocket {

	/**
	 * If writing the status line throws IOException, super.process is never reached and no command
	 * on this socket is handled.
	 */
	protected void process (BufferedSocket socket) throws IOException {
		// send an initial status line before handling commands
		socket.writeLine ("status=0", logger);
		super.process (socket);
	}

	/**
	 * Builds a new parser on every call, so no parser state is shared between calls.
	 */
	protected ApiParser getApiParser () {
		return new DoubleQuoteNewLineApiParser ();
	}

	/**
	 * pieApp is final because the anonymous handlers below capture it; all handlers are registered
	 * here, before process can run.
	 */
	public AdminListeningSocket1_0 (final PIEApplication pieApp, BufferedSocket socket) throws IOException {
		super (socket);
		// Serves get-app-setting, set-app-setting and get-app-settings against the application
		// itself, ignoring the request parameters.
		addCommandHandler (new SettingsCommandHandler ("app") {
			protected Config getConfig(Map parameters) {
				return pieApp;
			}
		});
		// Resolves the connector from the "dataset" and "connector" parameters; an unknown
		// connector yields null, which the shared handler answers with "Does not exist", while an
		// unknown dataset throws RemoteException from getDataset.
		addCommandHandler (new SettingsCommandHandler ("connector") {
			protected Config getConfig(Map parameters) throws RemoteException {
				return getConnector (pieApp, parameters);
			}
		});
		// names runs parallel to datasets; an application with no datasets answers with an empty
		// array under "dataset".
		addCommandHandler (new SimpleCommandHandler ("get-datasets") {
			public ApiConstructedResponse getResponse(Map parameters) throws PieException, IOException {
				DatasetConfig[] datasets = pieApp.getDatasets ();
				String[] names = new String[datasets.length];
				for (int i = 0; i < datasets.length; i++) {
					names[i] = datasets[i].getName();
				}
				return new ApiConstructedResponse (Collections.singletonMap ("dataset", names));
			}
		});
		addCommandHandler (new SimpleCommandHandler ("create-dataset") {
			public ApiConstructedResponse getResponse(Map parameters) throws PieException, IOException {
				String name = (String) parameters.get ("dataset");
				DatasetConfig dataset = pieApp.createDataset (name);
				// Echoes the name reported by the created dataset rather than the request value.
				return new ApiConstructedResponse (Collections.singletonMap ("dataset", dataset.getName ()));
			}
		});
		addCommandHandler (new SimpleCommandHandler ("create-connector") {
			public ApiConstructedResponse getResponse(Map parameters) throws PieException, IOException {
				DatasetConfig dataset = getDataset (pieApp, parameters);
				ConnectorConfig connector = dataset.createConnector ((String) parameters.get ("class-name"));
				Map output = new HashMap ();
				output.put ("dataset", dataset.getName ());
				// The connector identifier is its hashCode as a decimal string, the same form
				// getConnector and get-connectors use; a hashCode of -12345 becomes "-12345" and
				// still matches as text.
				output.put ("connector", String.valueOf (connector.hashCode ()));
				return new ApiConstructedResponse (output);
			}
		});
		addCommandHandler (new SimpleCommandHandler ("remove-dataset") {
			public ApiConstructedResponse getResponse(Map parameters) throws PieException, IOException {
				// The raw name goes straight to removeDataset without a getDataset lookup, so an
				// unknown name is handled by removeDataset, not by the "Unknown Dataset"
				// exception.
				pieApp.removeDataset ((String) parameters.get ("dataset"));
				return new ApiConstructedResponse (0, null);
			}
		});
		addCommandHandler (new SimpleCommandHandler ("get-connector-status") {
			public ApiConstructedResponse getResponse(Map parameters) throws PieException, IOException {
				// An unknown connector gives -1 with "Unknown Connector", but an unknown dataset
				// throws RemoteException before this check.
				ConnectorConfig connector = getConnector (pieApp, parameters);
				if (connector != null) {
					Map output = new HashMap ();
					output.put ("alive", String.valueOf (connector.isAlive ()));
					output.put ("status-string", connector.getStatusString ());
					output.put ("description", connector.getDescription ());
					return new ApiConstructedResponse (output);
				} else {
					return new ApiConstructedResponse (-1, "Unknown Connector");
				}
			}
		});
		addCommandHandler (new SimpleCommandHandler ("start-connector") {
			public ApiConstructedResponse getResponse(Map parameters) throws PieException, IOException {
				ConnectorConfig connector = getConnector (pieApp, parameters);
				if (connector == null) {
					return new ApiConstructedResponse (-1, "Unknown Connector");
				}
				connector.start ();
				return new ApiConstructedResponse (0, null);
			}
		});
		addCommandHandler (new SimpleCommandHandler ("stop-connector") {
			public ApiConstructedResponse getResponse(Map parameters) throws PieException, IOException {
				ConnectorConfig connector = getConnector (pieApp, parameters);
				if (connector == null) {
					return new ApiConstructedResponse (-1, "Unknown Connector");
				}
				connector.shutdown ();
				return new ApiConstructedResponse (0, null);
			}
		});
		addCommandHandler (new SimpleCommandHandler ("remove-connector") {
			public ApiConstructedResponse getResponse(Map parameters) throws PieException, IOException {
				DatasetConfig dataset = getDataset (pieApp, parameters);
				// The "connector" value is passed through unchanged, so a client supplies the
				// hashCode string reported by get-connectors or create-connector.
				dataset.deleteConnector ((String) parameters.get ("connector"));
				return new ApiConstructedResponse (0, null);
			}
		});
		addCommandHandler (new SimpleCommandHandler ("get-connectors") {
			public ApiConstructedResponse getResponse(Map parameters) throws PieException, IOException {
				DatasetConfig dataset = getDataset (pieApp, parameters);
				ConnectorConfig[] connectors = dataset.getConnectors ();
				String[] descs = new String[connectors.length];
				// descs runs parallel to the dataset's connector array; each entry is that
				// connector's identifier.
				for (int i = 0; i < descs.length; i++) {
					descs[i] = String.valueOf (connectors[i].hashCode ());
				}
				return new ApiConstructedResponse (Collections.singletonMap ("connector", descs));
			}
		});
		addCommandHandler (new SimpleCommandHandler ("get-dataset-info") {
			public ApiConstructedResponse getResponse(Map parameters) throws PieException, IOException {
				DatasetConfig dataset = getDataset (pieApp, parameters);
				Map config = dataset.getApiConfiguration ();
				Map output = new HashMap ();
				// A null configuration yields an empty map, so neither "key" nor "value" appears;
				// otherwise the two arrays are parallel and follow the entry set's iteration
				// order.
				if (config != null) {
					Map.Entry[] entries = (Map.Entry[]) config.entrySet ().toArray (new Map.Entry[config.size ()]);
					String[] keys = new String[entries.length];
					String[] values = new String[entries.length];
					for (int i = 0; i < entries.length; i++) {
						// Keys and values are cast to String, so a non-String entry throws
						// ClassCastException.
						keys[i] = (String) entries[i].getKey ();
						values[i] = (String) entries[i].getValue ();
					}
					output.put ("key", keys);
					output.put ("value", values);
				}
				return new ApiConstructedResponse (output);
			}
		});
		addCommandHandler (new SimpleCommandHandler ("get-dataset-status") {
			public ApiConstructedResponse getResponse(Map parameters) throws PieException, IOException {
				DatasetConfig dataset = getDataset (pieApp, parameters);
				ApiCallFactory callFactory = dataset.getCallFactory ();
				Map output = new HashMap ();
				// The null check short-circuits, so a dataset without a call factory reports
				// "false" instead of failing.
				output.put ("connected", String.valueOf (callFactory != null && callFactory.isConnected ()));
				return new ApiConstructedResponse (output);
			}
		});
		addCommandHandler (new SimpleCommandHandler ("disconnect-dataset") {
			public ApiConstructedResponse getResponse(Map parameters) throws PieException, IOException {
				DatasetConfig dataset = getDataset (pieApp, parameters);
				ApiCallFactory callFactory = dataset.getCallFactory ();
				// Without a call factory there is nothing to reset, so -1 with "Connection Down"
				// is returned.
				if (callFactory == null) {
					return new ApiConstructedResponse (-1, "Connection Down");
				}
				callFactory.reset ();
				return new ApiConstructedResponse (0, null);
			}
		});
		addCommandHandler (new SimpleCommandHandler ("shutdown-dataset") {
			public ApiConstructedResponse getResponse(Map parameters) throws PieException, IOException {
				DatasetConfig dataset = getDataset (pieApp, parameters);
				ApiCallFactory callFactory = dataset.getCallFactory ();
				// Same guard as disconnect-dataset, but this branch calls shutdown on the factory
				// instead of reset.
				if (callFactory == null) {
					return new ApiConstructedResponse (-1, "Connection Down");
				}
				callFactory.shutdown ();
				return new ApiConstructedResponse (0, null);
			}
		});
		addCommandHandler (new SimpleCommandHandler ("clear-api-data") {
			public ApiConstructedResponse getResponse(Map parameters) throws PieException, IOException {
				DatasetConfig dataset = getDataset (pieApp, parameters);
				// Clears the dataset's per-api statistics that get-api-data reports.
				dataset.clearApiData ();
				return new ApiConstructedResponse (0, null);
			}
		});
		addCommandHandler (new SimpleCommandHandler ("clear-port-data") {
			public ApiConstructedResponse getResponse(Map parameters) throws PieException, IOException {
				DatasetConfig dataset = getDataset (pieApp, parameters);
				// Clears the dataset's per-port statistics that get-port-data reports.
				dataset.clearPortData ();
				return new ApiConstructedResponse (0, null);
			}
		});


		addCommandHandler (new SimpleCommandHandler ("api-array-list") {
			public ApiConstructedResponse getResponse(Map parameters) throws ApiParseException, RemoteException {
				DatasetConfig dataset = getDataset (pieApp, parameters);
				ApiCallFactory callFactory = dataset.getCallFactory ();
				Map output = new HashMap ();
				// Without a call factory the map stays empty; otherwise "api" and "service" are
				// parallel arrays indexed by position in the factory's api list.
				if (callFactory != null) {
					ApiInfo[] infoArray = callFactory.getApiInfoArray ();
					String[] apiNames = new String[infoArray.length];
					String[] services = new String[infoArray.length];
					for (int i = 0; i < infoArray.length; i++) {
						apiNames[i] = infoArray[i].getName ();
						services[i] = infoArray[i].getServiceName ();
					}
					output.put ("api", apiNames);
					output.put ("service", services);
				}
				return new ApiConstructedResponse (output);			
			}
		});

		addCommandHandler (new SimpleCommandHandler ("api-params") {
			public ApiConstructedResponse getResponse(Map parameters) throws ApiParseException, RemoteException {
				DatasetConfig dataset = getDataset (pieApp, parameters);
				String apiName = (String)parameters.get ("api");
				ApiInfo info = null;
				ApiCallFactory callFactory = dataset.getCallFactory ();
				// A dataset that never attached has no call factory, and so no api of that name.
				ApiInfo[] infoArray = (callFactory == null) ? new ApiInfo[0] : callFactory.getApiInfoArray ();
				for (int i = 0; i < infoArray.length; i++) {
					// The first api whose name equals the request wins; a missing "api" parameter
					// is null, never equal, and so ends in "Unknown api".
					if (infoArray[i].getName ().equals(apiName)) {
						info = infoArray[i];
						break;
					}
				}
		
				if (info == null) {
					return new ApiConstructedResponse (-1, "Unknown api");
				} else {			
					Map output = new HashMap ();
					// Inputs come first and outputs second, and dir names each group by the same
					// index.
					ApiInfo.ApiParameter[][] params = new ApiInfo.ApiParameter[][] { info.getInputs (), info.getOutputs () };
					String[] dir = new String[] { "IN", "OUT" };
					// count runs across both groups, so with two inputs and one output the keys
					// are param[0] and param[1] with dir IN, then param[2] with dir OUT.
					for (int i = 0, count = 0; i < params.length; i++) {
						for (int j = 0; j < params[i].length; j++) {
							output.put ("param[" + count + "]", params[i][j].getName ());
							output.put ("type[" + count + "]", params[i][j].getType ());
							output.put ("dir[" + count + "]", dir[i]);
							output.put ("pic[" + count + "]", params[i][j].getPic ());
							Integer occurs = params[i][j].getOccurs ();
							// occurs[n] is written only when the parameter has an occurs value, so
							// a client must not expect that key for every index.
							if (occurs != null) {
								output.put ("occurs[" + count + "]", occurs.toString ());
							}
							count++;
						}
					}
					return new ApiConstructedResponse (output);			
				}
			}
		});

		addCommandHandler (new SimpleCommandHandler ("get-port-data") {
			public ApiConstructedResponse getResponse(Map parameters) throws PieException, IOException {
				DatasetConfig dataset = getDataset (pieApp, parameters);
				// The result of getPortData is cast to PortData[]; every array below is indexed by
				// the same port position.
				PortData[] portData = (PortData[]) dataset.getPortData ();
				String[] name = new String[portData.length];
				Integer[] availableSockets = new Integer[portData.length];
				Long[] avgWaitTime = new Long[portData.length];
				Integer[] executedCalls = new Integer[portData.length];
				Long[] lastModifiedTime = new Long[portData.length];
				Long[] maxWaitTime = new Long[portData.length];
				Long[] minWaitTime = new Long[portData.length];
				Integer[] throttledSockets = new Integer[portData.length];
				Integer[] runningSockets = new Integer[portData.length];
				Integer[] totalSockets = new Integer[portData.length];
				Integer[] waitingCalls = new Integer[portData.length];
				Integer[] waitTimeouts = new Integer[portData.length];
				// Each primitive statistic is boxed so the arrays can be stored in the response
				// map.
				for (int i = 0; i < portData.length; i++) {
					name[i] = portData[i].getPortName ();
					availableSockets[i] = new Integer (portData[i].getAvailableSockets ());
					avgWaitTime[i] = new Long (portData[i].getAvgWaitTime ());
					executedCalls[i] = new Integer (portData[i].getExecutedCalls ());
					lastModifiedTime[i] = new Long (portData[i].getLastModifiedTime ());
					maxWaitTime[i] = new Long (portData[i].getMaxWaitTime ());
					minWaitTime[i] = new Long (portData[i].getMinWaitTime ());
					runningSockets[i] = new Integer (portData[i].getRunningSockets ());
					throttledSockets[i] = new Integer (portData[i].getThrottledSockets ());
					totalSockets[i] = new Integer (portData[i].getTotalSockets ());
					waitingCalls[i] = new Integer (portData[i].getWaitingCalls ());
					waitTimeouts[i] = new Integer (portData[i].getWaitTimeouts ());
				}
				Map output = new HashMap ();
				output.put ("port-name", name);
				output.put ("available-sockets", availableSockets);
				output.put ("avg-wait-time", avgWaitTime);
				output.put ("executed-calls", executedCalls);
				output.put ("last-modified-time", lastModifiedTime);
				output.put ("max-wait-time", maxWaitTime);
				output.put ("min-wait-time", minWaitTime);
				output.put ("throttled-sockets", throttledSockets);
				output.put ("running-sockets", runningSockets);
				output.put ("total-sockets", totalSockets);
				output.put ("waiting-calls", waitingCalls);
				output.put ("wait-timeouts", waitTimeouts);
				return new ApiConstructedResponse (output);
			}
		});
		addCommandHandler (new SimpleCommandHandler ("get-api-data") {
			public ApiConstructedResponse getResponse(Map parameters) throws PieException, IOException {
				Map output = new HashMap ();
				DatasetConfig dataset = getDataset (pieApp, parameters);
				// As with port data, the result is cast to ApiData[] and the six arrays share one
				// index per api.
				ApiData[] apiData = (ApiData[]) dataset.getApiData ();
				String[] name = new String[apiData.length];
				Integer[] calls = new Integer[apiData.length];
				Long[] maxTime = new Long[apiData.length];
				Long[] minTime = new Long[apiData.length];
				Float[] avgTime = new Float[apiData.length];
				Long[] lastModifiedTime = new Long[apiData.length];
				for (int i = 0; i < apiData.length; i++) {
					name[i] = apiData[i].getName ();
					calls[i] = new Integer (apiData[i].getCalls ());
					maxTime[i] = new Long (apiData[i].getMaxTime ());
					minTime[i] = new Long (apiData[i].getMinTime ());
					// The average time is carried as a Float while the other times are Long
					// values.
					avgTime[i] = new Float (apiData[i].getAvgTime ());
					lastModifiedTime[i] = new Long (apiData[i].getLastModifiedTime ());
				}
				output.put ("api-name", name);
				output.put ("calls", calls);
				output.put ("max-time", maxTime);
				output.put ("min-time", minTime);
				output.put ("avg-time", avgTime);
				output.put ("last-modified-time", lastModifiedTime);
				return new ApiConstructedResponse (output);
			}
		});

		// Handles commands of the form "call <dataset> <api>", with the api's arguments taken from
		// the request parameters.
		addCommandHandler (new CommandHandler () {
			public boolean handles(ApiCommand command) {
				return (command.getCommand ().startsWith ("call "));
			}
			public ApiConstructedResponse getResponse (ApiCommand command) throws PieException, IOException {
				StringTokenizer tokens = new StringTokenizer (command.getCommand (), " ");
				tokens.nextToken (); // skip the 'call' keyword
				// After the keyword at least the dataset and the api name must follow; "call ds1"
				// has one token left and gets "Unknown command", and any tokens after the api name
				// are ignored.
				if (tokens.countTokens () < 2) {
					return new ApiConstructedResponse (-1, "Unknown command");
				}
				// An unknown dataset name throws RemoteException here, not an error response.
				DatasetConfig dataset = getDataset (pieApp, tokens.nextToken ());
				ApiCallFactory callFactory = dataset.getCallFactory ();
				// Unlike the disconnect and shutdown commands, a call also requires the factory to
				// report itself connected.
				if (callFactory == null || !callFactory.isConnected ()) {
					return new ApiConstructedResponse (-1, "Connection Down");
				} else {
					// The request parameters are handed to the factory unchanged and its result
					// becomes the response.
					return new ApiConstructedResponse (callFactory.execute (tokens.nextToken (), command.getParameters ()));
				}
			}
		});
	}

    /**
     * Base for handlers bound to one exact command name; subclasses only supply a response built
     * from the parameter map.
     */
    private abstract class SimpleCommandHandler implements CommandHandler {

        private String name;

        public SimpleCommandHandler (String name) {
            this.name = name;
        }
        public boolean handles(ApiCommand commandCall) {
            return (name.equals (commandCall.getCommand ()));
        }
        /**
         * Final so every subclass receives just the parameters, never the raw command.
         */
        public final ApiConstructedResponse getResponse (ApiCommand commandCall) throws PieException, IOException {
            return getResponse (commandCall.getParameters ());
        }

        public abstract ApiConstructedResponse getResponse (Map parameters) throws PieException, IOException;
    }

    /**
     * Base for the settings commands of one config type, resolved per request by getConfig.
     */
    private abstract class SettingsCommandHandler implements CommandHandler {

        private final String type;

        private SettingsCommandHandler (String type) {
            this.type = type;
        }

        /**
         * With type "app" this matches get-app-setting, set-app-setting and get-app-settings, and
         * nothing else.
         */
        public boolean handles(ApiCommand commandCall) {
            String command = commandCall.getCommand ();
            return (("get-" + type + "-setting").equals (command) ||
                    ("set-" + type + "-setting").equals (command) ||
                    ("get-" + type + "-settings").equals (command));
        }

        protected abstract Config getConfig (Map parameters) throws RemoteException;

        public ApiConstructedResponse getResponse (ApiCommand commandCall) throws PieException, IOException {
            Config config = getConfig (commandCall.getParameters ());
            String command = commandCall.getCommand ();

            // A null config is checked before the command, so any of the three commands on a
            // missing config gets "Does not exist".
            if (config == null) {
                return new ApiConstructedResponse (-1, "Does not exist");
            } else if (("get-" + type + "-settings").equals (command)) {
                Config.Setting[] settings = config.getSettings ();
                String[] names = new String[settings.length];
                // names and values are parallel arrays indexed like the config's settings.
                String[] values = new String[settings.length];
                for (int i = 0; i < settings.length; i++) {
                    names[i] = settings[i].getName ();
                    values[i] = settings[i].getValue ();
                }
                Map mapData = new HashMap ();
                mapData.put ("setting-name", names);
                mapData.put ("setting-value", values);
                return new ApiConstructedResponse (mapData);
            } else if (("set-" + type + "-setting").equals (command)) {
                String name = (String) commandCall.getParameters ().get ("setting-name");
                String value = (String) commandCall.getParameters ().get ("setting-value");
                // A set request answers 0 with no message; what an unknown setting name does is
                // left to setSettingValue.
                config.setSettingValue (name, value);
                return new ApiConstructedResponse (0, null);
            } else if (("get-" + type + "-setting").equals (command)) {
                String value = config.getSettingValue ((String) commandCall.getParameters ().get ("setting-name"));
                return new ApiConstructedResponse (Collections.singletonMap ("setting-value", value));
            } else {
                return new ApiConstructedResponse (-1, "Internal Error");
            }
        }
    }
    /**
     * Reads the "dataset" parameter; a missing parameter is null and ends in the "Unknown Dataset"
     * exception.
     */
    private DatasetConfig getDataset (PIEApplication pieApp, Map parameters) throws RemoteException {
        String name = (String) parameters.get ("dataset");
        return (getDataset (pieApp, name));
    }
    /**
     * Scans the application's datasets in order and returns the first whose name equals the given
     * one.
     */
    private DatasetConfig getDataset (PIEApplication pieApp, String name) throws RemoteException {
        DatasetConfig[] datasets = pieApp.getDatasets ();
		for (int i = 0; i < datasets.length; i++) {
			if (datasets[i].getName ().equals (name)) {
				return datasets[i];
			}
		}
        // Throws instead of returning null, so callers never check for null and the exception
        // propagates out of their getResponse.
        throw new RemoteException ("Unknown Dataset");
    }

    /**
     * Returns null when no connector of the dataset has a hashCode string equal to the "connector"
     * parameter, including when that parameter is missing; an unknown dataset throws
     * RemoteException instead.
     */
    private ConnectorConfig getConnector (PIEApplication pieApp, Map parameters) throws RemoteException {
        DatasetConfig dataset = getDataset (pieApp, parameters);
        try {
            String desc = (String) parameters.get ("connector");
            ConnectorConfig[] connectors = dataset.getConnectors ();
            for (int j = 0; j < connectors.length; j++) {
                if (String.valueOf (connectors[j].hashCode ()).equals (desc)) {
                    return connectors[j];
                }
            }
            return null;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
