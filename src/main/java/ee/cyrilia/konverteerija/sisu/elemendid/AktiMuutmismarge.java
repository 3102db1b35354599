/*
 * Parses an act's amendment mark, meaning a date, a publication reference in parentheses, an
 * optional entry-into-force date and the plain text around them, and stores the pieces in a
 * VastuVoetud. Static checks decide whether a node is an amendment-mark heading or an amendment
 * mark. eraldaAktiMuutmismarked first splits a node at line breaks that start new marks, so that
 * each part can be parsed on its own.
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

/**
 * Akti muutmismärge. Märke tekst jaotatakse kuupäevaks, avaldamismärkeks, jõustumiseks ja
 * neid ümbritsevaks tavatekstiks, mis hoitakse {@link VastuVoetud} objektis.
 */
public class AktiMuutmismarge {
    private static final Logger log = Logger.getLogger(AktiMuutmismarge.class);
    /**
     * This text is put in just before one br at a time, so the _HTMLIS patterns can only match
     * text that follows that break.
     */
    private static final String REAVAHETUSE_MARKEERIJA = "__REAVAHETUS__";

    private static final String RX_AKTI_MUUTMISMARGE_PEALKIRI_S = "Muudetud\\s?(ja\\s?täiendatud|järgmist?e)?(.*?)[\\):]";
    private static final Pattern RX_AKTI_MUUTMISMARGE_PEALKIRI = KonverteerijaUtil.leiaAvaldis(RX_AKTI_MUUTMISMARGE_PEALKIRI_S);
    /**
     * The groups are: 1 the act date, 2 the bracketed publication reference, 3 an optional second
     * date taken as entry into force, and 4 the rest of the text. On a match, group 4 may be empty
     * but is never null.
     */
    private static final String RX_KUUPAEVAGA_S = "(\\d{1,2}?[ \\.]+(?:\\d{1,2}|(?:jaa|vee|mär|apr|mai|juun|juul|aug|sep|okt|nov|det)[a-z]*)[ \\.]+\\d{2,4})\\s?(?:nr\\s?\\.?\\d+\\s+)?\\(\\s?(\\s?[a-zÄäÖöÜüÕõ]+\\s?[IVL]*\\s?,?\\s?\\d+\\s?\\,\\s?[1-9]\\d*(?:[\\–\\-\\/]\\d+)?\\s?\\,\\s?\\d+)\\s?\\)\\s?(\\d{1,2}?[ \\.]+(?:\\d{1,2}|(?:jaa|vee|mär|apr|mai|juun|juul|aug|sep|okt|nov|det)[a-z]*)[ \\.]+\\d{2,4})?(.*)";
    private static final Pattern RX_KUUPAEVAGA = KonverteerijaUtil.leiaAvaldis(RX_KUUPAEVAGA_S);
    private static final String RX_TAVATEKSTIGA_S = "(.*?)\\s?\\(\\s?(\\s?[a-zÄäÖöÜüÕõ]+\\s?[IVL]*\\s?,?\\s?\\d+\\s?\\,\\s?[1-9]\\d*(?:[\\–\\-\\/]\\d+)?\\s?\\,\\s?\\d+)\\s?\\)\\s?(.*)";
    private static final Pattern RX_TAVATEKSTIGA = KonverteerijaUtil.leiaAvaldis(RX_TAVATEKSTIGA_S);

    private static final Pattern RX_KUUPAEVAGA_HTMLIS = KonverteerijaUtil.leiaAvaldis(REAVAHETUSE_MARKEERIJA + "\\s?" + RX_KUUPAEVAGA_S);
    private static final Pattern RX_TAVATEKSTIGA_HTMLIS = KonverteerijaUtil.leiaAvaldis(REAVAHETUSE_MARKEERIJA + "\\s?" + RX_TAVATEKSTIGA_S);

    private VastuVoetud vastuVoetud = new VastuVoetud();

    public AktiMuutmismarge(Node solm) {
        String solmeTekst = KonverteerijaUtil.leiaSolmeTekst(solm);
        Matcher m = RX_KUUPAEVAGA.matcher(solmeTekst);
        if (m.matches()) {
            vastuVoetud.setAktiKuupaev(m.group(1));
            vastuVoetud.setAvaldamisMarge(m.group(2), solm);
            // Group 3 is optional and can be null, so StringUtils.isEmpty is used here.
            if (!StringUtils.isEmpty(m.group(3))) {
                vastuVoetud.setJoustumine(m.group(3));
            }
            if (!m.group(4).isEmpty()) {
                Tavatekst tavatekst = leiaTavatekst(solmeTekst, solm, m.start(4), m.end(4));
                // Trailing text is attached after whatever came last: the entry-into-force date if
                // group 3 was found, otherwise the publication mark.
                if (!StringUtils.isEmpty(m.group(3))) {
                    vastuVoetud.setJoustumiseJargnevTavatekst(tavatekst);
                } else {
                    vastuVoetud.setAvaldamismargeJargnevTavatekst(tavatekst);
                }
            }
            return;
        }

        // With no leading date, group 1 becomes the text before the reference and group 3 the text
        // after it; either may be empty.
        m = RX_TAVATEKSTIGA.matcher(solmeTekst);
        if (m.matches()) {
            if (!m.group(1).isEmpty()) {
                Tavatekst tavatekst = leiaTavatekst(solmeTekst, solm, m.start(1), m.end(1));
                vastuVoetud.setAvaldamismargeEelnevTavatekst(tavatekst);
            }
            vastuVoetud.setAvaldamisMarge(m.group(2), solm);
            if (!m.group(3).isEmpty()) {
                Tavatekst tavatekst = leiaTavatekst(solmeTekst, solm, m.start(3), m.end(3));
                vastuVoetud.setAvaldamismargeJargnevTavatekst(tavatekst);
            }
            return;
        }
        // Neither pattern matched, for example an õiend line with no bracketed reference, so the
        // whole node is kept as general plain text.
        vastuVoetud.setYldineTavatekst(new Tavatekst(solm));
    }

