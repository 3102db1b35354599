/*
 * Checks that act documents survive a load-and-write round trip byte for byte, that a document
 * without a namespace gets one from its schema name, and that a foreign namespace is refused. It
 * also checks how the schema name is read from a DOM document.
 */
package ee.cyrilia.akt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ee.cyrilia.juurakt.OigusaktDocument;
import ee.cyrilia.konverteerija.sisu.tootleja.SisuTootlejaTest;
import ee.jalnerex.konverter.util.Util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class OigusaktDokumentUtilTest {

	/**
	 * Writes with the same base URL and flags as SisuTootlejaTest, so the two tests produce
	 * comparable output.
	 */
	static String kirjuta(OigusaktDocument dokument) throws Exception {
		ByteArrayOutputStream voog = new ByteArrayOutputStream();
		OigusaktDokumentUtil.kirjutaVoogu(dokument, voog, "http://skeemid.example", true, true);
		return voog.toString(StandardCharsets.UTF_8);
	}

	static OigusaktDocument laadi(String xml) {
		return OigusaktDokumentUtil.laadiDokument(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
	}

	@Test
	void laaditudAktKirjutatakseSamadeBaitidena() throws Exception {
		String akt = kirjuta(SisuTootlejaTest.struktureeritudAkt().getOigusaktDocument());
		// Loading the written act and writing it again must give the identical string.
		assertEquals(akt, kirjuta(laadi(akt)));

		String nimeruumita = "<oigusakt><metaandmed><skeemiNimi>maarus_1.xsd</skeemiNimi></metaandmed><sisu/></oigusakt>";
		// With no namespace on the root, the namespace is taken from skeemiNimi with the ".xsd"
		// ending removed.
		assertTrue(kirjuta(laadi(nimeruumita)).contains(" xmlns=\"maarus_1\""));
		assertThrows(RuntimeException.class, () -> laadi("<oigusakt xmlns=\"muu\"><sisu/></oigusakt>"));
	}

	@Test
	void skeemiNimiDomDokumendistViimasestMetaandmetest() {
		String xml = "<oigusakt><metaandmed><skeemiNimi>a.xsd</skeemiNimi></metaandmed>"
				+ "<metaandmed><skeemiNimi>Maarus.XSD</skeemiNimi></metaandmed><sisu/></oigusakt>";
		// Of two metaandmed blocks the last one wins, and the ending is removed regardless of
		// letter case, so "Maarus.XSD" gives "Maarus".
		assertEquals("Maarus", OigusaktDokumentUtil.leiaSkeemiNimi(Util.stringToDocument(xml)));
	}
}
