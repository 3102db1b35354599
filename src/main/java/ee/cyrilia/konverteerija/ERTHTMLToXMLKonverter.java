/*
 * Turns cleaned HTML of an act into act XML text. parseHTMLToXMLStr parses the body through
 * KonverteerijaTeenus and decodes the buffered output as UTF-8. The static helpers then edit that
 * text as plain strings: they insert an aktinimi block holding the first bold paragraph as the
 * title, and an empty metaandmed block before it. main chains these steps for a file given as the
 * first argument, and writes the cleaned HTML and the final XML to paths taken from Test.
 */
package ee.cyrilia.konverteerija;

import ee.jalnerex.konverter.util.HTMLCleaner;
import ee.jalnerex.konverter.util.Util;
import ee.jalnerex.rtf.konverter.test.Test;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Konverteerib ÕT aktide HTML-i XML-iks.
 */
public class ERTHTMLToXMLKonverter {

	private String skeemideAadress;
	
	/**
	 * "a.HTML" gives true. ".htm" gives false because the dot is at index 0, and "a." gives false
	 * because nothing follows the dot.
	 */
	private boolean kasOnHtmlFail(String htmlFailiNimi) {
		int index = StringUtils.lastIndexOf(htmlFailiNimi, '.');
		if (index <= 0 || htmlFailiNimi.endsWith(".")) return false;
		String laiend = htmlFailiNimi.substring(index + 1).toLowerCase();
		if (laiend.equals("html") || laiend.equals("htm")) return true;
		return false;
	}

	/**
	 * "akt.html" becomes "akt.xml", and a name without a dot becomes "akt.xml".
	 */
	private String leiaKonverteeritudFailiNimi(String htmlFailiNimi) {
		int index = StringUtils.lastIndexOf(htmlFailiNimi, '.');
		return ((index >= 0 ? StringUtils.left(htmlFailiNimi, index) : "akt") + ".xml");
	}
	
	public static void main(String[] args)  {
		String filePath = args[0];
		
		String htmlFileAsStr = Util.loeFailiSisuStringi(filePath);
		
		htmlFileAsStr = HTMLCleaner.cleanHTML(htmlFileAsStr);
		
		Util.writeToFile(Test.resultFilePathAndName0, htmlFileAsStr);
		
		ERTHTMLToXMLKonverter ertKonverter = new ERTHTMLToXMLKonverter ("http://skeemid.example/uuendus/versioon/vexproConfig/xsd");
		String xmlResultStr = ertKonverter.parseHTMLToXMLStr(htmlFileAsStr);
		
		String oigusaktPealkiri = leiaOigusaktPealkiri(htmlFileAsStr);
		
		String resultXML = lisaAktPealkiri(oigusaktPealkiri, xmlResultStr);
		resultXML = lisaMetaandmedBlokk(resultXML);
		
		Util.writeToFile(Test.resultFilePathAndName4, resultXML);

	}
	
	public ERTHTMLToXMLKonverter(String skeemideAadress) {
		this.skeemideAadress = skeemideAadress;
	}
	
	/**
	 * Returns null if reading the HTML or writing the XML fails.
	 */
	public String parseHTMLToXMLStr(String htmlFileAsStr) {
		KonverteerijaTeenus konverteerijaTeenus = new KonverteerijaTeenus(skeemideAadress);
		
		Node keha = null;
		try {
			keha = konverteerijaTeenus.leiaKehaSolm(new String(htmlFileAsStr.getBytes("utf-8"),"utf-8"));
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
			return null;
		} catch (SAXException e1) {
			e1.printStackTrace();
			return null;
		} catch (IOException e1) {
			e1.printStackTrace();
			return null;
		}
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			konverteerijaTeenus.konverteeri(keha, baos);
			// The service saves without closing the stream, and a ByteArrayOutputStream needs no
			// closing.
			return baos.toString("UTF-8");
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Bold paragraphs holding only &nbsp; are rewritten first so they are not taken as the title.
	 * For "<p><b>&nbsp;</b></p><p><b>Määrus</b></p>" the result is "Määrus". The pattern is
	 * case-sensitive and does not cross line breaks, and the result is "" when nothing matches.
	 */
	public static String leiaOigusaktPealkiri(String htmlStr) {
		String piiritlev = "<p><b>&nbsp;</b></p>";
		htmlStr = htmlStr.replaceAll(piiritlev, "<p>&nbsp;</p>");
		piiritlev = "<p><b>(.+?)</b></p>";
		Pattern p = Pattern.compile(piiritlev);
		Matcher m = p.matcher(htmlStr);

		if (m.find()) {
			return m.group(1);
		} else {
			return "";
		}
	}

	private static String aktinimiStr = "<aktinimi><nimi><pealkiri>{AKTPEALKIRI}</pealkiri></nimi></aktinimi>";
	private static final String AKTPEALKIRI = "{AKTPEALKIRI}";
	
	public static String lisaAktPealkiri(String aktPealkiri, String xmlAktStr) {
		aktPealkiri = aktinimiStr.replace(AKTPEALKIRI, aktPealkiri);
		
		// String.replace puts the block before every "<sisu>", and leaves the text unchanged when
		// there is none.
		return xmlAktStr.replace("<sisu>", aktPealkiri.concat("<sisu>"));
	}

	// Lisab aktinime ette tühja metaandmete bloki, kui see puudub
	public static String lisaMetaandmedBlokk(String xmlAktStr) {
		// This keys on "<aktinimi>", so it must run after lisaAktPealkiri. Any "<metaandmed"
		// substring, even an empty element, counts as present.
		if (!xmlAktStr.contains("<metaandmed")) {
				return xmlAktStr.replace("<aktinimi>", "<metaandmed/>" + "<aktinimi>");
			}
		return xmlAktStr;
	}
	
}
