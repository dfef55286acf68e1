/*
 * Stand-in (stubs/) del módulo GSM para MicroEmulator (--impl modulo.ModuloGSM). Registra los dos
 * esquemas de Connector que da el módulo:
 *   comm:COM0;baudrate=N  la línea serie al MCU: una conexión TCP al extremo del MCU en
 *                         localhost, puerto de la propiedad modulo.com0 (por defecto 5555)
 *   socket://host:puerto;bearer_type=..;access_point=..;username=..;password=..;timeout=s
 *                         un socket al broker a través del bearer GPRS
 */
package modulo;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Hashtable;
import java.util.Map;

import javax.microedition.io.Connection;

import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.ImplementationInitialization;
import org.microemu.microedition.io.ConnectorAdapter;

public class ModuloGSM implements ImplementationInitialization {

	private boolean bearerAbierto = false;

	public void registerImplementation(Map parametros) {
		System.setProperty("microedition.commports", "COM0");
		ImplFactory.registerGCF("comm", new ConnectorAdapter() {
			public Connection open(String nombre, int modo, boolean timeouts) throws IOException {
				Hashtable param = parametros(nombre);
				if (!"COM0".equals(param.get(""))) {
					throw new IOException("No existe el puerto " + param.get(""));
				}
				Socket s = new Socket("localhost", Integer.getInteger("modulo.com0", 5555).intValue());
				return new ConexionTCP(s, Integer.parseInt((String) param.get("baudrate")));
			}
		});
		ImplFactory.registerGCF("socket", new ConnectorAdapter() {
			public Connection open(String nombre, int modo, boolean timeouts) throws IOException {
				Hashtable param = parametros(nombre);
				if (!bearerAbierto) {
					System.out.println("Bearer " + param.get("bearer_type") + " abierto: APN=" + param.get("access_point")
							+ " usuario=" + param.get("username"));
					bearerAbierto = true;
				}
				String destino = (String) param.get("");
				int i = destino.lastIndexOf(':');
				Socket s = new Socket();
				s.connect(new InetSocketAddress(destino.substring(0, i), Integer.parseInt(destino.substring(i + 1))),
						1000 * Integer.parseInt((String) param.get("timeout")));
				return new ConexionTCP(s, 0);
			}
		});
	}

	/**
	 * Separa "esquema:destino;clave=valor;..." en una tabla; el destino, sin el esquema, queda bajo la clave "".
	 */
	private static Hashtable parametros(String nombre) {
		Hashtable tabla = new Hashtable();
		String[] partes = nombre.split(";");
		tabla.put("", partes[0].replaceFirst("^[a-z]+:(//)?", ""));
		for (int i = 1; i < partes.length; i++) {
			int igual = partes[i].indexOf('=');
			tabla.put(partes[i].substring(0, igual), partes[i].substring(igual + 1));
		}
		return tabla;
	}

	public void notifyMIDletStart() {
	}

	public void notifyMIDletDestroyed() {
	}
}
