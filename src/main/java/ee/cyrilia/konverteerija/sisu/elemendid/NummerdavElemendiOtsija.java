/*
 * Matches a configured regular expression at the very start of a DOM node's text and splits the
 * node into number, superscript number and the remaining text. Before matching, each non-empty sup
 * element is briefly wrapped in marker strings so that a superscript number can be captured by the
 * pattern's second group. The markers are then removed from the node again. The number goes in
 * group 1 and the superscript in group 2. The matched prefix is either removed from a deep clone
 * to leave a title or body, or marked in the original node through
 * markeeriNumbritSisaldavTekstiOsa. Options set when the finder is built can reject a match with
 * an empty number, or take the title from the next non-blank sibling row.
 */
package ee.cyrilia.konverteerija.sisu.elemendid;

import ee.cyrilia.konverteerija.sisu.DomPuuUtil;
import ee.cyrilia.konverteerija.sisu.KonverteerijaUtil;
import ee.cyrilia.util.EeljarjestuseIteraator;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Node;

/**
 * Objekt aitab selliseid elemente nagu peatükk ja paragrahv ära tuvastada
 */
public class NummerdavElemendiOtsija {
	
	// markeerijad, mis sup-elementide ümber teksti sisse pannakse
	private static final String PRIM_ALGUS = "__PRIM_ALGUS__";
	private static final String PRIM_LOPP = "__PRIM_LOPP__";

	// Valikuline grupp markeerijate vahel olevale primnumbrile
	public static final String NUMBRILINE_PRIM = "("+PRIM_ALGUS+"\\s*\\d+\\s*"+PRIM_LOPP+")?";


	/**
	 * KEELA_TYHI_NUMBER turns a match whose group 1 is missing or blank into no match.
	 * PEALKIRI_JARGMISELT_REALT_KUI_TYHI allows a title from a later sibling when the matched row
	 * has no text after the prefix.
	 */
	public enum VALIKUD {
		KEELA_TYHI_NUMBER,
		PEALKIRI_JARGMISELT_REALT_KUI_TYHI
	}

	/**
	 * A set, so options passed more than once are stored once.
	 */
	private Collection<VALIKUD> valikud = new HashSet<VALIKUD>();
	private Pattern nrPrimMuster; 

	public NummerdavElemendiOtsija(String nrPrimRegulaarAvaldis, VALIKUD ... valikud) {
		nrPrimMuster = KonverteerijaUtil.leiaAvaldis(nrPrimRegulaarAvaldis);
		// An explicit null varargs array leaves the option set empty.
		if (valikud!= null) {
			for (VALIKUD valik : valikud) {
				this.valikud.add(valik);
			}
		}
	}

	public NrPrimPealkiri otsiNrPrimPealkiri(Node solm, Iterator<Node> iteraator) {
		String solmeTekst = leiaMarkeeritudPrimidegaSolmeText(solm);
		Matcher m = nrPrimMuster.matcher(solmeTekst);
		if (m.find()) {
			// find returns the leftmost match, so a start other than 0 means no match begins at
			// the start of the text.
			if (m.start()!=0) return null; // ei tohi otsida kuskil (lõpus, keskel), vaid just alguses

			// Null when group 1 did not take part in the match or holds only whitespace.
			String nr = StringUtils.trimToNull(eemaldaPrimMarkeerijad(m.group(1)));
			if (nr==null) {
				if (kasKeelaTyhiNumber()) return null;
			}
			String primNr = StringUtils.trimToNull(eemaldaPrimMarkeerijad(m.group(2)));

			// Works on a deep clone, so the caller's node is never altered here.
			Node rida = solm.cloneNode(true);
			String eemaldaTekst = eemaldaPrimMarkeerijad(m.group());
			// eemaldatav tekst võib reas esineda ka ilma ümbritsevate tühikuteta
			String ridaTekst = KonverteerijaUtil.leiaSolmeTekst(rida);

			// The matched text, with its markers removed, is looked for in the node's real text,
			// first as it is and then trimmed. If neither form is found, an exception is thrown.
			if (!ridaTekst.contains(eemaldaTekst) && !ridaTekst.contains(eemaldaTekst.trim())) {
				throw new RuntimeException("Rida ei sisalda eemalda tekst! '"+eemaldaTekst+"' '"+ridaTekst+"'");
			}
			if (!ridaTekst.contains(eemaldaTekst)) {
				eemaldaTekst = eemaldaTekst.trim();
			}
			DomPuuUtil.asendaSolmeTekst(rida, eemaldaTekst, "");
			Tavatekst pealkiri = null;
			// A title is built only if some text is left after the prefix is removed.
			if (!KonverteerijaUtil.leiaSolmeTekst(rida).isEmpty()) {
				pealkiri = new Tavatekst(rida, true, true);
			}

			if (kasPealkiriOnJargmisesReas(pealkiri, solm, iteraator)) {
				// Consumes the caller's iterator. Blank rows were already skipped, so this returns
				// the row judged to be a title.
				Node jargmineRida = iteraator.next().cloneNode(true);
				pealkiri = new Tavatekst(jargmineRida, true, true);
			}

			return new NrPrimPealkiri(nr, primNr, pealkiri);
		}
		return null;
	}

