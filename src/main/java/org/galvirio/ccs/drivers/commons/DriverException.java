package org.galvirio.ccs.drivers.commons;

/**
 * Checked exception thrown by the drivers when a device cannot be reached,
 * fails to answer in time or answers with an error.
 */
public class DriverException extends Exception {

	private static final long serialVersionUID = 1L;

	public DriverException(String message) {
		super(message);
	}

	/**
	 * Keeps the underlying I/O or runtime error as the cause.
	 */
	public DriverException(String message, Throwable cause) {
		super(message, cause);
	}
}
