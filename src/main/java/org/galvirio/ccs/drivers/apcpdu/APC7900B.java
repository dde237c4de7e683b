/*
 * Drives an APC7900B power distribution unit over a text console session: each public operation
 * formats a console command, sends it through receiveString and, for queries, parses the reply
 * lines. receiveString drops the "E0" success line, the echoed command and, for prodinfo, blank
 * lines; it throws if no E0 line arrived. Query parsers split lines on STATUS_SPLIT_RE into
 * number, name and value fields, and loops over multi-line replies skip the final prompt line.
 * Product name, firmware version, outlet count and phase count come from a single prodinfo query,
 * are cached, and are cleared on close. Name-based commands resolve names to numbers through a
 * case-insensitive lookup built from getOutletNumberMap.
 */
package org.galvirio.ccs.drivers.apcpdu;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.galvirio.ccs.drivers.ascii.Ascii;
import org.galvirio.ccs.drivers.ascii.Session;
import org.galvirio.ccs.drivers.commons.DriverException;

/**
 * Generic API for APC7900B model of Power Distribution Unit.
 */
public class APC7900B extends Session implements APC7900Series {

	/**
	 * Null means "not yet read". getVersionInfo fills all four fields together, and close resets
	 * them.
	 */
	private String product;
	private String fwVersion;
	private Integer numPhases;
	private Integer numOutlets;

	public APC7900B() {
		// Configures the Session with echo handling, the "apc>" prompt, the user-name and password
		// prompts, the "exit" string and a CR line terminator.
		super(OPTION_ECHO, "apc>", "User Name :", "Password  :", "exit", Ascii.Terminator.CR);
	}

	/**
	 * Open console connection, logging on with the given credentials.
	 */
	@Override
	public void open(Session.ConnType connType, String ident, String username, String password) throws DriverException {
		// Uses the interface's default baud rate and both the LOG_TIMEOUT and RUN_TIMEOUT
		// constants.
		open(connType, ident, DEFAULT_BAUDRATE, username, password, LOG_TIMEOUT, RUN_TIMEOUT);
	}

	/**
	 * Open console connection after logon.
	 */
	@Override
	public void open(Session.ConnType connType, String ident) throws DriverException {
		// No credentials are sent, so only RUN_TIMEOUT is passed along.
		open(connType, ident, DEFAULT_BAUDRATE, RUN_TIMEOUT);
	}

	@Override
	public void close() throws DriverException {
		// The finally block clears the caches even if the session close throws, so a later open
		// re-reads prodinfo from whatever unit is connected.
		try {
			super.close();
		} finally { // Clear cached device information.
			product = null;
			fwVersion = null;
			numPhases = null;
			numOutlets = null;
		}
	}

	@Override
	public String getProductName() throws DriverException {
		// Whichever of the four getters runs first issues the one prodinfo command that fills all
		// of them.
		if (product == null) {
			getVersionInfo();
		}
		return product;
	}

	@Override
	public String getFWVersion() throws DriverException {
		if (fwVersion == null) {
			getVersionInfo();
		}
		return fwVersion;
	}

	@Override
	public int getPhaseCount() throws DriverException {
		if (numPhases == null) {
			getVersionInfo();
		}
		return numPhases;
	}

	@Override
	public int getOutletCount() throws DriverException {
		if (numOutlets == null) {
			getVersionInfo();
		}
		return numOutlets;
	}

	@Override
	public String getOutletName(int outlet) throws DriverException {
		// A reply line such as "3 : Pump" splits into "3" and "Pump", and the second field is
		// returned as the name.
		String[] reply = receiveString("olName " + outlet);
		checkReplyLength(reply, 2);
		String[] words = reply[0].split(STATUS_SPLIT_RE);
		return words[1];
	}

	@Override
	public void setOutletName(int outlet, String name) throws DriverException {
		receiveString("olName " + outlet + " \"" + name + "\"");
	}

