package com.lormelia.pie.admin.client;

import com.lormelia.pie.core.ApiConstructedCommand;
import com.lormelia.pie.core.ApiParsedCommand;
import com.lormelia.pie.core.ApiParsedResponse;
import com.lormelia.pie.core.ApiResponse;
import com.lormelia.pie.core.PieException;
import com.lormelia.pie.util.ApiParseException;
import com.lormelia.pie.util.ApiParser;
import com.lormelia.pie.util.DoubleQuoteNewLineApiParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.rmi.RemoteException;
import java.util.Map;

/**
 * One TCP connection to the admin server, shared by every stub built on it. Requests and replies
 * are matched only by their order on the stream.
 */
public class AdminClientSocket {
	
	private Socket socket;
	private BufferedReader reader;
	private Writer writer;
	private int port;
	private String servername;

	public AdminClientSocket(String servername, int port) throws PieException, IOException {
		this.servername = servername;
		this.port = port;
		try {
			connect();
		} catch (IOException e) {
			// A socket opened before the handshake failed is closed before the error is passed on.
			if (socket != null) {
				socket.close();
			}
			throw e;
		} catch (PieException e) {
			socket.close();
			throw e;
		}
	}

	private void connect() throws UnknownHostException, IOException, SocketException, PieException {
		this.socket = new Socket(servername, port);
		// This keeps Nagle's algorithm on. Each request is still flushed as a whole line.
		socket.setTcpNoDelay(false);
		// readLine gives up after 10 seconds with a SocketTimeoutException, which executeCommand
		// treats as a connection failure.
		socket.setSoTimeout(10000);
		reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
		writer = new OutputStreamWriter(socket.getOutputStream());
		//handshake: the server asks "who", we identify as an admin client
		ApiParsedCommand whoCommand = new ApiParsedCommand(reader.readLine(), new DoubleQuoteNewLineApiParser());
		if (!"who".equals(whoCommand.getCommand())) {
			throw new PieException("Expected 'who', got '" + whoCommand.getCommand() + "'");
		}
		// The reply is one newline-terminated line, and the server's status line for it is checked
		// next.
		writer.write("status=0 (type=\"admin\")\n");
		writer.flush();
		ApiResponse response = new ApiParsedResponse(reader.readLine(), ApiParser.QUOTE);
		if (response.getErrorCode() != 0) {
			throw new PieException(response.getErrorMessage());
		}
	}

	/**
	 * Synchronized so that one write/read pair finishes before another starts on the shared
	 * stream. A nonzero error code raises RemoteException and drops the socket, so the next call
	 * reconnects.
	 */
	public synchronized Map executeCommand(String command, Map parameters) throws RemoteException {
		try {
			try {
				// The socket is null after any earlier failure, and reconnecting repeats the whole
				// who/admin handshake.
				if (socket == null) {
					connect();
				}
				ApiResponse response = getResponse(command, parameters);
				if (response.getErrorCode() != 0) {
					throw new RemoteException("Error communicating with server: " + response.getErrorMessage());
				}
				else {
					return response.getResponseParams();
				}
			}
			catch (RemoteException e) {
				e.printStackTrace();
				//if we get a RemoteException, we assume that the
				//error is connection-related, so we reset the socket
				socket.close();
				socket = null;
				throw e;
			}
			catch (PieException e) {
				e.printStackTrace();
				//if we get a PieException, we assume that the
				//error is connection-related, so we reset the socket
				socket.close();
				socket = null;
				throw new RemoteException("Error executing " + command, e);
			}
		}
		catch (IOException e) {
			//if we get an IOException, we assume that the
			//error is connection-related, so we reset the socket
			try {
				if (socket != null) {
					socket.close();
				}
			} catch (IOException ign) {}
			socket = null;
			e.printStackTrace();
			throw new RemoteException("Error executing " + command, e);
		}
	}
	
	/**
	 * Writes one line and reads exactly one reply line. It does no locking of its own, unlike
	 * executeCommand.
	 */
	protected ApiResponse getResponse(String command, Map parameters) throws ApiParseException, IOException, PieException {
		String rawCall = new ApiConstructedCommand(command, parameters).getCommandLine(new DoubleQuoteNewLineApiParser());
		writer.write(rawCall + "\n");
		writer.flush();
		String output = reader.readLine();
		return new ApiParsedResponse(output, new DoubleQuoteNewLineApiParser());
	}

}
