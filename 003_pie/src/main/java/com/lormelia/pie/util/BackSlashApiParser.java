/*
 * Quoted strings where a backslash makes the next character literal, so a"b is written as "a\"b"
 * and read back as a"b.
 */
package com.lormelia.pie.util;

import java.text.CharacterIterator;
import java.text.StringCharacterIterator;

class BackSlashApiParser extends ApiParser {

	protected String readEscapedString(CharacterIterator charIter) {
		StringBuffer propValue = new StringBuffer();
		// The iterator starts on the opening quote, and next() steps past it. Reading stops at an
		// unescaped quote or at the end, leaving the iterator on that quote.
		char c = charIter.next();
		while (c != CharacterIterator.DONE && c != '"') {
			if (c == '\\') {
				c = charIter.next();
			}
			propValue.append(c);
			c = charIter.next();
		}
		return propValue.toString();
	}

	public String escapeString(String valueObject) {
		if (valueObject == null || valueObject.length() == 0) {
			return "\"\"";
		}
		StringBuffer buff = new StringBuffer();
		buff.append('"');
		CharacterIterator charIter = new StringCharacterIterator(valueObject);

		char c = charIter.first();

		do {
			// Backslash and quote are the only characters escaped, which matches what
			// readEscapedString treats specially.
			if (c == '\\' || c == '"') {
				buff.append('\\');
			}
			buff.append(c);
			c = charIter.next();
		} while (c != CharacterIterator.DONE);

		buff.append('"');
		return buff.toString();
	}

}
