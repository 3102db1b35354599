/*
 * Holds a heading split into its text and an optional trailing note number, and decides whether
 * text from the document body is the same heading. Each constructor runs both setters and then
 * uuendaVordlusMall, which builds a comparison pattern from the two normalized comparison fields.
 * kasOnEquivalent and annaNormtehmarkusNr then use that pattern together with the loosened
 * comparison form of the title. Superscript digits, their numeric entities and a caret prefix are
 * turned into plain digit strings, so the stored number has one form whatever its source.
 */
package ee.cyrilia.konverteerija.sisu.elemendid;

import ee.cyrilia.konverteerija.sisu.KonverteerijaUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Administratiivse jaotuse pealkiri.
 */
public class Pealkiri {

	private static final Logger log = Logger.getLogger(Pealkiri.class);

	/**
	 * Suurim Levenshteini vahe, mille korral sobimatu teksti kohta
	 * hoiatatakse.
	 */
	private static final int MAKSIMAALNE_LEVENSTEIN_VAHE_HOIATUSEKS = 7;

	private String pealkiri;

	private String normtehnmarkusNr;

	private String pealkiriVordlemiseks;

	private String normtehnmarkusNrVordlemiseks;

	private Muutmismarge muutmismarge;

	/**
	 * Lazy group 1 takes the title; group 2 is an optional trailing mark: a superscript one, two
	 * or three, their numeric entities, or a caret with digits. Whole-string matching makes group
	 * 1 yield to it, e.g. "Üldsätted ²" gives "Üldsätted" and "²".
	 */
	private static final String RX_PEALKIRI_S = "(.*?)\\s*(\u00B9|\u00B2|\u00B3|&#185;|&#178;|&#179;|\\^\\d+)?";
	private static final Pattern RX_PEALKIRI = KonverteerijaUtil
			.leiaAvaldis(RX_PEALKIRI_S);

	private Pattern rxVordlusMall;

	public Pealkiri(String tekst) {
		Matcher m = RX_PEALKIRI.matcher(KonverteerijaUtil
				.yhtlustaTyhiruum(tekst).trim());
		if (!m.matches()) {
			throw new IllegalArgumentException(
					"Ei juhtu. Kontrolli pealkirja regulaaravaldist.");
		}
		setPealkiri(m.group(1));
		// Group 2 is null when no mark is present, leaving the number null.
		setNormtehnmarkusNr(m.group(2));
		uuendaVordlusMall();
	}

	public Pealkiri(String pealkiri, String normtehnmarkusNr) {
		setPealkiri(pealkiri);
		setNormtehnmarkusNr(normtehnmarkusNr);
		uuendaVordlusMall();
	}

	public String getPealkiri() {
		return pealkiri;
	}

	public Tavatekst getPealkiriTavatekst() {
		return new Tavatekst(pealkiri, false);
	}

	private void setPealkiri(String pealkiri) {
		this.pealkiri = yhtlustaPealkiri(pealkiri);
		this.pealkiriVordlemiseks = yhtlustaPealkiriVordlemiseks(pealkiri);
	}

	public String getNormtehnmarkusNr() {
		return normtehnmarkusNr;
	}

	public void setNormtehnmarkusNr(String normtehnmarkusNr) {
		this.normtehnmarkusNr = yhtlustaNormtehmarkusNr(normtehnmarkusNr);
		// Both fields get the same normalized number, with superscripts turned into digits and '^'
		// dropped, e.g. "&#178;" becomes "2".
		this.normtehnmarkusNrVordlemiseks = yhtlustaNormtehmarkusNr(normtehnmarkusNr);
	}

	public Muutmismarge getMuutmismarge() {
		return muutmismarge;
	}

	public void setMuutmismarge(Muutmismarge muutmismarge) {
		this.muutmismarge = muutmismarge;
	}

	/** Ühtlustab tühiruumi ja eemaldab otstest tühikud. */
	private String yhtlustaPealkiri(String pealkiri) {
		return KonverteerijaUtil.yhtlustaTyhiruum(pealkiri).trim();
	}

	private String yhtlustaNormtehmarkusNr(String number) {
		if (number == null) {
			return null;
		}
		return KonverteerijaUtil.yhtlustaTyhiruum(number).trim()
				.replace('\u00B9', '1').replace('\u00B2', '2')
				.replace('\u00B3', '3').replace("&#185;", "1")
				.replace("&#178;", "2").replace("&#179;", "3")
				.replace("^", "");
	}

