/*
 * Recognises a heading such as "2. jaotis" and builds the element from it, throwing when the
 * search returns null.
 */
package ee.cyrilia.konverteerija.sisu.elemendid;

import java.util.Iterator;

import org.w3c.dom.Node;

public class Jaotis extends NrPrimPealkiriElement {
  /**
   * Unlike the "jagu" pattern, at most one whitespace character may stand between the dot and the
   * word, so "2.  jaotis" with two spaces does not match.
   */
  private final static String RX_JAOTIS_S = "(\\d+)(__PRIM_ALGUS__"
      + "\\s*\\d+\\s*__PRIM_LOPP__)?\\.\\s?jaotis\\.?";
  public static final NummerdavElemendiOtsija OTSIJA = new NummerdavElemendiOtsija(RX_JAOTIS_S,
          NummerdavElemendiOtsija.VALIKUD.PEALKIRI_JARGMISELT_REALT_KUI_TYHI);

  public Jaotis(Node solm, Iterator<Node> iteraator ) {
    super("", ". jaotis");
    this.npp = OTSIJA.otsiNrPrimPealkiri(solm, iteraator);
    if (npp == null) {
      throw new RuntimeException("Ei saanud jaotis luua");
    }
  }

  public static boolean kasSeeOnJaotis(Node solm) {
    if (OTSIJA.otsiNrPrimPealkiri(solm, null) != null) {
      return true;
    }
    return false;
  }

}
