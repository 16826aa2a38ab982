/*
 * Picks a logging backend once, when the class loads. It uses the log4j factory if that
 * instantiation succeeds, and otherwise falls back to a factory whose loggers discard every
 * message.
 */
package com.lormelia.pie.util;

public abstract class MaybeLogger {

	private static MaybeLoggerFactory factory;

	static {
		try {
			factory = (MaybeLoggerFactory) Class.forName("com.lormelia.pie.util.Log4JLoggerFactory").newInstance();
		} catch (Exception e) {
			// Any Exception during loading or instantiation selects the no-op factory, so logging
			// calls still work without log4j.
			factory = new MaybeLoggerFactory();
		}
	}

	public static MaybeLogger getLogger(Class clazz) {
		return factory.getLogger(clazz);
	}

	public abstract void debug(Object obj);

	protected static class MaybeLoggerFactory {
		public MaybeLogger getLogger(Class clazz) {
			return new MaybeLogger() {
				public void debug(Object obj) {
					;
				}
			};
		}
	}

}