	/**
	 * Builds a loose form for comparison: quotes, dashes, apostrophes, dots and dollar signs are
	 * dropped, superscripts become digits, sup tags and carets vanish, and the result is
	 * lowercased; e.g. "„Riigi-lõiv“." becomes "riigilõiv".
	 */
	private String yhtlustaPealkiriVordlemiseks(String pealkiri) {
		pealkiri = KonverteerijaUtil.yhtlustaTyhiruum(pealkiri);
		pealkiri = pealkiri.replace("\u00AB", "").replace("\u00BB", "")
				.replace("\u201C", "").replace("\u201D", "")
				.replace("\u201E", "").replace("\u201D", "").replace("\"", "");
		pealkiri = pealkiri.replace("\u2013", "").replace("-", "")
				.replace("\u2014", "");
		pealkiri = pealkiri.replace('\u00B9', '1').replace('\u00B2', '2')
				.replace('\u00B3', '3').replace("^", "")
				.replaceAll("<\\/?[sS][uU][pP]>", "");
		pealkiri = pealkiri.replace("\u2019", "").replace("'", "");
		pealkiri = pealkiri.replace(".", "");
		pealkiri = pealkiri.replace("$", "");
		return pealkiri.trim().toLowerCase();
	}

	/**
	 * With a known number the pattern is the quoted title, an optional space and that number, so
	 * "üldsätted 2" or "üldsätted2" fit; without one it allows any trailing digits, captured as
	 * group 1 for annaNormtehmarkusNr. Must run after both setters, since it reads both comparison
	 * fields.
	 */
	private void uuendaVordlusMall() {
		String rxVordlusMallS;
		if (normtehnmarkusNrVordlemiseks != null) {
			rxVordlusMallS = Pattern.quote(pealkiriVordlemiseks) + "\\s?"
					+ Pattern.quote(normtehnmarkusNrVordlemiseks);
		} else {
			rxVordlusMallS = Pattern.quote(pealkiriVordlemiseks)
					+ "\\s*(\\d+)?";
		}
		rxVordlusMall = KonverteerijaUtil.leiaAvaldis(rxVordlusMallS);
	}

	/** Tekst ei pruugi olla sama, kui nt normtehnmarkus puudub. */
	public boolean kasOnEquivalent(String tekst) {
		// Eralda tekstist võimalik normtehnilise märkuse number
		Matcher m = RX_PEALKIRI.matcher(tekst);
		// If the text does not split, it is compared whole. A known mark is kept, because the
		// comparison pattern then ends in its number.
		if (m.matches() && normtehnmarkusNrVordlemiseks == null) {
			tekst = m.group(1);
		}
		String yhtlustatudTekst = yhtlustaPealkiriVordlemiseks(tekst);
		int levensteinVahe = StringUtils.getLevenshteinDistance(
				pealkiriVordlemiseks, yhtlustatudTekst);
		// Tolerance grows with the stored title's length: distance 1 from 40 characters, 2 from
		// 60, 3 from 80; e.g. a 65-character title at distance 2 is accepted, a 30-character title
		// at distance 1 is not.
		int pealkirjaPikkus = pealkiriVordlemiseks.length();
		boolean tulemus = (rxVordlusMall.matcher(yhtlustatudTekst).matches());
		if (!tulemus
				&& ((levensteinVahe <= 1 && pealkirjaPikkus >= 40)
						|| (levensteinVahe <= 2 && pealkirjaPikkus >= 60) || (levensteinVahe <= 3 && pealkirjaPikkus >= 80))) {
			log.info("Kasutan pealkirjas pealkirja sarnane tekst sisust:"
					+ tekst + " --- " + pealkiri);
			tulemus = true;
		}
		if (!tulemus
				&& StringUtils.getLevenshteinDistance(pealkiriVordlemiseks,
						yhtlustatudTekst) <= MAKSIMAALNE_LEVENSTEIN_VAHE_HOIATUSEKS) {
			log.warn("Kas see kindlasti ei ole pealkirja?");
			log.warn("baasist: " + pealkiriVordlemiseks);
			log.warn("sisust : " + yhtlustatudTekst);
		}
		return tulemus;
	}

	/**
	 * With a known number, returns it; otherwise takes trailing digits after the title from
	 * whitespace-normalized text, returning null when the text does not fit or has no digits.
	 */
	public String annaNormtehmarkusNr(String tekst) {
		if (normtehnmarkusNrVordlemiseks == null) {
			Matcher m = rxVordlusMall.matcher(KonverteerijaUtil
					.yhtlustaTyhiruum(tekst));
			if (m.matches() && m.groupCount() > 0) {
				return yhtlustaNormtehmarkusNr(m.group(1));
			}
			return null;
		}
		return normtehnmarkusNr;
	}
}