	/**
	 * Same parsing as otsiNrPrimPealkiri, but the remaining clone is kept as body text. Leading
	 * and trailing line breaks are stripped, and it becomes null when only a blank row is left.
	 */
	public NrPrimSisu otsiNrPrimSisu(Node solm) {
		String solmeTekst = leiaMarkeeritudPrimidegaSolmeText(solm);
		Matcher m = nrPrimMuster.matcher(solmeTekst);
		if (m.find()) {
			if (m.start()!=0) return null; // ei tohi otsida kuskil (lõpus, keskel), vaid just alguses

			String nr = StringUtils.trimToNull(eemaldaPrimMarkeerijad(m.group(1)));
			if (nr==null) {
				if (kasKeelaTyhiNumber()) return null;
			}
			String primNr = StringUtils.trimToNull(eemaldaPrimMarkeerijad(m.group(2)));
			Node rida = solm.cloneNode(true);
			String eemaldaTekst = eemaldaPrimMarkeerijad(m.group());
			// eemaldatav tekst võib reas esineda ka ilma ümbritsevate tühikuteta
			String ridaTekst = KonverteerijaUtil.leiaSolmeTekst(rida);
			
			if (!ridaTekst.contains(eemaldaTekst) && !ridaTekst.contains(eemaldaTekst.trim())) {
				throw new RuntimeException("Rida ei sisalda eemalda tekst! '"+eemaldaTekst+"' '"+ridaTekst+"'");
			}
			if (!ridaTekst.contains(eemaldaTekst)) {
				eemaldaTekst = eemaldaTekst.trim();
			}
			DomPuuUtil.asendaSolmeTekst(rida, eemaldaTekst, "");			
			DomPuuUtil.eemaldaEelnevadJaJargnevadReavahetused(rida);
			if (ElemendiTuvastaja.kasSeeOnTyhiRida(rida)) rida = null;
			return new NrPrimSisu(nr, primNr, rida);
		}
		return null;
	}

