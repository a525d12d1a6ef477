/*
 * Checked exception with an optional message and cause. getCause returns the stored cause, or null
 * when it was built without one, whatever the superclass holds.
 */
package com.blogspot.dordenix.pronews.exception;

public final class OutOfDateException extends Exception {

	private static final long serialVersionUID = -8975821433596527033L;

	private final Throwable throwable;

	public OutOfDateException() {
		this.throwable = null;
	}

	public OutOfDateException(final String detailMessage) {
		super(detailMessage);
		this.throwable = null;
	}

	public OutOfDateException(final String detailMessage,
			final Throwable throwable) {
		super(detailMessage, throwable);
		this.throwable = throwable;
	}

	@Override
	public Throwable getCause() {
		return throwable;
	}
}
