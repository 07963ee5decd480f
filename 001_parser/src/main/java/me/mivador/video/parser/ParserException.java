/*
 * Checked error of the parsers, carrying either a message or a cause.
 */
package me.mivador.video.parser;

@SuppressWarnings("serial")
public class ParserException extends Exception {

	public ParserException(String message) {
		super(message);
	}

	public ParserException(Throwable cause) {
		super(cause);
	}
}
