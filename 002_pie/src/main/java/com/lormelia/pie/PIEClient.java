package com.lormelia.pie;

import com.lormelia.pie.core.ApiResponse;

import java.util.Map;

/**
 * Interface that represents the contract for Socket and RMI Pie clients.
 */

public interface PIEClient {

    /**
     * Executes the ProntoAPI, blocks until the API times out or returns.
     * @param apiName    name of API
     * @param inProps    input data map
     * @return  ApiResponse structure
     * @throws Exception
     */
    public ApiResponse execute(String apiName, Map inProps)
            	throws  Exception;

}
