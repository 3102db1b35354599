/*
 * Normalizes metadata strings through fixed correction maps, which fall back to the input when no
 * entry matches. It also picks a schema file name by document kind and rewrites old links relative
 * to a given directory; konverteeriHref relies on leiaParameeter and a regular expression for
 * that.
 */
package ee.cyrilia.konverteerija.sisu;

import ee.cyrilia.juurakt.MetaandmedType;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class JuuraktUtil {

	private static final Logger log = Logger.getLogger(JuuraktUtil.class);

	private static final String SKEEMI_FAILI_NIMI_POSTFIKS = "_1_10.02.2010.xsd";

	/**
	 * Any value other than "t" or "at", null included, gives ALGTEKST.
	 */
	public static MetaandmedType.Tekstiliik.Enum leiaTekstiliikLyhendiJargi(String lyhend) {
		if ("t".equals(lyhend)) {
			return MetaandmedType.Tekstiliik.TERVIKTEKST;
		} else if ("at".equals(lyhend)) {
			return MetaandmedType.Tekstiliik.ALGTEKST_TERVIKTEKST;
		} else {
			return MetaandmedType.Tekstiliik.ALGTEKST;
		}
	}

	private static final Map<String, String> valjaandjaParandused = new HashMap<String, String>();
	static {
		valjaandjaParandused.put("Ridala Vallavalitus", "Ridala Vallavalitsus");
		valjaandjaParandused.put("Rahvahääletusel  vastu  võetud", "Rahvahääletusel vastu võetud");
	}

	private static final Map<String, String> rtOsaParandused = new HashMap<String, String>();
	static {
		rtOsaParandused.put("RTI", "RT I");
		rtOsaParandused.put("RTII", "RT II");
		rtOsaParandused.put("RTIII", "RT III");
		rtOsaParandused.put("RT L", "RTL");
	}

	private static final Map<String, String> valjaKuulutajaParandused = new HashMap<String, String>();
	static {
		valjaKuulutajaParandused.put("vabariigi presidendi", "Vabariigi President");
	}

	private static final String RX_VANA_LINK_S = "act\\.jsp\\?id=(\\d+)";
	private static final Pattern RX_VANA_LINK = KonverteerijaUtil.leiaAvaldis(RX_VANA_LINK_S);

	public static String parandaValjaandjaNimi(String nimi) {
		return valjaandjaParandused.containsKey(nimi) ? valjaandjaParandused.get(nimi) : nimi;
	}

	public static String parandaRtOsaNimi(String rtOsa) {
		// "rti" becomes "RT I" and "rt l" becomes "RTL"; unknown values come back uppercased.
		rtOsa = rtOsa.toUpperCase();
		return rtOsaParandused.containsKey(rtOsa) ? rtOsaParandused.get(rtOsa) : rtOsa;
	}

	public static String parandaArtikliNumber(String artikliNumber) {
		// Null or blank input gives ""; anything that is not all digits, such as "12a" or "-5",
		// gives "0".
		artikliNumber = StringUtils.trimToEmpty(artikliNumber);

		if (artikliNumber.isEmpty()) {
			return "";
		} else if (!StringUtils.isNumeric(artikliNumber)) {
			return "0";
		} else {
			return artikliNumber;
		}
	}

	/**
	 * Null and unknown kinds fall back to the juurakt schema name.
	 */
	public static String leiaSkeemiFailiNimi(String dokumendiLiik) {
		if (dokumendiLiik == null) {
			return "juurakt" + SKEEMI_FAILI_NIMI_POSTFIKS;
		} else if (dokumendiLiik.equals("määrus")) {
			return "maarus" + SKEEMI_FAILI_NIMI_POSTFIKS;
		} else if (dokumendiLiik.equals("seadus")) {
			return "tyviseadus" + SKEEMI_FAILI_NIMI_POSTFIKS;
		} else {
			return "juurakt" + SKEEMI_FAILI_NIMI_POSTFIKS;
		}
	}

	public static String parandaValjaKuulutaja(String valjaKuulutaja) {
		valjaKuulutaja = valjaKuulutaja.trim();
		// Matching ignores case and outer whitespace, so " Vabariigi Presidendi" gives "Vabariigi
		// President". Unmatched values are logged and returned trimmed.
		String parandus = valjaKuulutajaParandused.get(valjaKuulutaja.toLowerCase());
		if (parandus == null) {
			log.info("Kas valja kuulutaja ei vaja parandust? " + valjaKuulutaja);
		}
		return parandus != null ? parandus : valjaKuulutaja;
	}

	public static String konverteeriHref(final String vanaHref, final String teeAktKataloogi) {

		final String href = vanaHref.trim();

		// Example: "act.jsp?dyn=123&id=45" gives teeAktKataloogi + "/dyn=123&id=45", since
		// leiaParameeter keeps each parameter's name. dyn is never null in this branch, so a found
		// id is always joined with "&".
		if (href.contains("dyn=")) {
			String dyn = leiaParameeter(href, "dyn");
			String id = leiaParameeter(href, "id");
			StringBuilder uusHref = new StringBuilder(teeAktKataloogi + "/");

			boolean esimeneParameeter = true;
			if (dyn != null) {
				uusHref.append(dyn.replace(" ", ""));
				esimeneParameeter = false;
			}

			if (id != null) {
				uusHref.append(esimeneParameeter ? "" : "&").append(id.replace(" ", ""));
			}

			return uusHref.toString();
		}
		else {
			// "act.jsp?id=789" gives teeAktKataloogi + "/789". Links naming rakendusakt go to
			// vaheleht.html one level up, "#" anchors stay as they are, and anything else is
			// logged and returned trimmed.
			Matcher m = RX_VANA_LINK.matcher(href);
			if (m.find()) {
				return teeAktKataloogi + "/" + m.group(1);
			} else if (href.toLowerCase().contains("rakendusakt")) {
				return teeAktKataloogi + "/../vaheleht.html";
			} else if (href.startsWith("#")) {
				return href;
			} else {
				log.info("Vana link leitud, aga ei tea kuidas konverteerida! " + href);
				return href;
			}
		}
	}

	/**
	 * Ainult esimest et
	 */
	private static String leiaParameeter(String href, String parameeter) {
		// Returns the text from the first "parameeter=" to the nearest following "&" or "#", or to
		// the end, e.g. "dyn=5" from "x?dyn=5#a"; returns null when the name is absent.
		int algus = href.indexOf(parameeter + "=");
		int jargmineParameeter = href.indexOf("&", algus);
		int ankur = href.indexOf("#", algus);

		int lopp = -1;
		if (jargmineParameeter > -1 && ankur > -1) {
			lopp = Math.min(jargmineParameeter, ankur);
		} else {
			lopp = jargmineParameeter > -1 ? jargmineParameeter : ankur;
		}

		if (algus > -1) {
			return lopp > -1 ? href.substring(algus, lopp) : href.substring(algus);
		} else {
			return null;
		}
	}
}
