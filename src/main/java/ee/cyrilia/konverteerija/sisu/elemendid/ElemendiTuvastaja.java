/*
 * Classifies a sequence of DOM nodes, one call at a time, into ElementTyyp values. Tag names
 * decide the type of div, pre, br and plain table nodes. Other nodes go through an ordered chain
 * of detector classes, where the first match wins. Several types are allowed only in context, so
 * each result is recorded by tagasta. The recorded state is the last type other than whitespace,
 * whether any type outside the allowed pre-preamble set has yet been seen, whether a preamble
 * change mark was found, and whether a VASTU_VOETUD_MARGE may still appear. Nodes must therefore
 * be passed in document order, and one instance serves one sequence only.
 */
package ee.cyrilia.konverteerija.sisu.elemendid;

import ee.cyrilia.konverteerija.sisu.KonverteerijaUtil;
import ee.cyrilia.util.EeljarjestuseIteraator;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.apache.log4j.Logger;
import org.w3c.dom.Node;

public class ElemendiTuvastaja {
    private static final Logger log = Logger.getLogger(ElemendiTuvastaja.class);

    /**
     * As long as only these types have been returned, preambulBlokiEes stays true; the first other
     * type ends that phase for good.
     */
    private static final Set<ElementTyyp> PREAMBULI_EES_LUBATUD_ELEMENDID = new HashSet<>();
    static {
        PREAMBULI_EES_LUBATUD_ELEMENDID.add(ElementTyyp.TYHI_RUUM);
        PREAMBULI_EES_LUBATUD_ELEMENDID.add(ElementTyyp.VASTU_VOETUD_MARGE);
        PREAMBULI_EES_LUBATUD_ELEMENDID.add(ElementTyyp.VALJA_KUULUTATUD_MARGE);
        PREAMBULI_EES_LUBATUD_ELEMENDID.add(ElementTyyp.AKTI_MUUTMISMARGE_PEALKIRI);
        PREAMBULI_EES_LUBATUD_ELEMENDID.add(ElementTyyp.AKTI_MUUTMISMARGE);
        PREAMBULI_EES_LUBATUD_ELEMENDID.add(ElementTyyp.TAVATEKST);
    }

    /**
     * Stays null until the first type other than TYHI_RUUM; blank lines do not change it, so
     * context checks look past them.
     */
    private ElementTyyp viimaneLeitudMitteTyhiruumTyyp = null;
    private boolean preambulBlokiEes = true;
    /**
     * Once true it is never cleared, and preamble rows are no longer recognised.
     */
    private boolean preambuliMuutmismargeLeitud = false;
    /**
     * Cleared by the first structural or text type, including a VASTU_VOETUD_MARGE itself, so at
     * most one such mark can be found.
     */
    private boolean vastuVoetudMargeVeelVoimalik = true;

    /**
     * Holds the text of the current node for debug logging only; it stays null for div, pre, table
     * and br nodes, because misSeeOn resets it before the tag checks.
     */
    private String solmeTekst = "";

