/*
 * Edits DOM subtrees through their combined text, finding text positions by inserting temporary
 * marker text nodes and reading the subtree text with KonverteerijaUtil.leiaSolmeTekst.
 * asendaSolmeTekst runs both marking walks and then a pre-order sweep, so it can replace a span
 * that crosses element boundaries. loikaKaheks splits an element at a marker using a deep clone.
 * The insertion helpers need a node that has a parent.
 */
package ee.cyrilia.konverteerija.sisu;

import ee.cyrilia.util.EeljarjestuseIteraator;
import ee.cyrilia.util.ParemaltVasakuleEeljarjestuseIteraator;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.w3c.dom.Node;

public class DomPuuUtil {

	private static final Logger log = Logger.getLogger(DomPuuUtil.class);

	/**
	 * Markers are standalone text nodes, found either by exact node value or by indexOf in the
	 * subtree text, so they must not appear in real content.
	 */
	private static final String MARKEERITUD_SOLM_PREFIKS_OTSINGUL = "__SEE_ON_MARKEERIJA_SOLM_PREFIKS_OTSINGUL__";
	private static final String MARKEERITUD_SOLM_POSTFIKS_OTSINGUL = "__SEE_ON_MARKEERIJA_SOLM_POSTFIKS_OTSINGUL__";
	private static final String ASENDUSE_ALGUS_MARKEERIJA = "__SEE_ON_ASENDUSE_ALGUS__";
	private static final String ASENDUSE_LOPP_MARKEERIJA = "__SEE_ON_ASENDUSE_LOPP__";
	private static final String MARKEERITUD_SOLM_TEKST = "__SEE__ON__UNIKAALNE_MARKEERITUD__TEKST__SOLM__";

	/**
	 * Replaces the first occurrence of asendaSolmeTekst in the subtree text; if it is absent, only
	 * a warning is logged and the tree is left as it is.
	 */
	public static void asendaSolmeTekst(Node solm, String asendaSolmeTekst, String asendavTekst) {

		String originaalSisu = KonverteerijaUtil.leiaSolmeTekst(solm);

		int indeks = originaalSisu.indexOf(asendaSolmeTekst);
		if (indeks == -1) {
			log.warn("Hoiatus: Asenda tekst pole leitud!");
			return;
		}

		String prefiks = "";
		if (indeks == 0) {
			prefiks = "";
		} else {
			prefiks = originaalSisu.substring(0, indeks);
		}

		// Example: text "abcXYZdef" with target "XYZ" gives indeks 3, prefiks "abc" and postfiks
		// "def".
		String postfiks = originaalSisu.substring(indeks
				+ asendaSolmeTekst.length());

		// Afterwards the span lies between the start and end marker nodes. If no start marker
		// could be placed, the sweep below removes nothing and only the end marker is replaced.
		markeeriPostfiksiAlgus(solm, postfiks, ASENDUSE_LOPP_MARKEERIJA);
		markeeriPrefiksiLopp(solm, prefiks, ASENDUSE_ALGUS_MARKEERIJA);

		// Removal runs from the start marker up to the end marker. Nodes whose text still contains
		// the end marker are kept so the walk can reach it, and the end marker node itself becomes
		// the new text.
		boolean eemaldaHetkel = false;
		for (Iterator<Node> iteraator = new EeljarjestuseIteraator(solm); iteraator
				.hasNext();) {

			Node alam = iteraator.next();

			if (alam.getNodeName().equalsIgnoreCase("#text")
					&& alam.getNodeValue().equals(ASENDUSE_LOPP_MARKEERIJA)) {
				alam.setTextContent(asendavTekst);
				eemaldaHetkel = false;
				break;
			} else if (alam.getNodeName().equalsIgnoreCase("#text")
					&& alam.getNodeValue().equals(ASENDUSE_ALGUS_MARKEERIJA)) {
				iteraator.remove();
				eemaldaHetkel = true;
			} else if (eemaldaHetkel
					&& !KonverteerijaUtil.leiaSolmeTekst(alam).contains(
							ASENDUSE_LOPP_MARKEERIJA)) {
				iteraator.remove();
			}
		}
	}

