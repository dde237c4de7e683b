package org.galvirio.ccs.drivers.apcpdu;

import java.util.Map;

import org.galvirio.ccs.drivers.ascii.Session;
import org.galvirio.ccs.drivers.commons.DriverException;

/**
 * Generic API for APC7900-series models of Power Distribution Unit.
 */
public interface APC7900Series {

	/**
	 * Both open overloads use this rate.
	 */
	public static final int DEFAULT_BAUDRATE = 9600;
	/**
	 * Timeout for the open that logs on. RUN_TIMEOUT serves the open used after logon.
	 */
	public static final int LOG_TIMEOUT = 200;
	public static final int RUN_TIMEOUT = 50;
	/**
	 * Splits status lines on a colon followed by one space, with any spaces before the colon. For
	 * example, "3  : Fan : On" gives 3, Fan and On. An outlet name containing ": " splits into
	 * extra fields.
	 */
	public static final String STATUS_SPLIT_RE = " *: ";

	/**
	 * Logs on with the given credentials over the chosen connection type.
	 */
	public void open(Session.ConnType connType, String ident, String username, String password) throws DriverException;

	/**
	 * For a console where logon is not needed or has already been done.
	 */
	public void open(Session.ConnType connType, String ident) throws DriverException;

	public void close() throws DriverException;

	public boolean isOpen();

	public void setDebug(boolean debug);

	public String getPrompt();

	public String[] receive(String command) throws DriverException;

	/**
	 * In APC7900B this drops the E0 status line and the echoed command from the reply of receive.
	 * It throws if no E0 line arrives, and keeps the prompt as the last element.
	 */
	public String[] receiveString(String command) throws DriverException;

	// ------------------------------ General Information ------------------------------
	public String getProductName() throws DriverException;

	/**
	 * In APC7900B, these four values come from one cached prodinfo query that is cleared on close.
	 */
	public String getFWVersion() throws DriverException;

	public int getPhaseCount() throws DriverException;

	public int getOutletCount() throws DriverException;

	// --------------------------------- Outlet naming ---------------------------------
	public String getOutletName(int outlet) throws DriverException;

	/**
	 * The name is sent inside double quotes.
	 */
	public void setOutletName(int outlet, String name) throws DriverException;

	/**
	 * The device resolves the name, so its own matching rules apply.
	 */
	public int getOutletNumber(String outlet) throws DriverException;

	/**
	 * Gets a map of outlet names to outlet numbers (with outlets in order).
	 *
	 * @return case sensitive map of names to numbers (invalid if outlet names
	 * are not unique).
	 * @throws DriverException if there was an I/O error.
	 */
	public Map<String, Integer> getOutletNumberMap() throws DriverException;

	// ----------------------------- Outlet on/off delays ------------------------------
	public int getOutletOnDelay(int outlet) throws DriverException;

	public int getOutletOffDelay(int outlet) throws DriverException;

	/**
	 * The name overloads send the outlet name in quotes and let the device resolve it.
	 */
	public int getOutletOnDelay(String outlet) throws DriverException;

	public int getOutletOffDelay(String outlet) throws DriverException;

	/**
	 * Gets the on delay times for all outlets.
	 *
	 * @return the outlet on delays.
	 * @throws DriverException if there was an I/O error.
	 */
	public int[] getOutletOnDelays() throws DriverException;

	/**
	 * Gets the off delay times for all outlets.
	 *
	 * @return the outlet off delays.
	 * @throws DriverException if there was an I/O error.
	 */
	public int[] getOutletOffDelays() throws DriverException;

	/*
	 * Gets a mapping of the outlet on delays, with the names as keys 
	 * (in outlet number order).
	 * 
	 * @return case sensitive map of the delays.
	 * @throws DriverException if there was an I/O error.
	 */
	public Map<String, Integer> getOutletOnDelayMap() throws DriverException;

