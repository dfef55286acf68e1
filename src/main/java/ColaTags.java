/**
 * FIFO of byte arrays. setTag and getTag lock on the instance so that different threads can
 * enqueue and dequeue.
 */
public class ColaTags {
	
	private LinkedQueue colaTags = new LinkedQueue();

	/**
	 * Método para meter tags en la cola de TAGS
	 * @param tagAtributo
	 */
	public synchronized void setTag(byte[] tagAtributo) 
	{
		/** metemos el tag en la cola de Tags */
		colaTags.enqueue(tagAtributo);		
	}
	
	/**
	 * Método para sacar tags de la cola de TAGS
	 * @return tagAtributo
	 */
	public synchronized byte[] getTag() 
	{
		/** obtenemos el tag de la cola de Tags */
		return (byte[]) colaTags.dequeue();
	}
	
	/**
	 * Not synchronized, unlike setTag and getTag.
	 */
	public void printColaTags(){
		if (!colaTags.empty()){
			System.out.println("La cola es: ");
			colaTags.printLinkedQueue();
		}else{
			System.out.println (" [La cola esta vacia] ");
		}
	}
	
	public boolean isVacia(){
		return colaTags.empty();
	}
	
	public int tamaño(){
		return colaTags.size();
	}

}
