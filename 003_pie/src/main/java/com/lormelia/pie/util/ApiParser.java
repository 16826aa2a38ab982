/*
 * Reads and writes parameter lists shaped like (name=value,name=value) over a CharacterIterator,
 * advancing the shared iterator as it consumes text. Subclasses supply only the quoted-string
 * format, through escapeString for writing and readEscapedString for reading. getParameters,
 * getErrorCode and getErrorMessage are meant to be called in sequence on one iterator, since each
 * one starts wherever the previous one stopped. createParameterString builds the reverse form from
 * a Map.
 */
package com.lormelia.pie.util;

import java.text.CharacterIterator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 *	Helper for parsing APIs.
 */
public abstract class ApiParser {

	public static final ApiParser SLASH = new BackSlashApiParser();
	public static final ApiParser QUOTE = new DoubleQuoteApiParser();

	/**
	 * Skips only plain spaces, not tabs or newlines, and returns the first other character, or
	 * DONE at the end.
	 */
	protected char skipSpace(CharacterIterator charIter) {
		char c = charIter.current();
		while (c == ' ') {
			c = charIter.next();
		}
		return c;
	}

	/**
	 * Reads up to '=', a space or the end, then requires '=' after any spaces and leaves the
	 * iterator just past it. The value must follow '=' directly, because extractValue does not
	 * skip spaces.
	 */
	protected String extractName(CharacterIterator charIter) throws ApiParseException {
		StringBuffer propName = new StringBuffer();
		char c = charIter.current();
		while (c != '=' && c != CharacterIterator.DONE && c != ' ') {
			propName.append(c);
			c = charIter.next();
		}
		c = skipSpace(charIter);
		if (c != '=') {
			throw new ApiParseException(charIter.getIndex(), "=", String.valueOf(c));
		}
		c = charIter.next();
		return propName.toString();
	}

	/**
	 * Null or empty values are left out, and a null map gives " ()". For example, {a: ["x", null,
	 * "y"]} with SLASH gives ` (a[0]="x",a[2]="y")`; entry order follows the map's iteration
	 * order.
	 */
	public String createParameterString(Map parameters) throws ApiParseException {
		StringBuffer buff = new StringBuffer();
		buff.append(" (");
		if (parameters != null) {
			boolean started = false;
			for (Iterator iter = parameters.entrySet().iterator(); iter.hasNext();) {
				Map.Entry entry = (Map.Entry) iter.next();
				Object value = entry.getValue();
				// The OR keeps the comma flag set once any earlier entry has written something.
				started = appendValue(buff, (String) entry.getKey(), entry.getValue(), started) || started;
			}
		}
		buff.append(')');
		return buff.toString();
	}

	private boolean appendValue(
		StringBuffer buff,
		String key,
		Object value,
		boolean started)
		throws ApiParseException {
		if (value == null) {
			return false;
		}
		// Arrays are flattened into indexed keys key[i], and nested arrays nest the suffixes.
		if (value.getClass().isArray()) {
			Object[] values = (Object[]) value;
			for (int i = 0; i < values.length; i++) {
				started =
					appendValue(buff, key + '[' + i + ']', values[i], started) || started;
				
			}
			return started;
		} else {
			String stringValue = String.valueOf(value);
			if (stringValue.length() == 0) {
				return false;
			}
			if (started) {
				buff.append(',');
			}
			buff.append(key);
			buff.append('=');
			buff.append(escapeString(stringValue));
			return true;
		}
	}

	public abstract String escapeString(String valueObject) throws ApiParseException;

	/**
	 * Parses "(a=1, b="x")" into {a=1, b=x}, with every value kept as a String or null. A repeated
	 * name keeps its last value. At end of input or at char 0, with no '(', it returns an empty
	 * map.
	 */
	public Map getParameters(CharacterIterator charIter) throws ApiParseException {
		Map outProps = new HashMap();
		char c = skipSpace(charIter);

		if (c != '(') {
			if (c == CharacterIterator.DONE || c == 0) {
				// No parameters supplied - return empty parameters collection
				return outProps;
			}
			throw new ApiParseException(charIter, "(");
		}
		c = charIter.next();
		c = skipSpace(charIter);
		if (c != ')') {
			while (c != CharacterIterator.DONE) {
				String name = extractName(charIter);
				String value = extractValue(charIter);
				outProps.put(name, value);
				c = skipSpace(charIter);
				if (c == ')') {
					break;
				}
				if (c != ',') {
					throw new ApiParseException(charIter, ",");
				}
				c = charIter.next();
				c = skipSpace(charIter);
			}
		}
		if (c != ')') {
			throw new ApiParseException(charIter, ")");
		}
		return outProps;
	}

	/**
	 * Returns null unless the next non-space character is ','; otherwise it requires
	 * message=value, matching the name without regard to case.
	 */
	public String getErrorMessage(CharacterIterator charIter) throws ApiParseException {
		skipSpace(charIter);

		char c = charIter.current();

		if (c == ',') {
			charIter.next();
		} else {
			return null;
		}

		c = skipSpace(charIter);
		String messageName = extractName(charIter);

		if (!"message".equalsIgnoreCase(messageName)) {
			throw new ApiParseException(charIter.getIndex(), "'message'", messageName);
		}

		skipSpace(charIter);

		return extractValue(charIter);
	}

	/**
	 * Expects status=value with an integer value; a quoted "42" also parses. An empty value comes
	 * back as null, and parseInt then fails, raising ApiParseException.
	 */
	public int getErrorCode(CharacterIterator charIter) throws ApiParseException {
		// Skip over leading spaces
		skipSpace(charIter);

		String statusName = extractName(charIter);

		if (!"status".equalsIgnoreCase(statusName)) {
			throw new ApiParseException(charIter.getIndex(), "'status'", statusName);
		}

		skipSpace(charIter);

		String statusValue = extractValue(charIter);
		try {
			return Integer.parseInt(statusValue);
		} catch (NumberFormatException nfe) {
			throw new ApiParseException(charIter.getIndex(), "integer", statusValue);
		}
	}

	/**
	 * A number starts with a digit or '-' and takes the following digits, so "-12," yields "-12"
	 * and stops at ','. A lone ',' or ')' means an empty value and returns null.
	 */
	private String extractValue(CharacterIterator charIter) throws ApiParseException {
		char c = charIter.current();
		if (Character.isDigit(c) || c == '-') {
			StringBuffer propValue = new StringBuffer();
			do {
				propValue.append(c);
				c = charIter.next();
			} while (Character.isDigit(c));
			return propValue.toString();
		}

		if (c == '"') {
			String propValue = readEscapedString(charIter);
			
			// The backslash reader stops on the closing quote and needs this step to move past it.
			// The doubled-quote reader has already consumed its closing quote.
			if (charIter.current() == '"') {
				charIter.next();
			}

			return propValue;
		}

		if (c == ',' || c == ')') {
			// Empty parameter value handling
			return null;
		}

		throw new ApiParseException(charIter, "\"");
	}

	protected abstract String readEscapedString(CharacterIterator charIter);

}
