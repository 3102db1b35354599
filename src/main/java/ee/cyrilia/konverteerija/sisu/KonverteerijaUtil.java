/*
 * Static helpers for turning HTML and XML content into markup strings and normalised text. A
 * fragment is wrapped with lisaHtmlJaHeadTagVajadusel and parsed with NekoHTML in getHtmlKeha. The
 * resulting DOM nodes are then written out either by the hand-written recursive serializer
 * (leiaSolmeMarkup) or by the shared JAXP Transformer (nodeToHtml). Text helpers collapse runs of
 * whitespace, the "&nbsp;" entity and the no-break character into single spaces. Two lookups scan
 * the "field" elements of an XML document for a named value.
 */
package ee.cyrilia.konverteerija.sisu;

import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.StringReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.lang3.StringUtils;
import org.cyberneko.html.parsers.DOMParser;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Konverteerija abifunktsioonid.
 */
public class KonverteerijaUtil {
	static final String NBSP_ENTITY = "&nbsp;";
	public static final char NBSP_CHAR = '\u00A0';
	static final char UC2A0_TYHIK = '\u00a0';
	static final String RX_TYHIRUUM_S = "(\\s+|" + Pattern.quote(NBSP_ENTITY) + "+|" + Pattern.quote(String.valueOf(NBSP_CHAR))
			+ "+|" + Pattern.quote(String.valueOf(UC2A0_TYHIK)) + "+)+";
	/** Märgid, mis teksti ja atribuudi väärtuse märgenduses kirjutatakse olemitena. */
	private static final String[] HTML_MARGID = {"&", "<", ">", "\""};
	/**
	 * Replacements for HTML_MARGID, in the same order. StringUtils.replaceEach makes one pass, so
	 * the "&" inside a produced "&lt;" is not escaped again.
	 */
	private static final String[] HTML_OLEMID = {"&amp;", "&lt;", "&gt;", "&quot;"};

	/**
	 * Created and configured once in the static block below, and shared by every nodeToHtml call.
	 */
	private static Transformer transformeerija;

	static {
		// HTML'i väljundi tegemiseks Nekost
		try {
			transformeerija = TransformerFactory.newInstance().newTransformer();
		} catch (TransformerConfigurationException e) {
			// A failure here makes loading the class fail, so no helper in the class can be used.
			throw new RuntimeException(e);
		} catch (TransformerFactoryConfigurationError e) {
			throw new RuntimeException(e);
		}
		// Keeps each serialized node from starting with an XML declaration.
		transformeerija.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
	}

	/**
	 * Null becomes an empty body. The prefix test ignores case but not leading whitespace, so "
	 * <html>..." is wrapped again while "<HTML>..." is returned unchanged.
	 */
	public static String lisaHtmlJaHeadTagVajadusel(String html) {
		if (html == null) {
			html = "";
		}

		if (!StringUtils.startsWithIgnoreCase(html, "<html") && !StringUtils.startsWithIgnoreCase(html, "<!DOCTYPE")) {
			return "<html><head></head><body>" + html + "</body></html>";
		}

		return html;
	}

	/**
	 * Tagastab HTML-i keha sõlme.
	 */
	public static Node getHtmlKeha(String html) throws SAXException, IOException {
		// Even for a fragment, the parser builds a whole document. item(0) returns null if no body
		// element exists.
		DOMParser dp = new DOMParser();
		dp.parse(new InputSource(new StringReader(html)));
		return dp.getDocument().getElementsByTagName("body").item(0);
	}

	/**
	 * Tagastab atribuudi väärtuse trimmituna; atribuudi puudumisel null.
	 */
	public static String leiaAtribuudiVaartus(Node solm, String atribuutiNimi) {
		// Attribute names are compared without regard to case, and the first match wins.
		NamedNodeMap atribuudid = solm.getAttributes();

		for (int i = 0; i < atribuudid.getLength(); i++) {
			Node atribuut = atribuudid.item(i);
			if (atribuut.getNodeName().equalsIgnoreCase(atribuutiNimi)) {
				return atribuut.getNodeValue().trim();
			}
		}

		return null;
	}

