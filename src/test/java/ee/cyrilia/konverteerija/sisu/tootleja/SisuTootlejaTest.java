/*
 * Shared fixtures and tests for the three content processors. Each test builds an input act,
 * creates an output act whose metadata is set from that input, runs a processor over it and writes
 * the resulting document to XML. The static helpers are public because other test classes build
 * their acts through them.
 */
package ee.cyrilia.konverteerija.sisu.tootleja;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ee.cyrilia.akt.OigusaktDokumentUtil;
import ee.cyrilia.konverteerija.sisu.SisendAkt;
import ee.cyrilia.konverteerija.sisu.ValjundAkt;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class SisuTootlejaTest {

	/**
	 * The title line, a blank line, the adoption line, another blank line, then one paragraph;
	 * tests change it with replace, so edits must keep these substrings.
	 */
	public static final String HTML = "<p align=\"center\"><b>Toetuse kord</b></p><p>&nbsp;</p>"
			+ "<p>Vastu võetud 01.01.2020 nr 1 (RT I 2020, 1, 1)</p><p>&nbsp;</p>"
			+ "<p><b>§ 1. Reguleerimisala</b></p><p>(1) Määrusega kehtestatakse kord.</p>";

	/**
	 * Text type "t" is what the written XML shows as "terviktekst".
	 */
	public static SisendAkt sisendAkt() {
		SisendAkt sisendAkt = new SisendAkt();
		sisendAkt.setAktId(12345);
		sisendAkt.setAktipealkiri("Toetuse kord");
		sisendAkt.setAktiliikNimetus("määrus");
		sisendAkt.setTekstiliikLyhend("t");
		sisendAkt.setValjakuulutaja("Vallavolikogu");
		sisendAkt.setSisuHtml(HTML);
		sisendAkt.setSisuTxt("Lihttekst");
		return sisendAkt;
	}

	static ValjundAkt tootle(SisuTootleja tootleja, String failiNimi) throws Exception {
		return tootle(sisendAkt(), tootleja, failiNimi);
	}

	/**
	 * Metadata must be set on the output act before the processor runs, so that processing works
	 * on an act that already has its metadata.
	 */
	public static ValjundAkt tootle(SisendAkt sisendAkt, SisuTootleja tootleja, String failiNimi) throws Exception {
		ValjundAkt valjundAkt = new ValjundAkt();
		valjundAkt.seadistaMetaandmed(sisendAkt);
		tootleja.tootle(sisendAkt, valjundAkt, failiNimi);
		return valjundAkt;
	}

	public static ValjundAkt struktureeritudAkt() throws Exception {
		return tootle(new StruktureerivSisuTootleja(), null);
	}

	/**
	 * The schemaLocation in the output is built from this base URL.
	 */
	public static String kirjuta(ValjundAkt valjundAkt) throws Exception {
		ByteArrayOutputStream voog = new ByteArrayOutputStream();
		OigusaktDokumentUtil.kirjutaVoogu(valjundAkt.getOigusaktDocument(), voog, "http://skeemid.example", true, true);
		return voog.toString(StandardCharsets.UTF_8);
	}

	@Test
	void struktureerivTootlejaKirjutabAktiSkeemiNimeruumis(@TempDir Path kataloog) throws Exception {
		Path salvestatud = kataloog.resolve("sisend.html");
		// A non-null file name makes the processor save its input HTML there, which the last
		// assertion reads back.
		String xml = kirjuta(tootle(new StruktureerivSisuTootleja(), salvestatud.toString()));

		assertTrue(xml.contains(" xmlns=\"maarus_1_10.02.2010\""));
		// schemaLocation pairs the namespace with the base URL plus the namespace and ".xsd".
		assertTrue(xml.contains("xsi:schemaLocation=\"maarus_1_10.02.2010 http://skeemid.example/maarus_1_10.02.2010.xsd\""));
		assertTrue(xml.contains("<tekstiliik>terviktekst</tekstiliik>"));
		assertTrue(xml.contains("<aktinimi><nimi><pealkiri>Toetuse kord</pealkiri></nimi></aktinimi>"));
		assertTrue(xml.contains("<paragrahvNr>1</paragrahvNr>"));
		assertTrue(Files.readString(salvestatud).contains("§ 1. Reguleerimisala"));
	}

	@Test
	void pealkirjaMarkusEraldatakseJaPealkirjaRidaEemaldatakse() throws Exception {
		SisendAkt sisendAkt = sisendAkt();
		// The title marks its note as "^1" while the HTML has a superscript one; both are turned
		// into a normtehnmarkus with number 1.
		sisendAkt.setAktipealkiri("Toetuse kord^1");
		sisendAkt.setSisuHtml(HTML.replace("Toetuse kord", "Toetuse kord¹"));

		String xml = kirjuta(tootle(sisendAkt, new StruktureerivSisuTootleja(), null));

		assertTrue(xml.contains("<nimi><pealkiri>Toetuse kord</pealkiri><normtehnmarkus><normtehnmarkusNr>1</normtehnmarkusNr></normtehnmarkus></nimi>"), xml);
		// The superscript character must not remain anywhere, so the title line is removed from
		// the content.
		assertFalse(xml.contains("¹"), xml);
	}

	@Test
	void paragrahviTekstJaTabelJaavadParagrahvi() throws Exception {
		SisendAkt sisendAkt = sisendAkt();
		// Drops the only subsection of § 1, then adds a chapter, a paragraph holding just a table
		// and a paragraph whose text follows a br inside the heading line.
		sisendAkt.setSisuHtml(HTML.replace("<p>(1) Määrusega kehtestatakse kord.</p>", "")
				+ "<p><b>1. peatükk</b></p><p><b>ÜLDSÄTTED</b></p><p><b>§ 2. Tasu</b></p><table border=\"1\"><tr><td>10 eurot</td></tr></table>"
				+ "<p><b>§ 3. Jõustumine</b><br>Määrus jõustub 1. aprillil.</p>");

		String xml = kirjuta(tootle(sisendAkt, new StruktureerivSisuTootleja(), null));

		// The table is kept as HTML in a CDATA block inside the paragraph, and a tbody is added
		// around its row.
		assertTrue(xml.contains("<paragrahvPealkiri>Tasu</paragrahvPealkiri><sisuTekst><HTMLKonteiner><![CDATA[<table border=\"1\"><tbody><tr><td>10 eurot</td></tr></tbody></table>]]>"), xml);
		assertTrue(xml.contains("<paragrahvPealkiri>Jõustumine</paragrahvPealkiri><loige"), xml);
		// The text after br becomes a subsection, and the closing tags show it as the last content
		// of the act.
		assertTrue(xml.contains("Määrus jõustub 1. aprillil.</tavatekst></sisuTekst></loige></paragrahv></peatykk></sisu>"), xml);
	}

	@Test
	void kopeerivTootlejaHoiabHtmliYheBlokina() throws Exception {
		// The copying processor keeps only the HTML after the title and adoption lines, as one
		// CDATA block.
		String xml = kirjuta(tootle(new HtmlKopeerivSisuTootleja(), null));

		assertTrue(xml.contains("<sisu><sisuTekst><HTMLKonteiner><![CDATA[<p><b>§ 1. Reguleerimisala</b></p><p>(1) Määrusega kehtestatakse kord.</p>]]></HTMLKonteiner></sisuTekst></sisu>"), xml);
	}

	@Test
	void tekstiTootlejaLisabLihtteksti() throws Exception {
		// The text processor writes the input's plain text, not its HTML.
		String xml = kirjuta(tootle(new TekstiSisuTootleja(), null));

		assertTrue(xml.contains("<sisu><sisuTekst><tavatekst>Lihttekst</tavatekst></sisuTekst></sisu>"));
	}
}