	@Override
	public int getOutletNumber(String outlet) throws DriverException {
		// The outlet is addressed by its quoted name, and the first field of the reply line is
		// parsed as its number.
		String[] reply = receiveString("olStatus \"" + outlet + "\"");
		checkReplyLength(reply, 2);
		String[] words = reply[0].split(STATUS_SPLIT_RE);
		int number = 0;
		try {
			number = getInteger(words[0]);
		} catch (NumberFormatException e) {
			responseError(reply[0]);
		}
		return number;
	}

	@Override
	public Map<String, Integer> getOutletNumberMap() throws DriverException {
		String[] reply = receiveString("olStatus all");
		// getOutletCount runs after the olStatus reply is in, so on first use it sends a second
		// command (prodinfo).
		checkReplyLength(reply, getOutletCount() + 1);
		Map<String, Integer> numberMap = new LinkedHashMap<>();
		for (int j = 0; j < reply.length - 1; j++) {
			String[] words = reply[j].split(STATUS_SPLIT_RE);
			try {
				// A line with no name field is keyed by "". A repeated name replaces the earlier
				// number but keeps the first entry's position in the LinkedHashMap.
				numberMap.put(words.length >= 2 ? words[1] : "", getInteger(words[0]));
			} catch (NumberFormatException e) {
				responseError(reply[j]);
			}
		}
		return numberMap;
	}

	@Override
	public int getOutletOnDelay(int outlet) throws DriverException {
		return extractDelay(receiveString("olOnDelay " + outlet));
	}

	@Override
	public int getOutletOffDelay(int outlet) throws DriverException {
		return extractDelay(receiveString("olOffDelay " + outlet));
	}

	@Override
	public int getOutletOnDelay(String outlet) throws DriverException {
		return extractDelay(receiveString("olOnDelay \"" + outlet + "\""));
	}

	@Override
	public int getOutletOffDelay(String outlet) throws DriverException {
		return extractDelay(receiveString("olOffDelay \"" + outlet + "\""));
	}

	/**
	 * Parses one delay reply: the third field's first space-separated token. For example, "2 :
	 * Heater : 15 sec" gives "15 sec", then "15", then 15.
	 */
	private int extractDelay(String[] reply) throws DriverException {
		checkReplyLength(reply, 2);
		// Line format: "<number> : <name> : <current value(s)>".
		String[] words = reply[0].split(STATUS_SPLIT_RE);
		// A line with fewer than three fields throws ArrayIndexOutOfBoundsException here, outside
		// the try.
		String[] values = words[2].split(" ");
		int delay = 0;
		try {
			delay = getInteger(values[0]);
		} catch (NumberFormatException | IndexOutOfBoundsException e) {
			responseError(reply[0]);
		}
		return delay;
	}

	@Override
	public int[] getOutletOnDelays() throws DriverException {
		return getOutletDelays(true);
	}

	@Override
	public int[] getOutletOffDelays() throws DriverException {
		return getOutletDelays(false);
	}

	private int[] getOutletDelays(boolean on) throws DriverException {
		String[] reply = receiveString(on ? "olOnDelay all" : "olOffDelay all");
		checkReplyLength(reply, getOutletCount() + 1);
		// Entries follow the order of the reply lines, one per line before the prompt.
		int[] delays = new int[reply.length - 1];
		for (int j = 0; j < reply.length - 1; j++) { // Exclude prompt.
			String[] values = reply[j].split(STATUS_SPLIT_RE)[2].split(" ");
			try {
				delays[j] = getInteger(values[0]);
			} catch (NumberFormatException | IndexOutOfBoundsException e) {
				responseError(reply[j]);
			}
		}
		return delays;
	}

	@Override
	public Map<String, Integer> getOutletOnDelayMap() throws DriverException {
		return getOutletDelayMap(true);
	}

	@Override
	public Map<String, Integer> getOutletOffDelayMap() throws DriverException {
		return getOutletDelayMap(false);
	}

	private Map<String, Integer> getOutletDelayMap(boolean on) throws DriverException {
		String[] reply = receiveString(on ? "olOnDelay all" : "olOffDelay all");
		checkReplyLength(reply, getOutletCount() + 1);
		Map<String, Integer> delayMap = new LinkedHashMap<>();
		for (int j = 0; j < reply.length - 1; j++) { // Exclude prompt.
			String[] words = reply[j].split(STATUS_SPLIT_RE);
			String[] values = words[2].split(" ");
			int delay = 0;
			try {
				delay = getInteger(values[0]);
			} catch (NumberFormatException | IndexOutOfBoundsException e) {
				responseError(reply[j]);
			}
			// Keys are case-sensitive names; a repeated name keeps only the last delay.
			delayMap.put(words[1], delay);
		}
		return delayMap;
	}

