/*
 * Adapts a log4j Logger to MaybeLogger by forwarding debug calls. MaybeLogger loads this class by
 * name.
 */
package com.lormelia.pie.util;

import org.apache.log4j.Category;
import org.apache.log4j.Logger;

public class Log4JLoggerFactory extends MaybeLogger.MaybeLoggerFactory {

	public MaybeLogger getLogger(Class clazz) {
		final Category logger = Logger.getLogger(clazz);
				
		return new MaybeLogger() {
			public void debug(Object obj) {
				logger.debug(obj);
			}
		};
	}

}
