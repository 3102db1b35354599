/*
 * Builds act XML that contains appendices, appendix references and pictures, and checks how each
 * is written. Pictures in the HTML are matched by attachment id against the LisaInfo list given on
 * the input act.
 */
package ee.cyrilia.konverteerija.sisu;

import static org.junit.jupiter.api.Assertions.assertTrue;

import ee.cyrilia.konverteerija.sisu.elemendid.HtmlTekst;
import ee.cyrilia.konverteerija.sisu.elemendid.lisa.Lisa;
import ee.cyrilia.konverteerija.sisu.elemendid.lisa.LisaFail;
import ee.cyrilia.konverteerija.sisu.elemendid.lisa.LisaInfo;
import ee.cyrilia.konverteerija.sisu.elemendid.lisa.LisaViide;
import ee.cyrilia.konverteerija.sisu.tootleja.SisuTootlejaTest;
import ee.cyrilia.konverteerija.sisu.tootleja.StruktureerivSisuTootleja;

import java.util.List;

import org.junit.jupiter.api.Test;

class LisadTest {

	/**
	 * The record components are named like getters, so the generated accessors implement the
	 * LisaInfo methods directly.
	 */
	record Info(Integer getId, Integer getLaius, Integer getKorgus, String getVorming, String getFailinimi) implements LisaInfo {
	}

	@Test
	void lisaJaLisaViideAktiPealkirjaga() throws Exception {
		// Passing null as the file name means the input HTML is not saved anywhere.
		ValjundAkt akt = SisuTootlejaTest.tootle(SisuTootlejaTest.sisendAkt(), new StruktureerivSisuTootleja(), null);
		Lisa lisa = new Lisa();
		lisa.setNr(1);
		lisa.setNimi("Hoone plaan");
		lisa.setHtmlTekst(new HtmlTekst("<p>Plaan</p>", null, "."));
		// An appendix added after processing is still written, and its mark carries the act title
		// and the appendix number.
		akt.lisaUusLisa(lisa);
		LisaFail fail = new LisaFail();
		fail.setNimi("asend.pdf");
		// VIITENA is written as failKuvamine="viitena", and the file content becomes the element's
		// text.
		fail.setKuvamine(LisaFail.KuvamineTyyp.VIITENA);
		fail.setSisu("PDF".getBytes());
		LisaViide lisaViide = new LisaViide();
		lisaViide.setNimi("Asendiplaan");
		lisaViide.setLisaFail(fail);
		akt.lisaUusLisaViide(lisaViide);

		String xml = SisuTootlejaTest.kirjuta(akt);
		assertTrue(xml.contains("<aktiPealkiri>Toetuse kord</aktiPealkiri><lisaNr>1</lisaNr></lisaMarge>"
				+ "<lisaPealkiri><lisaNimi>Hoone plaan</lisaNimi></lisaPealkiri>"), xml);
		assertTrue(xml.contains("<lisaViit><sisuTekst><fail failNimi=\"asend.pdf\" failKuvamine=\"viitena\">UERG</fail>"), xml);
	}

	@Test
	void pildidLahendatakseLisaInfoKaudu() throws Exception {
		SisendAkt sisendAkt = SisuTootlejaTest.sisendAkt();
		// Three images: 102 has full info, 103 has none, and 104 has info without size and sits
		// inside a bold element.
		sisendAkt.setSisuHtml(SisuTootlejaTest.HTML + "<p>(2) Joonis:</p><p><img src=\"get-attachment.jsp?id=102\"></p>"
				+ "<p><img src=\"get-attachment.jsp?id=103\"></p><p><b><img src=\"get-attachment.jsp?id=104\"></b></p>");
		sisendAkt.setLisadeInfo(List.of(new Info(102, 120, 80, "png", "joonis.png"), new Info(104, null, null, "png", "vapp.png")));

		String xml = SisuTootlejaTest.kirjuta(SisuTootlejaTest.tootle(sisendAkt, new StruktureerivSisuTootleja(), null));

		// An image with info becomes a fail element with name, format, display mode "tekstis" and
		// its width and height.
		assertTrue(xml.contains("<fail failNimi=\"joonis.png\" failVorming=\"png\" failKuvamine=\"tekstis\" laius=\"120\" korgus=\"80\"/>"), xml);
		// Id 103 has no LisaInfo entry, so its img tag is kept as it was.
		assertTrue(xml.contains("<img src=\"get-attachment.jsp?id=103\"/>"), xml);
		// The bold wrapper around 104 does not stop the lookup, and missing size values do not
		// stop the fail element.
		assertTrue(xml.contains("<fail failNimi=\"vapp.png\""), xml);
	}
}