	@Override
	public void setOutletOnDelay(int delay, int outlet) throws DriverException {
		// The console command puts the outlet before the delay, although the method takes the
		// delay first.
		receiveString("olOnDelay " + outlet + " " + delay);
	}

	@Override
	public void setOutletOffDelay(int delay, int outlet) throws DriverException {
		receiveString("olOffDelay " + outlet + " " + delay);
	}

	@Override
	public void setOutletOnDelay(int delay, String outlet) throws DriverException {
		receiveString("olOnDelay \"" + outlet + "\" " + delay);
	}

	@Override
	public void setOutletOffDelay(int delay, String outlet) throws DriverException {
		receiveString("olOffDelay \"" + outlet + "\" " + delay);
	}

	@Override
	public void setOutletOnDelay(int delay, int[] outlets) throws DriverException {
		// No space is added here because makeOutletString starts with one. For example, {3, 5}
		// with delay 10 becomes "olOnDelay 3,5 10", and an empty array becomes "olOnDelay all 10".
		receiveString("olOnDelay" + makeOutletString(makeOutletSet(outlets)) + " " + delay);
	}

	@Override
	public void setOutletOffDelay(int delay, int[] outlets) throws DriverException {
		receiveString("olOffDelay" + makeOutletString(makeOutletSet(outlets)) + " " + delay);
	}

	@Override
	public void setOutletOnDelay(int delay, String[] outlets) throws DriverException {
		// Resolving the names first costs an extra "olStatus all" exchange. The explicit space
		// plus the leading space from makeOutletString puts two spaces after the command word.
		receiveString("olOnDelay " + makeOutletString(makeOutletSet(outlets)) + " " + delay);
	}

	@Override
	public void setOutletOffDelay(int delay, String[] outlets) throws DriverException {
		receiveString("olOffDelay " + makeOutletString(makeOutletSet(outlets)) + " " + delay);
	}

	@Override
	public boolean isOutletOn(int outlet) throws DriverException {
		String[] reply = receiveString("olStatus " + outlet);
		checkReplyLength(reply, 2);
		// Only a trimmed third field of exactly "On" counts as on; any other text gives false.
		return reply[0].split(STATUS_SPLIT_RE)[2].trim().equals("On");
	}

	@Override
	public boolean isOutletOn(String outlet) throws DriverException {
		String[] reply = receiveString("olStatus \"" + outlet + "\"");
		checkReplyLength(reply, 2);
		return reply[0].split(STATUS_SPLIT_RE)[2].trim().equals("On");
	}

	@Override
	public boolean[] getOutletOnStates() throws DriverException {
		String[] reply = receiveString("olStatus all");
		// This array is sized from the cached outlet count, whereas the sibling methods size
		// theirs from the reply length.
		boolean[] onStates = new boolean[getOutletCount()];
		checkReplyLength(reply, onStates.length + 1);
		for (int j = 0; j < onStates.length; j++) { // Exclude prompt.
			onStates[j] = reply[j].split(STATUS_SPLIT_RE)[2].trim().equals("On");
		}
		return onStates;
	}

	@Override
	public Map<String, Boolean> getOutletOnStateMap() throws DriverException {
		String[] reply = receiveString("olStatus all");
		checkReplyLength(reply, getOutletCount() + 1);
		Map<String, Boolean> stateMap = new LinkedHashMap<>();
		for (int j = 0; j < reply.length - 1; j++) { // Exclude prompt.
			String[] words = reply[j].split(STATUS_SPLIT_RE);
			stateMap.put(words[1], words[2].trim().equals("On"));
		}
		return stateMap;
	}

	@Override
	public int setOutletOn(int outlet) throws DriverException {
		receiveString("olOn " + outlet);
		// Always reports one outlet. Success here means only that receiveString found the E0 line.
		return 1;
	}

