/*
 * Parse errors for the API parsers, with messages of the form EXPECTED 'x' BUT RECIEVED 'y' AT
 * CHARACTER n, built from an explicit index or from an iterator's position.
 */
package com.lormelia.pie.util;

import com.lormelia.pie.core.PieException;

import java.text.CharacterIterator;

public class ApiParseException extends PieException {

	protected ApiParseException(String error) {
		super(error);
	}

	public ApiParseException(int charIndex, String expected, String recieved) {
		this("EXPECTED '" + expected + "' BUT RECIEVED '" + recieved + "' AT CHARACTER " + charIndex);
	}

	public ApiParseException(CharacterIterator charIter, String expected) {
		// Reports the iterator's current position and character, so callers throw before advancing
		// past the offending character.
		this(charIter.getIndex(), expected, String.valueOf(charIter.current()));
	}

}
