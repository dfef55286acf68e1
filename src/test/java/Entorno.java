import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;

/**
 * Lo que comparten las pruebas: mosquitto en un puerto libre, el MIDlet arrancado con ./start
 * en otra JVM con un JAD propio, y el extremo del MCU de la línea serie.
 */
class Entorno {

	static final File DIR;

	static {
		// El cliente MQTT de las pruebas también sale por TCPMicroNetworkModule, con el socket del stand-in
		new modulo.ModuloGSM().registerImplementation(null);
		try {
			DIR = Files.createTempDirectory("midlet").toFile();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	static int puertoLibre() throws IOException {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/** mosquitto -v en el puerto dado; su log queda en log */
	static Process broker(int puerto, File log) throws Exception {
		Process p = new ProcessBuilder("mosquitto", "-p", "" + puerto, "-v").redirectErrorStream(true)
				.redirectOutput(log).start();
		esperar(() -> leer(log), "running", 10);
		return p;
	}

	/**
	 * Arranca el MIDlet como el README, con el JAD del proyecto en el que props cambia (clave, valor, ...)
	 * y los ajustes del módulo en opciones. Su salida queda en salida.
	 */
	static Process midlet(File salida, String[] props, String opciones) throws Exception {
		String jad = leer(new File("src/main/java/CienteMqttGemalto.jad"));
		for (int i = 0; i < props.length; i += 2) {
			jad = jad.replaceAll("(?m)^" + props[i] + ":.*$", props[i] + ": " + props[i + 1]);
		}
		File fichero = File.createTempFile("app", ".jad", DIR);
		Files.write(fichero.toPath(), jad.getBytes(StandardCharsets.ISO_8859_1));
		ProcessBuilder pb = new ProcessBuilder("./start", fichero.getPath()).redirectErrorStream(true).redirectOutput(salida);
		pb.environment().put("JAVA_OPTS", "-Duser.home=" + DIR + " " + opciones);
		return pb.start();
	}

	static String leer(File f) throws IOException {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.ISO_8859_1);
	}

	/** Espera hasta que lo que da fuente contenga texto; devuelve su valor entonces */
	static String esperar(Callable<String> fuente, String texto, int segundos) throws Exception {
		long fin = System.currentTimeMillis() + segundos * 1000L;
		String valor = fuente.call();
		while (!valor.contains(texto)) {
			if (System.currentTimeMillis() > fin) {
				throw new AssertionError("No llega \"" + texto + "\" en:\n" + valor);
			}
			Thread.sleep(100);
			valor = fuente.call();
		}
		return valor;
	}

	/** Extremo del MCU en la línea serie: acepta la conexión del módulo y guarda lo que recibe */
	static class Mcu extends Thread {
		final ServerSocket servidor;
		final ByteArrayOutputStream recibido = new ByteArrayOutputStream();
		Socket socket;

		Mcu() throws IOException {
			servidor = new ServerSocket(0);
			setDaemon(true);
			start();
		}

		public void run() {
			try {
				socket = servidor.accept();
				InputStream in = socket.getInputStream();
				byte[] buf = new byte[256];
				for (int n; (n = in.read(buf)) != -1;) {
					synchronized (recibido) {
						recibido.write(buf, 0, n);
					}
				}
			} catch (IOException e) {
				// fin de la conexión
			}
		}

		String recibido() {
			synchronized (recibido) {
				return new String(recibido.toByteArray(), StandardCharsets.ISO_8859_1);
			}
		}

		String esperar(String texto) throws Exception {
			return Entorno.esperar(this::recibido, texto, 30);
		}

		void enviar(String trama) throws IOException {
			socket.getOutputStream().write(trama.getBytes(StandardCharsets.ISO_8859_1));
		}

		String opcion() {
			return "-Dmodulo.com0=" + servidor.getLocalPort();
		}
	}

	static void parar(Process... procesos) {
		for (Process p : procesos) {
			if (p != null) {
				p.destroyForcibly();
			}
		}
	}
}