    /**
     * Every result of misSeeOn passes through here so that the state is updated before the type is
     * returned.
     */
    private ElementTyyp tagasta(ElementTyyp leitudTyyp) {
        if (preambulBlokiEes && ! PREAMBULI_EES_LUBATUD_ELEMENDID.contains(leitudTyyp)) {
            preambulBlokiEes = false;
        }

        // This must run before viimaneLeitudMitteTyhiruumTyyp is overwritten below, because it
        // compares the previous type with the new one.
        if (ElementTyyp.PREAMBULI_RIDA.equals(viimaneLeitudMitteTyhiruumTyyp) && ElementTyyp.MUUTMISMARGE.equals(leitudTyyp)) {
            preambuliMuutmismargeLeitud = true;
        }
        if (! ElementTyyp.TYHI_RUUM.equals(leitudTyyp)) {
            viimaneLeitudMitteTyhiruumTyyp = leitudTyyp;
        }

        if (
                ElementTyyp.VASTU_VOETUD_MARGE.equals(leitudTyyp) ||
                ElementTyyp.OSA.equals(leitudTyyp) ||
                ElementTyyp.JAGU.equals(leitudTyyp) ||
                ElementTyyp.JAOTIS.equals(leitudTyyp) ||
                ElementTyyp.ALLJAOTIS.equals(leitudTyyp) ||
                ElementTyyp.PEATYKK.equals(leitudTyyp) ||
                ElementTyyp.PARAGRAHV.equals(leitudTyyp) ||
                ElementTyyp.LOIGE.equals(leitudTyyp) ||
                ElementTyyp.ALAMPUNKT.equals(leitudTyyp) ||
                ElementTyyp.PUNKT.equals(leitudTyyp) ||
                ElementTyyp.HTML_TEKST.equals(leitudTyyp) ||
                ElementTyyp.TAVATEKST.equals(leitudTyyp) ||
                ElementTyyp.FAIL.equals(leitudTyyp) ||
                ElementTyyp.MUUTMISMARGE.equals(leitudTyyp) ||
                ElementTyyp.ALLKIRI.equals(leitudTyyp) ||
                ElementTyyp.NORMTEH_MARKUS_ALAKRIIPSUD.equals(leitudTyyp) ||
                ElementTyyp.NORMTEH_MARKUS.equals(leitudTyyp) ||
                ElementTyyp.LISA.equals(leitudTyyp)
           ) {
            vastuVoetudMargeVeelVoimalik = false;
        }

        log.debug("--------------------------------");
        log.debug(solmeTekst);
        log.debug("See on " + leitudTyyp);

        return leitudTyyp;
    }