	/**
	 * Sõlme märgendus tekstina.
	 *
	 * @param processSelf
	 *            kas töödelda ka antud sõlme, mitte ainult selle alamsõlmi
	 */
	public static String leiaSolmeMarkup(Node solm, boolean processSelf) {
		StringBuilder ehitaja = new StringBuilder();
		leiaSolmemarkup(solm, ehitaja, processSelf);
		// Only the outer result is trimmed; whitespace inside the markup is kept.
		return ehitaja.toString().trim();
	}

	private static void leiaSolmemarkup(Node solm, StringBuilder ehitaja, boolean processSelf) {
		// Comments are left out of the markup.
		if (solm.getNodeType() == Node.COMMENT_NODE) {
			return;
		}
		// Text nodes and nodes with an empty name are never wrapped in a tag of their own.
		processSelf = processSelf && !StringUtils.isEmpty(solm.getNodeName()) && !"#text".equals(solm.getNodeName());

		// ava märgend
		if (processSelf) {
			// Element names are lower-cased whatever case the parser produced, but attribute names
			// are written as they are.
			ehitaja.append("<").append(solm.getNodeName().toLowerCase());
			if (solm.getAttributes() != null) {
				NamedNodeMap attrs = solm.getAttributes();
				for (int i = 0; i < attrs.getLength(); i++) {
					ehitaja.append(" ");
					Node attr = attrs.item(i);
					ehitaja.append(attr.getNodeName()).append("=\"").append(StringUtils.replaceEach(attr.getNodeValue(), HTML_MARGID, HTML_OLEMID)).append('"');
				}
			}

			// An element with no children becomes self-closing, so an empty <p></p> is written as
			// <p/>.
			if (!solm.hasChildNodes()) {
				ehitaja.append("/>");
				return;
			}

			ehitaja.append(">");
		}

		// Text content is escaped with the same table as attribute values.
		if ("#text".equals(solm.getNodeName())) {
			ehitaja.append(StringUtils.replaceEach(solm.getNodeValue(), HTML_MARGID, HTML_OLEMID));
		}

		// alamsolmede algus
		Node child = solm.getFirstChild();
		while (child != null) {
			// Children are always written with their own tags, whatever processSelf was for the
			// parent.
			leiaSolmemarkup(child, ehitaja, true);
			child = child.getNextSibling();
		}
		// alamsolmede lõpp

		// sulge märgend
		if (processSelf) {
			ehitaja.append("</").append(solm.getNodeName().toLowerCase()).append(">");
		}
	}

	/**
	 * Ees- ja lõputühikute triimmiga eemaldamisega
	 */
	public static String nodeToHtml(Node n, boolean processSelf) {
		// With processSelf the Transformer writes the node with its own tags, and that output is
		// returned untrimmed.
		if (processSelf) {

			CharArrayWriter out = new CharArrayWriter();
			try {
				transformeerija.transform(new DOMSource(n), new StreamResult(out));
			} catch (TransformerException e) {
				throw new RuntimeException("Viga HTML'i konverteerimisel", e);
			}

			return out.toString();
		}

		StringBuilder sb = new StringBuilder();
		for (Node alam = n.getFirstChild(); alam != null; alam = alam.getNextSibling()) {
			// Children are joined untrimmed, so whitespace between them stays. For example, "a"
			// and " b" give "a b"; only the joined result is trimmed.
			sb.append(nodeToHtml(alam, true));
		}

		return sb.toString().trim();

	}

