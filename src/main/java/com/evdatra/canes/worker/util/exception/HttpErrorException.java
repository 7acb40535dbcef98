/*
 * Signals an HTTP request that failed with a protocol or I/O error.
 */
package com.evdatra.canes.worker.util.exception;

public class HttpErrorException extends Exception {
	private static final long serialVersionUID = 1L;
}
