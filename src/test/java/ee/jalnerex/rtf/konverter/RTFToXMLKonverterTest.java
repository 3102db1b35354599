/*
 * Converts small hand-written RTF acts to XML and checks the result with XPath. The helpers build
 * an RTF document from plain lines and read one value from the XML, and RTFToXMLKonverterIKTest
 * reuses both. The tests cover structure, character sets, special characters, tables, amendment
 * and adoption notes, appendices and the mode where content is kept as text.
 */
package ee.jalnerex.rtf.konverter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import ee.jalnerex.konverter.util.Util;

import javax.xml.xpath.XPathFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

class RTFToXMLKonverterTest {

	/**
	 * An RTF picture group with a png blip, its data in hex.
	 */
	static final String PILT = "{{\\pict\\pngblip{\\*\\blipuid 01}89504e470d0a1a0a0000000d49484452000000020000000208020000"
			+ "00fdd49a730000001049444154789c63f8cfc000440c100a001fee03fd8b5f14d40000000049454e44ae426082}}";

	/** Balti märgistikuga (fcharset186) RTF, f1 on kirillitsa font; iga rida oma lõiguna. */
	static String rtf(String... read) {
		// For example rtf("a", "b") gives the header, then "\pard\f0 a\par", a newline, "b\par"
		// and the closing brace.
		return "{\\rtf1\\ansi\\ansicpg1257\\deff0{\\fonttbl{\\f0\\froman\\fcharset186 Times New Roman;}"
				+ "{\\f1\\froman\\fcharset204 Times New Roman Cyr;}}\n\\pard\\f0 "
				+ String.join("\\par\n", read) + "\\par\n}";
	}

	/**
	 * XPath evaluate returns the string value, so counts come back as text such as "2".
	 */
	static String xpath(String xml, String avaldis) throws Exception {
		Document dokument = Util.stringToDocument(xml);
		return XPathFactory.newInstance().newXPath().evaluate(avaldis, dokument);
	}

	@Test
	void eestikeelneAktSaabStruktuuriJaTahed() throws Exception {
		// Hex escapes in the lines are read with the Baltic charset of font 0.
		String xml = RTFToXMLKonverter.parseRTFToXMLStr(rtf("{\\b Toetuse kord}",
				"Vastu v\\'f5etud 01.01.2020 nr 1",
				"{\\b 1. peat\\'fckk \\'dcLDS\\'c4TTED}",
				"{\\b \\'a7 1. Reguleerimisala}",
				"(1) M\\'e4\\'e4rusega s\\'e4testatakse kord.",
				"(2) Toetust makstakse:",
				"1) \\'f5pilasele."));

		assertEquals("Toetuse kord", xpath(xml, "/akt/aktinimi/nimi/pealkiri"));
		// A bold "1. peatükk" line holding the title as well yields both a chapter number and a
		// chapter title.
		assertEquals("1", xpath(xml, "/akt/sisu/peatykk/peatykkNr"));
		assertEquals("ÜLDSÄTTED", xpath(xml, "/akt/sisu/peatykk/peatykkPealkiri"));
		assertEquals("1", xpath(xml, "/akt/sisu/peatykk/paragrahv/paragrahvNr"));
		assertEquals("Määrusega sätestatakse kord.", xpath(xml, "//paragrahv/loige[loigeNr='1']/sisuTekst/tavatekst"));
		assertEquals("õpilasele.", xpath(xml, "//loige[loigeNr='2']/alampunkt[alampunktNr='1']/sisuTekst/tavatekst"));
	}

	@Test
	void paksudSonadJaKehtetudParagrahvid() throws Exception {
		String xml = RTFToXMLKonverter.parseRTFToXMLStr(rtf("{\\b Toetuse} {\\b kord}", "{\\b \\'a7 1. \\'dcldis}", "(1) Tekst.",
				"{\\b \\'a7 2. \\'96 \\'a7 4.} [RT I, 01.02.2021, 2 - j\\'f5ust. 11.02.2021]"));

		assertEquals("Toetuse kord", xpath(xml, "/akt/aktinimi/nimi/pealkiri"));
		// The third paragrahv element carries number 4 from the repealed range heading.
		assertEquals("4", xpath(xml, "//paragrahv[3]/paragrahvNr"));
		// The amendment note becomes that paragraph's text, with the dash left out, so two spaces
		// remain.
		assertEquals("[RT I, 01.02.2021, 2  jõust. 11.02.2021]", xpath(xml, "//paragrahv[3]/sisuTekst/tavatekst"));
	}

