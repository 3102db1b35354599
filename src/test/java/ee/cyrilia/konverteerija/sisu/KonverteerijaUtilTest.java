/*
 * Checks KonverteerijaUtil lookups on a DOM record of named field elements, and how an HTML body
 * node is turned back into markup text.
 */
package ee.cyrilia.konverteerija.sisu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import ee.jalnerex.konverter.util.Util;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

class KonverteerijaUtilTest {

	@Test
	void lahtekirjeIdJaValjaandja() {
		Document kirje = Util.stringToDocument("<add><doc><field name=\"pealkiri\">Kord</field>"
				+ "<field name=\"id\">12345</field><field name=\"valjaandja\">Vallavolikogu</field></doc></add>");
		Document tyhi = Util.stringToDocument("<add><doc><field name=\"pealkiri\">Kord</field></doc></add>");

		// The id field is read as a Long; when the field is absent both lookups give null rather
		// than throwing.
		assertEquals(12345L, KonverteerijaUtil.leiaUuendatavAktId(kirje));
		assertEquals("Vallavolikogu", KonverteerijaUtil.leiaValjaandjaNimi(kirje));
		assertNull(KonverteerijaUtil.leiaUuendatavAktId(tyhi));
		assertNull(KonverteerijaUtil.leiaValjaandjaNimi(tyhi));
	}

	@Test
	void markupHoiabTyhikudJaOlemid() throws Exception {
		Node keha = KonverteerijaUtil.getHtmlKeha("<html><body><p title=\"a &quot;b&quot;\">x &lt;y&gt; &amp; <b>z</b> w<!-- m --></p>"
				+ "</body></html>");

		// With false the comment is left out, entities and quoted attribute values stay escaped,
		// and tag names keep lower case.
		assertEquals("<p title=\"a &quot;b&quot;\">x &lt;y&gt; &amp; <b>z</b> w</p>", KonverteerijaUtil.leiaSolmeMarkup(keha, false));
		// nodeToHtml on the paragraph writes only its children, in upper-case tag names, and keeps
		// the comment.
		assertEquals("x &lt;y&gt; &amp; <B>z</B> w<!-- m -->", KonverteerijaUtil.nodeToHtml(keha.getFirstChild(), false));
	}
}