	/**
	 * Meetod otsib solmena esitatud objektist mustriga leitud tekstiinfot
	 * ja paigutab esimese vaste lõppu markeerijatekstiga solmina paigutatud markeerija.
	 */
	public Node markeeriNumbritSisaldavTekstiOsa(Node solm, String markeerijaTekst) {
		// Unlike the other finders, the text is later searched in the original node, because the
		// marker goes into the caller's tree.
		String solmeTekst = leiaMarkeeritudPrimidegaSolmeText(solm);
		Matcher m = nrPrimMuster.matcher(solmeTekst);
		if (m.find()) {
			if (m.start()!=0) return null; // ei tohi otsida kuskil (lõpus, keskel), vaid just alguses

			String numbritSisaldavTekst = eemaldaPrimMarkeerijad(m.group());

			// markeeritav tekst võib reas esineda ka ilma ümbritsevate tühikuteta
			String ridaTekst = KonverteerijaUtil.leiaSolmeTekst(solm);
			
			if (!ridaTekst.contains(numbritSisaldavTekst) && !ridaTekst.contains(numbritSisaldavTekst.trim())) {
				throw new IllegalStateException("Rida ei sisalda markeerida tekst! '"+numbritSisaldavTekst+"' '"+ridaTekst+"'");
			}
			if (!ridaTekst.contains(numbritSisaldavTekst)) {
				numbritSisaldavTekst = numbritSisaldavTekst.trim();
			}
			return DomPuuUtil.markeeriPrefiksiLopp(solm, numbritSisaldavTekst, markeerijaTekst);
		}
		return null;
	}


	private boolean kasKeelaTyhiNumber() {
		return valikud.contains(VALIKUD.KEELA_TYHI_NUMBER);
	}

	private boolean kasPealkiriJargmiseltRealtKuiTyhi() {
		return valikud.contains(VALIKUD.PEALKIRI_JARGMISELT_REALT_KUI_TYHI);
	}

	/** Leiab esitatud solme teksti, kusjuures numbri primtähised on markeeritud tekstimarkeerijatega */
	private String leiaMarkeeritudPrimidegaSolmeText(Node solm) {
		// The markers are added to the live node and removed right after the text is read, so the
		// node keeps its content between calls.
		lisaPrimMarkeerijad(solm);
		String solmeTekst = KonverteerijaUtil.leiaSolmeTekst(solm);
		eemaldaPrimMarkeerijad(solm);
		return solmeTekst;
	}

	private void lisaPrimMarkeerijad(Node solm) {
		Iterator<Node> it = new EeljarjestuseIteraator(solm);
		while (it.hasNext()) {
			Node alam = it.next();
			// A sup with no child gets no markers, so an empty superscript adds no empty marker
			// pair.
			if (alam.getNodeName().equalsIgnoreCase("sup") && alam.getFirstChild()!=null) {
				DomPuuUtil.lisaTekstEnne(PRIM_ALGUS, alam);
				DomPuuUtil.lisaTekstParast(PRIM_LOPP, alam);
			}
		}
	}

	private void eemaldaPrimMarkeerijad(Node solm) {
		DomPuuUtil.eemaldaTekstiSolm(solm, PRIM_ALGUS, PRIM_LOPP);
	}
	
	private String eemaldaPrimMarkeerijad(String tekst) {
		// Null passes through, because a group that did not take part in the match gives null.
		if (tekst!=null) return tekst.replace(PRIM_ALGUS, "").replace(PRIM_LOPP, "");
		return null;
	}

	private boolean kasPealkiriOnJargmisesReas(Tavatekst pealkiri, Node solm,
			Iterator<Node> iteraator) {
		if (iteraator==null) return false;
		if (!iteraator.hasNext()) return false;

		// Applies only when the option is set and the matched row gave no title.
		if (kasPealkiriJargmiseltRealtKuiTyhi() && (pealkiri==null)) {
			// tühjad read jäetakse vahele; esimene mittetühi rida peab sobima pealkirjaks
			int vaheleJattaArv = 0;
			Node rida = solm.getNextSibling();
			while (rida!=null) {
				if (ElemendiTuvastaja.kasSeeOnTyhiRida(rida)) {
					rida = rida.getNextSibling();
					vaheleJattaArv++;
					continue;
				}
				else if (ElemendiTuvastaja.kasSeeVoiksOllaPealkiri(rida)) {
					for (int i=0;i<vaheleJattaArv;i++) iteraator.next();
				} else {
					// The first non-blank sibling is not a title, so the iterator is left as it
					// is.
					return false;
				}
				break;
			}
			// Only blank siblings remained.
			if (rida==null) return false;
			return true;
		}
		return false;
	}

}
