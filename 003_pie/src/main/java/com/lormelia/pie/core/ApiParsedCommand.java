package com.lormelia.pie.core;

import com.lormelia.pie.util.ApiParseException;
import com.lormelia.pie.util.ApiParser;

import java.text.CharacterIterator;
import java.text.StringCharacterIterator;
import java.util.HashMap;
import java.util.Map;

/**
 API command structure (IE a function name and its parameters)
 */
public class ApiParsedCommand implements ApiCommand{
    private String rawCommand;
    private String command;
    private Map parameters;
    
    /**
     * Create a new ApiParsedCommand.
     * @param rawCommand a command line
     * @param apiParser the parser
     * @throws ApiParseException if the parser fails
     */
    public ApiParsedCommand(String rawCommand, ApiParser apiParser) throws ApiParseException {
        this.rawCommand = rawCommand;
        
        // Only the first '(' splits the name from the parameters.
        int paramIndex = rawCommand.indexOf('(');
        // The test is > 0 rather than >= 0. A line that starts with '(' has no name, so the whole
        // trimmed line becomes the command and it gets no parameters. For example, "foo (a=1)"
        // gives command "foo" and parses "(a=1)".
        if(paramIndex > 0){
            command = rawCommand.substring(0, paramIndex).trim();
            CharacterIterator charIter = new StringCharacterIterator(rawCommand.substring(paramIndex));
            parameters = apiParser.getParameters(charIter);
        }else{
            command =  rawCommand.trim();
            // Empty map, so getParameters never returns null for a line without '('.
            parameters = new HashMap();
        }
        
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
     * @return the entire command line that was parsed to generate this command
     */
    public String getCommandLine() {
        return rawCommand;
    }

}
