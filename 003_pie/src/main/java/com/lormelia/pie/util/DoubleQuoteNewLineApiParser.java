package com.lormelia.pie.util;

import java.text.CharacterIterator;
import java.text.StringCharacterIterator;

/**
 * Supports use of a double quote escaped string.
 * Newlines are passed in the input as a literal '\n'
 * and are read back as a newline character; when escaping,
 * a newline character is written as a literal '\n'
 * and a backslash as '\\', which is read back as one backslash.
 */
public class DoubleQuoteNewLineApiParser extends ApiParser {

	/**
	 * @see com.lormelia.pie.util.ApiParser#readEscapedString(java.text.CharacterIterator)
	 */
	protected String readEscapedString(CharacterIterator charIter) {
		StringBuffer propValue = new StringBuffer();
		char c1 = charIter.next();
		while (c1 != CharacterIterator.DONE) {
			if (c1 == '"') {
				c1 = charIter.next();
				if (c1 != '"') {
					break;
				}
			}
			// Backslash followed by 'n' becomes a newline, and a doubled backslash one backslash.
			// Otherwise previous() steps back so the backslash is kept and the next character is
			// read normally.
			if (c1 == '\\') {
				char c2 = charIter.next();

				if (c2 == 'n') {
					c1 = '\n';
				} else if (c2 != '\\') {
					charIter.previous();
				}

			}
			propValue.append(c1);
			c1 = charIter.next();
		}
		return propValue.toString();
	}

	/**
	 * @see com.lormelia.pie.util.ApiParser#escapeString(java.lang.String)
	 */
	public String escapeString(String valueObject) throws ApiParseException {
		if (valueObject == null || valueObject.length() == 0) {
			return "\"\"";
		}
		StringBuffer buff = new StringBuffer();
		buff.append('"');
		CharacterIterator charIter = new StringCharacterIterator(valueObject);

		char c = charIter.first();

		do {
			if (c == '"' || c == '\\') {
				buff.append(c);
			}
			if (c == 0) {
				throw new ApiParseException("Null character found in input");
			}

			if (c == '\r') {
				throw new ApiParseException("Carraige Return character found in input");
			}

			// Written as the two characters backslash and n. The continue still reaches the loop
			// condition, so DONE ends the loop.
			if (c == '\n') {
				buff.append("\\n");
				c = charIter.next();
				continue;
			}

			buff.append(c);
			c = charIter.next();

		} while (c != CharacterIterator.DONE);

		buff.append('"');
		return buff.toString();
	}

}