	@Test
	void lisaPunktid() throws Exception {
		String xml = RTFToXMLKonverter.parseRTFToXMLStr(rtf("{\\b Kord}", "{\\b \\'a7 1. Lisa}", "(1) Tekst.",
				"#LISA#", "Lisa 1", "{\\b Tingimused}", "1. Esimene.", "2. Teine."));

		// The #LISA# line starts an appendix; the bold line after "Lisa 1" is its name, and each
		// numbered line is a point.
		assertEquals("Tingimused", xpath(xml, "//lisa/lisaPealkiri/lisaNimi"));
		assertEquals("2", xpath(xml, "count(//lisa/lisaSisu/punkt)"));
		assertEquals("Teine.", xpath(xml, "//lisa/lisaSisu/punkt[punktNr='2']/sisuTekst/tavatekst"));
	}

	@Test
	void baltiFontLaiendiFondiJarel() throws Exception {
		// Font 2 is a Baltic font listed after the Western font 1, and text switches into font 1
		// in the middle of the paragraph.
		String xml = RTFToXMLKonverter.parseRTFToXMLStr("{\\rtf1\\ansi\\deff0{\\fonttbl{\\f0\\froman\\fcharset186 Times New Roman;}"
				+ "{\\f1\\fswiss\\fcharset0 Arial;}{\\f2\\froman\\fcharset186 Times New Roman Baltic;}}\n\\pard\\f2 {\\b Kord}\\par\n"
				+ "{\\b \\'a7 1. Nimi}\\par\n(1) \\'d0\\'f0 ja {\\f1 caf\\'e9}.\\par\n}");

		// Each run is read with its own font's charset, so both parts of the line come out as
		// expected.
		assertEquals("Šš ja café.", xpath(xml, "//loige/sisuTekst/tavatekst"));
	}

	@Test
	void erimargidTekstisAnnavadKorrektseXmli() throws Exception {
		String xml = RTFToXMLKonverter.parseRTFToXMLStr(rtf("{\\b Hankekord}",
				"{\\b \\'a7 1. Lepingud}",
				"(1) O\\'dc Vesi & Partnerid, kui hind < 100 ja t\\'e4htaeg > 5."));

		// The ampersand and angle brackets in the text must not break the XML, and XPath returns
		// them as plain characters.
		assertEquals("OÜ Vesi & Partnerid, kui hind < 100 ja tähtaeg > 5.", xpath(xml, "//loige/sisuTekst/tavatekst"));
	}

	@Test
	void kirillitsaFondiTekstLoetakseKoodilehelt1251() throws Exception {
		String xml = RTFToXMLKonverter.parseRTFToXMLStr(rtf("{\\b Kord}", "{\\b \\'a7 1. Nimetus}",
				"(1) Nimetus: {\\f1 \\'c4\\'e5\\'f2\\'f1\\'ea\\'e8\\'e9 \\'f1\\'e0\\'e4}."));

		// Text in font 1, whose fcharset is 204, is read through code page 1251.
		assertEquals("Nimetus: Детский сад.", xpath(xml, "//loige/sisuTekst/tavatekst"));
	}

	@Test
	void tabelileEelnevPaksKiriEiJatkuTabelisse() throws Exception {
		// The bold group ends with its own paragraph mark before the table starts.
		String xml = RTFToXMLKonverter.parseRTFToXMLStr(rtf("{\\b Kord}", "{\\b \\'a7 1. Tasu}", "(1) Tasu:",
				"{\\b Tabel 1.\\par }\\trowd \\cellx4000\\cellx8000 \\pard\\intbl {Lapse vanus\\cell Tasu kuus\\cell }{\\row }"));

		// No bold element may appear inside the table.
		assertEquals("0", xpath(xml, "count(//tabel//b)"));
		assertEquals("Lapse vanus", xpath(xml, "//tabel/tr/tc[1]"));
	}

	@Test
	void vastuvoetudMargeLoebAvaldamiseJaJoustumise() throws Exception {
		String xml = RTFToXMLKonverter.parseRTFToXMLStr(rtf("{\\b Kord}", "Vastu v\\'f5etud 15.03.2021 nr 12",
				"RT IV 2021, 3, 45", "j\\'f5ustumine 20.03.2021", "{\\b \\'a7 1. \\'dcldis}", "(1) Tekst."));

		assertEquals("RT IV 2021 3 45 2021-03-20", xpath(xml, "concat(//vastuvoetud/avaldamismarge/RTosa, ' ', "
				+ "//RTaasta, ' ', //RTnr, ' ', //RTartikkel, ' ', //vastuvoetud/joustumine)"));
		// The adoption, publication and entry-into-force lines leave nothing in sisu but
		// paragraphs.
		assertEquals("0", xpath(xml, "count(/akt/sisu/*[not(self::paragrahv)])"));
	}