    /**
     * At each br that ends a run of breaks, the text after it is tested against both patterns. On
     * a match, the br is swapped for an empty text node that marks the split point for
     * DomPuuUtil.loikaKaheks. Iteration then restarts from the top because the tree has changed.
     * The single marker node is removed again after every test.
     */
    public static void eraldaAktiMuutmismarked(Node solm) {
        Node markeerija = solm.getOwnerDocument().createTextNode(REAVAHETUSE_MARKEERIJA);
        for (Iterator<Node> iteraator = new EeljarjestuseIteraator(solm, false); iteraator.hasNext(); ) {
            Node alam = iteraator.next();
            if (alam.getNodeName().equalsIgnoreCase("br") && kasSiinEiOleOtseJargnevReavahetus(alam)) {
                alam.getParentNode().insertBefore(markeerija, alam);
                String solmeTekst = KonverteerijaUtil.leiaSolmeTekst(solm);
                alam.getParentNode().removeChild(markeerija);
                if (RX_KUUPAEVAGA_HTMLIS.matcher(solmeTekst).find() || RX_TAVATEKSTIGA_HTMLIS.matcher(solmeTekst).find()) {
                    Node loikaSelleAlamaTaga = DomPuuUtil.lisaTekstEnne("", alam);
                    alam.getParentNode().removeChild(alam);
                    DomPuuUtil.loikaKaheks(solm, loikaSelleAlamaTaga);
                    iteraator = new EeljarjestuseIteraator(solm, false);
                }
            }
        }
    }

    /**
     * Whitespace-only text nodes are skipped. Only a following br gives false, so for br, space,
     * br the first break is ignored and only the last is split on.
     */
    private static boolean kasSiinEiOleOtseJargnevReavahetus(Node solm) {
        for (Node jargmine = solm.getNextSibling(); jargmine != null; jargmine = jargmine.getNextSibling()) {
            if (jargmine.getNodeName().equalsIgnoreCase("br")) {
                return false;
            } else if (!jargmine.getNodeName().equalsIgnoreCase("#text")) {
                return true;
            } else if (!KonverteerijaUtil.leiaSolmeTekst(jargmine).trim().isEmpty()) {
                return true;
            }
        }
        return true;
    }

    /**
     * Works on a deep clone, so the node passed in is not changed. For text of length 30 with
     * algus 10 and lopp 20, characters 0 to 9 and 20 to 29 are replaced with empty text, leaving
     * the range.
     */
    private static Tavatekst leiaTavatekst(String markeeritudSolmeTekst, Node solm, int algus, int lopp) {
        //tavateksti loomine
        Tavatekst tavatekst;
        {
            solm = solm.cloneNode(true);
            String tekstTavatekstiEes = markeeritudSolmeTekst.substring(0, algus);
            String tekstTavatekstiTaga = markeeritudSolmeTekst.substring(lopp);
            solm = solm.cloneNode(true);
            DomPuuUtil.asendaSolmeTekst(solm, tekstTavatekstiEes, "");
            DomPuuUtil.asendaSolmeTekst(solm, tekstTavatekstiTaga, "");
            tavatekst = new Tavatekst(solm);
        }

        return tavatekst;
    }

    public VastuVoetud getVastuVoetud() {
        return vastuVoetud;
    }

    /**
     * The whole text must start with Muudetud and end with a closing parenthesis or colon, and
     * must not be a known preamble opening. Texts starting with muudetud that are rejected are
     * logged.
     */
    public static boolean kasSeeOnAktiMuutmismargePealkiri(Node solm) {
        String solmeTekst = KonverteerijaUtil.leiaSolmeTekst(solm);
        boolean tulemus = RX_AKTI_MUUTMISMARGE_PEALKIRI.matcher(solmeTekst).matches() && !PreambuliRida.kasSeeOnTuntudPreambuliAlgus(solmeTekst);
        if (!tulemus && solmeTekst.toLowerCase().startsWith("muudetud ")) {
            log.info("Kas see tõesti ei ole AktiMuutmismargePealkiri? " + solmeTekst);
        }
        return tulemus;
    }

    private static boolean kasSeeOnTavatekstiAktiMuutmismarge(String solmeTekst) {
        if ((solmeTekst.startsWith("õiend") || solmeTekst.startsWith("Õiend"))
                && !PreambuliRida.kasSeeOnTuntudPreambuliAlgus(solmeTekst)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * A dotless text that starts with six or more digits, commas, periods, brackets or spaces and
     * then has an opening parenthesis is logged as a possible missed mark.
     */
    public static boolean kasSeeOnAktiMuutmismarge(Node solm) {
        String solmeTekst = KonverteerijaUtil.leiaSolmeTekst(solm);
        boolean tulemus = RX_KUUPAEVAGA.matcher(solmeTekst).matches() ||
                RX_TAVATEKSTIGA.matcher(solmeTekst).matches() ||
                kasSeeOnTavatekstiAktiMuutmismarge(solmeTekst);
        if (!tulemus && !solmeTekst.contains(".....") && !solmeTekst.contains(". . . .") &&
                KonverteerijaUtil.leiaAvaldis("[0-9,.\\(\\)\\s]{6,}\\(.*").matcher(solmeTekst).matches()) {
            log.info("Kas see tõesti ei ole AktiMuutmismarge? " + solmeTekst);
        }
        return tulemus;
    }
}
