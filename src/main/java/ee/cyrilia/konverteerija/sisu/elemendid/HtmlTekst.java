package ee.cyrilia.konverteerija.sisu.elemendid;

import ee.cyrilia.konverteerija.sisu.DomPuuUtil;
import ee.cyrilia.konverteerija.sisu.JuuraktUtil;
import ee.cyrilia.konverteerija.sisu.KonverteerijaUtil;
import ee.cyrilia.konverteerija.sisu.elemendid.lisa.LisaInfo;
import ee.cyrilia.util.EeljarjestuseIteraator;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.w3c.dom.Attr;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Splits an HTML fragment into an ordered list of elements: HtmlKonteiner pieces of markup and,
 * for referenced images, Pilt objects at the image's place in the text.
 */
public class HtmlTekst {
  private static final Logger log = Logger.getLogger(HtmlTekst.class);

  private static final String PILT_MARKEERIJA = "__PILT_MARKEERIJA__";

  private static final String RX_ATTACHMENT_ID_S = "get-attachment\\.jsp\\?id=(\\d+)";
  private static final Pattern RX_ATTACHMENT_ID =
      KonverteerijaUtil.leiaAvaldis(RX_ATTACHMENT_ID_S);

  private List<HtmlTekstElement> sisu = new LinkedList<>();

  /** Loo HTML tekstfragment. Laseb html teksti parsida DOM dokumendiks.
   *
   * @param html
   * @param viidatavadLisandid viidatava lisamaterjali andmed (informatsioon pildi kohta)
   * @param hrefTeeAktKataloogi näitab, kuhu kataloogi aktist on muudatusega seotud failid pandud
   */
  public HtmlTekst(String html, Map<Integer, LisaInfo> viidatavadLisandid,
      String hrefTeeAktKataloogi) {
    // With null html, sisu stays empty and getElemendid returns an empty list.
    if (html == null) {
      return;
    }
    Node keha;
    try {
      keha = KonverteerijaUtil.getHtmlKeha(html);
    } catch (SAXException e) {
      throw new RuntimeException(
          new StringBuilder("Ei saanud html tekst parsida: ").append(html).toString());
    } catch (IOException e) {
      throw new RuntimeException(
          new StringBuilder("Ei saanud html tekst parsida: ").append(html).toString());
    }
    // Links are rewritten before taidaSisu clones anything, so href changes reach both the kept
    // markup and the clone.
    tootleLingid(keha, hrefTeeAktKataloogi);
    taidaSisu(keha, false, viidatavadLisandid);
  }

  /** Loo HTML tekstfragment. Töötab olemasoleva DOM'iga, seda ei hakka parsima.
   *
   * @param solm
   * @param solmega kas sõlme ennast arvestada koos sisuga
   * @param viidatavadLisandid viidatava lisamaterjali andmed (informatsioon pildi kohta)
   * @param hrefTeeAktKataloogi näitab, kuhu kataloogi aktist on muudatusega seotud failid pandud
   */
  public HtmlTekst(Node solm, boolean solmega, Map<Integer, LisaInfo> viidatavadLisandid,
      String hrefTeeAktKataloogi) {
    // tootleLingid changes href values in the given DOM in place, so the caller's node is
    // modified.
    tootleLingid(solm, hrefTeeAktKataloogi);
    taidaSisu(solm, solmega, viidatavadLisandid);
  }

