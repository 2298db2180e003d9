/*
 * Checked exception for app errors that can carry an integer code. Only the code-and-message
 * constructor sets that code, and every other constructor leaves it at 0.
 */
package com.mibelor.app.common;

public class YipiException extends Exception {

	private static final long serialVersionUID = 2L;

	private int errorNumber = 0;

	public YipiException() {
		super();
	}

	public YipiException(String detailMessage) {
		super(detailMessage);
	}

	public YipiException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public YipiException(Throwable throwable) {
		super(throwable);
	}
	
	public YipiException(int errorNumber, String detailMessage) {
		this(detailMessage);
		this.errorNumber = errorNumber;
	}

}
