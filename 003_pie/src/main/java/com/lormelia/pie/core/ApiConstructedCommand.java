package com.lormelia.pie.core;

import com.lormelia.pie.util.ApiParseException;
import com.lormelia.pie.util.ApiParser;

import java.util.Map;

/**
 * A constructed API comand (In contrast to {@link com.lormelia.pie.core.ApiParsedCommand}
 * 
 */
public class ApiConstructedCommand implements ApiCommand {
    
    private String command;
    private Map parameters;
    
    /**
     * Create a new ApiConstruct command
     * @param command the command
     * @param parameters the params
     */
    public ApiConstructedCommand(String command, Map parameters) {
        this.command = command;
        // The map is stored as given, not copied, so later changes by the caller show through
        // getParameters.
        this.parameters = parameters;
    }
    
    

    /* (non-Javadoc)
     * @see com.lormelia.pie.core.ApiCommand#getCommand()
     */
    public String getCommand() {
        return command;
    }
    
    /* (non-Javadoc)
     * @see com.lormelia.pie.core.ApiCommand#getParameters()
     */
    public Map getParameters() {
        return parameters;
    }
    
    /**
     * Builds a command line from this class
     * @param apiParser the parser
     * @return a complete command line
     * @throws ApiParseException if the parser fails 
     */
    public String getCommandLine(ApiParser apiParser) throws ApiParseException{
        // The parameter string is appended right after the command name with no separator added
        // here. For ApiParsedCommand to split the line again, that string must begin with '('.
        return getCommand() + apiParser.createParameterString(getParameters());
    }

}
