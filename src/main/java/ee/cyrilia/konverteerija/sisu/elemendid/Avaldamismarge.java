/*
 * Parses a publication reference text into part, year, number and article fields, and finds the id
 * of the link in a DOM subtree whose text resembles such a reference. To find that id, leiaAktiId
 * surrounds each a element whose href holds id=digits with start and end marker text nodes. It
 * then flattens the subtree to text, removes the markers again, and scans the flattened text for
 * marker pairs whose enclosed text is close to the sought reference. The DOM is changed only while
 * the text is read, so insertion and removal of the markers must stay paired around the
 * extraction.
 */
package ee.cyrilia.konverteerija.sisu.elemendid;

import ee.cyrilia.konverteerija.sisu.DomPuuUtil;
import ee.cyrilia.konverteerija.sisu.JuuraktUtil;
import ee.cyrilia.konverteerija.sisu.KonverteerijaUtil;
import ee.cyrilia.util.EeljarjestuseIteraator;

import java.math.BigInteger;
import java.util.Calendar;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class Avaldamismarge {

    private static final String RX_RTOSA_S = "[a-z\u00c4\u00e4\u00d6\u00f6\u00dc\u00fc\u00d5\u00f5]+\\s?[IVL]*";

    private static final String RX_KOMA_S = "\\s?\\,\\s?";

    /**
     * Has the same shape as RX_AVALDAMISMARGE_VALJAD_S, but with one capturing group around the
     * whole reference and no field groups, so it can locate a reference inside longer text.
     */
    public static final String RX_AVALDAMISMARGE_S = "(\\s?[a-z\u00c4\u00e4\u00d6\u00f6\u00dc\u00fc\u00d5\u00f5]+\\s?[IVL]*\\s?,?\\s?\\d+\\s?\\,\\s?[1-9]\\d*(?:[\\\u2013\\-\\/]\\d+)?\\s?\\,\\s?\\d+)";

    /**
     * Traced on "abc I, 2002, 61–63, 375": group 1 is "abc I", group 2 is "2002", group 3 is "61"
     * (the "–63" range tail is matched but not captured), and group 4 is "375"; the part accepts
     * ASCII lowercase letters plus Ä, Ö, Ü and Õ in both cases.
     */
    private static final String RX_AVALDAMISMARGE_VALJAD_S = "\\s?([a-z\u00c4\u00e4\u00d6\u00f6\u00dc\u00fc\u00d5\u00f5]+\\s?[IVL]*)\\s?,?\\s?(\\d+)\\s?\\,\\s?([1-9]\\d*)(?:[\\\u2013\\-\\/]\\d+)?\\s?\\,\\s?(\\d+)";
    private static final Pattern RX_AVALDAMISMARGE_VALJAD = KonverteerijaUtil.leiaAvaldis(RX_AVALDAMISMARGE_VALJAD_S);

    private static final String leiaLinkAlgusMarkeerija(String id) {
        return "__LINK_ALGUS_" + id + "__";
    }

    private static final Pattern RX_LINK_ALGUS = KonverteerijaUtil.leiaAvaldis(
            leiaLinkAlgusMarkeerija("\\d+"));

    private static final String RX_Link_LOPP_S = "__AVALDAMISMARGE_LOPP__";
    /**
     * The lazy (.*?) stops at the first end marker, so each match covers exactly one link's text,
     * and group 1 holds that link's id.
     */
    private static final String RX_LINK_S = leiaLinkAlgusMarkeerija("(\\d+)") + "(.*?)" + RX_Link_LOPP_S;
    private static final Pattern RX_LINK = KonverteerijaUtil.leiaAvaldis(RX_LINK_S);

    private static final String RX_ID_S = "id=(\\d+)";
    private static final Pattern RX_ID = Pattern.compile(RX_ID_S);

	private String rtOsa;
	private Calendar rtAasta;
	private BigInteger rtNr;
	private String rtArtikkel;

	private String aktiViide;

	public Avaldamismarge(String avaldamisMargeTekst, String aktiViide) {
        String yhtlustatudTyhiruum = KonverteerijaUtil.yhtlustaTyhiruum(avaldamisMargeTekst);
		// matches() requires the whole whitespace-normalized text to be one reference; any leading
		// or trailing extra text causes the IllegalArgumentException.
		Matcher m = RX_AVALDAMISMARGE_VALJAD.matcher(yhtlustatudTyhiruum);
		if (! m.matches()) {
			throw new IllegalArgumentException("Ei saa antud tekstist avaldamism\u00e4rget luua: " + avaldamisMargeTekst);
		}
		this.aktiViide = aktiViide;
		this.rtOsa = m.group(1).trim();
		this.rtAasta = Calendar.getInstance();
		// clear() resets every field, so after set(YEAR) only the year carries meaning.
		this.rtAasta.clear();
		this.rtAasta.set(Calendar.YEAR, Integer.valueOf(m.group(2)));
		this.rtNr =  new BigInteger(m.group(3));
		this.rtArtikkel = JuuraktUtil.parandaArtikliNumber(m.group(4));
	}

	public String getRtOsa() {
		return rtOsa;
	}

	public void setRtOsa(String rtOsa) {
		this.rtOsa = rtOsa;
	}

	public Calendar getRtAasta() {
		return rtAasta;
	}

	public BigInteger getRtNr() {
		return rtNr;
	}

	public String getRtArtikkel() {
		return rtArtikkel;
	}

 	public String getAktiViide() {
		return aktiViide;
	}

    /**
     * Returns the digits of the first id=digits found in an href attribute (the name is compared
     * without case), or null when there is no href or it has no such id.
     */
    private static String leiaViideId(Node lingiSolm) {
        NamedNodeMap atribuudid = lingiSolm.getAttributes();
        Node atribuut;
        for (int i = 0; i < atribuudid.getLength(); i++) {
            atribuut = atribuudid.item(i);
            if (atribuut.getNodeName().equalsIgnoreCase("href")) {
                Matcher m = RX_ID.matcher(atribuut.getNodeValue());
                if (m.find()) {
                    return m.group(1);
                }
            }
        }
        return null;
    }

    private static void lisaMarkeerijad(Node solm) {
        Iterator<Node> iteraator = new EeljarjestuseIteraator(solm, false);
        Node alam;
        while (iteraator.hasNext()) {
            alam = iteraator.next();
            if (alam.getNodeName().equalsIgnoreCase("a")) {
                String id = leiaViideId(alam);
                // Links without an id get no markers, so they can never be returned by leiaAktiId.
                if (id == null) {
                    continue;
                }
                DomPuuUtil.lisaTekstEnne(leiaLinkAlgusMarkeerija(id), alam);
                DomPuuUtil.lisaTekstParast(RX_Link_LOPP_S, alam);
            }
        }
    }

    private static void eemaldaMarkeerijad(Node solm) {
        Iterator<Node> iteraator = new EeljarjestuseIteraator(solm, false);
        Node alam;
        while (iteraator.hasNext()) {
            alam = iteraator.next();
            if (alam.getNodeName().equalsIgnoreCase("#text")) {
                String alamTekst = KonverteerijaUtil.leiaSolmeTekst(alam);
                // Only a text node whose whole text is a marker is removed, so the inserted
                // markers must remain separate text nodes between insertion and removal.
                if (RX_LINK_ALGUS.matcher(alamTekst).matches() || alamTekst.equals(RX_Link_LOPP_S)) {
                    iteraator.remove();
                }
            }
        }
    }

    /**
     * Brackets, parentheses and whitespace are ignored before comparing; for unequal texts the
     * length ratio must be at least 4/7 (lengths 3 and 7 give 0.43 and are rejected), and the
     * Levenshtein distance must then be at most 2.
     */
    private static boolean kasOnSarnane(String tekst1, String tekst2) {
        tekst1 = tekst1.replaceAll("[\\[\\]\\(\\)\\s]", "");
        tekst2 = tekst2.replaceAll("[\\[\\]\\(\\)\\s]", "");
        if (tekst1.equals(tekst2)) {
            return true;
        }
        double minPikkus = Math.min(tekst1.length(), tekst2.length());
        int maxPikkus = Math.max(tekst1.length(), tekst2.length());
        if (minPikkus / maxPikkus < 0.5714285714285714) {
            return false;
        }
        return StringUtils.getLevenshteinDistance(tekst1, tekst2) < 3;
    }

    /**
     * Returns the id of the first marked link whose text is similar to avaldamismargeTekst, or
     * null when none is.
     */
    public static String leiaAktiId(Node solm, String avaldamismargeTekst) {
        lisaMarkeerijad(solm);
        String markeeritudLingidSolmeTekst = KonverteerijaUtil.leiaSolmeTekst(solm);
        eemaldaMarkeerijad(solm);
        Matcher m = RX_LINK.matcher(markeeritudLingidSolmeTekst);
        while (m.find()) {
            if (StringUtils.isBlank(m.group(1)) || !kasOnSarnane(m.group(2), avaldamismargeTekst)) {
                continue;
            }
            return m.group(1);
        }
        return null;
    }

}
