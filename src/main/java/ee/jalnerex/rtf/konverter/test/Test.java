package ee.jalnerex.rtf.konverter.test;

/**
 * Failid, mille ERTHTMLToXMLKonverter.main kirjutab töökataloogi: puhastatud HTML ja tulemus-XML.
 */
public class Test {

	public static String resultFilePathAndName0 = "tulemus0.html";

	public static String resultFilePathAndName4 = "tulemus4.xml";
}
