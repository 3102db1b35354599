/*
 * Builds section ("§") headings, either a single section with an optional superscript and title,
 * or a range of sections. It can also split a node so that the heading is separated from the text
 * that follows. eraldaPealkirja marks the end of the number and every br element, reads the marked
 * text, and then decides where to cut. If the first line after the number contains "." or ";", it
 * cuts right after the number. Otherwise, when later lines exist, it cuts at the first br after
 * the number. getPealkiri and getSisuTekst split the parsed title by whether it is wrapped in
 * square brackets.
 */
package ee.cyrilia.konverteerija.sisu.elemendid;

import ee.cyrilia.konverteerija.sisu.DomPuuUtil;
import ee.cyrilia.konverteerija.sisu.KonverteerijaUtil;
import ee.cyrilia.util.EeljarjestuseIteraator;

import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.w3c.dom.Node;

/**
 * §
 */
public class Paragrahv extends NrPrimPealkiriElement {

	private static final Logger log = Logger.getLogger(Paragrahv.class);

	/**
	 * Accepts the § sign, its two HTML entity forms, or the word "paragrahv". The number goes in
	 * group 1, the superscript in group 2, and a trailing period is optional.
	 */
	private static final String RX_PARAGRAHV_S = "(?:§|&sect;|&#167;|paragrahv)\\s*(\\d+)\\s*"+NummerdavElemendiOtsija.NUMBRILINE_PRIM+"\\s*\\.?";
	public static final NummerdavElemendiOtsija OTSIJA = new NummerdavElemendiOtsija(RX_PARAGRAHV_S);
	
	/**
	 * Matches ranges such as "§-d 3–5" or "paragrahvid 3 - 5". Group 1 holds the whole range text.
	 */
	private static final String RX_MITU_PARAGRAHVID_S = "(?:(?:§|&sect;|&#167;)\\s*-\\s*d|paragrahvid)\\s+(\\d+\\s*(?:-|–|&ndash;)\\s*\\d+)\\s*"+NummerdavElemendiOtsija.NUMBRILINE_PRIM+"\\s*\\.?";
	public static final NummerdavElemendiOtsija MITU_OTSIJA = new NummerdavElemendiOtsija(RX_MITU_PARAGRAHVID_S);

	private static final String NUMBER_LOPP = "__NUMBER_LOPP__";
	private static final String REAVAHETUS_MARKEERIJA = "__REAVAHETUS__";
	/**
	 * Group 1 lazily takes the text after the number marker up to the first line-break marker, and
	 * group 2 takes the rest from that marker on. Example: "§ 5.__NUMBER_LOPP__
	 * Title__REAVAHETUS__Body" gives " Title" and "__REAVAHETUS__Body".
	 */
	private static final String RX_PEALKIRI_OTSING_S = "(?:.*?"+NUMBER_LOPP+")(.*?)("+REAVAHETUS_MARKEERIJA+".*)?";
	private static final Pattern RX_PEALKIRI_OTSING = KonverteerijaUtil.leiaAvaldis(RX_PEALKIRI_OTSING_S);


	public Paragrahv(Node solm) {
		super("§ ", ".");
		npp = OTSIJA.otsiNrPrimPealkiri(solm, null);
		// Falls back to the range form when the single form does not match.
		if (npp==null) npp = MITU_OTSIJA.otsiNrPrimPealkiri(solm, null);
		if (npp==null) throw new RuntimeException("Ei saanud paragrahvi luua");
	}

