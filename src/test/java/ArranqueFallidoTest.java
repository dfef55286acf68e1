/*
 * Starts the MIDlet in its own JVM with a changed JAD and module settings, and checks that each
 * failed startup ends in the expected notice to the MCU, the broker log or the MIDlet's output.
 * The subscribe cases run a minimal broker on a ServerSocket that speaks just enough MQTT to reach
 * SUBSCRIBE.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;

import org.junit.After;
import org.junit.Test;

/**
 * Los caminos del arranque que no acaban en el puente: PIN, broker, puerto serie y destroyApp.
 */
public class ArranqueFallidoTest {

	File salida = new File(Entorno.DIR, "arranque.log");
	Process broker, midlet;

	@After
	public void parar() {
		Entorno.parar(midlet, broker);
	}

	@Test
	public void pinErroneoBloqueaElPin() throws Exception {
		Entorno.Mcu mcu = new Entorno.Mcu();
		// The JAD's PIN 1111 differs from the 2222 the SIM expects, so AT+CPIN= gets an error and
		// the MCU must see only ^SYSINIT and ^SYSBLOCKEDPIN.
		midlet = Entorno.midlet(salida, new String[] {"PIN", "1111"}, mcu.opcion() + " -Dmodulo.pin=2222");
		mcu.esperar("^SYSBLOCKEDPIN\r\n");
		assertEquals("^SYSINIT\r\n^SYSBLOCKEDPIN\r\n", mcu.recibido());
	}

	@Test
	public void pinVacioNoSeIntroduceYBrokerInalcanzable() throws Exception {
		Entorno.Mcu mcu = new Entorno.Mcu();
		// The port comes from an already closed ServerSocket, so nothing listens there and the
		// broker connection is expected to fail.
		midlet = Entorno.midlet(salida, new String[] {"PIN", "", "BROCKER_PORT", "" + Entorno.puertoLibre()},
				mcu.opcion() + " -Dmodulo.pin=2222");
		mcu.esperar("^SYSBLOCKEDBROKER\r\n");
		assertEquals("^SYSINIT\r\n^SYSBLOCKEDBROKER\r\n", mcu.recibido());
	}

	@Test
	public void sinMcuConectaIgualAlBroker() throws Exception {
		int puerto = Entorno.puertoLibre();
		File log = new File(Entorno.DIR, "sinmcu.log");
		broker = Entorno.broker(puerto, log);
		// COM0 is pointed at a port nobody listens on, so opening the serial line fails while the
		// broker must still get the SUBSCRIBE.
		midlet = Entorno.midlet(salida, new String[] {"BROCKER_PORT", "" + puerto}, "-Dmodulo.com0=" + Entorno.puertoLibre());
		Entorno.esperar(() -> Entorno.leer(log), "Received SUBSCRIBE from GSMOD", 30);
		assertTrue(Entorno.leer(salida).contains("COM no abre. Reseteamos."));
	}

	@Test
	public void conexionPerdidaAlSuscribirseDestruyeLaApp() throws Exception {
		destruidaAlSuscribirse(null);
	}

	@Test
	public void suscripcionRechazadaDestruyeLaApp() throws Exception {
		// SUBACK with remaining length 3, packet id 1 and return code 0x80, which MQTT 3.1.1
		// defines as failure.
		destruidaAlSuscribirse(new byte[] {(byte) 0x90, 3, 0, 1, (byte) 0x80});
	}

	/** Broker falso: CONNACK, y al SUBSCRIBE contesta subAck o, si es null, cierra la conexión */
	void destruidaAlSuscribirse(byte[] subAck) throws Exception {
		Entorno.Mcu mcu = new Entorno.Mcu();
		try (ServerSocket falso = new ServerSocket(0)) {
			midlet = Entorno.midlet(salida, new String[] {"BROCKER_PORT", "" + falso.getLocalPort()}, mcu.opcion());
			falso.setSoTimeout(30000);
			try (Socket s = falso.accept()) {
				InputStream in = s.getInputStream();
				OutputStream out = s.getOutputStream();
				// Two bytes are the CONNECT fixed header; whatever else has arrived is skipped
				// before answering CONNACK 0x20 02 00 00, meaning accepted.
				in.read(new byte[2]);
				in.skip(in.available());
				out.write(new byte[] {0x20, 2, 0, 0});
				// 0x82 is the SUBSCRIBE fixed header: packet type 8 with flag bits 0010.
				assertEquals(0x82, in.read());
				if (subAck == null) {
					s.close();
				} else {
					out.write(subAck);
				}
				assertFalse(mcu.esperar("^SYSDESTROYED\r\n").contains("^SYSCONNECTED"));
			}
		}
		// destroyApp vuelve: el MIDlet no se queda gastando CPU
		Duration antes = midlet.info().totalCpuDuration().get();
		Thread.sleep(2000);
		assertTrue(midlet.info().totalCpuDuration().get().minus(antes).toMillis() < 1000);
	}
}
