/*
 * The simplest HtmlSisuTootleja: it copies the cleaned body's markup unchanged into one HtmlTekst,
 * together with the attachment info and the link base ".".
 */
package ee.cyrilia.konverteerija.sisu.tootleja;

import ee.cyrilia.konverteerija.sisu.KonverteerijaUtil;
import ee.cyrilia.konverteerija.sisu.ValjundAkt;
import ee.cyrilia.konverteerija.sisu.elemendid.HtmlTekst;

import org.w3c.dom.Node;

public class HtmlKopeerivSisuTootleja extends HtmlSisuTootleja {

	@Override
	protected void tootle(ValjundAkt valjundAkt, Node keha) {
		String htmlSisu = KonverteerijaUtil.leiaSolmeMarkup(keha, false);
		valjundAkt.lisaUusHtmlTekst(new HtmlTekst(htmlSisu, lisadeInfo, HREF_TEE_AKT_KATALOOGI));
	}

}
