/*
 * Unchecked exception that can only be built with a message string.
 */
package com.gardaza.pdfsign.exceptions;

public class PdfSignException extends RuntimeException {
	
	public PdfSignException(String message) {
		super(message);
	}
	
}
