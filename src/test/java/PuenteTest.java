/*
 * Runs one MIDlet between an MCU socket and a real mosquitto for the whole class, with a Paho
 * client that watches gemalto/mcu/datos and publishes commands. The tests run by name and share
 * that state, so the one that kills the broker must sort last.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Vector;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Un MIDlet en marcha entre el MCU y mosquitto; los casos van en orden y el último para el broker.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PuenteTest {

	static File logBroker = new File(Entorno.DIR, "broker.log");
	static File salida = new File(Entorno.DIR, "puente.log");
	static Process broker, midlet;
	static Entorno.Mcu mcu;
	static MqttClient cliente;
	/**
	 * A Vector because Paho's callback thread adds to it while the test thread reads it.
	 */
	static List<MqttMessage> publicados = new Vector<MqttMessage>();

	@BeforeClass
	public static void arrancar() throws Exception {
		int puerto = Entorno.puertoLibre();
		broker = Entorno.broker(puerto, logBroker);
		cliente = new MqttClient("tcp://localhost:" + puerto, "prueba", new MemoryPersistence());
		cliente.connect();
		cliente.subscribe("gemalto/mcu/datos", 1, (topic, msg) -> publicados.add(msg));
		// The MIDlet's home is Entorno.DIR, so its a: drive lives here; the leading space and
		// second line check that only the first line is read and that it is trimmed.
		File apn = new File(Entorno.DIR, ".microemulator/filesystem/a:/apncfg.txt");
		apn.getParentFile().mkdirs();
		Files.write(apn.toPath(), " apn.fichero \notra\n".getBytes());
		mcu = new Entorno.Mcu();
		midlet = Entorno.midlet(salida, new String[] {"BROCKER_PORT", "" + puerto, "PIN", "4321", "APN", ""},
				mcu.opcion() + " -Dmodulo.pin=4321 -Dmodulo.modelo=TEST5X -Dmodulo.imei=356938035643809");
		mcu.esperar("^SYSCONNECTED\r\n");
	}

	@AfterClass
	public static void parar() {
		Entorno.parar(midlet, broker);
	}

	@Test
	public void a_avisaAlMcuDelArranque() {
		assertEquals("^SYSINIT\r\n^SYSCONNECTED\r\n", mcu.recibido());
	}

	@Test
	public void b_clientIdDelModeloYElImei() throws Exception {
		// From model TEST5X and IMEI 356938035643809 the client id is TEST5 followed by
		// 35693803564380, each without its last character.
		assertTrue(Entorno.leer(logBroker).contains(" as TEST535693803564380 "));
	}

	@Test
	public void c_apnDelFicheroSinApnEnElJad() throws Exception {
		assertTrue(Entorno.leer(salida).contains("APN=apn.fichero "));
	}

	@Test
	public void d_tramasDelMcuAlBrokerConSuQos() throws Exception {
		// Trace: "7x\r" leaves length 2 with first byte '7', dropped; the empty line leaves length
		// 0, dropped; "1uno" goes out as uno on QoS 1 and "0dos" as dos on QoS 0.
		mcu.enviar("7x\r\n\r\n1uno\r\n0dos\r\n");
		Entorno.esperar(() -> "" + publicados.size(), "2", 10);
		// The pause lets any publish from the dropped frames arrive, so the count of 2 is final.
		Thread.sleep(500);
		assertEquals(2, publicados.size());
		assertEquals("uno", new String(publicados.get(0).getPayload()));
		assertEquals(1, publicados.get(0).getQos());
		assertEquals("dos", new String(publicados.get(1).getPayload()));
		assertEquals(0, publicados.get(1).getQos());
	}

	@Test
	public void e_mensajesDelBrokerAlMcu() throws Exception {
		// A zero byte, CR LF and 0xFF inside the payload check that the bytes reach the MCU
		// exactly as published, with nothing added or split.
		byte[] datos = {0, 'a', '\r', '\n', (byte) 0xFF};
		cliente.publish("otro/topic", "no".getBytes(), 1, false);
		cliente.publish("gemalto/mcu/comandos", datos, 1, false);
		String recibido = mcu.esperar("\u00FF");
		assertEquals("^SYSINIT\r\n^SYSCONNECTED\r\n" + new String(datos, "ISO-8859-1"), recibido);
	}

	@Test
	public void e_publicarSinConexionReconectaYPublica() throws Exception {
		// A second CienteMqttGemalto inside this JVM with its own client id, so a publish after
		// disconnect can be checked without touching the running MIDlet.
		CienteMqttGemalto app = new CienteMqttGemalto();
		app.setMqttH(new MQTTHandler("reconecta", cliente.getServerURI(), app));
		app.getMqttH().connectToBrocker();
		app.getMqttH().disconnect(50);
		publicados.clear();
		app.getMqttH().publish("gemalto/mcu/datos", 1, "tres".getBytes());
		Entorno.esperar(() -> "" + publicados.size(), "1", 10);
		assertEquals("tres", new String(publicados.get(0).getPayload()));
	}

	@Test
	public void f_conexionPerdida() throws Exception {
		// Stopping mosquitto drops the MIDlet's link, which must give ^SYSLOSTCONN and no
		// ^SYSBLOCKED notice.
		broker.destroy();
		mcu.esperar("^SYSLOSTCONN\r\n");
		assertFalse(mcu.recibido().contains("^SYSBLOCKED"));
	}
}
