/*
 * Checks that ColaTags hands back byte arrays in the order they were added, gives null and reports
 * itself empty when nothing is queued, and counts its entries with tamaño.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ColaTagsTest {

	@Test
	public void sacaEnOrdenDeLlegadaYNullVacia() {
		ColaTags cola = new ColaTags();
		assertTrue(cola.isVacia());
		assertNull(cola.getTag());
		cola.setTag(new byte[] {1});
		cola.setTag(new byte[] {2});
		assertEquals(2, cola.tamaño());
		assertArrayEquals(new byte[] {1}, cola.getTag());
		assertArrayEquals(new byte[] {2}, cola.getTag());
		assertTrue(cola.isVacia());
	}
}
