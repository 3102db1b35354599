package ee.jalnerex.rtf.konverter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import ee.jalnerex.konverter.util.Util;

import javax.xml.xpath.XPathFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

class RTFToXMLKonverterTest {

	/** Balti märgistikuga (fcharset186) RTF, iga rida oma lõiguna. */
	static String rtf(String... read) {
		return "{\\rtf1\\ansi\\ansicpg1257\\deff0{\\fonttbl{\\f0\\froman\\fcharset186 Times New Roman;}}\n\\pard\\f0 "
				+ String.join("\\par\n", read) + "\\par\n}";
	}

	static String xpath(String xml, String avaldis) throws Exception {
		Document dokument = Util.stringToDocument(xml);
		return XPathFactory.newInstance().newXPath().evaluate(avaldis, dokument);
	}

	@Test
	void eestikeelneAktSaabStruktuuriJaTahed() throws Exception {
		String xml = RTFToXMLKonverter.parseRTFToXMLStr(rtf("{\\b Toetuse kord}",
				"Vastu v\\'f5etud 01.01.2020 nr 1",
				"{\\b 1. peat\\'fckk \\'dcLDS\\'c4TTED}",
				"{\\b \\'a7 1. Reguleerimisala}",
				"(1) M\\'e4\\'e4rusega s\\'e4testatakse kord.",
				"(2) Toetust makstakse:",
				"1) \\'f5pilasele."));

		assertEquals("Toetuse kord", xpath(xml, "/akt/aktinimi/nimi/pealkiri"));
		assertEquals("1", xpath(xml, "/akt/sisu/peatykk/peatykkNr"));
		assertEquals("ÜLDSÄTTED", xpath(xml, "/akt/sisu/peatykk/peatykkPealkiri"));
		assertEquals("1", xpath(xml, "/akt/sisu/peatykk/paragrahv/paragrahvNr"));
		assertEquals("Määrusega sätestatakse kord.", xpath(xml, "//paragrahv/loige[loigeNr='1']/sisuTekst/tavatekst"));
		assertEquals("õpilasele.", xpath(xml, "//loige[loigeNr='2']/alampunkt[alampunktNr='1']/sisuTekst/tavatekst"));
	}

	@Test
	void erimargidTekstisAnnavadKorrektseXmli() throws Exception {
		String xml = RTFToXMLKonverter.parseRTFToXMLStr(rtf("{\\b Hankekord}",
				"{\\b \\'a7 1. Lepingud}",
				"(1) O\\'dc Vesi & Partnerid, kui hind < 100 ja t\\'e4htaeg > 5."));

		assertEquals("OÜ Vesi & Partnerid, kui hind < 100 ja tähtaeg > 5.", xpath(xml, "//loige/sisuTekst/tavatekst"));
	}
}
