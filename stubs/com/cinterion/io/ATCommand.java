/*
 * Stand-in (stubs/) del interfaz de comandos AT del módulo GSM. Solo lo que llama GSMHandler.
 * Responde como el módulo, a partir de propiedades del sistema:
 *   modulo.imei   IMEI (AT+CGSN)
 *   modulo.modelo modelo (AT+CGMM)
 *   modulo.pin    PIN de la SIM (AT+CPIN); sin ella la SIM no pide PIN
 * El reloj (AT+CCLK?) es el de esta máquina. Los demás comandos AT responden OK.
 */
package com.cinterion.io;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ATCommand {

	private static final String OK = "\r\nOK\r\n";

	/** PIN que la SIM espera todavía; null cuando está lista */
	private String pinPendiente = System.getProperty("modulo.pin");

	public ATCommand(boolean csd) {
	}

	public synchronized String send(String comando) {
		comando = comando.trim();
		if (comando.equals("AT+CGSN")) {
			return info(System.getProperty("modulo.imei", "490154203237518"));
		} else if (comando.equals("AT+CGMM")) {
			return info(System.getProperty("modulo.modelo", "GSMOD5"));
		} else if (comando.equals("AT+CPIN?")) {
			return info("+CPIN: " + (pinPendiente == null ? "READY" : "SIM PIN"));
		} else if (comando.startsWith("AT+CPIN=")) {
			if (pinPendiente == null) {
				return "\r\n+CME ERROR: operation not allowed\r\n";
			} else if (!comando.substring(8).equals(pinPendiente)) {
				return "\r\n+CME ERROR: incorrect password\r\n";
			}
			pinPendiente = null;
			return OK;
		} else if (comando.equals("AT+CCLK?")) {
			return info("+CCLK: \"" + new SimpleDateFormat("yy/MM/dd,HH:mm:ss").format(new Date()) + "\"");
		}
		return comando.startsWith("AT") ? OK : "\r\nERROR\r\n";
	}

	private static String info(String texto) {
		return "\r\n" + texto + "\r\n" + OK;
	}
}
