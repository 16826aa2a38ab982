/*
 * Remote RMI contract that runs a named API command and reports connection state, available API
 * descriptions, shutdown and reset.
 */
package com.lormelia.pie.app;

import com.lormelia.pie.core.ApiInfo;
import com.lormelia.pie.core.ApiResponse;
import com.lormelia.pie.core.PieException;

import java.io.IOException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Map;

public interface ApiCallFactory extends Remote {
    /**
     * Failures may surface as PieException, IOException, or the RemoteException that every method
     * here declares.
     */
    public ApiResponse execute(String command, Map params) throws
            PieException, IOException, RemoteException;

    public boolean isConnected() throws RemoteException;

    public ApiInfo[] getApiInfoArray() throws RemoteException;

    public void shutdown() throws RemoteException;

    public void reset() throws RemoteException;
}
