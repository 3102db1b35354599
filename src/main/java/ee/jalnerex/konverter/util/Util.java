package ee.jalnerex.konverter.util;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.HexFormat;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Konverterite üldised abifunktsioonid. Ükski meetod ei viska kontrollitavat erindit.
 */
public class Util {

	private static final Logger log = Logger.getLogger(Util.class);

	public static boolean isEmpty(String s) {
		return s == null || s.isEmpty();
	}

	/**
	 * True only for a non-empty string of ASCII digits; nothing is trimmed.
	 */
	public static boolean containsOnlyNumbers(String s) {
		return !isEmpty(s) && s.chars().allMatch(c -> c >= '0' && c <= '9');
	}

	/**
	 * A new id on every call, made of hex digits and hyphens only, so it is safe in an XML attribute
	 * and in a regex replacement.
	 */
	public static String generateUUID() {
		return UUID.randomUUID().toString();
	}

	/**
	 * Parses the XML; malformed XML ends in an unchecked exception.
	 */
	public static Document stringToDocument(String xml) {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			return factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
		} catch (ParserConfigurationException | SAXException | IOException e) {
			throw new IllegalArgumentException("Vigane XML: " + e.getMessage(), e);
		}
	}

	/**
	 * The picture's hex digits as bytes. Content that is not hex gives an empty array, which the
	 * caller reports as a picture that could not be converted.
	 *
	 * @param count pildi järjekorranumber dokumendis
	 */
	public static byte[] makeImageFromHexContent(String hexContent, int count) {
		try {
			return HexFormat.of().parseHex(hexContent);
		} catch (IllegalArgumentException e) {
			log.warn("Pildi " + count + " sisu ei ole kuueteistkümnendkujul: " + e.getMessage());
			return new byte[0];
		}
	}

	public static String loeFailiSisuStringi(String failiTee) {
		try {
			return FileUtils.readFileToString(new File(failiTee), "UTF-8");
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	public static void writeToFile(String failiTee, String sisu) {
		try {
			FileUtils.writeStringToFile(new File(failiTee), sisu, "UTF-8");
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
}
