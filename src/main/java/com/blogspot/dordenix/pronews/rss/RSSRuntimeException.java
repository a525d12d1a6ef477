package com.blogspot.dordenix.pronews.rss;

/**
 * Unchecked RSS failure, built from a message, a cause or both, each handed straight to
 * RuntimeException.
 */
public final class RSSRuntimeException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public RSSRuntimeException(final String message) {
        super(message);
    }

    public RSSRuntimeException(final Throwable cause) {
        super(cause);
    }

    public RSSRuntimeException(final String message, final Throwable cause) {
        super(message, cause);
    }

}
