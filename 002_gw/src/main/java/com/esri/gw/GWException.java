/*
 * Unchecked gateway failure, so callers need not declare it; it carries a message and an optional
 * cause.
 */
package com.esri.gw;

public class GWException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public GWException(String message) {
		super(message);
	}

	public GWException(String message, Throwable cause) {
		super(message, cause);
	}
}
