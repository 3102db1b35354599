/*
 * Builds the heading of a part ("osa") of a law and decides whether a node starts one. Three forms
 * are tried in a fixed order: the whole text a single lowercase word ending in "osa", a Roman
 * numeral with an optional "osa", or an Arabic number followed by "osa". Only the Arabic form may
 * take its title from a later row. kasSeeOnOsa rejects left-aligned rows, and for the Roman form
 * also rows ending in a period or colon.
 */
package ee.cyrilia.konverteerija.sisu.elemendid;

import ee.cyrilia.konverteerija.sisu.KonverteerijaUtil;

import java.util.Iterator;
import java.util.regex.Pattern;

import org.w3c.dom.Node;

/**
 * Osa seadusest
 */
public class Osa extends NrPrimPealkiriElement {

	private static final String RX_TAVANIMEGA_S = "[a-zäöüõ]+osa";
	public static final Pattern RX_TAVANIMEGA = KonverteerijaUtil.leiaAvaldis(RX_TAVANIMEGA_S);

	/**
	 * Every part of the Roman numeral group may match nothing, so a row starting with a dot or
	 * whitespace would match with an empty number. KEELA_TYHI_NUMBER rejects that case.
	 */
	private static final String RX_ROOMA_NUMBRIGA_S = "(M{0,4}(?:CM|CD|D?C{0,3})(?:XC|XL|L?X{0,3})(?:IX|IV|V?I{0,3}))"+NummerdavElemendiOtsija.NUMBRILINE_PRIM+"[\\.\\s]+\\s*(?:osa)?\\s?\\.?";
	public static final NummerdavElemendiOtsija ROOMA_NUMBRIGA_OTSIJA = new NummerdavElemendiOtsija(RX_ROOMA_NUMBRIGA_S, NummerdavElemendiOtsija.VALIKUD.KEELA_TYHI_NUMBER);
	
	/**
	 * Requires the word "osa", and the option lets the title come from the next non-blank row.
	 */
	private static final String RX_ARAABIA_NUMBRIGA_S = "(\\d+)"+NummerdavElemendiOtsija.NUMBRILINE_PRIM+"[\\.\\s]+\\s*osa\\s?\\.?";
	public static final NummerdavElemendiOtsija ARAABIA_NUMBRIGA_OTSIJA = new NummerdavElemendiOtsija(RX_ARAABIA_NUMBRIGA_S, NummerdavElemendiOtsija.VALIKUD.PEALKIRI_JARGMISELT_REALT_KUI_TYHI);

	
	public Osa(Node solm, Iterator<Node> iteraator) {
		super("", ". osa");
		String solmeTekst = KonverteerijaUtil.leiaSolmeTekst(solm);
		if (RX_TAVANIMEGA.matcher(solmeTekst).matches()) {
			this.npp = new NrPrimPealkiri(null, solmeTekst);
		}
		// A null iterator means the Roman form never pulls a title from the next row. Only the
		// Arabic attempt may advance the caller's iterator.
		if (npp==null) npp = ROOMA_NUMBRIGA_OTSIJA.otsiNrPrimPealkiri(solm, null);
		if (npp==null) npp = ARAABIA_NUMBRIGA_OTSIJA.otsiNrPrimPealkiri(solm, iteraator);
		if (npp==null) throw new RuntimeException("Ei saanud osa luua. Sõlme tekst on: "+KonverteerijaUtil.leiaSolmeTekst(solm));
	}

	private static boolean kasSeeOnRoomaNumbrigaOsa(Node solm) {
		String solmeTekst = KonverteerijaUtil.leiaSolmeTekst(solm);
		solmeTekst = Muutmismarge.eemaldaMuutmismarged(solmeTekst).trim();
		if (ROOMA_NUMBRIGA_OTSIJA.otsiNrPrimPealkiri(solm, null) != null) {
			// A Roman-numbered row ending in "." or ":" is not counted as a part.
			if (!solmeTekst.endsWith(".") && !solmeTekst.endsWith(":")) {
				return true;
			}
		}
		return false;
	}

	public static boolean kasSeeOnOsa(Node solm) {
		String solmeTekst = KonverteerijaUtil.leiaSolmeTekst(solm);
		if (KonverteerijaUtil.kasRidaOnVasakuleJoondatud(solm)) return false;
		// The Arabic check passes a null iterator, so detection never consumes rows.
		if (RX_TAVANIMEGA.matcher(solmeTekst).matches() || kasSeeOnRoomaNumbrigaOsa(solm)|| (ARAABIA_NUMBRIGA_OTSIJA.otsiNrPrimPealkiri(solm, null)!=null)) {
			return true;
		} else {
			return false;
		}
	}
}
