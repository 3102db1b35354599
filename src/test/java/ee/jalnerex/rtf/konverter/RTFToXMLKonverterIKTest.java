/*
 * Runs an English-language act through the RTF converter with the shared helpers and checks the
 * parsed publication and entry-into-force data, chapter, paragraph, amendment note, numbered point
 * and table cell.
 */
package ee.jalnerex.rtf.konverter;

import static ee.jalnerex.rtf.konverter.RTFToXMLKonverterTest.rtf;
import static ee.jalnerex.rtf.konverter.RTFToXMLKonverterTest.xpath;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * Ingliskeelsed aktid: käivitatakse omaette JVM-is süsteemiomadusega VexProMode=VexProIK (pom.xml).
 */
class RTFToXMLKonverterIKTest {

	@Test
	void ingliskeelneAkt() throws Exception {
		// The table row follows a group that ends with its own paragraph mark, so the row belongs
		// to subsection (3).
		String xml = RTFToXMLKonverter.parseRTFToXMLStr(rtf("{\\b Procedure for Payment}", "Passed 01.01.2020",
				"RT I 2020, 1, 1", "Entry into force 01.02.2020",
				"{\\b Chapter 1}", "{\\b GENERAL PROVISIONS}", "{\\b \\'a7 1. Scope}",
				"(1) This Regulation establishes the procedure.", "[RT I, 20.02.2021, 1 - entry into force 01.03.2021]",
				"(2) An allowance is paid to:", "1) a pupil;",
				"{(3) Rates:\\par }\\trowd \\cellx4000\\cellx8000 \\pard\\intbl {Study allowance\\cell 100\\cell }{\\row }"));

		// The adoption block's publication reference is split into part, year, number and article,
		// with the entry-into-force date in ISO form.
		assertEquals("RT I 2020 1 1 2020-02-01", xpath(xml, "concat(//vastuvoetud/avaldamismarge/RTosa, ' ', "
				+ "//RTaasta, ' ', //RTnr, ' ', //RTartikkel, ' ', //vastuvoetud/joustumine)"));
		// In this mode the chapter's displayed number keeps the word and the number together.
		assertEquals("Chapter 1", xpath(xml, "/akt/sisu/peatykk/kuvatavNr"));
		assertEquals("GENERAL PROVISIONS", xpath(xml, "/akt/sisu/peatykk/peatykkPealkiri"));
		assertEquals("Scope", xpath(xml, "//peatykk/paragrahv[paragrahvNr='1']/paragrahvPealkiri"));
		// The bracketed note after subsection (1) becomes that subsection's amendment mark with
		// its own entry-into-force date.
		assertEquals("2021-03-01", xpath(xml, "//loige[loigeNr='1']/muutmismarge/joustumine"));
		assertEquals("a pupil;", xpath(xml, "//loige[loigeNr='2']/alampunkt[alampunktNr='1']/sisuTekst/tavatekst"));
		// The second cell of the table row gives "100".
		assertEquals("100", xpath(xml, "//loige[loigeNr='3']//tabel/tr/tc[2]"));
	}
}
