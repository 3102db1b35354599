/*
 * Finds bracketed change marks in a DOM node's text with one regular expression, then either turns
 * them into VastuVoetud values or cuts them out of the tree. The constructor and
 * annaEsimeneJaEemaldaSolmest read the node's joined text, match it, and pass the matcher to
 * annaVastuVoetud. loikaIgaMuutmismargeteEesJaTaga instead splits the node around each mark. The
 * kasSee checks report a match and log likely misses.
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

public class Muutmismarge {

	private static final Logger log = Logger.getLogger(Muutmismarge.class);

	/**
	 * Marker strings are placed at a match's boundaries so that leiaTekstiAlam can find the split
	 * points as text nodes.
	 */
	private static final String MUUTMISMARGE_ALGUS = "__MUUTMISMARGE_ALGUS__";
	private static final String MUUTMISMARGE_LOPP = "__MUUTMISMARGE_LOPP__";

	/**
	 * grupid:
	 * 1. avaldamismärgele eelnev tavatekst
	 * 2. avaldamismärge
	 * 3. jõustumine
	 * 4. jõustumisele järgnev tavatekst
	 * 5. avaldamismärgele järgnev tavatekst
	 */
	private static final String RX_MUUTMISMARGE_S =
		     "\\[\\s?"
		+ "(kehte.*?)?"
		+ "(\\s?[a-zÄäÖöÜüÕõ]+\\s?[IVL]*\\s?,?\\s?\\d+\\s?\\,\\s?[1-9]\\d*(?:[\\–\\-\\/]\\d+)?\\s?\\,\\s?\\d+)"
		+     "(?:"
		+         "(?:.*?jõust.*?)"
		+         "(\\d{1,2}?[ \\.]+(?:\\d{1,2}|(?:jaa|vee|mär|apr|mai|juun|juul|aug|sep|okt|nov|det)[a-z]*)[ \\.]+\\d{2,4})"
		+ "(.*?)"
		+ "|(.*?)"
		+ ")"
		+ "\\];?";

	/**
	 * Example: "[rt I 2002, 90, 521 jõust. 01.01.2003]" leaves group 1 empty and puts "rt I 2002,
	 * 90, 521" in group 2. The lazy skip in the first branch covers " jõust. ", group 3 takes
	 * "01.01.2003" and group 4 is empty. A mark with no "jõust" and date takes the second branch,
	 * and its text goes to group 5.
	 */
	private static final Pattern RX_MUUTMISMARGE = KonverteerijaUtil.leiaAvaldis(RX_MUUTMISMARGE_S);

	private VastuVoetud vastuVoetud;

	private Muutmismarge() {}
	
	/**
	 * Uses matches, so any text before or after the mark makes this throw a RuntimeException.
	 */
	public Muutmismarge(Node solm) {
		String solmeTekst = KonverteerijaUtil.leiaSolmeTekst(solm);
		
		Matcher m = RX_MUUTMISMARGE.matcher(solmeTekst);
		if (m.matches()) {
			vastuVoetud = annaVastuVoetud(solm, m, solmeTekst);
			return;
		}
		throw new RuntimeException("Ei leitud Muutmismarget!");
	}

	/**
	 * Groups 3 and 4 are null when the second branch matched, and group 5 is null when the first
	 * did. Only the non-empty plain-text groups become Tavatekst, while groups 2 and 3 are passed
	 * on as they are.
	 */
	private static VastuVoetud annaVastuVoetud(Node solm, Matcher m, String solmeTekst) {
		VastuVoetud vastuVoetud = new VastuVoetud();
		
		if (StringUtils.isNotEmpty(m.group(1))) {
			Tavatekst tavatekst = leiaTavatekst(solmeTekst, solm, m.start(1), m.end(1));
			vastuVoetud.setAvaldamismargeEelnevTavatekst(tavatekst);
		}
		
		vastuVoetud.setAvaldamisMarge(m.group(2), solm);
		vastuVoetud.setJoustumine(m.group(3));
		
		if (StringUtils.isNotEmpty(m.group(4))) {
			Tavatekst tavatekst = leiaTavatekst(solmeTekst, solm, m.start(4), m.end(4));
			vastuVoetud.setJoustumiseJargnevTavatekst(tavatekst);
		}
		
		if (StringUtils.isNotEmpty(m.group(5))) {
			Tavatekst tavatekst = leiaTavatekst(solmeTekst, solm, m.start(5), m.end(5));
			vastuVoetud.setAvaldamismargeJargnevTavatekst(tavatekst);
		}
		return vastuVoetud;
	}

	/**
	 * Offsets must refer to leiaSolmeTekst(solm). A deep copy has the text before algus and after
	 * lopp replaced with nothing, so the caller's node is left unchanged.
	 */
	private static Tavatekst leiaTavatekst(String solmeTekst, Node solm, int algus, int lopp) {		
		// Koopiast eemaldatakse tekst enne ja pärast soovitud lõiku
		solm = solm.cloneNode(true);
		String tekstTavatekstiEes = solmeTekst.substring(0, algus);
		String tekstTavatekstiTaga = solmeTekst.substring(lopp);

		solm = solm.cloneNode(true);
		DomPuuUtil.asendaSolmeTekst(solm, tekstTavatekstiEes, "");
		DomPuuUtil.asendaSolmeTekst(solm, tekstTavatekstiTaga, "");

		return new Tavatekst(solm);
	}

	public VastuVoetud getVastuVoetud() {
		return vastuVoetud;
	}

	void setVastuVoetud(VastuVoetud vastuVoetud) {
		this.vastuVoetud = vastuVoetud;
	}
		
	/**
	 * Uses find, so the mark may sit anywhere, and the whole matched text is removed from the node
	 * in place. Callers can therefore loop until this returns null to strip every mark.
	 */
	public static Muutmismarge annaEsimeneJaEemaldaSolmest(Node solm) {
		String solmeTekst = KonverteerijaUtil.leiaSolmeTekst(solm);
		Matcher m = RX_MUUTMISMARGE.matcher(solmeTekst);
		if (m.find()) {
			Muutmismarge esimeneMuutmismarge = new Muutmismarge();
			esimeneMuutmismarge.setVastuVoetud(annaVastuVoetud(solm, m, solmeTekst));
	
			String grupiTekst = m.group();
			DomPuuUtil.asendaSolmeTekst(solm, grupiTekst, "");
			return esimeneMuutmismarge;
		}
		kirjutaVajaduselHoiatus(solm);
		return null;
	}

	public static String eemaldaMuutmismarged(String tekst) {
		return RX_MUUTMISMARGE.matcher(tekst).replaceAll("");
	}

	/**
	 * Each mark ends up as its own piece, cut off just before and just after it. Each split
	 * changes the node's text, so the text and the matcher are rebuilt after every pass.
	 */
	public static void loikaIgaMuutmismargeteEesJaTaga(Node solm) {
		String solmeTekst = KonverteerijaUtil.leiaSolmeTekst(solm);
		
		Matcher m = RX_MUUTMISMARGE.matcher(solmeTekst);
		while (m.find()) {
			
			String prefiks = solmeTekst.substring(0, m.start());
			String postfiks = solmeTekst.substring(m.end());
			
			DomPuuUtil.markeeriPrefiksiLopp(solm, prefiks, MUUTMISMARGE_ALGUS);
			DomPuuUtil.markeeriPostfiksiAlgus(solm, postfiks, MUUTMISMARGE_LOPP);
						
			Node algusMarkeerija = leiaTekstiAlam(solm, MUUTMISMARGE_ALGUS);
			// The part returned by loikaKaheks still holds the marker, so the marker is looked up
			// again there and detached. The end marker is then handled the same way.
			Node esimePool = DomPuuUtil.loikaKaheks(solm, algusMarkeerija);
			algusMarkeerija = leiaTekstiAlam(esimePool, MUUTMISMARGE_ALGUS);
			algusMarkeerija.getParentNode().removeChild(algusMarkeerija);

			
			Node loppMarkeerija = leiaTekstiAlam(solm, MUUTMISMARGE_LOPP);
			esimePool = DomPuuUtil.loikaKaheks(solm, loppMarkeerija);
			loppMarkeerija = leiaTekstiAlam(esimePool, MUUTMISMARGE_LOPP);
			loppMarkeerija.getParentNode().removeChild(loppMarkeerija);
			
			solmeTekst = KonverteerijaUtil.leiaSolmeTekst(solm);
			m = RX_MUUTMISMARGE.matcher(solmeTekst);
		}
		
	}

	/**
	 * Searches in preorder for the first text node whose value equals sisu exactly, and returns
	 * null if there is none.
	 */
	private static Node leiaTekstiAlam(Node solm, String sisu) {
		Iterator<Node> iteraator = new EeljarjestuseIteraator(solm, false);
		while (iteraator.hasNext()) {
			Node alam = iteraator.next();
			if (alam.getNodeName().equalsIgnoreCase("#text")
					&& alam.getNodeValue().equals(sisu)) {
				return alam;
			}
		}
		return null;
	}
	
	public static boolean kasSeeOnMuutmismarge(Node solm) {
		String solmeTekst = KonverteerijaUtil.leiaSolmeTekst(solm);
		boolean tulemus = RX_MUUTMISMARGE.matcher(solmeTekst).matches();
		if (!tulemus) {
			kirjutaVajaduselHoiatus(solm);
		}
		return tulemus;
	}
	
	/**
	 * True only if the first match starts at offset 0, so text after the mark is allowed but text
	 * before it is not.
	 */
	public static boolean kasSeeAlgabMuutmismarkega(Node solm) {
		String solmeTekst = KonverteerijaUtil.leiaSolmeTekst(solm);
		Matcher m = RX_MUUTMISMARGE.matcher(solmeTekst);
		boolean tulemus = m.find() && m.start() == 0;
		if (!tulemus) {
			kirjutaVajaduselHoiatus(solm);
		}
		return tulemus;
	}
	
	/**
	 * Only logs, at info level, when the lowercased text fits the bracket pattern and is not one
	 * of the excluded phrases. It never throws and never changes the node.
	 */
	private static void kirjutaVajaduselHoiatus(Node solm) {
		String solmeTekst = KonverteerijaUtil.leiaSolmeTekst(solm).toLowerCase();
		if (KonverteerijaUtil.leiaAvaldis("\\[(.?){5,100}\\]").matcher(solmeTekst).matches()
				&& !solmeTekst.contains("sõnastus")
				&& !solmeTekst.startsWith("[paragrahv")
				&& !solmeTekst.startsWith("[lõi")
				&& !solmeTekst.startsWith("[punkt")
				&& !solmeTekst.startsWith("[käesolevast tekstist")
				) {
			log.info("Kas see tõesti ei ole või ei sisalda muutmismärget? " + KonverteerijaUtil.leiaSolmeTekst(solm));
		}
	}
	
}
