package com.pax.gl.extprinter.exception;

/**
 * Sending to or receiving from the printer failed. The application's ICommListener throws it.
 */
public class CommException extends Exception {

	private static final long serialVersionUID = 1L;

	public CommException(String message) {
		super(message);
	}
}