	/**
	 * Markeerib prefiksi lõpu etteantud markeerijaTekstiga.
	 */
	public static Node markeeriPrefiksiLopp(Node solm, String prefiks,
			String markeerijaTekst) {

		// For each non-empty text node in pre-order, the search marker is inserted briefly before
		// and then after it, to measure the subtree text before it (alamaAlguseni) and up to its
		// end (alamaLopuni). The marker lands after the node if the prefix ends exactly there, or
		// the node is split if the prefix ends inside it. Returns the marker node, or null if no
		// text node matches.
		for (Iterator<Node> iteraator = new EeljarjestuseIteraator(solm); iteraator
				.hasNext();) {

			Node alam = iteraator.next();

			if (alam.getNodeName().equalsIgnoreCase("#text")
					&& !KonverteerijaUtil.leiaSolmeTekst(alam).isEmpty()) {

				/**
				 * Märgistatakse alam
				 */
				lisaTekstEnne(MARKEERITUD_SOLM_PREFIKS_OTSINGUL, alam);
				String sisu = KonverteerijaUtil.leiaSolmeTekst(solm);
				int positsioon = sisu
						.indexOf(MARKEERITUD_SOLM_PREFIKS_OTSINGUL);
				String alamaAlguseni = sisu.substring(0, positsioon);
				alam.getParentNode().removeChild(alam.getPreviousSibling());

				lisaTekstParast(MARKEERITUD_SOLM_PREFIKS_OTSINGUL, alam);
				sisu = KonverteerijaUtil.leiaSolmeTekst(solm);
				positsioon = sisu.indexOf(MARKEERITUD_SOLM_PREFIKS_OTSINGUL);
				String alamaLopuni = sisu.substring(0, positsioon);
				alam.getParentNode().removeChild(alam.getNextSibling());

				if (prefiks.equals(alamaLopuni)) {
					return lisaTekstParast(markeerijaTekst, alam);
				} else if (prefiks.startsWith(alamaAlguseni)
						&& !prefiks.startsWith(alamaLopuni)) {
					// Example: alamaAlguseni "ab", alamaLopuni "abcXYZ" and prefiks "abc" give
					// osa1 "c" and osa2 "XYZ". The split pieces take alam's own leading and
					// trailing whitespace.
					String tyhiruumiAlgus = KonverteerijaUtil
							.leiaTyhiruumiPrefiks(alam.getTextContent());
					String tyhiruumiLopp = KonverteerijaUtil
							.leiaTyhiruumiPostfiks(alam.getTextContent());

					String osa1 = tyhiruumiAlgus
							+ prefiks.substring(alamaAlguseni.length())
									.replaceAll("^\\s+", "");
					String osa2 = alamaLopuni.substring(prefiks.length())
							.replaceAll("\\s+$", "")
							+ tyhiruumiLopp;

					lisaTekstEnne(osa1, alam);
					Node lisatudSolm = lisaTekstEnne(markeerijaTekst, alam);
					alam.setTextContent(osa2);

					return lisatudSolm;
				}
			}

		}

		return null;
	}