	/**
	 * Takes the first "field" element that has name="id" and parses its first child's text. For
	 * example, <field name="id">123</field> gives 123. Non-numeric text makes parseLong throw
	 * NumberFormatException.
	 */
	public static Long leiaUuendatavAktId(Document solrDokument) {
		final NodeList valjaElemendid = solrDokument.getElementsByTagName("field");

		for (int i = 0; i < valjaElemendid.getLength(); i++) {
			Node valjaElement = valjaElemendid.item(i);
			NamedNodeMap attribuudid = valjaElement.getAttributes();

			if (attribuudid != null) {
				for (int j = 0; j < attribuudid.getLength(); j++) {
					Node attribuut = attribuudid.item(j);
					if (attribuut.getNodeName().equals("name") && attribuut.getNodeValue().equals("id")) {
						return Long.parseLong(valjaElement.getFirstChild().getNodeValue());
					}
				}
			}
		}

		return null;
	}

	/**
	 * Same scan as leiaUuendatavAktId, but for name="valjaandja", and the text is returned as it
	 * is.
	 */
	public static String leiaValjaandjaNimi(Document solrDokument) {
		final NodeList valjaElemendid = solrDokument.getElementsByTagName("field");

		for (int i = 0; i < valjaElemendid.getLength(); i++) {
			Node valjaElement = valjaElemendid.item(i);
			NamedNodeMap attribuudid = valjaElement.getAttributes();

			if (attribuudid != null) {
				for (int j = 0; j < attribuudid.getLength(); j++) {
					Node attribuut = attribuudid.item(j);
					if (attribuut.getNodeName().equals("name") && attribuut.getNodeValue().equals("valjaandja")) {
						return valjaElement.getFirstChild().getNodeValue();
					}
				}
			}
		}

		return null;
	}

	/**
	 * Tühiruum ühtlustatud ja tekst trimmitud
	 */
	public static String leiaSolmeTekst(Node solm) {
		return yhtlustaTyhiruum(solm.getTextContent()).trim();
	}

	public static String yhtlustaTyhiruum(String tekst) {
		return tekst != null ? tekst.replaceAll(RX_TYHIRUUM_S, " ") : "";
	}

	/**
	 * Tagastab teksti alguses oleva tühiruumi.
	 */
	public static String leiaTyhiruumiPrefiks(String tekst) {
		// The pattern is compiled on every call. DOTALL lets ".*" take the rest of a multi-line
		// text, so group 1 is just the leading run; for "  &nbsp;x" it is "  &nbsp;".
		Pattern p = leiaAvaldis("(" + RX_TYHIRUUM_S + ").*");
		Matcher m = p.matcher(tekst);
		return m.matches() ? m.group(1) : "";
	}

	/**
	 * Tagastab teksti lõpus oleva tühiruumi.
	 */
	public static String leiaTyhiruumiPostfiks(String tekst) {
		// The text is reversed, its leading whitespace is taken with leiaTyhiruumiPrefiks, and
		// that run is reversed back.
		return StringUtils.reverse(leiaTyhiruumiPrefiks(StringUtils.reverse(tekst)));
	}

	/**
	 * Rida loetakse vasakule joondatuks, kui align puudub või on left.
	 */
	public static boolean kasRidaOnVasakuleJoondatud(Node rida) {
		// A node without attributes counts as left-aligned.
		if (rida.getAttributes() == null) {
			return true;
		}
		Node atribuut = rida.getAttributes().getNamedItem("align");
		// The value is trimmed and compared without regard to case. So align=" LEFT " returns
		// true, while align="center" returns false.
		if (atribuut != null && !atribuut.getNodeValue().trim().equalsIgnoreCase("left")) {
			return false;
		}
		return true;
	}

	public static Pattern leiaAvaldis(String regex) {
		return Pattern.compile(regex, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	}

	/**
	 * The whole text must match (matches, not find). The pattern needs at least one group, and
	 * null text or no match gives null.
	 */
	public static String leiaEsimeneGrupp(Pattern avaldis, String tekst) {
		if (tekst == null) {
			return null;
		}

		final Matcher m = avaldis.matcher(tekst);
		if (m.matches()) {
			return m.group(1);
		}
		return null;
	}
}