	/*
	 * Gets a mapping of the outlet off delays, with the names as keys
	 * (in outlet number order).
	 * 
	 * @return case sensitive map of the delays.
	 * @throws DriverException if there was an I/O error.
	 */
	public Map<String, Integer> getOutletOffDelayMap() throws DriverException;

	/**
	 * The delay comes first, then the outlet or outlets.
	 */
	public void setOutletOnDelay(int delay, int outlet) throws DriverException;

	public void setOutletOffDelay(int delay, int outlet) throws DriverException;

	public void setOutletOnDelay(int delay, String outlet) throws DriverException;

	public void setOutletOffDelay(int delay, String outlet) throws DriverException;

	/**
	 * An empty array applies the delay to all outlets. In APC7900B, names are matched
	 * case-insensitively against the device's current names.
	 */
	public void setOutletOnDelay(int delay, int[] outlets) throws DriverException;

	public void setOutletOffDelay(int delay, int[] outlets) throws DriverException;

	public void setOutletOnDelay(int delay, String[] outlets) throws DriverException;

	public void setOutletOffDelay(int delay, String[] outlets) throws DriverException;

	// ----------------------------------- Outlet status and control --------------------------------------
	public boolean isOutletOn(int outlet) throws DriverException;

	/**
	 * True only when the reported state, trimmed, is exactly On.
	 */
	public boolean isOutletOn(String outlet) throws DriverException;

	/**
	 * Gets a boolean for each outlet, representing the on/off state (in outlet
	 * number order).
	 *
	 * @return flags representing the on/off state.
	 * @throws DriverException if there was an I/O error.
	 */
	public boolean[] getOutletOnStates() throws DriverException;

	/**
	 * Gets a map of the outlet on/off states, with the names of the outlets as
	 * keys (in outlet number order).
	 *
	 * @return case sensitive map of on/off states.
	 * @throws DriverException if an I/O error occurred.
	 */
	public Map<String, Boolean> getOutletOnStateMap() throws DriverException;

	/**
	 * Sets the state of an outlet to On.
	 *
	 * @param outlet the outlet number.
	 * @return the number of outlets changed.
	 * @throws DriverException if there was an I/O error.
	 */
	public int setOutletOn(int outlet) throws DriverException;

	/**
	 * Sets the state of an outlet to Off.
	 *
	 * @param outlet the outlet number.
	 * @return the number of outlets changed.
	 * @throws DriverException if there was an I/O error.
	 */
	public int setOutletOff(int outlet) throws DriverException;

	/**
	 * Sets the state of an outlet to On.
	 *
	 * @param outlet the outlet name.
	 * @return the number of outlets changed.
	 * @throws DriverException if there was an I/O error.
	 */
	public int setOutletOn(String outlet) throws DriverException;

	/**
	 * Sets the state of an outlet to Off.
	 *
	 * @param outlet the outlet name.
	 * @return the number of outlets changed.
	 * @throws DriverException if there was an I/O error.
	 */
	public int setOutletOff(String outlet) throws DriverException;

	/**
	 * Immediately turns on the specified outlets. If multiple outlets are
	 * specified, they will all be turned on at the same time. To turn on all
	 * outlets, pass in an empty array of outlet numbers.
	 *
	 * @param outlets the outlet numbers.
	 * @return the number of outlets changed.
	 * @throws DriverException if an I/O error occurred.
	 */
	public int setOutletsOn(int[] outlets) throws DriverException;

	/**
	 * This command turns off the specified power outlets immediately. If
	 * multiple outlets are specified, they will all be turned off at the same
	 * time. To turn off all outlets, pass in an empty array of outlet numbers.
	 *
	 * @param outlets the outlet numbers.
	 * @return the number of outlets changed.
	 * @throws DriverException if an I/O error occurred.
	 */
	public int setOutletsOff(int[] outlets) throws DriverException;

