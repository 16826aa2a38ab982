/*
 * Describes a call by its name and a map of parameters.
 */
package com.lormelia.pie.app;

import java.util.Map;

public interface ApiCall {
    public String getName();
    public Map    getParameters();
}
