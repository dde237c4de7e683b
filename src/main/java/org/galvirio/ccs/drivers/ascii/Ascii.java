package org.galvirio.ccs.drivers.ascii;

/**
 * Definitions for ASCII command-line consoles.
 */
public class Ascii {

	/**
	 * The line terminator that ends each command sent to a console.
	 */
	public enum Terminator {
		/**
		 * Only CR is defined, so every command sent ends with a carriage return.
		 */
		CR("\r");

		final String chars;

		Terminator(String chars) {
			this.chars = chars;
		}
	}
}