	/**
	 * Markeerib postfiksi alguse etteantud markeerijaTekstiga.
	 */
	public static void markeeriPostfiksiAlgus(Node solm, String postfiks,
			String markeerijaTekst) {

		// Mirror of markeeriPrefiksiLopp walking from right to left, measuring the text from
		// alam's start (alamaAlgusest) and the text after it (alamaLopust). It then marks before
		// alam or splits it.
		for (Iterator<Node> iteraator = new ParemaltVasakuleEeljarjestuseIteraator(
				solm); iteraator.hasNext();) {

			Node alam = iteraator.next();

			if (alam.getNodeName().equalsIgnoreCase("#text")
					&& !KonverteerijaUtil.leiaSolmeTekst(alam).isEmpty()) {

				/**
				 * Märgistatakse alam
				 */
				lisaTekstEnne(MARKEERITUD_SOLM_POSTFIKS_OTSINGUL, alam);
				String sisu = KonverteerijaUtil.leiaSolmeTekst(solm);
				int positsioon = sisu
						.indexOf(MARKEERITUD_SOLM_POSTFIKS_OTSINGUL);
				String alamaAlgusest = sisu.substring(positsioon
						+ MARKEERITUD_SOLM_POSTFIKS_OTSINGUL.length());
				alam.getParentNode().removeChild(alam.getPreviousSibling());

				lisaTekstParast(MARKEERITUD_SOLM_POSTFIKS_OTSINGUL, alam);
				sisu = KonverteerijaUtil.leiaSolmeTekst(solm);
				positsioon = sisu.indexOf(MARKEERITUD_SOLM_POSTFIKS_OTSINGUL);
				String alamaLopust = sisu.substring(positsioon
						+ MARKEERITUD_SOLM_POSTFIKS_OTSINGUL.length());
				alam.getParentNode().removeChild(alam.getNextSibling());

				if (postfiks.equals(alamaAlgusest)) {
					lisaTekstEnne(markeerijaTekst, alam);
					break;
				} else if (postfiks.endsWith(alamaLopust)
						&& !postfiks.endsWith(alamaAlgusest)) {
					// Example: alamaAlgusest "XYZdef", alamaLopust "ef" and postfiks "def" leave
					// the text nodes "XYZ", marker, "d".
					String tyhiruumiAlgus = KonverteerijaUtil
							.leiaTyhiruumiPrefiks(alam.getTextContent());
					String tyhiruumiLopp = KonverteerijaUtil
							.leiaTyhiruumiPostfiks(alam.getTextContent());

					String osa1 = tyhiruumiAlgus
							+ alamaAlgusest.substring(
									0,
									alamaAlgusest.length()
											- postfiks.length()).replaceAll(
									"^\\s+", "");
					String osa2 = postfiks.substring(0,
							postfiks.length() - alamaLopust.length())
							.replaceAll("\\s+$", "")
							+ tyhiruumiLopp;

					lisaTekstEnne(osa1, alam);
					lisaTekstEnne(markeerijaTekst, alam);
					alam.setTextContent(osa2);
					break;
				}
			}

		}

	}

	public static Node lisaTekstEnne(String tekst, Node solm) {
		Node tekstSolm = solm.getOwnerDocument().createTextNode(tekst);
		solm.getParentNode().insertBefore(tekstSolm, solm);
		return tekstSolm;
	}

	public static Node lisaTekstParast(String tekst, Node solm) {
		Node tekstSolm = solm.getOwnerDocument().createTextNode(tekst);

		// Appending covers the case where solm is the last child, so the new node always directly
		// follows solm.
		if (solm.getNextSibling() == null) {
			solm.getParentNode().appendChild(tekstSolm);
		} else {
			solm.getParentNode().insertBefore(tekstSolm, solm.getNextSibling());
		}

		return tekstSolm;
	}

	/**
	 * Eemaldab dom puus rekursiivselt antud juure all oleval tekstiSolmel,
	 * mille väärtus on antud.
	 */
	public static void eemaldaTekstiSolm(Node juur, String... tekst) {

		// A null array returns at once. Only text nodes whose value exactly equals one of the
		// given values are removed, and passing no values removes nothing.
		if (tekst == null) {
			return;
		}

		Set<String> tekstid = new HashSet<String>(Arrays.asList(tekst));

		Iterator<Node> iteraator = new EeljarjestuseIteraator(juur, false);
		while (iteraator.hasNext()) {
			Node alam = iteraator.next();

			if (!alam.getNodeName().equalsIgnoreCase("#text")) {
				continue;
			}

			if (tekstid.contains(alam.getNodeValue())) {
				iteraator.remove();
			}
		}
	}

	/**
	 * Returns a deep clone, inserted before the original, that holds the content up to the point
	 * just after loikaSelleAlamaTaga; the original keeps what follows. Returns null with no change
	 * if the first-child chain never branches. Example: <p><b>ab</b><i>cd</i></p> cut after <b>
	 * gives <p><b>ab</b></p> followed by <p><i>cd</i></p>.
	 */
	public static Node loikaKaheks(Node loigatavSolm, Node loikaSelleAlamaTaga) {

		if (!kasOnSolmeAllMituLehte(loigatavSolm)) {
			return null;
		}

		// markeerida kuhu panna
		lisaTekstParast(MARKEERITUD_SOLM_TEKST, loikaSelleAlamaTaga);

		//klooni solm
		Node esimeneOsa = loigatavSolm.cloneNode(true);
		Node teineOsa = loigatavSolm; // teha vahet kloonitud kogu puu ja selle ning originaal kogu puu ja selle osade vahel
										

		//pane klooniga osa sinna kus ta ala oli
		teineOsa.getParentNode().insertBefore(esimeneOsa, teineOsa);

		//leia dom puust kuhu loigata pidi
		Node loikamiseSolm = leiaAlamTekstSolm(esimeneOsa, MARKEERITUD_SOLM_TEKST);
		//esimene osa eemalda sosarad
		eemaldaSosarad(leiaTeeJuureni(loikamiseSolm, esimeneOsa), true);

		//leia dom puust kuhu loigata pidi 
		loikamiseSolm = leiaAlamTekstSolm(teineOsa, MARKEERITUD_SOLM_TEKST);
		//teine osa eemalda sosarad
		eemaldaSosarad(leiaTeeJuureni(loikamiseSolm, teineOsa), false);

		return esimeneOsa;
	}

