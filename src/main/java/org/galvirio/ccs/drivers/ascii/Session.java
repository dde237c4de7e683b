package org.galvirio.ccs.drivers.ascii;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.apache.commons.net.telnet.TelnetClient;

import com.fazecast.jSerialComm.SerialPort;

import org.galvirio.ccs.drivers.commons.DriverException;

/**
 * Session with the command-line console of a device, over telnet or a
 * serial port: logs on, sends commands and collects the reply lines up to the
 * command prompt.
 */
public class Session {

	/**
	 * Connection types: TELNET takes "host" or "host:port" as ident, SERIAL
	 * the device path of the serial port.
	 */
	public enum ConnType { TELNET, SERIAL }

	/**
	 * Bit flag in options; when set, receiveString drops the first reply line as the echo.
	 */
	protected static final int OPTION_ECHO = 1; // The device echoes each command.
	private static final int TELNET_PORT = 23;

	private final int options;
	private final String prompt;
	private final String userPrompt;
	private final String passwdPrompt;
	private final String quitCmd;
	private final String terminator;
	private TelnetClient telnet;
	private SerialPort serial;
	private InputStream in;
	private OutputStream out;
	private int runTimeout;
	private boolean debug;

	/**
	 * The prompts are matched against the end of the received text once trailing blanks are
	 * stripped, so none of them may end in a blank or it never matches.
	 */
	public Session(int options, String prompt, String userPrompt, String passwdPrompt, String quitCmd,
			Ascii.Terminator terminator) {
		this.options = options;
		this.prompt = prompt;
		this.userPrompt = userPrompt;
		this.passwdPrompt = passwdPrompt;
		this.quitCmd = quitCmd;
		this.terminator = terminator.chars;
	}

	/**
	 * Opens a connection and logs on. Timeouts are in seconds: logTimeout
	 * bounds each wait of the log-on, runTimeout each later command.
	 */
	public void open(ConnType connType, String ident, int baudRate, String username, String password,
			int logTimeout, int runTimeout) throws DriverException {
		// The connection keeps runTimeout for later commands, while every log-on wait uses
		// logTimeout.
		open(connType, ident, baudRate, runTimeout);
		boolean loggedOn = false;
		try {
			waitFor(logTimeout, userPrompt);
			send(username);
			waitFor(logTimeout, passwdPrompt);
			send(password);
			// The user prompt is also awaited so that a refused password ends the wait as soon as
			// the console asks again, instead of running into the timeout.
			String[] lines = waitFor(logTimeout, prompt, userPrompt);
			if (!lines[lines.length - 1].endsWith(prompt)) {
				throw new DriverException("Log-on refused for user " + username);
			}
			loggedOn = true;
		} finally {
			// Any failure, including a timeout, closes the connection, so isOpen() is false
			// afterwards.
			if (!loggedOn) {
				closeConnection();
			}
		}
	}

	/**
	 * Opens a connection to a console that is already logged on.
	 */
	public void open(ConnType connType, String ident, int baudRate, int runTimeout) throws DriverException {
		try {
			if (connType == ConnType.TELNET) {
				// "host:port" is split at the colon. A port that is not a number throws a runtime
				// exception, which is reported as DriverException.
				String[] hostPort = ident.split(":");
				TelnetClient client = new TelnetClient();
				client.setReaderThread(false); // Reads honour the socket timeout.
				client.connect(hostPort[0], hostPort.length > 1 ? Integer.parseInt(hostPort[1]) : TELNET_PORT);
				telnet = client;
				in = client.getInputStream();
				out = client.getOutputStream();
			} else {
				SerialPort port = SerialPort.getCommPort(ident);
				// The serial line is 8N1 at the given baud rate.
				port.setComPortParameters(baudRate, 8, SerialPort.ONE_STOP_BIT, SerialPort.NO_PARITY);
				if (!port.openPort()) {
					throw new IOException("port cannot be opened");
				}
				serial = port;
				in = port.getInputStream();
				out = port.getOutputStream();
			}
		} catch (IOException | RuntimeException e) {
			throw new DriverException("Cannot connect to " + ident + ": " + e.getMessage(), e);
		}
		// Set only once the connection is up.
		this.runTimeout = runTimeout;
	}

	/**
	 * Sends the quit command, without awaiting its answer, and closes the
	 * connection.
	 */
	public void close() throws DriverException {
		if (!isOpen()) {
			return;
		}
		try {
			send(quitCmd);
		} finally {
			// The connection is closed even if sending the quit command fails.
			closeConnection();
		}
	}

