package com.lormelia.pie.core;

/**
 * Thrown by low-level classes
 * 
 */
public class PieException extends Exception {

    /**
     * Create a new PieException
     * @param string message
     */
    public PieException(String string) {
        // Carries only a message; no cause is attached.
        super(string);
    }
    
}
