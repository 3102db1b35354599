/*
 * Parses a DOM node's text into a VastuVoetud object with one regular expression that must match
 * the whole text. The expression's capture groups are filled in this order: 1 act date, 2 act
 * number, 3 publication mark, 4 entry-into-force date, 5 trailing text. The constructor throws
 * when the text does not match, so callers test the node with kasSeeOnVastuVoetudMarge first.
 */
package ee.cyrilia.konverteerija.sisu.elemendid;

import ee.cyrilia.konverteerija.sisu.KonverteerijaUtil;

import java.math.BigInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.w3c.dom.Node;

public class VastuVoetudMarge {

    private static final Logger log = Logger.getLogger(VastuVoetudMarge.class);

    private static final String RX_VASTU_VOETUD_S = "(?:Vastu v\u00f5etud\\s?)";
    private static final String RX_VALJAANDJA_S = "(?:(?:[a-zäÄöÖüÜõÕ\\-]{1,30}?\\s*){1,5}?)";
    /**
     * Either an optional "Vastu võetud" prefix followed by one to five lowercase words, or the
     * prefix alone; this part captures nothing.
     */
    private static final String RX_ALGUS_S = "(?:" + RX_VASTU_VOETUD_S + "?" + RX_VALJAANDJA_S + "|" + RX_VASTU_VOETUD_S + ")";

    private static final String RX_TEKSTILIIK_S = "(?:[a-zä]+)?\\.?";

    /**
     * Group 1 takes day, numeric or abbreviated month, and a two- to four-digit year; suffix words
     * after the year stay outside the group.
     */
    private static final String RX_AKTI_KUUPAEV_S = "(\\d{1,2}?[ \\.]+(?:\\d{1,2}|(?:jaa|vee|mär|apr|mai|juun|juul|aug|sep|okt|nov|det)[a-z]*)[ \\.]+\\d{2,4})(?:a|\\.| |aastal)*(?:[a-zä]+)?\\.?\\s?";
    private static final String RX_AKTI_NR = "(?:nr[\\. ]+(\\d+))?\\s?";

    private static final String RX_AVALDAMISMARGE_EELNEV_TAVATEKST = "(?:\\s?-\\s?k)?\\s?\\.?\\s?";
    /**
     * Group 3. Its enclosing optional group also holds groups 4 and 5, so those can only be set
     * when a publication mark matched.
     */
    private static final String RX_AVALDAMISMARGE_S = "\\(?\\s?(\\s?[a-zÄäÖöÜüÕõ]+\\s?[IVL]*\\s?,?\\s?\\d+\\s?\\,\\s?[1-9]\\d*(?:[\\\u2013\\-\\/]\\d+)?\\s?\\,\\s?\\d+)\\s?\\)?\\s?[,\\-]?\\s?";
    private static final String RX_JOUSTUMINE_S = "(?:jõust[\\.a-z]*)?\\s?(?:aeg\\s?)?(\\d{1,2}?[ \\.]+(?:\\d{1,2}|(?:jaa|vee|mär|apr|mai|juun|juul|aug|sep|okt|nov|det)[a-z]*)[ \\.]+\\d{2,4})(?:a|\\.| |aastal)*";
    private static final String RX_TAVATEKST_S = "(.*)";

    private static final String RX_VASTU_VOETUD_MARGE_S = "" +
            RX_ALGUS_S +
            RX_AKTI_KUUPAEV_S +
            "(?:" + RX_AKTI_NR + RX_AVALDAMISMARGE_EELNEV_TAVATEKST + ")?" +
            "(?:" + RX_AVALDAMISMARGE_S +
            "(?:" + RX_JOUSTUMINE_S + ")?" +
            "(?:" + RX_TAVATEKST_S + ")?" + ")?";

    public static final Pattern RX_VASTU_VOETUD_MARGE =
            KonverteerijaUtil.leiaAvaldis(RX_VASTU_VOETUD_MARGE_S);

    private VastuVoetud vastuVoetud;

    public VastuVoetudMarge(Node solm) {
        String solmeTekst = KonverteerijaUtil.leiaSolmeTekst(solm);

        // matches() needs the whole text to fit, so the greedy group 5 absorbs everything after
        // the recognised parts.
        Matcher m = RX_VASTU_VOETUD_MARGE.matcher(solmeTekst);
        if (!m.matches())
            throw new RuntimeException("Ei saanud VastuVoetudRida luua!");

        vastuVoetud = new VastuVoetud();

        vastuVoetud.setAktiKuupaev(m.group(1));
        if (!StringUtils.isEmpty(m.group(2)))
            vastuVoetud.setAktiNr(new BigInteger(m.group(2)));
        if (!StringUtils.isEmpty(m.group(3)))
            vastuVoetud.setAvaldamisMarge(m.group(3), solm);
        if (!StringUtils.isEmpty(m.group(4)))
            vastuVoetud.setJoustumine(m.group(4));
        if (!StringUtils.isEmpty(m.group(5))) {
            String tekst = m.group(5).toLowerCase();
            // With a date and trailing text containing "§" but not starting with a comma, the date
            // is cleared and the text alone is kept. For example, date "01.01.2002" followed by "§
            // 5 ..." keeps only "§ 5 ...".
            if (!StringUtils.isEmpty(m.group(4)) && !tekst.startsWith(",") && tekst.contains("§")) {
                log.info("Kasutan jõustumise kuupäeva (" + m.group(4) + ") asemel tavateksti: " + m.group(5));
                vastuVoetud.setJoustumine(null);
            }

            // Otherwise the trailing text survives only with a date, a leading comma, "osaliselt"
            // or "§"; anything else is just logged and lost.
            if (!StringUtils.isEmpty(m.group(4)) || tekst.startsWith(",") || tekst.contains("osaliselt") || tekst.contains("§"))
                vastuVoetud.setJoustumiseJargnevTavatekst(new Tavatekst(m.group(5)));
            else
                log.info("Ignoreerin jõustumise kuupäeva järgneva tavateksti: " + m.group(5));
        }
    }

    public VastuVoetud getVastuVoetud() {
        return vastuVoetud;
    }

    public static boolean kasSeeOnVastuVoetudMarge(Node solm) {
        String solmeTekst = KonverteerijaUtil.leiaSolmeTekst(solm);
        // Text starting with "välja kuulu", in any letter case, is rejected even when the pattern
        // matches.
        boolean tulemus = RX_VASTU_VOETUD_MARGE.matcher(solmeTekst).matches() &&
                !solmeTekst.toLowerCase().startsWith("välja kuulu");
        // Only logs a likely near miss; the result is unchanged.
        if (!tulemus && solmeTekst.startsWith("Vastu võetud"))
            log.info("Kas see t\u00f5esti ei ole VastuVoetudMarge? " + KonverteerijaUtil.leiaSolmeTekst(solm));
        return tulemus;
    }
}
