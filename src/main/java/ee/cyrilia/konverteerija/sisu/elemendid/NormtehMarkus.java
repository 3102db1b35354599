/*
 * Detects and parses notes that begin with a superscript number and may be preceded by an
 * underscore line. leiaMarkeeritudSolmeText temporarily wraps each non-empty sup in marker text,
 * and optionally puts a marker before each br, in the live node. It reads the text and then
 * removes the markers, so the regexes can see where superscripts and breaks were. The constructor
 * takes the number from that text and leaves the rest to TavatekstJaMuutmismarge.looReast.
 */
package ee.cyrilia.konverteerija.sisu.elemendid;

import ee.cyrilia.konverteerija.sisu.DomPuuUtil;
import ee.cyrilia.konverteerija.sisu.KonverteerijaUtil;
import ee.cyrilia.util.EeljarjestuseIteraator;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Node;

public class NormtehMarkus {

	private static final String PRIM_ALGUS = "__PRIM_ALGUS__";
	private static final String PRIM_LOPP = "__PRIM_LOPP__";
	
	private static final String REAVAHETUS = "__REAVAHETUS__";

	
	private static final int MIN_ALAKRIIPSU_ARV = 6;
	
	/**
	 * With matches, RX_ALAKRIIPSUD accepts text made only of underscores, at least six: six pass,
	 * five fail.
	 */
	private static final String RX_ALAKRIIPSUD_S = "(_{" + MIN_ALAKRIIPSU_ARV + ",}?)";
	private static final String RX_REAVAHETUSED_S = "(?:\\s?" + REAVAHETUS + ")+\\s?";
	/**
	 * Group 1 is a marked superscript holding only digits and whitespace, and group 2 is
	 * everything after it.
	 */
	private static final String RX_NORMTEH_MARKUS_S = "("
			+ PRIM_ALGUS + "\\s*\\d+\\s*" + PRIM_LOPP + ")"
			+ "(.*)";
	
	private static final Pattern RX_ALAKRIIPSUD = KonverteerijaUtil.leiaAvaldis(RX_ALAKRIIPSUD_S);
	
	private static final Pattern RX_NORMTEH_MARKUS = KonverteerijaUtil.leiaAvaldis(RX_NORMTEH_MARKUS_S);
	
	/**
	 * Matches underscores, then one or more break markers with optional single spaces, then a
	 * note. It can only match text read with break marking on.
	 */
	private static final Pattern RX_NORMTEH_MARKUS_ALAKRIIPSUDEGA = KonverteerijaUtil.leiaAvaldis(
			RX_ALAKRIIPSUD_S + RX_REAVAHETUSED_S + RX_NORMTEH_MARKUS_S);
	
	private String nr;
	private List<TavatekstJaMuutmismarge> sisu = new LinkedList<TavatekstJaMuutmismarge>();
	
	/**
	 * If the row starts with a superscript number, nr becomes that number with the markers
	 * stripped and trimmed, for example "3". That text is then replaced with nothing in the row
	 * before the rest is parsed. Otherwise nr stays null.
	 */
	public NormtehMarkus(Node rida, Iterator<Node> reaIteraator) {
		
		String solmeTekst = leiaMarkeeritudSolmeText(rida, false);
		
		Matcher m = RX_NORMTEH_MARKUS.matcher(solmeTekst);
		if (m.matches()) {
			nr = StringUtils.trimToEmpty(eemaldaMarkeerijad(m.group(1)));
			DomPuuUtil.asendaSolmeTekst(rida, nr, "");
		}
	
		sisu = TavatekstJaMuutmismarge.looReast(rida, reaIteraator);
	}
	
	public String getNr() {
		return nr;
	}

	public List<TavatekstJaMuutmismarge> getSisu() {
		return sisu;
	}

	private static void lisaMarkeerijad(Node solm, boolean markeeriReavahetus) {
		Iterator<Node> it = new EeljarjestuseIteraator(solm, false);
		while (it.hasNext()) {
			Node alam = it.next();
			if (alam.getNodeName().equalsIgnoreCase("sup")
					&& alam.getFirstChild() != null) {
				DomPuuUtil.lisaTekstEnne(PRIM_ALGUS, alam);
				DomPuuUtil.lisaTekstParast(PRIM_LOPP, alam);
			} else if (markeeriReavahetus
					&& alam.getNodeName().equalsIgnoreCase("br")) {
				DomPuuUtil.lisaTekstEnne(REAVAHETUS, alam);
			}
		}
	}

