/*
 * Holds an HTML fragment as a string, given directly or built by KonverteerijaUtil.leiaSolmeMarkup
 * from a DOM node, and returns it unchanged.
 */
package ee.cyrilia.konverteerija.sisu.elemendid;

import ee.cyrilia.konverteerija.sisu.KonverteerijaUtil;

import org.w3c.dom.Node;

// See klass hoiab endas lihtsat HTML konteinerelementi
public class HtmlKonteiner implements HtmlTekst.HtmlTekstElement {

	private String htmlSisu;

	public HtmlKonteiner(String htmlSisu) {
		this.htmlSisu = htmlSisu;
	}

	public HtmlKonteiner(Node solm, boolean solmega) {
		this.htmlSisu = KonverteerijaUtil.leiaSolmeMarkup(solm, solmega);
	}


	public String getHtmlSisu() {
		return htmlSisu;
	}
}
