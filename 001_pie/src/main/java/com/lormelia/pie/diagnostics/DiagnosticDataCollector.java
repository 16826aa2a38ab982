/*
 * Remote interface through which RMI clients fetch a snapshot of collected diagnostic data.
 */
package com.lormelia.pie.diagnostics;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface DiagnosticDataCollector extends Remote {

  DiagnosticData[] snapShot() throws RemoteException;

}
