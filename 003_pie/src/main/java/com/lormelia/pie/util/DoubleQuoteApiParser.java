/*
 * Quoted strings where an embedded quote is doubled, so say "hi" is written as "say ""hi""". The
 * writer rejects NUL, LF and CR, so every written value stays on one line.
 */
package com.lormelia.pie.util;

import java.text.CharacterIterator;
import java.text.StringCharacterIterator;

class DoubleQuoteApiParser extends ApiParser {

	protected String readEscapedString(CharacterIterator charIter) {
		StringBuffer propValue = new StringBuffer();
		char c = charIter.next();
		while (c != CharacterIterator.DONE) {
			// A quote followed by another quote is one literal quote. Any other quote ends the
			// string, with the iterator already on the character after the closing quote.
			if (c == '"') {
				c = charIter.next();
				if (c != '"') {
					break;
				}
			}
			propValue.append(c);
			c = charIter.next();
		}
		return propValue.toString();
	}

	public String escapeString(String valueObject) throws ApiParseException {
		if (valueObject == null || valueObject.length() == 0) {
			return "\"\"";
		}
		StringBuffer buff = new StringBuffer();
		buff.append('"');
		CharacterIterator charIter = new StringCharacterIterator(valueObject);

		char c = charIter.first();

		do {
			if (c == '"') {
				// Writes the extra quote first, so the appended character makes the pair that
				// readEscapedString folds back into one quote.
				buff.append('"');
			}
			if (c == 0) {
				throw new ApiParseException("Null character found in input");
			}
			if (c == '\n') {
				throw new ApiParseException("Newline character found in input");
			}
			if (c == '\r') {
				throw new ApiParseException("Carraige Return character found in input");
			}
			buff.append(c);
			c = charIter.next();
		} while (c != CharacterIterator.DONE);

		buff.append('"');
		return buff.toString();
	}

}
