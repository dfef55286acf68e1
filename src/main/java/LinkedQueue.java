import java.util.Vector;

/**
 * Cola FIFO de objetos. Sus métodos son synchronized porque la usan a la vez varios hilos
 * (lector, escritor, el bucle principal y el callback de MQTT).
 */
public class LinkedQueue {

	private Vector elementos = new Vector();

	public synchronized void enqueue(Object elemento) {
		elementos.addElement(elemento);
	}

	/**
	 * @return el primer elemento de la cola, o null si está vacía
	 */
	public synchronized Object dequeue() {
		if (elementos.isEmpty()) {
			return null;
		}
		Object elemento = elementos.firstElement();
		elementos.removeElementAt(0);
		return elemento;
	}

	public synchronized boolean empty() {
		return elementos.isEmpty();
	}

	public synchronized int size() {
		return elementos.size();
	}

	public synchronized void printLinkedQueue() {
		for (int i = 0; i < elementos.size(); i++) {
			Object elemento = elementos.elementAt(i);
			System.out.println(elemento instanceof byte[] ? new String((byte[]) elemento) : String.valueOf(elemento));
		}
	}
}