	public static void eraldaPealkirja(Node solm) {
		// Returns null when neither pattern matches at the start, and then the node is left
		// unsplit.
		Node numbriLoppMarkeerija = OTSIJA.markeeriNumbritSisaldavTekstiOsa(solm, NUMBER_LOPP);
		if (numbriLoppMarkeerija==null) numbriLoppMarkeerija = MITU_OTSIJA.markeeriNumbritSisaldavTekstiOsa(solm, NUMBER_LOPP);
		if (numbriLoppMarkeerija==null) return;
		
		lisaMarkeerijad(solm);
		
		// numbri lõpp ja reavahetused on markeeritud; markeeritud tekstist leitakse
		// esimese rea sisu (numbri järel) ning ülejäänud ridade sisu
		
		String markeeritudSolmeTekst = KonverteerijaUtil.leiaSolmeTekst(solm);
		// The text was read with the markers in place. The markers are now cleared so the tree's
		// text is restored, while the emptied number marker node stays as a possible cut point.
		DomPuuUtil.eemaldaTekstiSolm(solm, REAVAHETUS_MARKEERIJA);
		numbriLoppMarkeerija.setTextContent("");
		
		Matcher m = RX_PEALKIRI_OTSING.matcher(markeeritudSolmeTekst);
		// Only a warning is logged here.
		if (!m.matches()) {
			log.warn("Paragrahvi pealkirja eraldamise loogika peab olema vigane!");
		}
		
		String esimeseReaSisu = eemaldaMarkeerijad(StringUtils.trimToNull(m.group(1)));
		// Group 2 begins with a line-break marker, which is removed. A blank value becomes null.
		String teisteRidadeSisu = eemaldaMarkeerijad(StringUtils.trimToNull(m.group(2)));
				
		// Example: a first line "(1) Seadus kehtib." contains "." and is cut right after the
		// number.
		if (kasOnEsimseReaEesLoigata(esimeseReaSisu, teisteRidadeSisu)) {
			// kui esimene rida sisaldab punkti või semikoolonit, lõikame kohe numbri järel
			DomPuuUtil.loikaKaheks(solm, numbriLoppMarkeerija);
		} else if (kasOnEsimseReaTagaLoigata(esimeseReaSisu, teisteRidadeSisu)) {
			// Walks the tree in preorder. After the number marker, the first br gets an empty text
			// node in front of it, the br is removed through the iterator, and the node is cut at
			// that text node. The return ensures that only one cut is made.
			boolean numbriLoppMarkeerijaOli = false;
			Iterator<Node> iteraator = new EeljarjestuseIteraator(solm, false);
			while (iteraator.hasNext()) {
				Node alam = iteraator.next();
				if (!numbriLoppMarkeerijaOli && alam.isSameNode(numbriLoppMarkeerija)) {
					numbriLoppMarkeerijaOli = true;
					continue;
				}
				if (numbriLoppMarkeerijaOli) {
					if (alam.getNodeName().equalsIgnoreCase("br")) {
						Node loikaSiin = DomPuuUtil.lisaTekstEnne("", alam);
						iteraator.remove();
						DomPuuUtil.loikaKaheks(solm, loikaSiin);
						return;
					}
				}
			}
		}
	}

	private static boolean kasOnEsimseReaTagaLoigata(String esimeseReaSisu, String teisteRidadeSisu) {
		// Cutting after the first line needs both a first line and later lines, and the first line
		// must contain neither "." nor ";".
		if (esimeseReaSisu==null || teisteRidadeSisu==null) return false;
		esimeseReaSisu = Muutmismarge.eemaldaMuutmismarged(esimeseReaSisu);
		if (esimeseReaSisu.contains(".") || esimeseReaSisu.contains(";")) return false;
		return true;
	}
	
	private static boolean kasOnEsimseReaEesLoigata(String esimeseReaSisu, String teisteRidadeSisu) {
		if (esimeseReaSisu==null) return false;
		esimeseReaSisu = Muutmismarge.eemaldaMuutmismarged(esimeseReaSisu);
		if (!esimeseReaSisu.contains(".") && !esimeseReaSisu.contains(";")) return false;
		return true;
	}

	private static void lisaMarkeerijad(Node solm) {
		Iterator<Node> iteraator = new EeljarjestuseIteraator(solm, false);
		while (iteraator.hasNext()) {
			Node alam = iteraator.next();
			if (alam.getNodeName().equalsIgnoreCase("br")) {
				DomPuuUtil.lisaTekstEnne(REAVAHETUS_MARKEERIJA, alam);
			}
		}		
	}
	
	private static String eemaldaMarkeerijad(String tekst) {
		return tekst==null ? null : tekst.replace(REAVAHETUS_MARKEERIJA, "");
	}

	@Override
	public Tavatekst getPealkiri() {
		// Returns the title unless its text both starts with "[" and ends with "]". getSisuTekst
		// returns exactly that bracketed case, for example "[text]".
		if (npp.getPealkiri()!=null && npp.getPealkiri().getTekstina()!=null && (!npp.getPealkiri().getTekstina().startsWith("[") || !npp.getPealkiri().getTekstina().endsWith("]"))) {
			return npp.getPealkiri();
		}
		return null;
	}
	
	public Tavatekst getSisuTekst() {
		if (npp.getPealkiri()!=null && npp.getPealkiri().getTekstina()!=null && npp.getPealkiri().getTekstina().startsWith("[") && npp.getPealkiri().getTekstina().endsWith("]"))  {
			return npp.getPealkiri();
		}
		return null;
	}

	public static boolean kasSeeOnParagrahv(Node solm) {
		// Both patterns are tried with a null iterator, so the check never consumes rows.
		if (OTSIJA.otsiNrPrimPealkiri(solm, null)!=null || MITU_OTSIJA.otsiNrPrimPealkiri(solm, null)!=null) return true;
		return false;
	}
}
