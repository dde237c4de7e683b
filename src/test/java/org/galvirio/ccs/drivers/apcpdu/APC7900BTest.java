/*
 * Starts two device processes from stubs/APC7900BDevice.java once for the whole class and talks to
 * them over telnet through a fresh APC7900B per test. One device asks for log-on as apc/apc and
 * the other starts logged on. Each process prints its port as its first output line, which portOf
 * parses. Outlet names, delays and states live in the device processes, so they carry over between
 * tests. Each test therefore sets the outlet state it asserts.
 */
package org.galvirio.ccs.drivers.apcpdu;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.galvirio.ccs.drivers.ascii.Session.ConnType;
import org.galvirio.ccs.drivers.commons.DriverException;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * One test for each use of the driver, then the error paths, through
 * APC7900B against the stand-in PDU (stubs/APC7900BDevice.java).
 */
class APC7900BTest {

	/**
	 * Static, so both processes outlive the per-test instances that JUnit creates.
	 */
	private static Process device;      // Asks for log-on as apc/apc.
	private static Process plainDevice; // Starts logged on.
	private static int port;
	private static int plainPort;
	private final APC7900B pdu = new APC7900B();

	@BeforeAll
	static void startDevices() throws IOException {
		device = start("apc", "apc");
		port = portOf(device);
		plainDevice = start();
		plainPort = portOf(plainDevice);
	}

	@AfterAll
	static void stopDevices() {
		device.destroy();
		plainDevice.destroy();
	}

	/**
	 * The device serves one connection at a time, so a session left open would leave the next
	 * test's log-on unanswered until it timed out.
	 */
	@AfterEach
	void closePdu() throws DriverException {
		pdu.close();
	}

	/**
	 * Runs the device file in source-file mode with the running JVM's java launcher. Port 0 lets
	 * the OS pick a free port, and adding user and password makes the device ask for log-on.
	 */
	private static Process start(String... credentials) throws IOException {
		List<String> command = new ArrayList<>(List.of(
			Path.of(System.getProperty("java.home"), "bin", "java").toString(), "stubs/APC7900BDevice.java", "0"));
		command.addAll(List.of(credentials));
		return new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
	}

	private static int portOf(Process process) throws IOException {
		String line = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
		// For example, "listening on port 40123" gives 40123.
		return Integer.parseInt(line.replace("listening on port ", ""));
	}

	private void logOn() throws DriverException {
		pdu.open(ConnType.TELNET, "localhost:" + port, "apc", "apc");
	}

