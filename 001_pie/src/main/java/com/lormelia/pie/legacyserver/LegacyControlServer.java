/*
 * Declares an empty public class with no fields, methods or behaviour.
 */
package com.lormelia.pie.legacyserver;

public class LegacyControlServer 
{
}