    /**
     * The branch order sets precedence: a node that both Peatykk and Paragrahv would accept
     * becomes PEATYKK. HTML_TEKST is the fallback when no detector matches.
     */
    public ElementTyyp misSeeOn(Node solm, boolean viidetegaTavatekstLoigeOnLubatud) {
        solmeTekst = null;
        // A table becomes HTML_TEKST unless it is a proclamation mark or an act amendment mark, in
        // which case it falls through to the detector chain.
        if (solm.getNodeName().equalsIgnoreCase("div")) {
            return tagasta(ElementTyyp.HTML_TEKST);
        } else if (solm.getNodeName().equalsIgnoreCase("pre")) {
            return tagasta(ElementTyyp.HTML_TEKST);
        } else if (solm.getNodeName().equalsIgnoreCase("table") &&
                !ValjaKuulutatudMarge.kasSeeOnValjaKuulutatudMarge(solm) &&
                !AktiMuutmismarge.kasSeeOnAktiMuutmismarge(solm)) {
            // tabel, mis pole välja kuulutatud märge ega akti muutmismärge, jääb HTML tekstiks
            return tagasta(ElementTyyp.HTML_TEKST);
        } else if (solm.getNodeName().equalsIgnoreCase("br")) {
            return tagasta(ElementTyyp.TYHI_RUUM);
        }

        solmeTekst = KonverteerijaUtil.leiaSolmeTekst(solm);

        // Empty text with no img or table inside counts as whitespace, before any detector is
        // tried.
        if (kasSeeOnTyhiRida(solm)) {
            return tagasta(ElementTyyp.TYHI_RUUM);
        }

        if (NormtehMarkus.kasSeeOnNormtehMarkusAlakriipsud(solm)) {
            return tagasta(ElementTyyp.NORMTEH_MARKUS_ALAKRIIPSUD);
        }

        // A note body is accepted only directly after a note marker or another note, ignoring
        // blank lines; the plain-text form is accepted only after NORMTEH_MARKUS.
        if (
                (kasNormtehnilineMarkusOnVoimalik() && NormtehMarkus.kasSeeOnNormtehMarkus(solm)) ||
                (kasTavatekstNormtehnilineMarkusOnVoimalik() && NormtehMarkus.kasSeeOnTavatekstNormtehMarkus(solm))
           ) {
            return tagasta(ElementTyyp.NORMTEH_MARKUS);
        } else if (Peatykk.kasSeeOnPeatykk(solm)) {
            return tagasta(ElementTyyp.PEATYKK);
        } else if (Jagu.kasSeeOnJagu(solm)) {
            return tagasta(ElementTyyp.JAGU);
        } else if (Jaotis.kasSeeOnJaotis(solm)) {
            return tagasta(ElementTyyp.JAOTIS);
        } else if (AllJaotis.kasSeeOnAlljaotis(solm)) {
            return tagasta(ElementTyyp.ALLJAOTIS);
        } else if (Paragrahv.kasSeeOnParagrahv(solm)) {
            return tagasta(ElementTyyp.PARAGRAHV);
        } else if (Alampunkt.kasSeeOnAlampunkt(solm)) {
            return tagasta(ElementTyyp.ALAMPUNKT);
        } else if (Punkt.kasSeeOnPunkt(solm)) {
            return tagasta(ElementTyyp.PUNKT);
        } else if (Osa.kasSeeOnOsa(solm)) {
            return tagasta(ElementTyyp.OSA);
        } else if (Muutmismarge.kasSeeOnMuutmismarge(solm)) {
            return tagasta(ElementTyyp.MUUTMISMARGE);
        }
        if (
                vastuVoetudMargeVeelVoimalik &&
                VastuVoetudMarge.kasSeeOnVastuVoetudMarge(solm)
           ) {
            return tagasta(ElementTyyp.VASTU_VOETUD_MARGE);
        } else if (ValjaKuulutatudMarge.kasSeeOnValjaKuulutatudMarge(solm)) {
            return tagasta(ElementTyyp.VALJA_KUULUTATUD_MARGE);
        } else if (AktiMuutmismarge.kasSeeOnAktiMuutmismargePealkiri(solm)) {
            return tagasta(ElementTyyp.AKTI_MUUTMISMARGE_PEALKIRI);
        } else if (kasAktiMuutmismargeOnVoimalik(solm) && AktiMuutmismarge.kasSeeOnAktiMuutmismarge(solm)) {
            return tagasta(ElementTyyp.AKTI_MUUTMISMARGE);
        } else if (kasPreambuliRidaOnVoimalik(solm) && PreambuliRida.kasSeeOnPreambuliRida(solm)) {
            return tagasta(ElementTyyp.PREAMBULI_RIDA);
        } else if (
                Loige.kasSeeOnLoige(solm) ||
                (viidetegaTavatekstLoigeOnLubatud && Loige.kasSeeOnViidetegaTavatekstLoige(solm))
                    ) {
            // With viidetegaTavatekstLoigeOnLubatud the caller also lets plain text with
            // references count as LOIGE.
            return tagasta(ElementTyyp.LOIGE);
        } else if (Tavatekst.kasSeeOnTavatekst(solm)) {
            return tagasta(ElementTyyp.TAVATEKST);
        }
        return tagasta(ElementTyyp.HTML_TEKST);
    }

    /**
     * A preamble row either opens the block (still in the pre-preamble phase and preceded by an
     * empty line) or continues a previous preamble row with no empty line between; both are
     * blocked once a preamble change mark was seen.
     */
    private boolean kasPreambuliRidaOnVoimalik(Node solm) {
        if (
                !preambuliMuutmismargeLeitud &&
                (
                    (preambulBlokiEes && kasOnEelnevTyhiRida(solm)) ||
                    (
                        ElementTyyp.PREAMBULI_RIDA.equals(viimaneLeitudMitteTyhiruumTyyp) &&
                        ! kasOnEelnevTyhiRida(solm)
                    )
                )
           ) {
            return true;
        }
        return false;
    }

    /**
     * The OR-assignment lets callers set the flag but never clear it.
     */
    public void setElementSisaldabPreambuliMuutmismarge(boolean elementSisaldabPreambuliMuutmismarge) {
        this.preambuliMuutmismargeLeitud |= elementSisaldabPreambuliMuutmismarge;
    }

