package com.lormelia.pie.core;

import com.lormelia.pie.util.ApiParser;

import java.io.Serializable;
import java.text.CharacterIterator;
import java.text.StringCharacterIterator;
import java.util.Map;

/**
 * A representation of the API response
 * 
 */
public class ApiParsedResponse implements Serializable, ApiResponse{
    
    private String rawResponse;
    private int errorCode;
    private String errorMessage;
    private Map responseParams;
    
    /**
     * Create an ApiParsedResponse contains value from the parsed response line.
     * @param response the command line
     * @param apiParser the parser
     * @throws PieException if parsing fails
     */
    public ApiParsedResponse(String response, ApiParser apiParser) throws PieException {
        this.rawResponse = response;
        
        // A null or empty line throws PieException instead of giving a response with default
        // fields.
        if(response != null && response.length() > 0 ){
            CharacterIterator charIter = new StringCharacterIterator(response);
            
            // All three calls read the same iterator in turn, each continuing where the previous
            // one stopped. The order must match the line layout: status, then message, then
            // parameters.
            errorCode = apiParser.getErrorCode(charIter);
            errorMessage = apiParser.getErrorMessage(charIter);
            responseParams = apiParser.getParameters(charIter);
        }else{
            throw new PieException("EMPTY RESPONSE RECIEVED FROM API");
        }
        
        
    }
    /* (non-Javadoc)
     * @see com.lormelia.pie.core.ApiResponse#getErrorCode()
     */
    public int getErrorCode() {
        return errorCode;
    }
    
    /* (non-Javadoc)
     * @see com.lormelia.pie.core.ApiResponse#getErrorMessage()
     */
    public String getErrorMessage() {
        return errorMessage;
    }
    /* (non-Javadoc)
     * @see com.lormelia.pie.core.ApiResponse#getResponseParams()
     */
    public Map getResponseParams() {
        return responseParams;
    }
    /**
     * @return the raw data response line
     */
    public String getRawResponseLine() {
        return rawResponse;
    }

}
