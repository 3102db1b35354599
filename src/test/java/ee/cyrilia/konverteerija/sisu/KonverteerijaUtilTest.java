package ee.cyrilia.konverteerija.sisu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import ee.jalnerex.konverter.util.Util;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

class KonverteerijaUtilTest {

	@Test
	void lahtekirjeIdJaValjaandja() {
		Document kirje = Util.stringToDocument("<add><doc><field name=\"pealkiri\">Kord</field>"
				+ "<field name=\"id\">12345</field><field name=\"valjaandja\">Vallavolikogu</field></doc></add>");
		Document tyhi = Util.stringToDocument("<add><doc><field name=\"pealkiri\">Kord</field></doc></add>");

		assertEquals(12345L, KonverteerijaUtil.leiaUuendatavAktId(kirje));
		assertEquals("Vallavolikogu", KonverteerijaUtil.leiaValjaandjaNimi(kirje));
		assertNull(KonverteerijaUtil.leiaUuendatavAktId(tyhi));
		assertNull(KonverteerijaUtil.leiaValjaandjaNimi(tyhi));
	}
}
