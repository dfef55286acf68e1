/*
 * Stand-in (stubs/) de las conexiones comm y socket del módulo GSM sobre un socket TCP.
 */
package modulo;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import javax.microedition.io.CommConnection;
import javax.microedition.io.SocketConnection;

public class ConexionTCP implements CommConnection, SocketConnection {

	private Socket socket;
	private int baudios;

	public ConexionTCP(Socket socket, int baudios) {
		this.socket = socket;
		this.baudios = baudios;
	}

	public InputStream openInputStream() throws IOException {
		return socket.getInputStream();
	}

	public OutputStream openOutputStream() throws IOException {
		return socket.getOutputStream();
	}

	public DataInputStream openDataInputStream() throws IOException {
		return new DataInputStream(openInputStream());
	}

	public DataOutputStream openDataOutputStream() throws IOException {
		return new DataOutputStream(openOutputStream());
	}

	public void close() throws IOException {
		socket.close();
	}

	public int getBaudRate() {
		return baudios;
	}

	/**
	 * Only records the number and returns the old one: the TCP socket runs the same whatever is
	 * set, whereas a CommConnection changes the serial port's baud rate.
	 */
	public int setBaudRate(int baudios) {
		int anterior = this.baudios;
		this.baudios = baudios;
		return anterior;
	}

	public void setSocketOption(byte opcion, int valor) throws IOException {
		if (opcion == LINGER) {
			socket.setSoLinger(valor > 0, valor);
		}
	}

	public int getSocketOption(byte opcion) throws IOException {
		return opcion == LINGER ? socket.getSoLinger() : -1;
	}

	public String getLocalAddress() {
		return socket.getLocalAddress().getHostAddress();
	}

	public int getLocalPort() {
		return socket.getLocalPort();
	}

	public String getAddress() {
		return socket.getInetAddress().getHostAddress();
	}

	public int getPort() {
		return socket.getPort();
	}
}
