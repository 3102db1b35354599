/*
 * Wraps the left-aligned line that ends a preamble as text with references. One check recognizes
 * three fixed preamble openings by prefix; the other tells whether a node is a left-aligned line
 * that ViidetegaTavatekst accepts.
 */
package ee.cyrilia.konverteerija.sisu.elemendid;

import ee.cyrilia.konverteerija.sisu.KonverteerijaUtil;

import org.w3c.dom.Node;

/**
 * Tavatekstist erinev element, mis paikneb preambuli viimasel real.
 */
public class PreambuliRida {

	private static final String VALISMAALASTE_SEADUSE_PREAMBULI_ALGUS = "Muudetud Riigikohtu põhiseaduslikkuse";

	private static final String SOJAHAUDADE_KAITSE_SEADUS_PREAMBULI_ALGUS = "Järgides ja tunnistades Eesti ";

	private static final String PÕHISEADUS_PREAMBULI_ALGUS = "Kõikumatus usus ";

	private ViidetegaTavatekst viidetegaTavatekst;

	public PreambuliRida(Node solm, String hrefTeeAktKataloogi) {
		viidetegaTavatekst = new ViidetegaTavatekst(solm,
				hrefTeeAktKataloogi);
	}

	public ViidetegaTavatekst getViidetegaTavatekst() {
		return viidetegaTavatekst;
	}

	/**
	 * Prefix checks are exact and case-sensitive; the second prefix includes its trailing space,
	 * and a null text throws NullPointerException.
	 */
	public static boolean kasSeeOnTuntudPreambuliAlgus(String solmeTekst) {
		if (solmeTekst.startsWith(VALISMAALASTE_SEADUSE_PREAMBULI_ALGUS)
				|| solmeTekst
						.startsWith(SOJAHAUDADE_KAITSE_SEADUS_PREAMBULI_ALGUS)
				|| solmeTekst.startsWith(PÕHISEADUS_PREAMBULI_ALGUS)) {
			return true;
		}
		return false;
	}

	/**
	 * Kas järgnevates sõlmedes algab preambuli viimasele reale sarnane sisu?
	 */
	public static boolean kasSeeOnPreambuliRida(Node solm) {
		// Alignment is checked first, so nodes that are not left-aligned never reach the
		// reference-text check.
		if (!KonverteerijaUtil.kasRidaOnVasakuleJoondatud(solm)) {
			return false;
		}
		if (ViidetegaTavatekst.kasSeeOnViidetegaTavatekst(solm)) {
			return true;
		} else {
			return false;
		}
	}

}