	@Override
	public int setOutletOff(int outlet) throws DriverException {
		receiveString("olOff " + outlet);
		return 1;
	}

	@Override
	public int setOutletOn(String outlet) throws DriverException {
		receiveString("olOn \"" + outlet + "\"");
		return 1;
	}

	@Override
	public int setOutletOff(String outlet) throws DriverException {
		receiveString("olOff \"" + outlet + "\"");
		return 1;
	}

	@Override
	public int setOutletsOn(int[] outlets) throws DriverException {
		// Returns the number of distinct outlets sent; see sendOutlets.
		return sendOutlets("olOn", outlets);
	}

	@Override
	public int setOutletsOff(int[] outlets) throws DriverException {
		return sendOutlets("olOff", outlets);
	}

	@Override
	public int setOutletsOn(String[] outlets) throws DriverException {
		return sendOutlets("olOn", outlets);
	}

	@Override
	public int setOutletsOff(String[] outlets) throws DriverException {
		return sendOutlets("olOff", outlets);
	}

	@Override
	public int delayedOutletOn(int outlet) throws DriverException {
		receiveString("olDlyOn " + outlet);
		return 1;
	}

	@Override
	public int delayedOutletOff(int outlet) throws DriverException {
		receiveString("olDlyOff " + outlet);
		return 1;
	}

	@Override
	public int delayedOutletOn(String outlet) throws DriverException {
		receiveString("olDlyOn \"" + outlet + "\"");
		return 1;
	}

	@Override
	public int delayedOutletOff(String outlet) throws DriverException {
		receiveString("olDlyOff \"" + outlet + "\"");
		return 1;
	}

	@Override
	public int delayedOutletsOn(int[] outlets) throws DriverException {
		return sendOutlets("olDlyOn", outlets);
	}

	@Override
	public int delayedOutletsOff(int[] outlets) throws DriverException {
		return sendOutlets("olDlyOff", outlets);
	}

	@Override
	public int delayedOutletsOn(String[] outlets) throws DriverException {
		return sendOutlets("olDlyOn", outlets);
	}

	@Override
	public int delayedOutletsOff(String[] outlets) throws DriverException {
		return sendOutlets("olDlyOff", outlets);
	}

	@Override
	public double[] readCurrent() throws DriverException {
		// One line is expected per phase, plus the prompt.
		String[] reply = receiveString("phReading all current");
		checkReplyLength(reply, getPhaseCount() + 1);
		double[] current = new double[reply.length - 1]; // Exclude prompt.
		for (int j = 0; j < current.length; j++) {
			try {
				// These lines are split on a literal ": " rather than STATUS_SPLIT_RE. The last
				// character of the value is dropped, so a value of "2.4A" parses as 2.4.
				String token = reply[j].split(": ")[1];
				current[j] = Double.valueOf(token.substring(0, token.length() - 1));
			} catch (IndexOutOfBoundsException | NumberFormatException e) {
				responseError(reply[j]);
			}
		}
		return current;
	}

	private int sendOutlets(String command, int[] outlets) throws DriverException {
		// Duplicate outlet numbers collapse, so {4, 4, 7} sends "olOn 4,7" and returns 2. An empty
		// array sends "olOn all" but returns 0.
		Set<Integer> outletSet = makeOutletSet(outlets);
		receiveString(command + makeOutletString(outletSet));
		return outletSet.size();
	}

	private int sendOutlets(String command, String[] outlets) throws DriverException {
		// Name resolution throws on an unknown name before any switching command is sent.
		Set<Integer> outletSet = makeOutletSet(outlets);
		receiveString(command + makeOutletString(outletSet));
		return outletSet.size();
	}

