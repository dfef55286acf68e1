/*
 * Sets the shared GPRS options, then checks the socket URI the TCP factory builds from them and
 * that connecting logs that URI without the password.
 */
package com.gartetix.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.net.URI;
import java.util.List;
import java.util.Vector;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.Test;

import com.gartetix.util.GPRSConnectOptions;

public class TCPMicroNetworkModuleTest {

	@Test
	public void uriDelSocketConElBearerYLogSinPassword() throws Exception {
		GPRSConnectOptions gprs = GPRSConnectOptions.getInstance();
		gprs.setBearerType("gprs");
		gprs.setAPN("apn.prueba");
		gprs.setUser("usuario");
		gprs.setPasswd("secreto");
		gprs.setTimeout(7);
		TCPMicroNetworkModuleFactory factoria = new TCPMicroNetworkModuleFactory();
		assertTrue(factoria.createNetworkModule(new URI("tcp://broker"), null, "id").getServerURI().startsWith("socket://broker:1883;"));

		final List<LogRecord> log = new Vector<LogRecord>();
		Logger logger = Logger.getLogger(TCPMicroNetworkModule.className);
		// FINE so records at that level reach the handler; the first record caught is the one
		// checked below.
		logger.setLevel(Level.FINE);
		logger.addHandler(new Handler() {
			public void publish(LogRecord r) {
				log.add(r);
			}
			public void flush() {
			}
			public void close() {
			}
		});
		// Registers the socket scheme, so start() can open a real TCP socket to the local
		// ServerSocket.
		new modulo.ModuloGSM().registerImplementation(null);
		try (ServerSocket broker = new ServerSocket(0)) {
			TCPMicroNetworkModule modulo = (TCPMicroNetworkModule) factoria.createNetworkModule(
					new URI("tcp://localhost:" + broker.getLocalPort()), null, "id");
			assertEquals("socket://localhost:" + broker.getLocalPort()
					+ ";bearer_type=gprs;access_point=apn.prueba;username=usuario;password=secreto;timeout=7", modulo.getServerURI());
			modulo.start();
			broker.accept().close();
			modulo.stop();
		}
		String registrado = log.get(0).getMessage();
		// The user name must be followed by a space rather than by ;password=, and the password
		// text must appear nowhere in the message.
		assertTrue(registrado, registrado.contains(";username=usuario "));
		assertFalse(registrado.contains("secreto"));
	}
}