	/**
	 * Immediately turns on the specified outlets. If multiple outlets are
	 * specified, they will all be turned on at the same time. To turn on all
	 * outlets, pass in an empty array of outlet names.
	 *
	 * @param outlets the outlet names.
	 * @return the number of outlets changed.
	 * @throws DriverException if an I/O error occurred.
	 */
	public int setOutletsOn(String[] outlets) throws DriverException;

	/**
	 * This command turns off the specified power outlets immediately. If
	 * multiple outlets are specified, they will all be turned off at the same
	 * time. To turn off all outlets, pass in an empty array of outlet names.
	 *
	 * @param outlets the outlet names.
	 * @return the number of outlets changed.
	 * @throws DriverException if an I/O error occurred.
	 */
	public int setOutletsOff(String[] outlets) throws DriverException;

	/**
	 * Delayed variants act after each outlet's configured on or off delay. The single-outlet forms
	 * return 1 in APC7900B.
	 */
	public int delayedOutletOn(int outlet) throws DriverException;

	public int delayedOutletOff(int outlet) throws DriverException;

	public int delayedOutletOn(String outlet) throws DriverException;

	public int delayedOutletOff(String outlet) throws DriverException;

	/**
	 * Turns on the specified ports, subject to the on delay specified for each
	 * port. If multiple outlets are specified, at least the longest on delay
	 * will elapse between the command and the outlets switching on. To turn on
	 * all outlets, pass in an empty array of outlet numbers.
	 *
	 * @param outlets the outlet numbers.
	 * @return the number of outlets changed.
	 * @throws DriverException if an I/O error occurred.
	 */
	public int delayedOutletsOn(int[] outlets) throws DriverException;

	/**
	 * Turns off the specified outlets, subject to the off delay
	 * specified for each outlet. If multiple outlets are specified, at least
	 * the longest off delay will elapse between the command and the outlets
	 * switching off. To turn off all outlets, pass in an empty array of outlet
	 * numbers.
	 *
	 * @param outlets the outlet numbers.
	 * @return the number of outlets changed.
	 * @throws DriverException if there was an I/O error.
	 */
	public int delayedOutletsOff(int[] outlets) throws DriverException;

	/**
	 * Turns on the specified outlets, subject to the on delay specified for
	 * each outlet. If multiple outlets are specified, at least the longest on
	 * delay will elapse between the command and the outlets switching on. To
	 * turn on all outlets, pass in an empty array of outlet names.
	 *
	 * @param outlets the outlet names.
	 * @return the number of outlets changed.
	 * @throws DriverException if an I/O error occurred.
	 */
	public int delayedOutletsOn(String[] outlets) throws DriverException;

	/**
	 * Turns off the specified outlets, subject to the off delay
	 * specified for each outlet. If multiple outlets are specified, at least
	 * the longest off delay time will elapse between the command and the
	 * outlets switching off. To turn off all outlets, pass in an empty array of
	 * outlet names.
	 *
	 * @param outlets the names of the outlets.
	 * @return the number of outlets changed.
	 * @throws DriverException if there was an I/O error.
	 */
	public int delayedOutletsOff(String[] outlets) throws DriverException;

	// ----------------------------- Power and current measurement ------------------------------
	public double[] readCurrent() throws DriverException;

	/**
	 * Reads power drawn in VA.
	 *
	 * @return power drawn in VA, or NaN if not supported.
	 * @throws DriverException if the drawn power could not be read.
	 */
	public default double readVA() throws DriverException {
		return Double.NaN;
	}

	/**
	 * Reads power in W.
	 *
	 * @return power in W, or NaN if not supported.
	 * @throws DriverException if the power value could not be read.
	 */
	public default double readPower() throws DriverException {
		return Double.NaN;
	}

	/**
	 * Default for models without power readings: a two-element array of NaN.
	 */
	public default double[] readPowers() throws DriverException {
		return new double[]{Double.NaN, Double.NaN};
	}
}
