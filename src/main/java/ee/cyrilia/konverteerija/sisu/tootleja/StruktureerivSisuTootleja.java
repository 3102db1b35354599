/*
 * Builds the structured output act from the body of an HTML act. The body's DOM is first rewritten
 * in place, and then each node is classified by an ElemendiTuvastaja and added to ValjundAkt
 * through the matching method. Rewriting makes four full passes over the body's direct children,
 * then wraps loose text runs in p elements, so the classifier only sees the rewritten tree.
 * ValjundAkt's current position decides whether a type may be added, and it also feeds the
 * classifier for every node, so the order of earlier additions shapes how later nodes are read.
 */
package ee.cyrilia.konverteerija.sisu.tootleja;

import ee.cyrilia.konverteerija.sisu.KonverteerijaUtil;
import ee.cyrilia.konverteerija.sisu.SisuIteraator;
import ee.cyrilia.konverteerija.sisu.ValjundAkt;
import ee.cyrilia.konverteerija.sisu.elemendid.AktiMuutmismarge;
import ee.cyrilia.konverteerija.sisu.elemendid.Alampunkt;
import ee.cyrilia.konverteerija.sisu.elemendid.AllJaotis;
import ee.cyrilia.konverteerija.sisu.elemendid.Allkiri;
import ee.cyrilia.konverteerija.sisu.elemendid.ElemendiTuvastaja;
import ee.cyrilia.konverteerija.sisu.elemendid.ElementTyyp;
import ee.cyrilia.konverteerija.sisu.elemendid.HtmlTekst;
import ee.cyrilia.konverteerija.sisu.elemendid.Jagu;
import ee.cyrilia.konverteerija.sisu.elemendid.Jaotis;
import ee.cyrilia.konverteerija.sisu.elemendid.Loige;
import ee.cyrilia.konverteerija.sisu.elemendid.Muutmismarge;
import ee.cyrilia.konverteerija.sisu.elemendid.NormtehMarkus;
import ee.cyrilia.konverteerija.sisu.elemendid.Osa;
import ee.cyrilia.konverteerija.sisu.elemendid.Paragrahv;
import ee.cyrilia.konverteerija.sisu.elemendid.Peatykk;
import ee.cyrilia.konverteerija.sisu.elemendid.PreambuliRida;
import ee.cyrilia.konverteerija.sisu.elemendid.Punkt;
import ee.cyrilia.konverteerija.sisu.elemendid.Tavatekst;
import ee.cyrilia.konverteerija.sisu.elemendid.ValjaKuulutatudMarge;
import ee.cyrilia.konverteerija.sisu.elemendid.VastuVoetudMarge;

import java.util.Iterator;

import org.apache.log4j.Logger;
import org.w3c.dom.Node;

/**
 * Käivitab akti ehitamise ja muul viisil sisu töötluse.
 */
public class StruktureerivSisuTootleja extends HtmlSisuTootleja {
    private static final Logger log = Logger.getLogger(StruktureerivSisuTootleja.class);
    
