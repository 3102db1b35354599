/*
 * Builds a numbered paragraph whose number appears in parentheses, like "(2)", or as a range
 * "(1)-(3)". When neither pattern is found, the node is kept as an unnumbered paragraph.
 */
package ee.cyrilia.konverteerija.sisu.elemendid;

import ee.cyrilia.konverteerija.sisu.KonverteerijaUtil;
import ee.cyrilia.konverteerija.sisu.elemendid.lisa.LisaInfo;

import java.util.Map;

import org.w3c.dom.Node;

public class Loige extends NrPrimSisuElement {
  private static final String RX_LOIGE_S =
    "\\((\\d+)(__PRIM_ALGUS__\\s*\\d+\\s*__PRIM_LOPP__)?\\)";
  public static final NummerdavElemendiOtsija OTSIJA =
      new NummerdavElemendiOtsija(RX_LOIGE_S);

  /**
   * For "(1)-(3)", group 1 captures "1)-(3", the whole range between the outer parentheses.
   */
  private static final String RX_LOIKED_S =
      "\\((\\d+\\)-\\(\\d+)(__PRIM_ALGUS__\\s*\\d+\\s*__PRIM_LOPP__)?\\)";
    public static final NummerdavElemendiOtsija MITU_OTSIJA =
        new NummerdavElemendiOtsija(RX_LOIKED_S);


  public Loige(Node solm, Map<Integer, LisaInfo> viidatavadLisandid, String hrefTeeAktKataloogi) {
    super("(", ")", viidatavadLisandid, hrefTeeAktKataloogi);
    this.nps = OTSIJA.otsiNrPrimSisu(solm);
    if (this.nps == null) {
      this.nps = MITU_OTSIJA.otsiNrPrimSisu(solm);
    }
    // Neither pattern matched, so the paragraph gets a null number and the whole node as content.
    if (this.nps == null) {
      this.nps = new NrPrimSisu(null, solm);
    }
  }

  public static boolean kasSeeOnViidetegaTavatekstLoige(Node solm) {
    // Works on a copy so that taking out the first change mark does not alter the caller's node;
    // the result is true when nothing else remains or the rest is plain text with references.
    solm = solm.cloneNode(true);
    Muutmismarge.annaEsimeneJaEemaldaSolmest(solm);
    if (!KonverteerijaUtil.leiaSolmeTekst(solm).isEmpty()
        && !ViidetegaTavatekst.kasSeeOnViidetegaTavatekst(solm)) {
      return false;
    }

    return true;
  }

  public static boolean kasSeeOnLoige(Node solm) {
    if (OTSIJA.otsiNrPrimSisu(solm) == null && MITU_OTSIJA.otsiNrPrimSisu(solm) == null) {
      return false;
    }
    return true;
  }

}
