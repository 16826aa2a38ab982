package com.lormelia.pie.core;

import com.lormelia.pie.util.ApiParseException;
import com.lormelia.pie.util.ApiParser;

import java.util.Map;

/**
 * Response built in code rather than parsed from a line. The Map constructor always gives code 0
 * and no message. The error constructor leaves the parameters null.
 */
public class ApiConstructedResponse implements ApiResponse {
    
    private int errorCode = 0;
    private String errorMessage = null;
    private Map responseParams = null;
    
    private ApiConstructedResponse(int errorCode, String errorMessage, Map responseParams) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
        this.responseParams = responseParams;
    }
    
    /**
     * Constructor for response params. Alternative forms are {@link #ApiConstructedResponse(int, String)} and {@link #ApiConstructedResponse(ApiResponse)}
     *
     * @param responseParams a Map containing response parameters and their values
     */
    public ApiConstructedResponse(Map responseParams) {
        this(0, null, responseParams);
    }

    /**
     * Constructor for errors. Alternative forms are {@link #ApiConstructedResponse(Map)} and {@link #ApiConstructedResponse(ApiResponse)}
     * @param errorCode an error code
     * @param errorMessage an accompinied error message
     */
    public ApiConstructedResponse(int errorCode, String errorMessage) {
        this(errorCode, errorMessage, null);
    }
    
    /**
     * Constructor for creating a new object with the contents of another object
     * Alternative forms are {@link #ApiConstructedResponse(int, String)} and {@link #ApiConstructedResponse(Map)} 
     * @param apiResponse the other response
     */
    public ApiConstructedResponse(ApiResponse apiResponse) {
        // Copies references only, so the parameter map is shared with the source response.
        this(apiResponse.getErrorCode(), apiResponse.getErrorMessage(), apiResponse.getResponseParams());
    }
    
    /* (non-Javadoc)
     * @see com.lormelia.pie.core.ApiResponse#getErrorCode()
     */
    public int getErrorCode() {
        return errorCode;
    }
    
    /**
     * Set error code
     * @param errorCode the code
     */
    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }
    
    /* (non-Javadoc)
     * @see com.lormelia.pie.core.ApiResponse#getErrorMessage()
     */
    public String getErrorMessage() {
        return errorMessage;
    }
    
    /**
     * Set error message
     * @param string the message
     */
    public void setErrorMessage(String string) {
        errorMessage = string;
    }

    /* (non-Javadoc)
     * @see com.lormelia.pie.core.ApiResponse#getResponseParams()
     */
    public Map getResponseParams() {
        return responseParams;
    }

    /**
     * Set response parameters
     * @param map the parameters
     */
    public void setResponseParams(Map map) {
        responseParams = map;
    }
    
    /**
     * @param parser
     * @return a response
     * @throws ApiParseException if there is a parsing error
     */
    public String getResponseLine(ApiParser parser) throws ApiParseException{
        StringBuffer response = new StringBuffer();
        
        // Status is always written first, even when it is 0.
        response.append("status=" + errorCode);
        
        // The message is left out when null or empty. When present it goes through the parser's
        // escapeString. For example, code 2 with message "x" and no params gives
        // "status=2,message=" followed by the escaped "x".
        if(errorMessage != null && errorMessage.length() > 0){
            response.append(",message=" + parser.escapeString(errorMessage));
        }
        if(responseParams != null){
            // Appended with no separator added here. A null map adds nothing, so an error-only
            // response ends after status or message.
            response.append(parser.createParameterString(responseParams));
        }
        return response.toString();
    }
    
}
