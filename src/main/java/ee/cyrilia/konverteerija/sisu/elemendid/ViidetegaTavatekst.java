/*
 * Splits a DOM node into an ordered list of Tavatekst and Viide objects by cutting the tree at
 * each link, and checks whether a node holds only text, formatting and links. The constructor
 * changes the node it is given: each link is removed and the content before it is cut off, so
 * afterwards the node holds only the text after the last link. The whitespace kept on each text
 * piece depends on whether a link comes before it and whether it starts with a comma.
 */
package ee.cyrilia.konverteerija.sisu.elemendid;

import ee.cyrilia.konverteerija.sisu.DomPuuUtil;
import ee.cyrilia.konverteerija.sisu.JuuraktUtil;
import ee.cyrilia.konverteerija.sisu.KonverteerijaUtil;
import ee.cyrilia.util.EeljarjestuseIteraator;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Node;

/**
 * Tavateksti t\u00fcp, mis koosneb mitmetest elementidest: tavateksti osadest ning viidetest ja nendevahelisest tekstist.
 *
 * Koosneb elementidest: <code>Tavatekst</code> ja <code>Viide</code>.
 */
public class ViidetegaTavatekst {

    /**
     * One link's display text and converted href; uri stays null when the node has no href
     * attribute.
     */
    public static class Viide {

        private String kuvatavTekst;
        private String uri;

        public Viide(Node solm, String hrefTeeAktKataloogi) {
            kuvatavTekst = KonverteerijaUtil.leiaSolmeTekst(solm);
            Node hrefAtribuut = solm.getAttributes().getNamedItem("href");
            if (hrefAtribuut != null)
                uri = JuuraktUtil.konverteeriHref(hrefAtribuut.getNodeValue(), hrefTeeAktKataloogi);
        }

        public String getKuvatavTekst() {
            return kuvatavTekst;
        }

        public String getUri() {
            return uri;
        }

        /**
         * Kontrollib, kas antud s\u00f5lm on viide.
         *
         * @param solm solm
         * @return true - kui on viide
         */
        public static boolean kasSeeOnViide(Node solm) {
            // Only an "a" element, in any letter case, that carries an href counts as a link.
            if (solm.getNodeName().equalsIgnoreCase("a") && solm.getAttributes() != null &&
                    solm.getAttributes().getNamedItem("href") != null)
                return true;
            else
                return false;
        }
    }

    /**
     * Text pieces and links interleaved in document order, so a caller can rebuild the sentence by
     * walking the list.
     */
    private List<Object> sisu = new LinkedList<>();

    public ViidetegaTavatekst(Node solm, String hrefTeeAktKataloogi) {
        // eemaldame algusest ja l\u00f5pust reavahetused
        DomPuuUtil.eemaldaEelnevadJaJargnevadReavahetused(solm);

        // kas j\u00e4rgmine viide on esimene
        boolean onEsimene = true;

        Iterator<Node> iteraator = new EeljarjestuseIteraator(solm);
        while (iteraator.hasNext()) {
            Node alam = iteraator.next();
            if (Viide.kasSeeOnViide(alam)) {
                Viide viide = new Viide(alam, hrefTeeAktKataloogi);

                // lisame viite ette t\u00fchja tekstis\u00f5lme l\u00f5ikamiskohaks
                Node loikamiseSolm = DomPuuUtil.lisaTekstEnne("", alam);
                iteraator.remove(); //jooksvast DOM puust
                // The returned node is treated as the content before the cut; the rest stays under
                // solm and is read again after the loop.
                Node eelnevOsa = DomPuuUtil.loikaKaheks(solm, loikamiseSolm);
                String solmeTekst = KonverteerijaUtil.leiaSolmeTekst(eelnevOsa);

                if (eelnevOsa != null && !solmeTekst.isEmpty()) {
                    Tavatekst.TYHIKU_SAILITMISE_VALIK valik;
                    // A piece between two links keeps whitespace at both ends, unless it starts
                    // with a comma. The piece before the first link, or a piece starting with a
                    // comma, keeps only its trailing whitespace.
                    if (!onEsimene && !KonverteerijaUtil.leiaSolmeTekst(eelnevOsa).startsWith(","))
                        valik = Tavatekst.TYHIKU_SAILITMISE_VALIK.ESIMENE_JA_VIIMANE;
                    else
                        valik = Tavatekst.TYHIKU_SAILITMISE_VALIK.VIIMANE;
                    sisu.add(new Tavatekst(eelnevOsa, false, false, valik));
                }

                sisu.add(viide);

                // Cutting changed the tree, so iteration restarts from solm. Links already handled
                // were removed, so none of them is visited twice.
                if (eelnevOsa != null)
                    iteraator = new EeljarjestuseIteraator(solm);

                onEsimene = false;
            }
        }

        String solmeTekst = KonverteerijaUtil.leiaSolmeTekst(solm);
        if (!solmeTekst.isEmpty()) {
            // lisame j\u00e4relej\u00e4\u00e4nud tavateksti
            Tavatekst.TYHIKU_SAILITMISE_VALIK valik;
            // Text after at least one link keeps its leading whitespace unless it begins with a
            // comma. When there were no links at all, null is passed.
            if (!onEsimene && !solmeTekst.startsWith(","))
                valik = Tavatekst.TYHIKU_SAILITMISE_VALIK.ESIMENE;
            else
                valik = null;
            if (solm != null)
                sisu.add(new Tavatekst(solm, false, false, valik));
        }
    }

    public List<Object> getElemendid() {
        return sisu;
    }

    /**
     * Kontrollib, kas koosneb ainult tavatekstist, selle vormindamisest ja viidetest. Alamelemendina ei tohi
     * olla teisi elemendeid.
     *
     * @param solm solm
     * @return true - kui on viidetega tavatekst
     */
    public static boolean kasSeeOnViidetegaTavatekst(Node solm) {
        // Formatting elements are checked recursively. Links, text, br, sub and sup nodes are
        // accepted. Any other node name returns false at once, and a node with nothing to visit
        // gives true.
        Iterator<Node> iteraator = new EeljarjestuseIteraator(solm, false);
        while (iteraator.hasNext()) {
            Node alam = iteraator.next();
            String alamNimi = alam.getNodeName().toLowerCase();
            if (alamNimi.equals("b") || alamNimi.equals("strong") || alamNimi.equals("i") || alamNimi.equals("em") ||
                    alamNimi.equals("u") || alamNimi.equals("font") || alamNimi.equals("span")) {
                // kontrollime alamelemendeid
                if (!kasSeeOnViidetegaTavatekst(alam))
                    return false;
            } else if (alamNimi.equals("a") || alamNimi.equals("#text") || alamNimi.equals("br") || alamNimi.equals("sub") || alamNimi.equals("sup")) {
                // lubatav sisu
            } else
                return false;
        }

        return true;
    }
}
