package com.lormelia.pie.core;

import java.util.Map;

/**
 * Contains a PIE response structure.
 * 
 */
public interface ApiResponse {
    /**
     * getResponseParams may return null, as with an error-only ApiConstructedResponse.
     */
    public int getErrorCode();
    public String getErrorMessage();
    public Map getResponseParams();
}
