package com.lormelia.pie.core;

import java.util.Map;

/**
 * Contains the struction of an api request
 * 
 */
public interface ApiCommand {
    /**
     * @return the command name part of the command structure
     */ 
    public String getCommand();
    
    /**
     * @return a map with the parameters
     */
    public Map getParameters();

}