	// ------------------------------ MID-LEVEL APC REQUEST/RESPONSE HANDLERS ------------------------------
	// (Override of session.receiveString() with device-specific handling of the response lines.)
	@Override
	public synchronized String[] receiveString(String command) throws DriverException {
		// Send command and collect response.
		String[] resp = receive(command);
		// Copied into an ArrayList because the fixed-size list from Arrays.asList would reject
		// iterator removal.
		List<String> respList = new ArrayList<>(Arrays.asList(resp));
		// Remove the "E0" success line, the echoed command and (for prodinfo) blank lines.
		if (respList.size() < 2) {
			throw new DriverException("No response received");
		}
		Iterator<String> iterList = respList.iterator();
		boolean foundE0 = false;
		while (iterList.hasNext()) {
			String item = iterList.next();
			// Every line beginning with "E0" is removed, not only the first.
			if (item.startsWith("E0")) {
				foundE0 = true;
				iterList.remove();
			}
			// Blank lines are kept for other commands; for prodinfo, getVersionInfo's fixed line
			// indexes depend on their removal.
			if (item.isBlank() && command.equals("prodinfo")) {
				iterList.remove();
			}
			// Only an exact match of the echo is removed; an echo that differs would stay and
			// shift every parsed index.
			if (item.equals(command)) {
				iterList.remove();
			}
		}
		if (!foundE0) {
			// The message quotes the second line of the unfiltered response.
			throw new DriverException("Command error " + resp[1]);
		}
		return respList.toArray(new String[respList.size()]);
	}

	// ------------------------------ CONVENIENCE METHODS ------------------------------
	private void getVersionInfo() throws DriverException {
		String[] reply = receiveString("prodinfo");
		checkReplyLength(reply, 14);
		product = getVersionItemString(reply[2]);
		fwVersion = getVersionItemString(reply[0]);
		numOutlets = getVersionItemInt(reply[6]);
		numPhases = getVersionItemInt(reply[10]);
	}

	private static Set<Integer> makeOutletSet(int[] outlets) {
		Set<Integer> outletSet = new HashSet<>();
		for (int outlet : outlets) {
			outletSet.add(outlet);
		}
		return outletSet;
	}

	private Set<Integer> makeOutletSet(String[] outlets) throws DriverException {
		// Costs an "olStatus all" exchange on every call. Keys are lowercased, so the lookup
		// ignores case, and names differing only in case collapse to the last one listed.
		Map<String, Integer> outletMap = getOutletNumberMap(); // case-sensitive
		Map<String, Integer> outletMapLC = new LinkedHashMap<>();
		for (String outlet : outletMap.keySet()) {
			outletMapLC.put(outlet.toLowerCase(), outletMap.get(outlet));
		}
		Set<Integer> outletSet = new HashSet<>();
		for (String outlet : outlets) {
			Integer outletNum = outletMapLC.get(outlet.toLowerCase());
			if (outletNum == null) {
				throw new DriverException("Invalid outlet name: \"" + outlet + "\"");
			}
			outletSet.add(outletNum);
		}
		return outletSet;
	}

	private static String makeOutletString(Set<Integer> outlets) {
		StringBuilder outString = new StringBuilder();
		// The separator starts as a space and then becomes a comma, so {1, 2} yields " 1,2". Order
		// follows HashSet iteration, not input order.
		char sep = ' ';
		for (int outlet : outlets) {
			outString.append(sep).append(outlet);
			sep = ',';
		}
		// An empty set becomes " all", which the interface documents as addressing every outlet.
		if (outString.length() == 0) {
			outString.append(" all");
		}
		return outString.toString();
	}

	private static String getVersionItemString(String line) throws DriverException {
		try {
			// The value is whatever follows the first 18 characters, trimmed. A shorter line is
			// passed to responseError.
			return line.substring(18).trim();
		} catch (IndexOutOfBoundsException e) {
			responseError(line);
			return null; // Won't get here, but Java doesn't know that.
		}
	}

	private static int getVersionItemInt(String line) throws DriverException {
		try {
			// Non-numeric text raises NumberFormatException, which is also routed to
			// responseError.
			return Integer.valueOf(line.substring(18).trim());
		} catch (IndexOutOfBoundsException | NumberFormatException e) {
			responseError(line);
			return 0; // Won't get here, but Java doesn't know that.
		}
	}

	private static int getInteger(String str) {
		// Surrounding whitespace is trimmed first. A NumberFormatException propagates to callers,
		// which catch it and pass the offending line to responseError.
		return Integer.valueOf(str.trim());
	}
}
