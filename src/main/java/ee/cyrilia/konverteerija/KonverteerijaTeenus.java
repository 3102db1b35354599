/*
 * Wraps the two conversion steps. leiaKehaSolm parses HTML to its body node, and konverteeri
 * builds an OigusaktDocument from that node and saves it.
 */
package ee.cyrilia.konverteerija;

import ee.cyrilia.akt.OigusaktDokumentUtil;
import ee.cyrilia.juurakt.OigusaktDocument;
import ee.cyrilia.konverteerija.sisu.KonverteerijaUtil;
import ee.cyrilia.konverteerija.sisu.tootleja.StruktureerivSisuTootleja;

import java.io.IOException;
import java.io.OutputStream;

import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class KonverteerijaTeenus {

	private String skeemideAadress;

	public KonverteerijaTeenus(String skeemideAadress) {
		this.skeemideAadress = skeemideAadress;
	}
	
	public Node leiaKehaSolm(String html) throws SAXException, IOException {
		return KonverteerijaUtil.getHtmlKeha(html);
	}

	public void konverteeri(Node keha, OutputStream xmlValjundVoog) throws IOException {
		OigusaktDocument oigusaktDokument = new StruktureerivSisuTootleja().tootle(keha);
		// The save rewrites the Juurakt namespace to the schema name and leaves the caller's
		// stream open.
		OigusaktDokumentUtil.kirjutaVoogu(oigusaktDokument, xmlValjundVoog, skeemideAadress, true, false);
	}
}
