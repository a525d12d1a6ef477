/*
 * Checked exception with an optional message and cause. The cause is kept in its own field and
 * returned by getCause, so the constructors without a cause report null.
 */
package com.blogspot.dordenix.pronews.exception;

public final class AppException extends Exception {
	private static final long serialVersionUID = -8583709530491079747L;

	private final Throwable throwable;

	public AppException() {
		this.throwable = null;
	}

	public AppException(final String detailMessage) {
		super(detailMessage);
		this.throwable = null;
	}

	public AppException(final String detailMessage, final Throwable throwable) {
		super(detailMessage, throwable);
		this.throwable = throwable;
	}

	@Override
	public Throwable getCause() {
		return throwable;
	}

}
