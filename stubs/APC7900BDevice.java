/*
 * Stand-in for the APC 7900B rack PDU, which these machines lack: not the device
 * nor its firmware, but a plain program that speaks its console protocol over TCP
 * on 127.0.0.1, one connection at a time, and keeps the state of 8 outlets (names,
 * on/off delays, On/Off) and of one phase for as long as it runs.
 *
 * Run: java stubs/APC7900BDevice.java PORT [USER PASSWORD]
 * PORT 0 picks a free port; the first line printed is "listening on port N".
 * Without USER PASSWORD a connection starts logged on.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class APC7900BDevice {

	static final int OUTLETS = 8;
	static final double AMPS_PER_OUTLET = 0.5; // Fixed draw of each outlet that is On.
	static final String PROMPT = "apc>";
	static final Pattern WORD = Pattern.compile("\"[^\"]*\"|\\S+");
	static final String[] names = new String[OUTLETS + 1];
	static final boolean[] on = new boolean[OUTLETS + 1];
	static final int[] onDelays = new int[OUTLETS + 1];
	static final int[] offDelays = new int[OUTLETS + 1];
	static final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();

	public static void main(String[] args) throws IOException {
		for (int n = 1; n <= OUTLETS; n++) {
			names[n] = "Outlet " + n;
			on[n] = true;
		}
		try (ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 1, InetAddress.getByName("127.0.0.1"))) {
			System.out.println("listening on port " + server.getLocalPort());
			while (true) {
				try (Socket socket = server.accept()) {
					serve(socket.getInputStream(), socket.getOutputStream(), args.length > 2 ? args : null);
				} catch (IOException e) {
					System.err.println("connection dropped: " + e.getMessage());
				}
			}
		}
	}

	static void serve(InputStream in, OutputStream out, String[] credentials) throws IOException {
		if (credentials != null) {
			send(out, "User Name : ");
			while (true) {
				String user = readLine(in);
				send(out, "\r\nPassword  : ");
				String password = readLine(in);
				if (user == null || password == null) {
					return;
				}
				if (user.equals(credentials[1]) && password.equals(credentials[2])) {
					break;
				}
				send(out, "\r\nUser Name : ");
			}
			send(out, "\r\n\r\nAPC 7900B stand-in (stubs/APC7900BDevice.java)\r\n\r\n" + PROMPT);
		}
		for (String line = readLine(in); line != null && !line.trim().equals("exit"); line = readLine(in)) {
			send(out, line + "\r\n" + answer(line) + PROMPT);
		}
	}

	/** Reads a line ending at CR; an LF right after the CR is skipped. */
	static String readLine(InputStream in) throws IOException {
		StringBuilder line = new StringBuilder();
		for (int c = in.read(); c != '\r'; c = in.read()) {
			if (c < 0) {
				return null;
			}
			if (c != '\n' || line.length() > 0) {
				line.append((char) c);
			}
		}
		return line.toString();
	}

	static void send(OutputStream out, String text) throws IOException {
		out.write(text.getBytes(StandardCharsets.ISO_8859_1));
		out.flush();
	}

	/** Carries out a command; returns the status line and the reply lines. */
	static synchronized String answer(String line) {
		List<String> words = new ArrayList<>();
		for (Matcher m = WORD.matcher(line); m.find(); ) {
			words.add(m.group());
		}
		String command = words.isEmpty() ? "" : words.get(0).toLowerCase();
		StringBuilder reply = new StringBuilder();
		try {
			switch (command) {
			case "prodinfo":
				String[] info = {"AOS:v6.8.2", "Rack PDU App:v6.8.0", "", "Model:AP7900B", "Name:Rack PDU",
					"Serial Number:STANDIN0001", "Manufacture Date:08/01/2026", "", "Outlets:" + OUTLETS,
					"Switched:Yes", "Rated Current:15 A", "Hardware Rev:1.0", "", "Phases:1", "Banks:1",
					"Rated Voltage:120 V"};
				for (String item : info) {
					String[] labelValue = item.split(":", 2);
					reply.append(item.isEmpty() ? "" : String.format("%-18s%s", labelValue[0] + ":", labelValue[1]))
						.append("\r\n");
				}
				break;
			case "olname":
				for (int n : outlets(words.get(1))) {
					if (words.size() > 2) {
						names[n] = words.get(2).replace("\"", "");
					} else {
						reply.append(" ").append(n).append(": ").append(names[n]).append("\r\n");
					}
				}
				break;
			case "olstatus":
				for (int n : outlets(words.get(1))) {
					outletLine(reply, n, on[n] ? "On" : "Off");
				}
				break;
			case "olondelay":
			case "oloffdelay":
				int[] delays = command.equals("olondelay") ? onDelays : offDelays;
				List<Integer> list = outlets(words.get(1));
				Integer delay = words.size() > 2 ? Integer.valueOf(words.get(2)) : null;
				for (int n : list) {
					if (delay != null) {
						delays[n] = delay;
					} else {
						outletLine(reply, n, delays[n] + " sec");
					}
				}
				break;
			case "olon":
			case "oloff":
				for (int n : outlets(words.get(1))) {
					on[n] = command.equals("olon");
				}
				break;
			case "oldlyon":
			case "oldlyoff":
				boolean state = command.equals("oldlyon");
				for (int n : outlets(words.get(1))) {
					timer.schedule(() -> switchOutlet(n, state), (state ? onDelays : offDelays)[n], TimeUnit.SECONDS);
				}
				break;
			case "phreading":
				if (!words.get(1).matches("(?i)all|1") || !words.get(2).equalsIgnoreCase("current")) {
					throw new IllegalArgumentException();
				}
				int count = 0;
				for (int n = 1; n <= OUTLETS; n++) {
					count += on[n] ? 1 : 0;
				}
				reply.append(String.format(Locale.ROOT, " 1: %.1f A\r\n", count * AMPS_PER_OUTLET));
				break;
			default:
				return "E101: Command Not Found\r\n";
			}
		} catch (IllegalArgumentException | IndexOutOfBoundsException e) {
			return "E102: Parameter Error\r\n";
		}
		return "E000: Success\r\n" + reply;
	}

	static synchronized void switchOutlet(int n, boolean state) {
		on[n] = state;
	}

	static void outletLine(StringBuilder reply, int n, String value) {
		reply.append(" ").append(n).append(": ").append(names[n]).append(": ").append(value).append("\r\n");
	}

	/** Outlets named by "all", a number, a comma list or a quoted name (ignoring case). */
	static List<Integer> outlets(String spec) {
		List<Integer> list = new ArrayList<>();
		if (spec.startsWith("\"") || spec.equalsIgnoreCase("all")) {
			for (int n = 1; n <= OUTLETS; n++) {
				if (spec.equalsIgnoreCase("all") || spec.equalsIgnoreCase("\"" + names[n] + "\"")) {
					list.add(n);
				}
			}
		} else {
			for (String number : spec.split(",")) {
				int n = Integer.parseInt(number);
				if (n < 1 || n > OUTLETS) {
					throw new IllegalArgumentException();
				}
				list.add(n);
			}
		}
		if (list.isEmpty()) {
			throw new IllegalArgumentException();
		}
		return list;
	}
}
