import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.CommConnection;
import javax.microedition.io.Connector;

/**
 * Puerto serie entre el MCU y el módulo. El hilo lector separa las tramas del MCU (terminadas en
 * CR LF) en las colas de QoS1 y QoS0 según su primer byte; el hilo escritor envía al MCU, en
 * orden, lo que se deja en la cola MQTT2UART.
 */
public class ComunicacionSerie {

	private int puerto;
	private String baudRate;

	private CommConnection conexion;
	private InputStream entrada;
	private OutputStream salida;

	/** Colas entre la UART y MQTT */
	private LinkedQueue colaUART2MQTT_QoS1 = new LinkedQueue();
	private LinkedQueue colaUART2MQTT_QoS0 = new LinkedQueue();
	private LinkedQueue colaMQTT2UART = new LinkedQueue();

	/** Hilo escritor: saca de colaMQTT2UART y escribe en el puerto */
	private Runnable writeSerial = new Runnable() {
		public void run() {
			try {
				while (true) {
					byte[] datos = (byte[]) colaMQTT2UART.dequeue();
					if (datos != null) {
						salida.write(datos);
						salida.flush();
					} else {
						Thread.sleep(1);
					}
				}
			} catch (Exception e) {
				System.out.println("Escritura serie terminada: " + e);
			}
		}
	};

	/** Hilo lector: lee tramas del puerto hasta CR LF */
	private Runnable readSerial = new Runnable() {
		public void run() {
			ByteArrayOutputStream trama = new ByteArrayOutputStream();
			int anterior = -1;
			try {
				int b;
				while ((b = entrada.read()) != -1) {
					if (b == '\n' && anterior == '\r') {
						byte[] datos = trama.toByteArray();
						encolarTrama(datos, datos.length - 1);
						trama.reset();
						anterior = -1;
					} else {
						trama.write(b);
						anterior = b;
					}
				}
			} catch (IOException e) {
				System.out.println("Lectura serie terminada: " + e);
			}
		}
	};

	public ComunicacionSerie(int puerto, String baudRate, CienteMqttGemalto midlet) {
		this.puerto = puerto;
		this.baudRate = baudRate;
	}

	/**
	 * Mete la trama en la cola del QoS que indica su primer byte ('1' o '0'), sin ese byte.
	 */
	private void encolarTrama(byte[] datos, int longitud) {
		if (longitud < 1 || (datos[0] != '1' && datos[0] != '0')) {
			System.out.println("Trama descartada: " + new String(datos, 0, longitud));
			return;
		}
		byte[] payload = new byte[longitud - 1];
		System.arraycopy(datos, 1, payload, 0, payload.length);
		if (datos[0] == '1') {
			colaUART2MQTT_QoS1.enqueue(payload);
		} else {
			colaUART2MQTT_QoS0.enqueue(payload);
		}
	}

	public boolean crearConexion() {
		try {
			conexion = (CommConnection) Connector.open(getNameConex());
			entrada = conexion.openInputStream();
			salida = conexion.openOutputStream();
			return true;
		} catch (IOException e) {
			System.out.println("No se puede abrir " + getNameConex() + ": " + e);
			return false;
		}
	}

	public void closeSerie() {
		try {
			if (entrada != null) {
				entrada.close();
			}
			if (salida != null) {
				salida.close();
			}
			if (conexion != null) {
				conexion.close();
			}
		} catch (IOException e) {
			System.out.println("Error al cerrar el puerto serie: " + e);
		}
		entrada = null;
		salida = null;
		conexion = null;
	}

	public void printPuertosDisponibles() {
		System.out.println("Puertos disponibles: " + System.getProperty("microedition.commports"));
	}

	public String getNameConex() {
		return "comm:COM" + puerto + ";baudrate=" + baudRate;
	}

	public void printNameConexion() {
		System.out.println("Conexión serie: " + getNameConex() + " (" + conexion.getBaudRate() + " baudios)");
	}

	/**
	 * Deja los primeros longitud bytes de datos en la cola hacia el MCU.
	 */
	public void setTxArray2UART(byte[] datos, int longitud, boolean b, byte flag) {
		byte[] copia = new byte[longitud];
		System.arraycopy(datos, 0, copia, 0, longitud);
		colaMQTT2UART.enqueue(copia);
	}

	public byte[] getDataForMQTT_QoS1() {
		return (byte[]) colaUART2MQTT_QoS1.dequeue();
	}

	public byte[] getDataForMQTT_QoS0() {
		return (byte[]) colaUART2MQTT_QoS0.dequeue();
	}

	public Runnable getWriteSerial() {
		return writeSerial;
	}

	public Runnable getReadSerial() {
		return readSerial;
	}

	public LinkedQueue getColaUART2MQTT_QoS1() {
		return colaUART2MQTT_QoS1;
	}

	public LinkedQueue getColaUART2MQTT_QoS0() {
		return colaUART2MQTT_QoS0;
	}

	public LinkedQueue getColaMQTT2UART() {
		return colaMQTT2UART;
	}
}