	static Node leiaAlamTekstSolm(Node juur, String tekst) {
		for (Iterator<Node> iteraator = new EeljarjestuseIteraator(juur); iteraator
				.hasNext();) {

			Node alam = iteraator.next();

			if (alam.getNodeName().equalsIgnoreCase("#text")
					&& alam.getNodeValue().equals(tekst)) {
				return alam;
			}
		}

		return null;
	}

	/**
	 * Nearest node first; juur itself is not included.
	 */
	private static List<Node> leiaTeeJuureni(Node solm, Node juur) {
		List<Node> ylemad = new LinkedList<Node>();
		Node ylem = solm;
		while (ylem != null && !ylem.isSameNode(juur)) {
			ylemad.add(ylem);
			ylem = ylem.getParentNode();
		}

		return ylemad;
	}

	/**
	 * @param kasJargnev - kas eemaldame järgnevaid või eelnevaid sosaraid
	 */
	private static void eemaldaSosarad(List<Node> tee, boolean kasJargnev) {
		// Each path element loses every sibling on one side, re-reading the sibling after each
		// removal. It is then removed if left without children, which drops the marker and any
		// wrapper that was emptied.
		for (Node element : tee) {

			if (element.getParentNode() == null) {
				continue;
			}

			Node esimene = kasJargnev ? element.getNextSibling() : element
					.getPreviousSibling();
			for (Node sosar = esimene; sosar != null; sosar = kasJargnev ? element
					.getNextSibling() : element.getPreviousSibling()) {

				element.getParentNode().removeChild(sosar);
			}

			if (!element.hasChildNodes()) {
				element.getParentNode().removeChild(element);
			}
		}
	}

	/**
	 * A chain of only children, or a node with no children, counts as one leaf and cannot be cut.
	 */
	private static boolean kasOnSolmeAllMituLehte(Node solm) {

		for (solm = solm.getFirstChild(); solm != null; solm = solm
				.getFirstChild()) {

			// kui mitu lehte, siis saab lõigata, muidu mitte!
			if (solm.getPreviousSibling() != null
					|| solm.getNextSibling() != null) {
				return true;
			}

		}

		return false;
	}

	public static void eemaldaEelnevadJaJargnevadReavahetused(Node solm) {
		// Removes only br elements that come before the first non-empty text, and then those after
		// the last; br elements between text stay.
		for (Iterator<Node> iteraator = new EeljarjestuseIteraator(solm); iteraator
				.hasNext();) {
			Node alam = iteraator.next();
			if (alam.getNodeName().equalsIgnoreCase("br")) {
				iteraator.remove();
			}

			if (alam.getNodeName().equalsIgnoreCase("#text")
					&& !KonverteerijaUtil.leiaSolmeTekst(alam).isEmpty()) {
				break;
			}
		}

		for (Iterator<Node> iteraator = new ParemaltVasakuleEeljarjestuseIteraator(
				solm); iteraator.hasNext();) {
			Node alam = iteraator.next();
			if (alam.getNodeName().equalsIgnoreCase("br")) {
				iteraator.remove();
			}

			if (alam.getNodeName().equalsIgnoreCase("#text")
					&& !KonverteerijaUtil.leiaSolmeTekst(alam).isEmpty()) {
				break;
			}
		}
	}

	public static void muudaAlamadSosarateks(Node solm) {
		// insertBefore moves each child out of solm, so re-reading the first child moves all of
		// them before solm in their order, leaving solm empty in place.
		for (Node alam = solm.getFirstChild(); alam != null; alam = solm
				.getFirstChild()) {
			solm.getParentNode().insertBefore(alam, solm);
		}
	}
}