    private boolean kasAktiMuutmismargeOnVoimalik(Node solm) {
        if (
                ElementTyyp.AKTI_MUUTMISMARGE_PEALKIRI.equals(viimaneLeitudMitteTyhiruumTyyp)
                ||
                (
                    ElementTyyp.AKTI_MUUTMISMARGE.equals(viimaneLeitudMitteTyhiruumTyyp) &&
                    ! kasOnEelnevTyhiRida(solm)
                )
           ) {
            return true;
        }
        return false;
    }

    /**
     * Applies only to the normal note form, which may follow either a note marker or another note.
     */
    private boolean kasNormtehnilineMarkusOnVoimalik() {
        if (
                ElementTyyp.NORMTEH_MARKUS_ALAKRIIPSUD.equals(viimaneLeitudMitteTyhiruumTyyp)
                ||
                ElementTyyp.NORMTEH_MARKUS.equals(viimaneLeitudMitteTyhiruumTyyp)
           ) {
            return true;
        }
        return false;
    }

    private boolean kasTavatekstNormtehnilineMarkusOnVoimalik() {
        if (
                ElementTyyp.NORMTEH_MARKUS.equals(viimaneLeitudMitteTyhiruumTyyp)
           ) {
            return true;
        }
        return false;
    }

    /**
     * Uses no instance state: it returns true only when none of the listed detectors accepts the
     * node.
     */
    public static boolean kasSeeVoiksOllaPealkiri(Node solm) {
        if (
                Peatykk.kasSeeOnPeatykk(solm) ||
                Jagu.kasSeeOnJagu(solm) ||
                Jaotis.kasSeeOnJaotis(solm) ||
                AllJaotis.kasSeeOnAlljaotis(solm) ||
                Paragrahv.kasSeeOnParagrahv(solm) ||
                Loige.kasSeeOnLoige(solm) ||
                Alampunkt.kasSeeOnAlampunkt(solm) ||
                Punkt.kasSeeOnPunkt(solm) ||
                Osa.kasSeeOnOsa(solm) ||
                Muutmismarge.kasSeeOnMuutmismarge(solm) ||
                VastuVoetudMarge.kasSeeOnVastuVoetudMarge(solm) ||
                NormtehMarkus.kasSeeOnNormtehMarkusAlakriipsud(solm)
           ) {
            return false;
        }
        return true;
    }

    /**
     * Text alone is not enough: a node with empty text but an img or table inside is content, not
     * an empty line.
     */
    public static boolean kasSeeOnTyhiRida(Node solm) {
        if (! KonverteerijaUtil.leiaSolmeTekst(solm).isEmpty()) {
            return false;
        }
        Iterator<Node> iteraator = new EeljarjestuseIteraator(solm);
        Node alam;
        while (iteraator.hasNext()) {
            alam = iteraator.next();
            if (alam.getNodeName().equalsIgnoreCase("img") || alam.getNodeName().equalsIgnoreCase("table")) {
                return false;
            }
        }
        return true;
    }

    /**
     * Walks back over preceding text siblings while kasSeeOnTyhiRida finds them empty, and answers
     * whether the first element before them is an empty p. Any other element, such as br, and
     * reaching the first child both give false.
     */
    private boolean kasOnEelnevTyhiRida(Node solm) {
        while (true) {
            if (solm.getPreviousSibling() == null) {
                return false;
            }
            Node eelnevSolm = solm.getPreviousSibling();
            if (eelnevSolm.getNodeName().equalsIgnoreCase("#text")) {
                if (!kasSeeOnTyhiRida(eelnevSolm)) {
                    return false;
                }
                solm = eelnevSolm;
                continue;
            }
            if (eelnevSolm.getNodeName().equalsIgnoreCase("p")){
                return kasSeeOnTyhiRida(eelnevSolm);
            }
            return false;
        }
    }

}
