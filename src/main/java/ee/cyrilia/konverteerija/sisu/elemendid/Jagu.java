/*
 * Recognises a heading such as "3. jagu" or "3__PRIM_ALGUS__1__PRIM_LOPP__. jagu" and builds the
 * element from it; the trailing dot is optional.
 */
package ee.cyrilia.konverteerija.sisu.elemendid;

import java.util.Iterator;

import org.w3c.dom.Node;

public class Jagu extends NrPrimPealkiriElement {
  private final static String RX_JAGU_S = "(\\d+)(__PRIM_ALGUS__\\s*\\d+\\s*__PRIM_LOPP__)?\\.\\s*jagu\\.?";
  public static final NummerdavElemendiOtsija OTSIJA =
      new NummerdavElemendiOtsija(RX_JAGU_S, NummerdavElemendiOtsija.VALIKUD.PEALKIRI_JARGMISELT_REALT_KUI_TYHI);

  public Jagu(Node solm, Iterator<Node> iteraator ) {
    super("", ". jagu");
    this.npp = OTSIJA.otsiNrPrimPealkiri(solm, iteraator);
    if (npp == null) {
      throw new RuntimeException("Ei saanud jagu luua");
    }
  }

  /**
   * Uses the same pattern as the constructor but passes null where the constructor passes its
   * iterator.
   */
  public static boolean kasSeeOnJagu(Node solm) {
    if (OTSIJA.otsiNrPrimPealkiri(solm, null) != null) {
      return true;
    }
    return false;
  }

}
