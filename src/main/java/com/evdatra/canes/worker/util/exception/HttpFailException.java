/*
 * Signals an HTTP request that completed with a status other than 200.
 */
package com.evdatra.canes.worker.util.exception;

public class HttpFailException  extends Exception {
	private static final long serialVersionUID = 1L;
}
