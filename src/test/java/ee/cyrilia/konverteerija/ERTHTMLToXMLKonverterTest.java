/*
 * Runs the HTML-to-XML converter end to end on a small act. The first test goes through main,
 * which writes a cleaned HTML file and a result XML to the paths held in the static fields of
 * Test. The second test calls the service directly and checks that it leaves the caller's output
 * stream open.
 */
package ee.cyrilia.konverteerija;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ee.jalnerex.konverter.util.Util;
import ee.jalnerex.rtf.konverter.test.Test;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;

class ERTHTMLToXMLKonverterTest {

	/**
	 * An act with a title, chapter heading, paragraph, two subsections and a numbered point; the
	 * style block and align attributes are there so the cleaning step has something to remove.
	 */
	static final String AKT = "<html><head><title>x</title><style>\np { margin: 0; }\n</style></head><body>"
			+ "<p align=\"center\"><b>Toetuse kord</b></p><p>&nbsp;</p>"
			+ "<p align=\"center\"><b>1. peatükk</b></p><p align=\"center\"><b>ÜLDSÄTTED</b></p><p>&nbsp;</p>"
			+ "<p><b>§ 1. Reguleerimisala</b></p>"
			+ "<p>(1) Määrusega kehtestatakse kord.</p>"
			+ "<p>(2) Toetust makstakse:</p><p>1) õpilasele.</p>"
			+ "</body></html>";

	@org.junit.jupiter.api.Test
	void mainKirjutabPuhastatudHtmliJaAktiXmli(@TempDir Path kataloog) throws Exception {
		Path html = kataloog.resolve("akt.html");
		Files.writeString(html, AKT);
		// main writes to these static paths, so they are pointed into the temp directory first;
		// the fields are shared static state and stay changed for later tests in the same JVM.
		Test.resultFilePathAndName0 = kataloog.resolve("puhas.html").toString();
		Test.resultFilePathAndName4 = kataloog.resolve("akt.xml").toString();

		ERTHTMLToXMLKonverter.main(new String[] {html.toString()});

		String puhas = Files.readString(Path.of(Test.resultFilePathAndName0));
		// The cleaned HTML must have lost both the align attributes and the CSS margin rule.
		assertFalse(puhas.contains("align") || puhas.contains("margin"), puhas);
		Document akt = Util.stringToDocument(Files.readString(Path.of(Test.resultFilePathAndName4)));
		XPath x = XPathFactory.newInstance().newXPath();
		assertEquals("Juurakt", akt.getDocumentElement().getNamespaceURI());
		// Exactly one metaandmed element sits directly under the root.
		assertEquals("1", x.evaluate("count(/*/*[local-name()='metaandmed'])", akt));
		assertEquals("Toetuse kord", x.evaluate("//*[local-name()='aktinimi']//*[local-name()='pealkiri']", akt));
		assertEquals("ÜLDSÄTTED", x.evaluate("//*[local-name()='peatykkPealkiri']", akt));
		assertEquals("Reguleerimisala", x.evaluate("//*[local-name()='paragrahvPealkiri']", akt));
		// The numbered point belongs to the second loige, because it follows the "(2)" line.
		assertEquals("õpilasele.", x.evaluate("//*[local-name()='loige'][2]/*[local-name()='alampunkt']//*[local-name()='tavatekst']", akt));
	}

	@org.junit.jupiter.api.Test
	void konverteerimineJatabVoouLahti() throws Exception {
		KonverteerijaTeenus teenus = new KonverteerijaTeenus("http://skeemid.example");
		// A one-element array lets the anonymous stream record the close call from inside its
		// method.
		boolean[] suletud = {false};
		ByteArrayOutputStream voog = new ByteArrayOutputStream() {
			@Override
			public void close() {
				suletud[0] = true;
			}
		};

		teenus.konverteeri(teenus.leiaKehaSolm(AKT), voog);

		// The stream must still be open after konverteeri, so the caller keeps ownership of it.
		assertFalse(suletud[0]);
		assertTrue(voog.toString(StandardCharsets.UTF_8).contains("<peatykkNr>1</peatykkNr>"));
	}
}