  /** Täidame klassi muutuja *sisu*.
   */
  private void taidaSisu(Node solm, boolean solmega, Map<Integer, LisaInfo> viidatavadLisandid) {
    // viidatavate lisandite puudumisel läheb sõlm sisusse muutmata kujul
    if (viidatavadLisandid == null) {
      sisu.add(new HtmlKonteiner(solm, solmega));
      return;
    }
    // The clone keeps image replacement and tag removal out of the caller's tree; the null-map
    // branch above keeps the original node.
    solm = solm.cloneNode(true);

    // kogu ja tee pildid allpool toodud teksti jaoks
    List<Pilt> pildid = new LinkedList<>();

    // muudatused solme puus
    // algul muudame pildid tekstikonstantideks, pärast loome tegelikud pildiobjektid
    Iterator<Node> iteraator = new EeljarjestuseIteraator(solm);
    while (iteraator.hasNext()) {
      Node alam = iteraator.next();
      if (alam.getNodeName().equalsIgnoreCase("img")) {
        Integer id = HtmlTekst.leiaLisandId(alam, "src");
        if (id == null) {
          log.warn("Hoiatus: Ei leitud pildi lisand id: "
              + KonverteerijaUtil.leiaSolmeMarkup(alam, true));
          continue;
        }

        // An image whose id is not in the map stays in the markup as an ordinary img tag.
        if (!viidatavadLisandid.containsKey(id)) {
          log.info("Hoiatus: Pilt id'ga ei ole viidatav!");
          continue;
        }

        LisaInfo lisaInfo = viidatavadLisandid.get(id);
        pildid.add(new Pilt(alam, lisaInfo));

        // img sõlm asendatakse markeerijaga, et pildid jääksid teksti sees oma kohale
        if (alam.getParentNode() != null) {
          DomPuuUtil.lisaTekstEnne(PILT_MARKEERIJA, alam);
          iteraator.remove();
        }
      } else if (alam.getNodeName().equalsIgnoreCase("a")) {
        // kustutame ainult tühjad <a> elemendid, nagu näiteks '<a name="XYZ"></a>'
        if (!alam.hasChildNodes()) {
          iteraator.remove();
        }
      } else if (alam.getNodeName().equalsIgnoreCase("strong")
          || alam.getNodeName().equalsIgnoreCase("b")
          || alam.getNodeName().equalsIgnoreCase("i")
          || alam.getNodeName().equalsIgnoreCase("u")) {
        // An empty wrapper goes, unless it holds an image that is still to be visited.
        if (StringUtils.isEmpty(alam.getTextContent())
            && !KonverteerijaUtil.leiaSolmeMarkup(alam, false).contains("<img")) {
          iteraator.remove();
        }
      } else if (alam.getNodeName().equalsIgnoreCase("table")) {
        NamedNodeMap atribuudid = alam.getAttributes();
        Node piir = atribuudid.getNamedItem("border");
        // Only tables with a border other than "0" are changed: layout attributes go and class
        // becomes "data"; other tables are left as they are.
        if (piir != null && !piir.getNodeValue().equals("0")) {
          // Kustutame atribuudid
          eemaldaAtribuutKuiOlemas(atribuudid, "width");
          eemaldaAtribuutKuiOlemas(atribuudid, "border");
          eemaldaAtribuutKuiOlemas(atribuudid, "cellpadding");
          eemaldaAtribuutKuiOlemas(atribuudid, "cellspacing");
          eemaldaAtribuutKuiOlemas(atribuudid, "frame");
          eemaldaAtribuutKuiOlemas(atribuudid, "class");

          Attr klass = alam.getOwnerDocument().createAttribute("class");
          klass.setNodeValue("data");
          atribuudid.setNamedItem(klass);
        }
      }
    }

    // Nüüd oleme:
    // 1) kustutanud viidatavate piltide *img* sõlmed;
    // 2) asendanud need pildimarkeerijaga.
    String htmlSisu = KonverteerijaUtil.leiaSolmeMarkup(solm, solmega);

    // jaga sisu ja pildid
    Iterator<Pilt> pildiIteraator = pildid.iterator();
    int indeks;
    // Example: "A__PILT_MARKEERIJA__B" gives HtmlKonteiner("A"), then a Pilt, and "B" is added
    // after the loop.
    while (!StringUtils.isBlank(htmlSisu) && (htmlSisu.contains(PILT_MARKEERIJA))) {
      indeks = htmlSisu.indexOf(PILT_MARKEERIJA);
      // A marker at the very start adds no empty container before the image.
      if (indeks > 0) {
        sisu.add(new HtmlKonteiner(htmlSisu.substring(0, indeks)));
      }

      sisu.add(pildiIteraator.next());

      htmlSisu = htmlSisu.substring(indeks + PILT_MARKEERIJA.length());
    }

    // The remaining text is always added, even when it is empty or blank.
    sisu.add(new HtmlKonteiner(htmlSisu));
  }


  /** Teisendab <a> elementide href väärtused.
   */
  private void tootleLingid(Node solm, String teeAktKataloogi) {
    EeljarjestuseIteraator it = new EeljarjestuseIteraator(solm);

    while (it.hasNext()) {
      Node alam = it.next();

      if (alam.getNodeName().equalsIgnoreCase("a")) {
        Node hrefAtribuut = alam.getAttributes().getNamedItem("href");
        if (hrefAtribuut != null) {
          String vanaHref = hrefAtribuut.getNodeValue();
          String uusHref = JuuraktUtil.konverteeriHref(vanaHref, teeAktKataloogi);
          hrefAtribuut.setNodeValue(uusHref);
        }
      }
    }
  }

  /** Leiab img solmelt lisandi id vastava atribuudi väärtusest, kujul:
   * get-attachment.jsp?id=XYZ.
   */
  public static Integer leiaLisandId(Node pildiSolm, String atribuudiNimi) {
    String idVaartus = KonverteerijaUtil.leiaAtribuudiVaartus(pildiSolm, atribuudiNimi);
    // For src "get-attachment.jsp?id=123" this yields "123" and the result is 123.
    String idTekstina = KonverteerijaUtil.leiaEsimeneGrupp(RX_ATTACHMENT_ID, idVaartus);

    // An id with more digits than fits in an int makes Integer.valueOf throw
    // NumberFormatException.
    return (idTekstina != null && StringUtils.isNumeric(idTekstina)) ? Integer.valueOf(idTekstina) : null;
  }

  /** Kui NamedNodeMap'is on atribuut olemas, siis kustutame
   *
   * @param atribuudid
   * @param nimi
   */
  private void eemaldaAtribuutKuiOlemas(NamedNodeMap atribuudid, String nimi) {
    if (atribuudid.getNamedItem(nimi) != null) {
      atribuudid.removeNamedItem(nimi);
    }
  }

  /**
   * Returns the internal list itself, so changes made by the caller alter this object.
   */
  public List<HtmlTekstElement> getElemendid() {
    return this.sisu;
  }

  /** Markerliides HTML teksti elementidele.
   */
  public static interface HtmlTekstElement {
  }

}
