/*
 * Recognises numbered subpoints such as "3)" and builds them through the shared
 * NummerdavElemendiOtsija. eraldaAlampunktid splits a node at line breaks that are followed by a
 * new subpoint number.
 */
package ee.cyrilia.konverteerija.sisu.elemendid;

import ee.cyrilia.konverteerija.sisu.DomPuuUtil;
import ee.cyrilia.konverteerija.sisu.KonverteerijaUtil;
import ee.cyrilia.konverteerija.sisu.elemendid.lisa.LisaInfo;
import ee.cyrilia.util.EeljarjestuseIteraator;

import java.util.Iterator;
import java.util.Map;
import java.util.regex.Pattern;

import org.w3c.dom.Node;

public class Alampunkt extends NrPrimSisuElement {
    /**
     * Matches a number, an optional prim block and a closing parenthesis, for example "3)" or "3
     * __PRIM_ALGUS__ 1 __PRIM_LOPP__)".
     */
    private static final String RX_ALAMPUNKT_S = "(\\d+)\\s*(__PRIM_ALGUS__\\s*\\d+\\s*__PRIM_LOPP__)?\\s*\\)";
    public static final NummerdavElemendiOtsija OTSIJA = new NummerdavElemendiOtsija(RX_ALAMPUNKT_S);

    private static final String REAVAHETUSE_MARKEERIJA = "__REAVAHETUS__";
    private static final String RX_ALAMPUNKT_HTMLIS_S = REAVAHETUSE_MARKEERIJA + "\\s*\\d+\\s*\\)\\s+";
    public static final Pattern RX_ALAMPUNKT_HTMLIS = KonverteerijaUtil.leiaAvaldis(RX_ALAMPUNKT_HTMLIS_S);

    public Alampunkt(Node solm, Map<Integer, LisaInfo> viidatavadLisandid, String hrefTeeAktKataloogi) {
        super("", ")", viidatavadLisandid, hrefTeeAktKataloogi);
        nps = OTSIJA.otsiNrPrimSisu(solm);
        if (nps == null) {
            throw new RuntimeException("Ei saanud alampunkti luua");
        }
    }

    public static boolean kasSeeOnAlampunkt(Node solm) {
        if (OTSIJA.otsiNrPrimSisu(solm) != null) {
            return true;
        }
        return false;
    }

    /**
     * Stops at the first table, tbody, tr or td in pre-order, so breaks after a table are never
     * split. For each br a temporary marker is added and removed, and the node text is tested.
     * Given "a<br>2) b", the text "a__REAVAHETUS__2) b" matches, so the br is dropped and the node
     * is split there.
     */
    public static void eraldaAlampunktid(Node solm) {
        for (Iterator<Node> iteraator = new EeljarjestuseIteraator(solm, false); iteraator.hasNext(); ) {
            Node alam = iteraator.next();
            String alamaNimi = alam.getNodeName().toLowerCase();
            if (alamaNimi.equals("table") || alamaNimi.equals("tbody") || alamaNimi.equals("tr") || alamaNimi.equals("td")) {
                return;
            } else if (alamaNimi.equals("br")) {
                Node markeerija = DomPuuUtil.lisaTekstEnne(REAVAHETUSE_MARKEERIJA, alam);
                String solmeTekst = KonverteerijaUtil.leiaSolmeTekst(solm);
                markeerija.getParentNode().removeChild(markeerija);
                // The marker pattern needs whitespace after ")" and allows no prim block, so "2)b"
                // does not cause a split.
                if (RX_ALAMPUNKT_HTMLIS.matcher(solmeTekst).find()) {
                    Node loikaSelleAlamaTaga = DomPuuUtil.lisaTekstEnne("", alam);
                    alam.getParentNode().removeChild(alam);
                    DomPuuUtil.loikaKaheks(solm, loikaSelleAlamaTaga);
                    iteraator = new EeljarjestuseIteraator(solm, false);
                }
            }
        }
    }

}
