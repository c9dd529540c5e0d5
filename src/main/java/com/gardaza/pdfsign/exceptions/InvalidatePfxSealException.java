/*
 * Unchecked exception for an invalid seal, built with or without a message.
 */
package com.gardaza.pdfsign.exceptions;

/**
 * 非法的关键字号专用印章异常
 */
public class InvalidatePfxSealException extends RuntimeException {

	public InvalidatePfxSealException() {
		super();
	}
	
	public InvalidatePfxSealException(String msg){
		super(msg);
	}
	
}