	@Test
	void connectsLogsOnAndCloses() throws DriverException {
		logOn();
		assertTrue(pdu.isOpen());
		assertEquals("apc>", pdu.getPrompt());
		// Standard output is captured to check the debug printing and is restored in the finally
		// block, even when a call throws.
		PrintStream stdout = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			pdu.setDebug(true);
			pdu.getProductName();
			pdu.close();
		} finally {
			System.setOut(stdout);
		}
		assertTrue(printed.toString().contains("> prodinfo"), printed.toString());
		assertTrue(printed.toString().contains("AP7900B"), printed.toString());
		// The quit command is sent but its answer is not awaited, so "> exit" is the last thing
		// printed.
		assertTrue(printed.toString().endsWith("> exit" + System.lineSeparator()), printed.toString());
		assertFalse(pdu.isOpen());
		assertThrows(DriverException.class, pdu::getProductName); // Not cached any more.
	}

	@Test
	void opensLoggedOnConsoleOverSerial() throws Exception {
		Path link = Path.of("target", "ttyPDU").toAbsolutePath();
		Files.deleteIfExists(link);
		// socat links a pseudo-terminal to the logged-on device's TCP port, so the SERIAL path
		// runs against it; socat must be on the PATH.
		Process socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + link, "tcp:localhost:" + plainPort)
			.redirectError(ProcessBuilder.Redirect.INHERIT).start();
		try {
			// Waits at most 50 × 100 ms = 5 s for socat to create the link.
			for (int j = 0; j < 50 && !Files.exists(link); j++) {
				Thread.sleep(100);
			}
			pdu.open(ConnType.SERIAL, link.toString());
			assertEquals("AP7900B", pdu.getProductName());
			pdu.setOutletOff(2);
			assertFalse(pdu.isOutletOn(2));
			pdu.close();
		} finally {
			socat.destroy();
		}
	}

	@Test
	void sendsRawCommands() throws DriverException {
		logOn();
		// The raw reply holds the echoed command, the status line, the reply and the prompt, while
		// receiveString is expected to drop both the echo and the status line.
		assertArrayEquals(new String[]{"olName 1", "E000: Success", " 1: Outlet 1", "apc>"}, pdu.receive("olName 1"));
		assertArrayEquals(new String[]{" 1: Outlet 1", "apc>"}, pdu.receiveString("olName 1"));
	}

	@Test
	void readsDeviceInformation() throws DriverException {
		logOn();
		assertEquals("AP7900B", pdu.getProductName());
		assertEquals("v6.8.2", pdu.getFWVersion());
		// These counts come from the device's prodinfo lines "Outlets:8" and "Phases:1".
		assertEquals(8, pdu.getOutletCount());
		assertEquals(1, pdu.getPhaseCount());
	}

	@Test
	void namesOutlets() throws DriverException {
		logOn();
		pdu.setOutletName(8, "Pump");
		assertEquals("Pump", pdu.getOutletName(8));
		assertEquals(8, pdu.getOutletNumber("Pump"));
		Map<String, Integer> numbers = pdu.getOutletNumberMap();
		assertEquals(8, numbers.size());
		assertEquals(8, numbers.get("Pump"));
	}

	@Test
	void setsAndReadsDelays() throws DriverException {
		logOn();
		// The device matches names ignoring case, so "outlet 2" names outlet 2.
		pdu.setOutletOnDelay(4, new String[]{"Outlet 1", "outlet 2"});
		pdu.setOutletOffDelay(6, "Outlet 3");
		pdu.setOutletOffDelay(9, new int[]{4});
		assertEquals(4, pdu.getOutletOnDelay(2));
		assertEquals(6, pdu.getOutletOffDelay("Outlet 3"));
		assertEquals(4, pdu.getOutletOnDelays()[0]);
		// Arrays are zero-based, so index 3 is outlet 4, which got the off delay 9 through the
		// number list.
		assertEquals(9, pdu.getOutletOffDelays()[3]);
		assertEquals(6, pdu.getOutletOffDelayMap().get("Outlet 3"));
	}

	@Test
	void readsOutletStates() throws DriverException {
		logOn();
		pdu.setOutletOff(3);
		pdu.setOutletOn(4);
		assertFalse(pdu.isOutletOn(3));
		assertTrue(pdu.isOutletOn("Outlet 4"));
		assertFalse(pdu.getOutletOnStates()[2]);
		assertFalse(pdu.getOutletOnStateMap().get("Outlet 3"));
	}

	@Test
	void switchesOutletsNow() throws DriverException {
		logOn();
		// An empty array switches all outlets and is expected to return 0, while two names return
		// 2.
		assertEquals(0, pdu.setOutletsOn(new int[0])); // All outlets.
		assertEquals(2, pdu.setOutletsOff(new String[]{"Outlet 5", "outlet 6"}));
		pdu.setOutletOn("Outlet 5");
		// Outlet 5 was switched back on, so only outlet 6, at index 5, is off.
		assertArrayEquals(new boolean[]{true, true, true, true, true, false, true, true}, pdu.getOutletOnStates());
	}

	@Test
	void switchesOutletsAfterDelay() throws Exception {
		logOn();
		// With a 1 s on delay, the device turns outlet 7 on one second after delayedOutletOn. It
		// is still off right after the call, and the loop then polls for up to 5 s.
		pdu.setOutletOnDelay(1, 7);
		pdu.setOutletOff(7);
		pdu.delayedOutletOn(7);
		assertFalse(pdu.isOutletOn(7));
		for (int j = 0; j < 50 && !pdu.isOutletOn(7); j++) {
			Thread.sleep(100);
		}
		assertTrue(pdu.isOutletOn(7));
	}

	@Test
	void readsCurrent() throws DriverException {
		logOn();
		pdu.setOutletsOn(new int[0]);
		pdu.setOutletsOff(new int[]{1, 2});
		// With 6 outlets on at the device's 0.5 A each, the current is 6 × 0.5 = 3.0 A.
		assertArrayEquals(new double[]{3.0}, pdu.readCurrent(), 1e-9);
		assertTrue(Double.isNaN(pdu.readVA()));
	}

	@Test
	void refusesBadLogOn() {
		// After a wrong password the device asks for the user name again, so log-on is refused and
		// the connection is closed.
		assertThrows(DriverException.class, () -> pdu.open(ConnType.TELNET, "localhost:" + port, "apc", "wrong"));
		assertFalse(pdu.isOpen());
		// The logged-on device prints nothing until it gets a line, so waiting for the user prompt
		// with a 1 s log-on timeout times out.
		DriverException e = assertThrows(DriverException.class,
			() -> pdu.open(ConnType.TELNET, "localhost:" + plainPort, 9600, "apc", "apc", 1, 1));
		assertTrue(e.getMessage().startsWith("Timeout"), e.getMessage());
		assertFalse(pdu.isOpen());
	}

	@Test
	void rejectsBadCommands() throws DriverException {
		logOn();
		DriverException e = assertThrows(DriverException.class, () -> pdu.receiveString("bogus"));
		assertTrue(e.getMessage().contains("E101: Command Not Found"), e.getMessage());
		e = assertThrows(DriverException.class, () -> pdu.setOutletsOn(new String[]{"Outlet 1", "No such outlet"}));
		assertTrue(e.getMessage().contains("Invalid outlet name"), e.getMessage());
	}
}
