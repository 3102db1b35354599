/*
 * Recognises numbered subsection headings such as "2. alljaotis". When it is built, the finder may
 * also consume the iterator to take the heading.
 */
package ee.cyrilia.konverteerija.sisu.elemendid;

import java.util.Iterator;

import org.w3c.dom.Node;

public class AllJaotis extends NrPrimPealkiriElement {
    private static final String RX_ALLJAOTIS_S = "(\\d+)(__PRIM_ALGUS__\\s*\\d+\\s*__PRIM_LOPP__)?\\.\\s*alljaotis";
    public static final NummerdavElemendiOtsija OTSIJA = new NummerdavElemendiOtsija(RX_ALLJAOTIS_S,
            NummerdavElemendiOtsija.VALIKUD.PEALKIRI_JARGMISELT_REALT_KUI_TYHI);

    public AllJaotis(Node solm, Iterator<Node> iteraator) {
        super("", ". alljaotis");
        npp = OTSIJA.otsiNrPrimPealkiri(solm, iteraator);
        if (npp == null) {
            throw new RuntimeException("Ei saanud alljaotis luua");
        }
    }

    /**
     * Passes null instead of an iterator, unlike the constructor.
     */
    public static boolean kasSeeOnAlljaotis(Node solm) {
        if (OTSIJA.otsiNrPrimPealkiri(solm, null) != null) {
            return true;
        }
        return false;
    }
}