    /** {@inheritDoc} */
    @Override
    protected void tootle(ValjundAkt valjundAkt, Node keha) {
        // Made anew on each call, so the preamble flag set in the PREAMBULI_RIDA case only carries
        // between nodes of this one body.
        ElemendiTuvastaja elemendiTuvastaja = new ElemendiTuvastaja();
        
        //eelnev parsimine
        
        //normaliseerimine
        for (Node solm = keha.getFirstChild(); solm != null; solm = solm.getNextSibling()) {
            // Each rewriting step is a separate full pass over the body's top-level children: one
            // step finishes on every child before the next step starts, and the steps run in the
            // order shown.
            Paragrahv.eraldaPealkirja(solm);
        }
        
        for (Node solm = keha.getFirstChild(); solm != null; solm = solm.getNextSibling()) {
            Alampunkt.eraldaAlampunktid(solm);
        }
        
        for (Node solm = keha.getFirstChild(); solm != null; solm = solm.getNextSibling()) {
            AktiMuutmismarge.eraldaAktiMuutmismarked(solm);
        }
        
        for (Node solm = keha.getFirstChild(); solm != null; solm = solm.getNextSibling()) {
            NormtehMarkus.eraldaAlakriipsud(solm);
        }
        
        //lahtised tekstisõlmed koos järgnevate sõlmedega p-elemendi sisse
        for (Node solm = keha.getFirstChild(); solm != null; solm = solm.getNextSibling()) {
            // Only a text node with non-empty text is wrapped. The new p is inserted before it and
            // the text node is then moved into the p, so the p takes the text node's place among
            // its siblings.
            if (solm.getNodeName().equalsIgnoreCase("#text") && !KonverteerijaUtil.leiaSolmeTekst(solm).isEmpty()){
                Node rida = solm.getOwnerDocument().createElement("p");
                solm.getParentNode().insertBefore(rida, solm);
                rida.appendChild(solm);
                // Pulls following siblings into the p until the next sibling is p, div, span, img,
                // table or pre, or there are no more siblings. For example, the children "abc",
                // <b>x</b>, <p>y</p> become <p>abc<b>x</b></p>, <p>y</p>.
                while (rida.getNextSibling() != null) {
                    String nimi = rida.getNextSibling().getNodeName().toLowerCase();
                    if (   nimi.equals("p")
                        || nimi.equals("div")
                        || nimi.equals("span")
                        || nimi.equals("img")
                        || nimi.equals("table")
                        || nimi.equals("pre")){
                        break;
                    }
                    // appendChild moves the sibling out of the body, so getNextSibling on rida
                    // returns the next candidate on each pass.
                    rida.appendChild(rida.getNextSibling());
                }
                // The text node now sits inside rida, so its getNextSibling would walk the nodes
                // moved into the p. Continuing from rida resumes the scan at the block element
                // that stopped the wrapping.
                solm = rida;
            }
        }
        
        Iterator<Node> it = new SisuIteraator(keha.getFirstChild());
        while (it.hasNext()) {
            Node solm = it.next();

            // Worked out again for every node from ValjundAkt's current state, because each
            // addition below can move that state.
            boolean viidetegaTavatekstLoigeOnLubatud = valjundAkt.kasHetkelParagrahvis() || valjundAkt.kasHetkelLoikes();
            ElementTyyp elementTyyp = elemendiTuvastaja.misSeeOn(solm, viidetegaTavatekstLoigeOnLubatud);
            
            // These three types add nothing. They also skip the stack log at the end of the else
            // branch.
            if (elementTyyp == ElementTyyp.TYHI_RUUM){
                //ignoreerime
            } else if (elementTyyp == ElementTyyp.NORMTEH_MARKUS_ALAKRIIPSUD) {
                //ignoreerime
            } else if (elementTyyp == ElementTyyp.AKTI_MUUTMISMARGE_PEALKIRI) {
                //ignoreerime
                log.debug("Jätan muutmismärge pealkirja vahele.");
            
            } else {
                
              //kontrollime kas element leidis vanema
                if (!valjundAkt.kasHetkelSaabLisada(elementTyyp)) {
                    // Fallback: a type with no accepting place in the current structure is retried
                    // as HTML_TEKST.
                    log.debug("Ei leia toetav koht element tüübi " + elementTyyp + " jaoks");
                    valjundAkt.loggiPinuSeis();
                    log.debug("Proovin sisutekstina lisada.");
                    elementTyyp = ElementTyyp.HTML_TEKST;
                    if (!valjundAkt.kasHetkelSaabLisada(elementTyyp)) {
                        log.debug("Isegi sisutekstina ei saa lisada");
                        valjundAkt.loggiPinuSeis();
                        log.debug("Jätan vahele.");
                        // The node is dropped. continue also skips the stack log below.
                        continue;
                    }

                }
                
                // Stays null for the cases that never set it. Cases that set it pass it on even
                // when it is null.
                Muutmismarge reaMuutmismarge = null;
                // There is no default branch, so a type without a case adds nothing here but still
                // reaches the stack log.
                switch (elementTyyp) {
                
                  //dokumendielemendid
                    
                  case VASTU_VOETUD_MARGE:
                      log.debug("Lisan vastu võetud märget");
                      valjundAkt.paneVastuVoetudMarge(new VastuVoetudMarge(solm));
                      break;
                      
                  case VALJA_KUULUTATUD_MARGE:
                      log.debug("Lisan välja kuulutatud märget");
                      valjundAkt.paneValjaKuulutatudMarge(new ValjaKuulutatudMarge(solm));
                      break;
                      
                  case AKTI_MUUTMISMARGE:
                      log.debug("Lisan akti muutmismärget");
                      valjundAkt.lisaAktiMuutmismarge(new AktiMuutmismarge(solm));
                      break;
                    
                  case PREAMBULI_RIDA:
                      log.debug("Lisan preambuli rida");
                      // The first change mark is taken out of the node before the element is built
                      // from it. It is attached only after lisaUusPreambulRida, so it lands on the
                      // element that was just added.
                      reaMuutmismarge = Muutmismarge.annaEsimeneJaEemaldaSolmest(solm);
                      valjundAkt.lisaUusPreambulRida(new PreambuliRida(solm, "."));
                      valjundAkt.lisaUueElemendileMuutmismarge(reaMuutmismarge);
                      // Tells the classifier, for the nodes that follow, whether this preamble
                      // line carried a change mark.
                      elemendiTuvastaja.setElementSisaldabPreambuliMuutmismarge(
                              reaMuutmismarge != null);
                      break;
                      
                  case OSA:
                      log.debug("Lisan osa");
                      reaMuutmismarge = Muutmismarge.annaEsimeneJaEemaldaSolmest(solm);
                      // The constructor gets the same iterator the loop uses, so whatever it reads
                      // from it is not returned by the loop's next().
                      valjundAkt.lisaUusOsa(new Osa(solm, it));
                      valjundAkt.lisaUueElemendileMuutmismarge(reaMuutmismarge);
                      break;
                      
                  case JAGU:
                      log.debug("Lisan jao");
                      reaMuutmismarge = Muutmismarge.annaEsimeneJaEemaldaSolmest(solm);
                      valjundAkt.lisaUusJagu(new Jagu(solm, it));
                      valjundAkt.lisaUueElemendileMuutmismarge(reaMuutmismarge);
                      break;

                  case JAOTIS:
                      log.debug("Lisan jaotise");
                      reaMuutmismarge = Muutmismarge.annaEsimeneJaEemaldaSolmest(solm);
                      valjundAkt.lisaUusJaotis(new Jaotis(solm, it));
                      valjundAkt.lisaUueElemendileMuutmismarge(reaMuutmismarge);
                      break;

                      
                  case ALLJAOTIS:
                      log.debug("Lisan alljaotise");
                      reaMuutmismarge = Muutmismarge.annaEsimeneJaEemaldaSolmest(solm);
                      valjundAkt.lisaUusAllJaotis(new AllJaotis(solm, it));
                      valjundAkt.lisaUueElemendileMuutmismarge(reaMuutmismarge);
                      break;

                      
                  case PEATYKK:
                      log.debug("Lisan peatüki");
                      reaMuutmismarge = Muutmismarge.annaEsimeneJaEemaldaSolmest(solm);
                      valjundAkt.lisaUusPeatykk(new Peatykk(solm, it));
                      valjundAkt.lisaUueElemendileMuutmismarge(reaMuutmismarge);
                      break;

                      
                  case PARAGRAHV:
                      log.debug("Lisan paragrahvi");
                      reaMuutmismarge = Muutmismarge.annaEsimeneJaEemaldaSolmest(solm);
                      // Unlike the other structural units, Paragrahv is built from the node alone
                      // and gets no iterator.
                      Paragrahv uusParagrahv = new Paragrahv(solm);
                      valjundAkt.lisaUusParagrahv(uusParagrahv);
                      valjundAkt.lisaUueElemendileMuutmismarge(reaMuutmismarge);
                      break;

                      
                  case LOIGE:
                      log.debug("Lisan lõige");
                      reaMuutmismarge = Muutmismarge.annaEsimeneJaEemaldaSolmest(solm);
                      // lisadeInfo is a field of the superclass. It is passed on to Loige,
                      // Alampunkt, Punkt and HtmlTekst.
                      Loige uusLoige = new Loige(solm, lisadeInfo, ".");
                      valjundAkt.lisaUusLoige(uusLoige);
                      valjundAkt.lisaUueElemendileMuutmismarge(reaMuutmismarge);
                      break;

                      
                  case ALAMPUNKT:
                      log.debug("Lisan alampunkti");
                      reaMuutmismarge = Muutmismarge.annaEsimeneJaEemaldaSolmest(solm);
                      Alampunkt uusAlampunkt = new Alampunkt(solm, lisadeInfo, ".");
                      valjundAkt.lisaUusAlampunkt(uusAlampunkt);
                      valjundAkt.lisaUueElemendileMuutmismarge(reaMuutmismarge);
                      break;

                      
                  case PUNKT:
                      log.debug("Lisan punkti");
                      reaMuutmismarge = Muutmismarge.annaEsimeneJaEemaldaSolmest(solm);
                      Punkt uusPunkt = new Punkt(solm, lisadeInfo, ".");
                      valjundAkt.lisaUusPunkt(uusPunkt);
                      valjundAkt.lisaUueElemendileMuutmismarge(reaMuutmismarge);
                      break;
                     
                  //mittedokumendielemendid
                      
                  case HTML_TEKST:
                      log.debug("Lisan html teksti");
                      valjundAkt.lisaUusHtmlTekst(
                              new HtmlTekst(solm, true, lisadeInfo, "."));
                      break;
                      
                  case TAVATEKST:
                      log.debug("Lisan tavateksti");
                      valjundAkt.lisaUusTavatekst(new Tavatekst(solm));
                      break;
                      
                  case MUUTMISMARGE:
                      log.debug("Lisan muutmismärget");
                      // A change mark found as a standalone node is added as its own element. It
                      // is not attached to the previous element.
                      valjundAkt.lisaUusMuutmismarge(new Muutmismarge(solm));
                      break;
                      
                  case ALLKIRI:
                      log.debug("Lisan allkirja");
                      valjundAkt.lisaUusAllkiri(new Allkiri(solm));
                      break;
                      
                  case NORMTEH_MARKUS:
                      log.debug("Lisan normtehnilist märkust");
                      // NormtehMarkus also receives the shared iterator, so the nodes it reads are
                      // not classified by this loop.
                      valjundAkt.lisaUusNormtehMarkus(new NormtehMarkus(solm, it));
                      // After a note, the output position is sent back to the content level, so
                      // the next node's add check and flag start from there.
                      valjundAkt.mineTagasiSisuJuurde();
                      break;

                }

              //debug
                valjundAkt.loggiPinuSeis();

            }
        }

    }

}
