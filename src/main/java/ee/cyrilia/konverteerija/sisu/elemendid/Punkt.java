/*
 * Recognizes and builds a numbered point of a section from text such as "3." or a number with a
 * prim marker before the dot; construction fails when the finder finds nothing.
 */
package ee.cyrilia.konverteerija.sisu.elemendid;

import ee.cyrilia.konverteerija.sisu.KonverteerijaUtil;
import ee.cyrilia.konverteerija.sisu.elemendid.lisa.LisaInfo;

import java.util.Map;

import org.w3c.dom.Node;

/**
 * Seaduse paragrahvilõigu punkt.
 */
public class Punkt extends NrPrimSisuElement {

	private static final String RX_PUNKT_S = "(\\d+)\\s*"
			+ "(__PRIM_ALGUS__\\s*\\d+\\s*__PRIM_LOPP__)?\\s*\\.";
	public static final NummerdavElemendiOtsija OTSIJA = new NummerdavElemendiOtsija(
			RX_PUNKT_S);

	public Punkt(Node solm, Map<Integer, LisaInfo> viidatavadLisandid, String hrefTeeAktKataloogi) {
		super("", ".", viidatavadLisandid, hrefTeeAktKataloogi);
		this.nps = OTSIJA.otsiNrPrimSisu(solm);
		if (nps == null) {
			throw new RuntimeException("Ei saanud punkti luua");
		}
	}

	/**
	 * Kas järgnev sõlm algab punktina?
	 */
	public static boolean kasSeeOnPunkt(Node solm) {
		String solmeTekst = KonverteerijaUtil.leiaSolmeTekst(solm);
		// The date check runs first, so text that starts with a date is rejected before the
		// numbering pattern is tried.
		if (!Kuupaev.kasAlgabKuupaevaga(solmeTekst) && OTSIJA.otsiNrPrimSisu(solm) != null) {
			return true;
		}
		return false;
	}

}