	private static void eemaldaMarkeerijad(Node solm) {
		DomPuuUtil.eemaldaTekstiSolm(solm, PRIM_ALGUS, PRIM_LOPP, REAVAHETUS);
	}
	
	private String eemaldaMarkeerijad(String tekst) {
		if (tekst != null) {
			return tekst.replace(PRIM_ALGUS, "")
					.replace(PRIM_LOPP, "")
					.replace(REAVAHETUS, "");
		}
		return null;
	}

	/**
	 * The node has its markers removed again before this returns, but the returned string still
	 * contains them.
	 */
	private static String leiaMarkeeritudSolmeText(Node solm, boolean markeeriReavahetus) {
		lisaMarkeerijad(solm, markeeriReavahetus);
		String solmeTekst = KonverteerijaUtil.leiaSolmeTekst(solm);
		eemaldaMarkeerijad(solm);
		return solmeTekst;
	}

	/**
	 * When the text is underscores, breaks and then a note, this cuts the node at its first br in
	 * preorder, which separates the underscore line from the note. Otherwise it does nothing. A
	 * match with no br throws IllegalStateException.
	 */
	public static void eraldaAlakriipsud(Node solm) {
		
		String solmeTekst = leiaMarkeeritudSolmeText(solm, true);
		
		Matcher m = RX_NORMTEH_MARKUS_ALAKRIIPSUDEGA.matcher(solmeTekst);
		if (!m.matches()) {
			return;
		}
		
		Iterator<Node> iteraator = new EeljarjestuseIteraator(solm);
		Node alam;
		do {
			if (!iteraator.hasNext()) {
				throw new IllegalStateException("Normtehnilise märkuse alakriipsute eraldamisel tekkis viga!");
			}
			alam =  iteraator.next(); 
		} while (!alam.getNodeName().equalsIgnoreCase("br"));
		
		DomPuuUtil.loikaKaheks(solm, alam);
		
	}

	/**
	 * Follows the same steps as eraldaAlakriipsud: on a match, the node is cut at its first br.
	 */
	public static void markeeriAlakriipsud(Node solm) {
		
		String solmeTekst = leiaMarkeeritudSolmeText(solm, true);
		
		Matcher m = RX_NORMTEH_MARKUS_ALAKRIIPSUDEGA.matcher(solmeTekst);
		if (!m.matches()) {
			return;
		}
		
		Iterator<Node> iteraator = new EeljarjestuseIteraator(solm);
		Node alam;
		do {
			if (!iteraator.hasNext()) {
				throw new IllegalStateException("Normtehnilise märkuse alakriipsute eraldamisel tekkis viga!");
			}
			alam =  iteraator.next(); 
		} while (!alam.getNodeName().equalsIgnoreCase("br"));
		
		DomPuuUtil.loikaKaheks(solm, alam);
		
	}

	public static final boolean kasSeeOnNormtehMarkusAlakriipsud(Node solm) {
		String solmeTekst = leiaMarkeeritudSolmeText(solm, false);
		return RX_ALAKRIIPSUD.matcher(solmeTekst).matches();
	}

	public static final boolean kasSeeOnNormtehMarkus(Node solm) {
		String solmeTekst = leiaMarkeeritudSolmeText(solm, false);
		return RX_NORMTEH_MARKUS.matcher(solmeTekst).matches();
	}

	/**
	 * Only left-aligned rows qualify. Change marks are stripped from a deep copy, and what remains
	 * must be plain text.
	 */
	public static final boolean kasSeeOnTavatekstNormtehMarkus(Node solm) {
		if (!KonverteerijaUtil.kasRidaOnVasakuleJoondatud(solm)) {
			return false;
		}
		
		// Koopiast eemaldatakse kõik muutmismärked
		Node koopiaSolm = solm.cloneNode(true);
		while (Muutmismarge.annaEsimeneJaEemaldaSolmest(koopiaSolm) != null);

		boolean tulemus = Tavatekst.kasSeeOnTavatekst(koopiaSolm);
		
		return tulemus;
	}

}
