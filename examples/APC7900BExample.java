/*
 * Opens the PDU over telnet or serial, logging on only when both user and password are given, and
 * prints its product, firmware, outlet and phase counts, outlet states and current. It then
 * switches outlet 1 off and back on, printing its state and current after each switch. The finally
 * block closes the session even when a call fails.
 */
import java.util.Arrays;

import org.galvirio.ccs.drivers.apcpdu.APC7900B;
import org.galvirio.ccs.drivers.ascii.Session;

/**
 * Example: reads an APC 7900B PDU (or the stand-in in stubs/) and switches one outlet off and on.
 * Arguments: TELNET|SERIAL ident [user password]
 */
public class APC7900BExample {

	public static void main(String[] args) throws Exception {
		APC7900B pdu = new APC7900B();
		Session.ConnType connType = Session.ConnType.valueOf(args[0]);
		// With four or more arguments the log-on form is used; with fewer, the console must
		// already be at its prompt.
		if (args.length > 3) {
			pdu.open(connType, args[1], args[2], args[3]);
		} else {
			pdu.open(connType, args[1]);
		}
		try {
			System.out.println("Product:  " + pdu.getProductName());
			System.out.println("Firmware: " + pdu.getFWVersion());
			System.out.println("Outlets:  " + pdu.getOutletCount() + ", phases: " + pdu.getPhaseCount());
			System.out.println("States:   " + pdu.getOutletOnStateMap());
			System.out.println("Current:  " + Arrays.toString(pdu.readCurrent()) + " A");
			pdu.setOutletOff(1);
			System.out.println("Outlet 1 off: on = " + pdu.isOutletOn(1) + ", current " + Arrays.toString(pdu.readCurrent()) + " A");
			pdu.setOutletOn(1);
			System.out.println("Outlet 1 on:  on = " + pdu.isOutletOn(1) + ", current " + Arrays.toString(pdu.readCurrent()) + " A");
		} finally {
			pdu.close();
		}
	}
}
