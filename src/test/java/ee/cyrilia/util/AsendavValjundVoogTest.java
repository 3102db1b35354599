/*
 * Checks that the replacing stream finds a pattern even when its bytes arrive in separate write
 * calls.
 */
package ee.cyrilia.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class AsendavValjundVoogTest {

	@Test
	void asendabKoikVastedMituKirjutamistYletades() throws Exception {
		ByteArrayOutputStream tulemus = new ByteArrayOutputStream();
		AsendavValjundVoog voog = new AsendavValjundVoog(tulemus, "ba".getBytes(), "ab".getBytes(), false);
		// The matches at indexes 1 and 4 each span two writes, and the one at 7 lies inside the
		// last write.
		for (String osa : new String[] {"xb", "abb", "a", "b", "bax"}) {
			voog.write(osa.getBytes(StandardCharsets.UTF_8));
		}
		voog.close();

		// "xbabbabbax" with each "ba" replaced gives "xabbabbabx"; the result is read only after
		// close.
		assertEquals("xbabbabbax".replace("ba", "ab"), tulemus.toString(StandardCharsets.UTF_8));
	}
}