	@Test
	void vastuvoetudMargeEiOlePreambul() throws Exception {
		String xml = RTFToXMLKonverter.parseRTFToXMLStr(rtf("{\\b Kord}", "Vastu v\\'f5etud 01.01.2020 nr 1",
				"{\\b \\'a7 1. Reguleerimisala}", "(1) Tekst."));

		assertEquals("2020-01-01", xpath(xml, "//metaandmed/vastuvoetud/aktikuupaev"));
		// The adoption line fills the adoption date in metadata and does not become a preamble.
		assertEquals("0", xpath(xml, "count(//preambul)"));
	}

	@Test
	void muutmismargeMotteKriipsuga() throws Exception {
		String xml = RTFToXMLKonverter.parseRTFToXMLStr(rtf("{\\b Kord}", "{\\b \\'a7 2. Soodustus}",
				"[RT IV, 20.02.2022, 1 \\'96 j\\'f5ustumine 01.03.2022]", "Tekst."));

		// A dash escape between article and entry into force still splits the amendment note into
		// its parts.
		assertEquals("RT IV 2022-02-20 1 2022-03-01", xpath(xml, "concat(//paragrahv/muutmismarge//RTosa, ' ', "
				+ "//avaldamineKuupaev, ' ', //RTartikkel, ' ', //paragrahv/muutmismarge/joustumine)"));
	}

	@Test
	void paksuNumbrigaParagrahviTekstOnSisutekst() throws Exception {
		String xml = RTFToXMLKonverter.parseRTFToXMLStr(rtf("{\\b Kord}", "{\\b \\'a7 3.} M\\'e4\\'e4rus j\\'f5ustub 1. aprillil.", "Peeter Paan"));

		assertEquals("3", xpath(xml, "//paragrahv/paragrahvNr"));
		// When only "§ 3." is bold there is no heading, and the rest of the line becomes the
		// paragraph text.
		assertEquals("0", xpath(xml, "count(//paragrahvPealkiri)"));
		assertEquals("Määrus jõustub 1. aprillil.", xpath(xml, "//paragrahv/sisuTekst/tavatekst"));
	}

	/** Ka lühike akt: pealkirjale järgneb vaid kaks rida. */
	@Test
	void sisutekstinaPiltKirjutatakseYksKord() throws Exception {
		// With the flag set to true, as the next test shows, no paragrahv structure is built.
		String xml = RTFToXMLKonverter.parseRTFToXMLStr(rtf("{\\b Kord}", "Vapp:", PILT), true);

		assertEquals("1", xpath(xml, "count(//fail)"));
		assertEquals("Pilt1.png", xpath(xml, "//fail/@failNimi"));
		// The picture is written once as file Pilt1.png, and no PILDIFAIL placeholder is left in
		// the output.
		assertFalse(xml.contains("PILDIFAIL"));
	}

	@Test
	void sisutekstinaEiEhitataStruktuuri() throws Exception {
		String xml = RTFToXMLKonverter.parseRTFToXMLStr(rtf("{\\b Kord}", "Vastu v\\'f5etud 01.01.2020 nr 1",
				"M\\'e4\\'e4rus kehtestatakse seaduse alusel.", "{\\b \\'a7 1. Reguleerimisala}", "(1) Tekst."), true);

		assertEquals("Kord", xpath(xml, "/akt/aktinimi/nimi/pealkiri"));
		assertEquals("1", xpath(xml, "//metaandmed/vastuvoetud/aktiNr"));
		// A line after the adoption line that is not a paragraph becomes the preamble.
		assertEquals("Määrus kehtestatakse seaduse alusel.", xpath(xml, "/akt/sisu/preambul/tavatekst"));
		assertEquals("0", xpath(xml, "count(//paragrahv)"));
		// The paragraph heading and its subsection are joined into one plain text block directly
		// under sisu.
		assertEquals("§ 1. Reguleerimisala(1) Tekst.", xpath(xml, "/akt/sisu/sisuTekst/tavatekst"));
	}
}