	public boolean isOpen() {
		return in != null;
	}

	public String getPrompt() {
		return prompt;
	}

	/**
	 * Turns on or off the printing of each command sent and each line
	 * received.
	 */
	public void setDebug(boolean debug) {
		this.debug = debug;
	}

	/**
	 * Sends a command and returns all lines received up to the prompt: the
	 * echoed command (if the device echoes), the reply lines and the prompt.
	 */
	public synchronized String[] receive(String command) throws DriverException {
		if (!isOpen()) {
			throw new DriverException("Session not open");
		}
		send(command);
		return waitFor(runTimeout, prompt);
	}

	/**
	 * Sends a command and returns the lines received up to the prompt, less
	 * the echoed command.
	 */
	public String[] receiveString(String command) throws DriverException {
		String[] reply = receive(command);
		return (options & OPTION_ECHO) != 0 ? Arrays.copyOfRange(reply, 1, reply.length) : reply;
	}

	protected void checkReplyLength(String[] reply, int length) throws DriverException {
		if (reply.length != length) {
			throw new DriverException("Expected " + length + " reply lines, received " + reply.length);
		}
	}

	protected static void responseError(String line) throws DriverException {
		throw new DriverException("Invalid response: \"" + line + "\"");
	}

	private void send(String command) throws DriverException {
		if (debug) {
			System.out.println("> " + command);
		}
		try {
			// ISO-8859-1 writes one byte per char; chars beyond U+00FF become '?'.
			out.write((command + terminator).getBytes(StandardCharsets.ISO_8859_1));
			out.flush();
		} catch (IOException e) {
			throw new DriverException("Error sending \"" + command + "\": " + e.getMessage(), e);
		}
	}

	/**
	 * Reads until the text, less trailing blanks, ends with one of the
	 * endings, and returns it split into lines.
	 */
	private String[] waitFor(int timeout, String... endings) throws DriverException {
		StringBuilder text = new StringBuilder();
		byte[] buff = new byte[1024];
		// Deadline in ms: a timeout of 5 gives now + 5000. A timeout of 0 gives up before the
		// first read.
		long deadline = System.currentTimeMillis() + 1000L * timeout;
		try {
			while (true) {
				String received = text.toString().stripTrailing();
				for (String ending : endings) {
					if (received.endsWith(ending)) {
						// Splits on CRLF, lone CR or lone LF. Only the end of the text is checked,
						// so a prompt in the middle does not stop the read.
						String[] lines = received.split("\r\n|\r|\n");
						for (int j = 0; debug && j < lines.length; j++) {
							System.out.println("< " + lines[j]);
						}
						return lines;
					}
				}
				long remaining = deadline - System.currentTimeMillis();
				if (remaining <= 0) {
					throw new InterruptedIOException();
				}
				if (telnet != null) {
					// The read timeout is reset to what is left, so the whole wait is bounded by
					// the deadline, not each read.
					telnet.setSoTimeout((int) remaining);
				} else {
					serial.setComPortTimeouts(SerialPort.TIMEOUT_READ_SEMI_BLOCKING, (int) remaining, 0);
				}
				int count = in.read(buff);
				if (count < 0) { // Telnet's input stream also ends so when the socket timeout runs out.
					throw System.currentTimeMillis() >= deadline ? new InterruptedIOException()
						: new IOException("connection closed");
				}
				text.append(new String(buff, 0, count, StandardCharsets.ISO_8859_1));
			}
		} catch (InterruptedIOException e) {
			// Only the first ending is named, which is the prompt or the user prompt.
			throw new DriverException("Timeout waiting for \"" + endings[0] + "\" after " + timeout + " s", e);
		} catch (IOException e) {
			throw new DriverException("Error reading: " + e.getMessage(), e);
		}
	}

	private void closeConnection() throws DriverException {
		// The fields are cleared first, so the session counts as closed even if disconnect throws.
		TelnetClient client = telnet;
		SerialPort port = serial;
		telnet = null;
		serial = null;
		in = null;
		out = null;
		try {
			if (client != null) {
				client.disconnect();
			}
		} catch (IOException e) {
			throw new DriverException("Error closing connection: " + e.getMessage(), e);
		}
		if (port != null) {
			port.closePort();
		}
	}
}
