/*
 * Recognizes and builds a chapter heading from a numbered line such as "2. peatükk" or "IV
 * peatükk". A finder for Arabic numbers is tried first, and one for Roman numerals only when the
 * first finds nothing. The ü may also appear as an HTML entity, and a prim marker may follow the
 * number.
 */
package ee.cyrilia.konverteerija.sisu.elemendid;

import java.util.Iterator;

import org.w3c.dom.Node;

/**
 * Seaduse peatükk.
 */
public class Peatykk extends NrPrimPealkiriElement {

	private static final String RX_ARAABIA_NUMBRIGA = "(\\d+)"
			+ "(__PRIM_ALGUS__\\s*\\d+\\s*__PRIM_LOPP__)?\\.?\\s*peat(?:ü|&uuml;|&#252;)kk\\s?\\.?";
	public static final NummerdavElemendiOtsija ARAABIA_NUMBRIGA_OTSIJA = new NummerdavElemendiOtsija(
			RX_ARAABIA_NUMBRIGA,
			NummerdavElemendiOtsija.VALIKUD.PEALKIRI_JARGMISELT_REALT_KUI_TYHI);

	/**
	 * Every part of the Roman numeral group is optional, so it can match an empty string; only
	 * this finder gets the KEELA_TYHI_NUMBER option.
	 */
	private static final String RX_ROOMA_NUMBRIGA = "(M{0,4}(?:CM|CD|D?C{0,3})(?:XC|XL|L?X{0,3})(?:IX|IV|V?I{0,3}))"
			+ "(__PRIM_ALGUS__\\s*\\d+\\s*__PRIM_LOPP__)?"
			+ "\\.?\\s*peat(?:ü|&uuml;|&#252;)kk\\s?\\.?";
	public static final NummerdavElemendiOtsija ROOMA_NUMBRIGA_OTSIJA = new NummerdavElemendiOtsija(
			RX_ROOMA_NUMBRIGA,
			NummerdavElemendiOtsija.VALIKUD.KEELA_TYHI_NUMBER,
			NummerdavElemendiOtsija.VALIKUD.PEALKIRI_JARGMISELT_REALT_KUI_TYHI);

	public Peatykk(Node solm, Iterator<Node> iteraator) {
		super("", ". peatükk");
		this.npp = ARAABIA_NUMBRIGA_OTSIJA.otsiNrPrimPealkiri(solm, iteraator);
		if (npp == null) {
			this.npp = ROOMA_NUMBRIGA_OTSIJA.otsiNrPrimPealkiri(solm, iteraator);
		}
		if (this.npp == null) {
			throw new RuntimeException("Ei saanud punkti luua");
		}
	}

	/**
	 * Kas järgnevates sõlmedes on seaduse üks peatükk?
	 */
	public static boolean kasSeeOnPeatykk(Node solm) {
		// Passes no iterator, unlike the constructor, and is true when either finder succeeds.
		if (ARAABIA_NUMBRIGA_OTSIJA.otsiNrPrimPealkiri(solm, null) == null
				&& ROOMA_NUMBRIGA_OTSIJA.otsiNrPrimPealkiri(solm, null) == null) {
			return false;
		}
		return true;
	}
}
