/*
 * Builds a legal-act XML document with XMLBeans, one element at a time, as the input act is read
 * in document order. A stack of open XML elements tracks where new content goes. The constructor
 * pushes the act root and its content element. Each lisaUus* method calls getToetavElement, which
 * pops the stack until the top element can hold the requested kind (decided by kasToetab). It then
 * appends the child and usually pushes it, so deeper elements that follow nest inside it. Text,
 * change marks, files and adoption/publication marks are filled by shared helpers. Metadata lives
 * beside the content under the act root and is read back when annexes are written.
 */
package ee.cyrilia.konverteerija.sisu;

import ee.cyrilia.akt.OigusaktDokumentUtil;
import ee.cyrilia.juurakt.AktinimiDocument;
import ee.cyrilia.juurakt.AlampunktType;
import ee.cyrilia.juurakt.AlljaotisType;
import ee.cyrilia.juurakt.AvaldamismargeType;
import ee.cyrilia.juurakt.ChangestringID;
import ee.cyrilia.juurakt.JaguType;
import ee.cyrilia.juurakt.JaotisType;
import ee.cyrilia.juurakt.KehtivusType;
import ee.cyrilia.juurakt.LisaType;
import ee.cyrilia.juurakt.LisaViideType;
import ee.cyrilia.juurakt.LoigeType;
import ee.cyrilia.juurakt.MetaandmedType;
import ee.cyrilia.juurakt.NormtehnmarkusDocument;
import ee.cyrilia.juurakt.OigusaktDocument;
import ee.cyrilia.juurakt.OsaType;
import ee.cyrilia.juurakt.ParagrahvType;
import ee.cyrilia.juurakt.PealkiriType;
import ee.cyrilia.juurakt.PeatykkType;
import ee.cyrilia.juurakt.PreambulType;
import ee.cyrilia.juurakt.PunktType;
import ee.cyrilia.juurakt.RTosaEnum;
import ee.cyrilia.juurakt.SisuType;
import ee.cyrilia.juurakt.TavatekstID;
import ee.cyrilia.juurakt.TekstType;
import ee.cyrilia.juurakt.ValjakuulutatudType;
import ee.cyrilia.juurakt.VastuvoetudType;
import ee.cyrilia.konverteerija.sisu.elemendid.AktiMuutmismarge;
import ee.cyrilia.konverteerija.sisu.elemendid.Alampunkt;
import ee.cyrilia.konverteerija.sisu.elemendid.AllJaotis;
import ee.cyrilia.konverteerija.sisu.elemendid.Allkiri;
import ee.cyrilia.konverteerija.sisu.elemendid.Avaldamismarge;
import ee.cyrilia.konverteerija.sisu.elemendid.ElementTyyp;
import ee.cyrilia.konverteerija.sisu.elemendid.HtmlKonteiner;
import ee.cyrilia.konverteerija.sisu.elemendid.HtmlTekst;
import ee.cyrilia.konverteerija.sisu.elemendid.Jagu;
import ee.cyrilia.konverteerija.sisu.elemendid.Jaotis;
import ee.cyrilia.konverteerija.sisu.elemendid.Loige;
import ee.cyrilia.konverteerija.sisu.elemendid.Muutmismarge;
import ee.cyrilia.konverteerija.sisu.elemendid.NormtehMarkus;
import ee.cyrilia.konverteerija.sisu.elemendid.Osa;
import ee.cyrilia.konverteerija.sisu.elemendid.Paragrahv;
import ee.cyrilia.konverteerija.sisu.elemendid.Pealkiri;
import ee.cyrilia.konverteerija.sisu.elemendid.Peatykk;
import ee.cyrilia.konverteerija.sisu.elemendid.PreambuliRida;
import ee.cyrilia.konverteerija.sisu.elemendid.Punkt;
import ee.cyrilia.konverteerija.sisu.elemendid.Tavatekst;
import ee.cyrilia.konverteerija.sisu.elemendid.TavatekstJaMuutmismarge;
import ee.cyrilia.konverteerija.sisu.elemendid.ValjaKuulutatudMarge;
import ee.cyrilia.konverteerija.sisu.elemendid.VastuVoetud;
import ee.cyrilia.konverteerija.sisu.elemendid.VastuVoetudMarge;
import ee.cyrilia.konverteerija.sisu.elemendid.ViidetegaTavatekst;
import ee.cyrilia.konverteerija.sisu.elemendid.lisa.Lisa;
import ee.cyrilia.konverteerija.sisu.elemendid.lisa.LisaFail;
import ee.cyrilia.konverteerija.sisu.elemendid.lisa.LisaInfo;
import ee.cyrilia.konverteerija.sisu.elemendid.lisa.LisaViide;

import java.math.BigInteger;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.apache.xmlbeans.CDataBookmark;
import org.apache.xmlbeans.SimpleValue;
import org.apache.xmlbeans.XmlAnySimpleType;
import org.apache.xmlbeans.XmlCursor;
import org.apache.xmlbeans.XmlObject;
import org.w3c.dom.Node;

public class ValjundAkt {
    private static final Logger log = Logger.getLogger(ValjundAkt.class);

    /**
     * The document under construction; getOigusaktDocument hands out this same instance.
     */
    private OigusaktDocument oigusaktDocument;
    /**
     * Insertion-point stack: the bottom holds the act root, then its content element, then the
     * currently open structural or text elements. getToetavElement pops it destructively, so one
     * call can close several levels at once.
     */
    private Stack<XmlObject> elemenditePinu = new Stack<XmlObject>();
    /**
     * Supplies the running numbers appended to the id prefixes such as "osa", "ptk", "jg" and
     * "para".
     */
    private IdGeneraator idGen = new IdGeneraator();
    /**
     * Annex information keyed by an integer; getLisad exposes only its values.
     */
    private Map<Integer, LisaInfo> lisad = new HashMap<Integer, LisaInfo>();
    /**
     * Plain title string kept by setPealkiri and copied into every annex mark by lisaUusLisa;
     * while it is null, paneTekst leaves the annex title empty.
     */
    private String pealkiri;

    /**
     * After construction the stack is [Oigusakt, Sisu], so structural elements land in Sisu.
     * Act-level additions pop past Sisu to reach the root.
     */
    public ValjundAkt() {
        oigusaktDocument = OigusaktDokumentUtil.looUusOigusaktDokument();
        OigusaktDocument.Oigusakt oigusakt = oigusaktDocument.addNewOigusakt();

        lykkaElementPinule(oigusakt);
        lykkaElementPinule(oigusakt.addNewSisu());
    }

    /**
     * A part can only go directly into Sisu. Any open chapter or paragraph is popped first, e.g.
     * [Oigusakt, Sisu, Peatykk, Paragrahv] becomes [Oigusakt, Sisu] before the new part is
     * appended.
     */
    public void lisaUusOsa(Osa uusOsa) {
        XmlObject kohtDokumendis = getToetavElement(ElementTyyp.OSA);

        OsaType osa = null;

        if (kohtDokumendis instanceof SisuType) {
            osa = ((SisuType) kohtDokumendis).addNewOsa();
            // Each part gets "osa" plus the next number from idGen, so ids stay unique across the
            // whole document.
            osa.setId("osa" + idGen.getOsaNr());

            paneTekst(osa.addNewOsaPealkiri(), uusOsa.getPealkiri());
            // The displayed number is stored as CDATA so any markup it contains is written
            // verbatim.
            paneCDataTekst(osa.addNewKuvatavNr(), uusOsa.getKuvatavNr());

            OsaType.OsaNr osaNr = osa.addNewOsaNr();
            paneTekst(osaNr, uusOsa.getNr());

            // The superscript index is set only when a prime number exists; otherwise OsaNr
            // carries just the plain number.
            if (uusOsa.getPrimNr() != null) {
                osaNr.setYlaIndeks(uusOsa.getPrimNr());
            }

            // Pushing the part makes chapters that follow nest inside it rather than directly in
            // Sisu.
            lykkaElementPinule(osa);
        } else {
            throw new IllegalStateException("Hetkel ei saa osa lisada");
        }
    }

    public void lisaUusPeatykk(Peatykk uusPeatykk) {
        PeatykkType peatykk = null;

        // Whichever of Sisu or Osa is nearer the top wins, so a chapter joins an open part when
        // there is one and goes straight into Sisu otherwise.
        XmlObject kohtDokumendis = getToetavElement(ElementTyyp.PEATYKK);

        if (kohtDokumendis instanceof SisuType) {
            peatykk = ((SisuType) kohtDokumendis).addNewPeatykk();
        } else if (kohtDokumendis instanceof OsaType) {
            peatykk = ((OsaType) kohtDokumendis).addNewPeatykk();
        } else {
            throw new IllegalStateException("Hetkel ei saa peatükki lisada");
        }

        peatykk.setId("ptk" + idGen.getPtkNr());

        paneTekst(peatykk.addNewPeatykkPealkiri(), uusPeatykk.getPealkiri());
        paneCDataTekst(peatykk.addNewKuvatavNr(), uusPeatykk.getKuvatavNr());

        PeatykkType.PeatykkNr peatykkNr = peatykk.addNewPeatykkNr();
        paneTekst(peatykkNr, uusPeatykk.getNr());

        if (uusPeatykk.getPrimNr() != null) {
            peatykkNr.setYlaIndeks(uusPeatykk.getPrimNr());
        }

        // Open chapters are the only elements that accept divisions, so pushing here enables later
        // lisaUusJagu calls.
        lykkaElementPinule(peatykk);
    }

    public void lisaUusJagu(Jagu uusJagu) {
        JaguType jagu = null;
        // Divisions require an open chapter; with none on the stack, getToetavElement empties the
        // stack and throws.
        XmlObject kohtDokumendis = getToetavElement(ElementTyyp.JAGU);

        if (kohtDokumendis instanceof PeatykkType) {
            jagu = ((PeatykkType) kohtDokumendis).addNewJagu();
            jagu.setId("jg" + idGen.getJaguNr());

            // Unlike the other levels, a division always gets a title element, left empty when the
            // input has no title.
            if (uusJagu.getPealkiri() != null) {
                paneTekst(jagu.addNewJaguPealkiri(), uusJagu.getPealkiri());
            } else {
                jagu.addNewJaguPealkiri();
            }

            paneCDataTekst(jagu.addNewKuvatavNr(), uusJagu.getKuvatavNr());

            JaguType.JaguNr jaguNr = jagu.addNewJaguNr();
            paneTekst(jaguNr, uusJagu.getNr());

            if (uusJagu.getPrimNr() != null) {
                jaguNr.setYlaIndeks(uusJagu.getPrimNr());
            }

            lykkaElementPinule(jagu);
        } else {
            throw new IllegalStateException("Hetkel ei saa jagu lisada");
        }
    }

    /**
     * Subdivisions need an open division, which pops anything nested deeper in it.
     */
    public void lisaUusJaotis(Jaotis uusJaotis) {
        JaotisType jaotis = null;

        XmlObject kohtDokumendis = getToetavElement(ElementTyyp.JAOTIS);

        if (kohtDokumendis instanceof JaguType) {
            jaotis = ((JaguType) kohtDokumendis).addNewJaotis();
            jaotis.setId("jaotis" + idGen.getJaotisNr());

            paneTekst(jaotis.addNewJaotisPealkiri(), uusJaotis.getPealkiri());
            paneCDataTekst(jaotis.addNewKuvatavNr(), uusJaotis.getKuvatavNr());

            JaotisType.JaotisNr jaotisNr = jaotis.addNewJaotisNr();
            paneTekst(jaotisNr, uusJaotis.getNr());

            if (uusJaotis.getPrimNr() != null) {
                jaotisNr.setYlaIndeks(uusJaotis.getPrimNr());
            }

            lykkaElementPinule(jaotis);
        } else {
            throw new IllegalStateException("Hetkel ei saa jaotist lisada");
        }
    }

    /**
     * Sub-subdivisions need an open subdivision; the layers build strictly chapter, division,
     * subdivision, sub-subdivision.
     */
    public void lisaUusAllJaotis(AllJaotis uusAllJaotis) {
        AlljaotisType alljaotis = null;

        XmlObject kohtDokumendis = getToetavElement(ElementTyyp.ALLJAOTIS);

        if (kohtDokumendis instanceof JaotisType) {
            alljaotis = ((JaotisType) kohtDokumendis).addNewAlljaotis();
            alljaotis.setId("alljaotis" + idGen.getAlljaotisNr());

            paneTekst(alljaotis.addNewAlljaotisPealkiri(), uusAllJaotis.getPealkiri());
            paneCDataTekst(alljaotis.addNewKuvatavNr(), uusAllJaotis.getKuvatavNr());

            AlljaotisType.AlljaotisNr alljaotisNr = alljaotis.addNewAlljaotisNr();
            paneTekst(alljaotisNr, uusAllJaotis.getNr());

            if (uusAllJaotis.getPrimNr() != null) {
                alljaotisNr.setYlaIndeks(uusAllJaotis.getPrimNr());
            }

            lykkaElementPinule(alljaotis);
        } else {
            throw new IllegalStateException("Hetkel ei saa alljaotist lisada");
        }
    }

    public void lisaUusParagrahv(final Paragrahv uusParagrahv) {
        ParagrahvType paragrahv = null;

        // A paragraph attaches to the nearest of Sisu, chapter, division, subdivision or
        // sub-subdivision. An open paragraph or section below it is popped, so two paragraphs in a
        // row become siblings.
        XmlObject kohtDokumendis = getToetavElement(ElementTyyp.PARAGRAHV);

        if (kohtDokumendis instanceof PeatykkType) {
            paragrahv = ((PeatykkType) kohtDokumendis).addNewParagrahv();
        } else if (kohtDokumendis instanceof SisuType) {
            paragrahv = ((SisuType) kohtDokumendis).addNewParagrahv();
        } else if (kohtDokumendis instanceof JaguType) {
            paragrahv = ((JaguType) kohtDokumendis).addNewParagrahv();
        } else if (kohtDokumendis instanceof JaotisType) {
            paragrahv = ((JaotisType) kohtDokumendis).addNewParagrahv();
        } else if (kohtDokumendis instanceof AlljaotisType) {
            paragrahv = ((AlljaotisType) kohtDokumendis).addNewParagrahv();
        } else {
            throw new IllegalStateException("Hetkel ei saa paragrahvi lisada");
        }

        paragrahv.setId("para" + idGen.getParaNr());

        paneCDataTekst(paragrahv.addNewKuvatavNr(), uusParagrahv.getKuvatavNr());

        // The title is optional for paragraphs; without it no title element is created at all.
        if (uusParagrahv.getPealkiri() != null) {
            paneTekst(paragrahv.addNewParagrahvPealkiri(), uusParagrahv.getPealkiri());
        }

        ParagrahvType.ParagrahvNr paragrahvNr = paragrahv.addNewParagrahvNr();
        paneTekst(paragrahvNr, uusParagrahv.getNr());

        if (uusParagrahv.getPrimNr() != null) {
            paragrahvNr.setYlaIndeks(uusParagrahv.getPrimNr());
        }

        // Text directly under the paragraph, before any sections, goes into its own sisuTekst as
        // plain text.
        if (uusParagrahv.getSisuTekst() != null) {
            paneTekst(paragrahv.addNewSisuTekst().addNewTavatekst(), uusParagrahv.getSisuTekst());
        }

        lykkaElementPinule(paragrahv);
    }

    public void lisaUusLoige(final Loige uusLoige) {
        LoigeType loige = null;

        // Sections require an open paragraph; a previous section or its points are popped first.
        XmlObject kohtDokumendis = getToetavElement(ElementTyyp.LOIGE);

        if (kohtDokumendis instanceof ParagrahvType) {
            loige = ((ParagrahvType) kohtDokumendis).addNewLoige();
            loige.setId("lg" + idGen.getLoigeNr());

            // Missing number values are written as empty strings, so every section still has both
            // KuvatavNr and LoigeNr elements.
            if (uusLoige.getKuvatavNr() == null) {
                paneCDataTekst(loige.addNewKuvatavNr(), "");
            } else {
                paneCDataTekst(loige.addNewKuvatavNr(), uusLoige.getKuvatavNr());
            }

            LoigeType.LoigeNr loigeNr = loige.addNewLoigeNr();

            if (uusLoige.getNr() == null) {
                paneTekst(loigeNr, "");
            } else {
                paneTekst(loigeNr, uusLoige.getNr());
            }

            if (uusLoige.getPrimNr() != null) {
                loigeNr.setYlaIndeks(uusLoige.getPrimNr());
            }

            // Section content is either text with references or HTML text; an empty section gets
            // no sisuTekst at this point.
            if (!uusLoige.kasSisuOnTyhi()) {
                if (uusLoige.kasSisuOnViidetegaTavatekst()) {
                    taidaViidetegaTavatekst(loige.addNewSisuTekst(), uusLoige.getViidetegaTavatekst());
                } else {
                    taidaHtmlTekst(loige.addNewSisuTekst(), uusLoige.getHtmlTekst());
                }
            }

            lykkaElementPinule(loige);
        } else {
            throw new IllegalStateException("Hetkel ei saa lõiget lisada");
        }
    }

    public void lisaUusAlampunkt(final Alampunkt uusAlampunkt) {
        AlampunktType alampunkt = null;

        // A subpoint attaches to the nearest section or point. Unlike the higher levels, it gets
        // no id.
        XmlObject kohtDokumendis = getToetavElement(ElementTyyp.ALAMPUNKT);

        if (kohtDokumendis instanceof LoigeType) {
            alampunkt = ((LoigeType) kohtDokumendis).addNewAlampunkt();
        } else if (kohtDokumendis instanceof PunktType) {
            alampunkt = ((PunktType) kohtDokumendis).addNewAlampunkt();
        } else {
            throw new IllegalStateException("Hetkel ei saa alampunkti lisada");
        }


        if (uusAlampunkt.getKuvatavNr() != null) {
            paneCDataTekst(alampunkt.addNewKuvatavNr(), uusAlampunkt.getKuvatavNr());
        }

        // The number element is created only when there is a number or a prime, e.g. a subpoint
        // with only a prime gets LoigeNr-style markup with just the superscript.
        if (uusAlampunkt.getNr() != null || uusAlampunkt.getPrimNr() != null) {
            AlampunktType.AlampunktNr alampunktNr = alampunkt.addNewAlampunktNr();

            if (uusAlampunkt.getNr() != null) {
                paneTekst(alampunktNr, uusAlampunkt.getNr());
            }

            if (uusAlampunkt.getPrimNr() != null) {
                alampunktNr.setYlaIndeks(uusAlampunkt.getPrimNr());
            }
        }

        if (!uusAlampunkt.kasSisuOnTyhi()) {
            if (uusAlampunkt.kasSisuOnViidetegaTavatekst()) {
                taidaViidetegaTavatekst(alampunkt.addNewSisuTekst(), uusAlampunkt.getViidetegaTavatekst());
            } else {
                taidaHtmlTekst(alampunkt.addNewSisuTekst(), uusAlampunkt.getHtmlTekst());
            }
        }

        lykkaElementPinule(alampunkt);
    }

    /**
     * Points live only directly under Sisu, so adding one closes any open paragraph or section.
     */
    public void lisaUusPunkt(Punkt uusPunkt) {
        PunktType punkt = null;

        XmlObject kohtDokumendis = getToetavElement(ElementTyyp.PUNKT);
        if (kohtDokumendis instanceof SisuType) {
            punkt = ((SisuType) kohtDokumendis).addNewPunkt();

            if (uusPunkt.getKuvatavNr() != null) {
                paneCDataTekst(punkt.addNewKuvatavNr(), uusPunkt.getKuvatavNr());
            }

            if (uusPunkt.getNr() != null || uusPunkt.getPrimNr() != null) {
                PunktType.PunktNr punktNr = punkt.addNewPunktNr();

                if (uusPunkt.getNr() != null) {
                    paneTekst(punktNr, uusPunkt.getNr());
                }

                if (uusPunkt.getPrimNr() != null) {
                    punktNr.setYlaIndeks(uusPunkt.getPrimNr());
                }
            }

            if (!uusPunkt.kasSisuOnTyhi()) {
                if (uusPunkt.kasSisuOnViidetegaTavatekst()) {
                    taidaViidetegaTavatekst(punkt.addNewSisuTekst(), uusPunkt.getViidetegaTavatekst());
                } else {
                    taidaHtmlTekst(punkt.addNewSisuTekst(), uusPunkt.getHtmlTekst());
                }
            }

            lykkaElementPinule(punkt);
        } else {
            throw new IllegalStateException("Hetkel ei saa punkti lisada");
        }
    }

    public void lisaUusPreambulRida(PreambuliRida uusPreambulRida) {
        XmlObject kohtDokumendis = getToetavElement(ElementTyyp.PREAMBULI_RIDA);

        if (kohtDokumendis instanceof SisuType) {
            // All preamble rows share one preamble element. The first row creates it; later rows
            // first append a text holding two line breaks, so the rows appear as separate
            // paragraphs.
            PreambulType preambul = ((SisuType) kohtDokumendis).getPreambul();

            if (preambul == null) {
                preambul = ((SisuType) kohtDokumendis).addNewPreambul();
            } else {
                TavatekstID tavatekst = preambul.addNewTavatekst();
                tavatekst.addNewReavahetus();
                tavatekst.addNewReavahetus();
            }

            taidaViidetegaTavatekst(preambul, uusPreambulRida.getViidetegaTavatekst());

            // The preamble is pushed after every row, which makes a following change mark attach
            // to the preamble.
            lykkaElementPinule(preambul);
        } else {
            throw new IllegalStateException("Hetkel ei saa preambulit lisada");
        }
    }

    /**
     * The signature is appended directly to the act root, without consulting or changing the
     * stack.
     */
    public void lisaUusAllkiri(final Allkiri uusAllkiri) {
        paneTekst(getOigusakt().addNewAllkiri().addNewTavatekst(), uusAllkiri.getAllkiri());
    }

    /**
     * Only the first text part carries the note number; later parts are passed null, which the
     * helper writes as an empty number. A note with three parts therefore produces number, "", "".
     */
    public void lisaUusNormtehMarkus(final NormtehMarkus uusNormtehMarkus) {
        String nr = uusNormtehMarkus.getNr();

        for (TavatekstJaMuutmismarge tm : uusNormtehMarkus.getSisu()) {
            lisaUusNormtehMarkus(nr, tm.getTavatekst(), tm.getMuutmismarge());
            nr = null;
        }
    }

    /**
     * Each call adds a separate Normtehnmarkus element to the act root, holding a number, optional
     * text and an optional change mark.
     */
    private void lisaUusNormtehMarkus(final String nr, final Tavatekst tavatekst, final Muutmismarge muutmismarge) {
        NormtehnmarkusDocument.Normtehnmarkus element = getOigusakt().addNewNormtehnmarkus();

        paneTekst(element.addNewNormtehnmarkusNr(), nr != null ? nr : "");

        if (tavatekst != null) {
            paneTekst(element.addNewNormtehnmarkusTekst(), tavatekst);
        }

        if (muutmismarge != null) {
            taidaVastuVoetud(element.addNewMuutmismarge(), muutmismarge.getVastuVoetud());
        }
    }

    public void lisaAktiMuutmismarge(final AktiMuutmismarge uusAktiMuutmismarge) {
        // Only the act root accepts this mark, so getToetavElement pops Sisu and everything above
        // it.
        XmlObject kohtDokumendis = getToetavElement(ElementTyyp.AKTI_MUUTMISMARGE);

        VastuvoetudType vt = null;

        if (kohtDokumendis instanceof OigusaktDocument.Oigusakt) {
            vt = ((OigusaktDocument.Oigusakt) kohtDokumendis).addNewMuutmismarge();
            taidaVastuVoetud(vt, uusAktiMuutmismarge.getVastuVoetud());

            // Sisu is pushed back so that content read after the act-level mark still has a place
            // to go.
            lykkaElementPinule(getOigusakt().getSisu());
        } else {
            throw new IllegalStateException("Hetkel ei saa akti muutmismärget lisada");
        }
    }

    /**
     * A null mark leaves both the document and the stack unchanged. Otherwise the mark goes to the
     * nearest element that accepts change marks, usually the element just added.
     */
    public void lisaUueElemendileMuutmismarge(Muutmismarge reaMuutmismarge) {
        if (reaMuutmismarge != null) {
            XmlObject kohtDokumendis = getToetavElement(ElementTyyp.MUUTMISMARGE);

            VastuvoetudType vt = annaVastuvoetudType(kohtDokumendis);
            taidaVastuVoetud(vt, reaMuutmismarge.getVastuVoetud());
        }
    }

    /**
     * Redirects a change mark to the most fitting element. The last content text without a mark
     * takes precedence, then the element itself, then its parent. The redirections pop the stack,
     * so later content also attaches higher up.
     */
    public void lisaUusMuutmismarge(Muutmismarge uusMuutmismarge) {
        if (uusMuutmismarge != null) {
        	XmlObject kohtDokumendis = getToetavElement(ElementTyyp.MUUTMISMARGE);
        	
        	// For a subpoint: if its last text has no mark yet, the mark goes into that text. If
        	// instead the subpoint already has its own mark, asking for a subpoint container pops
        	// the subpoint and yields its section or point.
        	if (kohtDokumendis instanceof AlampunktType) {
                AlampunktType alampunkt = (AlampunktType)kohtDokumendis;
                int alampunktiSisuTekstideArv = alampunkt.getSisuTekstArray().length;

                if (alampunktiSisuTekstideArv > 0 && alampunkt.getSisuTekstArray(alampunktiSisuTekstideArv - 1).getMuutmismargeArray().length == 0) {
                    kohtDokumendis = alampunkt.getSisuTekstArray(alampunktiSisuTekstideArv - 1);
                } else if (alampunkt.getMuutmismarge() != null){
                    kohtDokumendis = getToetavElement(ElementTyyp.ALAMPUNKT);
                }
            }

        	// For a section, whether reached directly or from the subpoint branch: the last
        	// unmarked text wins first. A section that already has a mark sends the request on
        	// through the ALAMPUNKT lookup, which returns the section itself.
        	if (kohtDokumendis instanceof LoigeType) {
                LoigeType loigeType = (LoigeType)kohtDokumendis;
                int loigeSisuTekstideArv = loigeType.getSisuTekstArray().length;

                if (loigeSisuTekstideArv > 0 && loigeType.getSisuTekstArray(loigeSisuTekstideArv - 1).getMuutmismargeArray().length == 0) {
                    kohtDokumendis = loigeType.getSisuTekstArray(loigeSisuTekstideArv - 1);
                } else if (loigeType.getMuutmismarge() != null){
                    kohtDokumendis = getToetavElement(ElementTyyp.ALAMPUNKT);
                }

                // A section that already has a mark hands the new mark to its paragraph, because
                // the LOIGE lookup pops the section. Example: section with a mark and one marked
                // text → the mark lands on the paragraph.
                if (loigeType.getMuutmismarge() != null) {
                    kohtDokumendis = getToetavElement(ElementTyyp.LOIGE);
                }
            }

        	VastuvoetudType vt = annaVastuvoetudType(kohtDokumendis);
            taidaVastuVoetud(vt, uusMuutmismarge.getVastuVoetud());
        }
    }

    /**
     * Adoption data lives once in metadata; an existing entry is logged and removed before the new
     * one is written.
     */
    public void paneVastuVoetudMarge(final VastuVoetudMarge vastuVoetudMarge) {
        MetaandmedType metaandmed = getMetaandmed();

        if (metaandmed.isSetVastuvoetud()) {
            log.warn("Vastu võetud juba täidetud. Kirjutan vana vastuvoetud märge (" + metaandmed.getVastuvoetud().xmlText() + ") üle!");
            metaandmed.unsetVastuvoetud();
        }

        VastuvoetudType vastuVoetudType = metaandmed.addNewVastuvoetud();
        taidaVastuVoetud(vastuVoetudType, vastuVoetudMarge.getVastuVoetud());
    }

    /**
     * Writes the optional parts in a fixed order: general text, act date, text before the
     * publication mark, the mark, text after it, entry into force, text after that, act number.
     * The free texts all become separate Tavatekst children, so their position between the dates
     * depends on this order.
     */
    private void taidaVastuVoetud(VastuvoetudType element, VastuVoetud vastuVoetud) {
        if (vastuVoetud.getYldineTavatekst() != null) {
            paneTekst(element.addNewTavatekst(), vastuVoetud.getYldineTavatekst());
        }

        if (vastuVoetud.getAktiKuupaev() != null) {
            // Calendar values are converted to Date for XMLBeans date fields.
            element.addNewAktikuupaev().setDateValue(vastuVoetud.getAktiKuupaev().getTime());
        }

        if (vastuVoetud.getAvaldamismargeEelnevTavatekst() != null) {
            paneTekst(element.addNewTavatekst(), vastuVoetud.getAvaldamismargeEelnevTavatekst());
        }

        if (vastuVoetud.getAvaldamismarge() != null) {
            taidaAvaldamismarge(element.addNewAvaldamismarge(), vastuVoetud.getAvaldamismarge());
        }

        if (vastuVoetud.getAvaldamismargeJargnevTavatekst() != null) {
            paneTekst(element.addNewTavatekst(), vastuVoetud.getAvaldamismargeJargnevTavatekst());
        }

        if (vastuVoetud.getJoustumine() != null) {
            element.addNewJoustumine().setDateValue(vastuVoetud.getJoustumine().getTime());
        }

        if (vastuVoetud.getJoustumiseJargnevTavatekst() != null) {
            paneTekst(element.addNewTavatekst(), vastuVoetud.getJoustumiseJargnevTavatekst());
        }

        if (vastuVoetud.getAktiNr() != null) {
            element.addNewAktiNr().setBigIntegerValue(vastuVoetud.getAktiNr());
        }
    }

    /**
     * Each publication-mark part is optional and added only when present.
     */
    private void taidaAvaldamismarge(AvaldamismargeType element, Avaldamismarge avaldamismarge) {
        if (avaldamismarge.getRtOsa() != null) {
            // The RT part name is first normalised by JuuraktUtil and then looked up in the schema
            // enumeration.
            element.addNewRTosa().setEnumValue(RTosaEnum.Enum.forString(JuuraktUtil.parandaRtOsaNimi(avaldamismarge.getRtOsa())));
        }

        if (avaldamismarge.getRtAasta() != null) {
            element.addNewRTaasta().setCalendarValue(avaldamismarge.getRtAasta());
        }

        if (avaldamismarge.getRtNr() != null) {
            element.addNewRTnr().setBigIntegerValue(avaldamismarge.getRtNr());
        }

        if (avaldamismarge.getRtArtikkel() != null) {
            paneTekst(element.addNewRTartikkel(), avaldamismarge.getRtArtikkel());
        }

        if (avaldamismarge.getAktiViide() != null) {
            paneTekst(element.addNewAktViide(), avaldamismarge.getAktiViide());
        }
    }

    /**
     * Every call adds a new promulgation block under the current metadata, with the issuer's name
     * normalised by JuuraktUtil.
     */
    public void paneValjaKuulutatudMarge(final ValjaKuulutatudMarge valjaKuulutatudMarge) {
        ValjakuulutatudType valjakuulutatud = getMetaandmed().addNewValjakuulutamine().addNewValjakuulutatud();

        String kellepoolt = JuuraktUtil.parandaValjaKuulutaja(valjaKuulutatudMarge.getKellepoolt());
        paneTekst(valjakuulutatud.addNewKellepoolt(), kellepoolt);

        valjakuulutatud.addNewKuupaev().setDateValue(valjaKuulutatudMarge.getKuupaev());
        paneTekst(valjakuulutatud.addNewOtsusnr(), valjaKuulutatudMarge.getOtsusNr());
    }

    /**
     * Appends plain text to the current text container; see annaTekstType for how that container
     * is reused or created.
     */
    public void lisaUusTavatekst(final String tavatekstiSisu) {
        TekstType tekstType = annaTekstType();
        paneTekst(tekstType.addNewTavatekst(), tavatekstiSisu);
    }

    public void lisaUusTavatekst(final Tavatekst tavatekst) {
        if (tavatekst != null) {
            TekstType tekstType = annaTekstType();
            // The text is rebuilt from the DOM tree returned by leiaJuur, keeping line breaks,
            // sub/superscripts and bold/italic/underline.
            taidaTavatekst(tekstType.addNewTavatekst(), tavatekst.leiaJuur());
        }
    }

    public void lisaUusHtmlTekst(final HtmlTekst htmlTekst) {
        if (htmlTekst != null) {
            taidaHtmlTekst(annaTekstType(), htmlTekst);
        }
    }

    /**
     * Only HTML containers and file elements are written. Other element kinds are skipped, and
     * HTML content is stored as CDATA.
     */
    private void taidaHtmlTekst(final TekstType tekstType, final HtmlTekst htmlTekst) {
        for (HtmlTekst.HtmlTekstElement element : htmlTekst.getElemendid()) {
            if (element instanceof HtmlKonteiner) {
                HtmlKonteiner uusHtmlKonteiner = (HtmlKonteiner) element;
                paneCDataTekst(tekstType.addNewHTMLKonteiner(), uusHtmlKonteiner.getHtmlSisu());
            } else if (element instanceof LisaFail) {
                taidaFail(tekstType.addNewFail(), (LisaFail) element);
            }
        }
    }

    /**
     * Each annex becomes its own Lisa element under the act root. For document kinds other than
     * the literal "seadus", the publisher, entry-into-force date, kind and act number are copied
     * from the first metadata element, so metadata has to be filled before annexes are added.
     */
    public void lisaUusLisa(Lisa uusLisa) {
        LisaType lisa = getOigusakt().addNewLisa();
        LisaType.LisaMarge lisaMarge = lisa.addNewLisaMarge();

        if (!getDokumentLiik().equals("seadus")) {
            paneTekst(lisaMarge.addNewValjaandja(), getValjaandja());

            Calendar joustumiseAeg = getJoustumiseAeg();

            if (joustumiseAeg != null) {
                lisaMarge.addNewKuupaev().setDateValue(joustumiseAeg.getTime());
            }

            paneTekst(lisaMarge.addNewDokumentLiik(), getDokumentLiik());

            if (getAktiNumber() != null) {
                paneTekst(lisaMarge.addNewAktiNr(), getAktiNumber().toString());
            }
        }

        paneTekst(lisaMarge.addNewAktiPealkiri(), pealkiri);
        // The annex number is written as its decimal string.
        paneTekst(lisaMarge.addNewLisaNr(), String.valueOf(uusLisa.getNr()));
        paneTekst(lisa.addNewLisaPealkiri().addNewLisaNimi(), uusLisa.getNimi());
        taidaHtmlTekst(lisa.addNewLisaSisu().addNewSisuTekst(), uusLisa.getHtmlTekst());
    }

    /**
     * An annex reference holds the file as a Fail element inside the reference's sisuTekst, rather
     * than copying the annex content.
     */
    public void lisaUusLisaViide(LisaViide uusLisaViide) {
        LisaViideType lisaViide = getOigusakt().addNewLisaViide();

        paneTekst(lisaViide.addNewLisaPealkiri().addNewLisaNimi(), uusLisaViide.getNimi());

        TekstType.Fail fail = lisaViide.addNewLisaViit().addNewSisuTekst().addNewFail();
        taidaFail(fail, uusLisaViide.getLisaFail());
    }

    /**
     * Blank or empty attributes are skipped, so the Fail element carries only what the input
     * provides. Display modes other than the two known ones leave FailKuvamine unset.
     */
    private void taidaFail(TekstType.Fail fail, LisaFail uusLisaFail) {

        if (!StringUtils.isBlank(uusLisaFail.getNimi())) {
            fail.setFailNimi(uusLisaFail.getNimi());
        }

        if (!StringUtils.isBlank(uusLisaFail.getVorming())) {
            fail.setFailVorming(uusLisaFail.getVorming());
        }

        if (uusLisaFail.getKuvamine() != null) {
            if (uusLisaFail.getKuvamine().equals(LisaFail.KuvamineTyyp.VIITENA)) {
                fail.setFailKuvamine(TekstType.Fail.FailKuvamine.VIITENA);
            } else if (uusLisaFail.getKuvamine().equals(LisaFail.KuvamineTyyp.TEKSTIS)) {
                fail.setFailKuvamine(TekstType.Fail.FailKuvamine.TEKSTIS);
            }
        }

        if (!StringUtils.isBlank(uusLisaFail.getLaius())) {
            fail.setLaius(uusLisaFail.getLaius());
        }

        if (!StringUtils.isBlank(uusLisaFail.getKorgus())) {
            fail.setKorgus(uusLisaFail.getKorgus());
        }

        // The raw bytes become the element's binary value only when the array is non-empty.
        if (!ArrayUtils.isEmpty(uusLisaFail.getSisu())) {
            fail.setByteArrayValue(uusLisaFail.getSisu());
        }
    }

    public OigusaktDocument getOigusaktDocument() {
        return oigusaktDocument;
    }

    /**
     * The constructor already creates the root, so this normally returns the existing one;
     * creating one here covers a document without a root.
     */
    public OigusaktDocument.Oigusakt getOigusakt() {
        return oigusaktDocument.getOigusakt() != null ? oigusaktDocument.getOigusakt() : oigusaktDocument.addNewOigusakt();
    }

    /**
     * Returns the last metadata element, creating it when there is none. The private getters below
     * read index 0 instead; both refer to the same element while there is only one.
     */
    public MetaandmedType getMetaandmed() {
        MetaandmedType[] metaandmedMasiiv = getOigusakt().getMetaandmedArray();

        if (metaandmedMasiiv.length == 0) {
            return getOigusakt().addNewMetaandmed();
        }

        return metaandmedMasiiv[metaandmedMasiiv.length - 1];
    }

    /**
     * Returns null when there is no metadata; otherwise the text-kind value of the first metadata
     * element as a string.
     */
    public String getTekstiLiik() {
        if (getOigusakt().getMetaandmedArray() == null || getOigusakt().getMetaandmedArray().length == 0) {
            return null;
        }

        return getOigusakt().getMetaandmedArray(0).getTekstiliik().toString();
    }

    private String getDokumentLiik() {
        if (getOigusakt().getMetaandmedArray() == null || getOigusakt().getMetaandmedArray().length == 0) {
            return null;
        }

        return getOigusakt().getMetaandmedArray(0).getDokumentLiik().getStringValue();
    }

    private String getValjaandja() {
        if (getOigusakt().getMetaandmedArray() == null || getOigusakt().getMetaandmedArray().length == 0) {
            return null;
        }

        return getOigusakt().getMetaandmedArray(0).getValjaandja().getStringValue();
    }

    /**
     * Takes the first act number of the first metadata adoption entry, or null when either is
     * missing.
     */
    private BigInteger getAktiNumber() {
        if (getOigusakt().getMetaandmedArray() == null || getOigusakt().getMetaandmedArray().length == 0) {
            return null;
        }

        if (getOigusakt().getMetaandmedArray(0).getVastuvoetud() == null || getOigusakt().getMetaandmedArray(0).getVastuvoetud().getAktiNrArray().length == 0) {
            return null;
        }

        return getOigusakt().getMetaandmedArray(0).getVastuvoetud().getAktiNrArray(0).getBigIntegerValue();
    }

    /**
     * Takes the first entry-into-force date from the first metadata adoption entry, or null when
     * it is missing.
     */
    private Calendar getJoustumiseAeg() {
        if (getOigusakt().getMetaandmedArray() == null || getOigusakt().getMetaandmedArray().length == 0) {
            return null;
        }

        if (getOigusakt().getMetaandmedArray(0).getVastuvoetud() == null ||
                getOigusakt().getMetaandmedArray(0).getVastuvoetud().getJoustumineArray() == null  ||
                getOigusakt().getMetaandmedArray(0).getVastuvoetud().getJoustumineArray().length == 0) {
            return null;
        }

        return getOigusakt().getMetaandmedArray(0).getVastuvoetud().getJoustumineArray(0).getCalendarValue();
    }

    /**
     * Existing name, note and number elements are reused, so repeated calls overwrite rather than
     * duplicate them. A change mark, however, is added anew on each call.
     */
    public void setPealkiri(Pealkiri uusPealkiri) {
        this.pealkiri = uusPealkiri.getPealkiri();
        OigusaktDocument.Oigusakt oigusakt = getOigusakt();

        AktinimiDocument.Aktinimi aktinimi = oigusakt.getAktinimi() == null ?
                oigusakt.addNewAktinimi() :
                oigusakt.getAktinimi();

        PealkiriType nimi = aktinimi.getNimi() == null ?
                aktinimi.addNewNimi() :
                aktinimi.getNimi();

        if (!StringUtils.isBlank(uusPealkiri.getNormtehnmarkusNr())) {
            NormtehnmarkusDocument.Normtehnmarkus normtehmarkus = nimi.getNormtehnmarkus() == null ?
                    nimi.addNewNormtehnmarkus() :
                    nimi.getNormtehnmarkus();

            ChangestringID normtehmarkusNr = normtehmarkus.getNormtehnmarkusNr() == null ?
                    normtehmarkus.addNewNormtehnmarkusNr() :
                    normtehmarkus.getNormtehnmarkusNr();

            paneTekst(normtehmarkusNr, uusPealkiri.getNormtehnmarkusNr());
        }

        if (uusPealkiri.getMuutmismarge() != null) {
            taidaVastuVoetud(nimi.addNewMuutmismarge(), uusPealkiri.getMuutmismarge().getVastuVoetud());
        }

        // An existing title is emptied first, because filling from a Tavatekst appends children
        // instead of replacing them.
        TavatekstID pealkiri = nimi.getPealkiri();

        if (pealkiri != null) {
            ((SimpleValue) nimi.getPealkiri()).setStringValue("");
        } else {
            pealkiri = nimi.addNewPealkiri();
        }

        paneTekst(pealkiri, uusPealkiri.getPealkiriTavatekst());
    }

    /**
     * The returned collection is a view of the map's values, so later changes to the map show
     * through it.
     */
    public Collection<LisaInfo> getLisad() {
        return lisad.values();
    }

    /**
     * Fills the current metadata from the input act. Stage and status are always set to
     * publication/published, and the metadata version is 1, dated now.
     */
    public void seadistaMetaandmed(final SisendAkt sisendAkt) {
        MetaandmedType meta = getMetaandmed();

        paneTekst(meta.addNewSkeemiNimi(), JuuraktUtil.leiaSkeemiFailiNimi(sisendAkt.getAktiliikNimetus()));
        paneTekst(meta.addNewGlobaalID(), sisendAkt.getAktId().toString());
        paneTekst(meta.addNewValjaandja(), JuuraktUtil.parandaValjaandjaNimi(sisendAkt.getValjakuulutaja()));
        meta.setTekstiliik(JuuraktUtil.leiaTekstiliikLyhendiJargi(sisendAkt.getTekstiliikLyhend()));
        meta.setDokumentEtapp(MetaandmedType.DokumentEtapp.AVALDAMINE);
        meta.setDokumentStaatus(MetaandmedType.DokumentStaatus.AVALDATUD);
        paneTekst(meta.addNewDokumentLiik(), sisendAkt.getAktiliikNimetus());

        KehtivusType kehtivus = meta.addNewKehtivus();

        if (sisendAkt.getJoustumisaeg() != null) {
            kehtivus.addNewKehtivuseAlgus().setDateValue(sisendAkt.getJoustumisaeg());
        }

        // A validity end date is written only for consolidated text kinds, and only when the input
        // has one.
        if ((meta.getTekstiliik().equals(MetaandmedType.Tekstiliik.ALGTEKST_TERVIKTEKST) ||
                meta.getTekstiliik().equals(MetaandmedType.Tekstiliik.TERVIKTEKST)) &&
                sisendAkt.getLopuaeg() != null) {
            kehtivus.addNewKehtivuseLopp().setDateValue(sisendAkt.getLopuaeg());
        }

        if (sisendAkt.getGruppId() != null) {
            // The group id goes through int before becoming a BigInteger.
            meta.setTerviktekstiGrupiID(BigInteger.valueOf(sisendAkt.getGruppId().intValue()));
        }

        if (sisendAkt.getMarksonad() != null) {
            for (String marksona : sisendAkt.getMarksonad()) {
                paneTekst(meta.addNewMarksona(), marksona);
            }
        }

        // A publication mark is created only when the RT part name, appearance date and RT number
        // are all present. The act reference is built from the act id.
        if (sisendAkt.getRtOsaNimetus() != null && sisendAkt.getIlmumisaeg() != null &&
                sisendAkt.getAndenrBigInteger() != null && sisendAkt.getRtOsaNimetus() != null) {
            AvaldamismargeType am = meta.addNewAvaldamismarge();
            am.addNewAvaldamineKuupaev().setDateValue(sisendAkt.getIlmumisaeg());
            am.addNewRTnr().setBigIntegerValue(sisendAkt.getAndenrBigInteger());
            am.addNewRTosa().setEnumValue(RTosaEnum.Enum.forString(JuuraktUtil.parandaRtOsaNimi(sisendAkt.getRtOsaNimetus())));
            paneTekst(am.addNewRTartikkel(), sisendAkt.getArtiklinr());
            paneTekst(am.addNewAktViide(), "http://www.cyrilia.ee/akt/" + sisendAkt.getAktId());
        }

        meta.setMetaandmedVersioon(BigInteger.ONE);
        meta.addNewMetaandmedVersioonKuupaev().setDateValue(new Date());
        paneTekst(meta.addNewMetaandmedVersioonPohjustaja(), "migraator");
    }

    private void lykkaElementPinule(XmlObject xmlElement) {
        elemenditePinu.push(xmlElement);
    }

    /**
     * Checks only the stack top; on an empty stack peek throws EmptyStackException.
     */
    public boolean kasHetkelSisus() {
        return elemenditePinu.peek() instanceof SisuType;
    }

    public boolean kasHetkelParagrahvis() {
        return elemenditePinu.peek() instanceof ParagrahvType;
    }

    public boolean kasHetkelLoikes() {
        return elemenditePinu.peek() instanceof LoigeType;
    }

    /**
     * Searches a copy of the stack from the top down, so unlike getToetavElement nothing is
     * popped. Example: [Oigusakt, Sisu, Paragrahv] asked for LOIGE returns true at Paragrahv;
     * asked for JAGU it returns false after reaching the bottom.
     */
    public boolean kasHetkelSaabLisada(ElementTyyp elementTyyp) {
        Stack<XmlObject> testPinu = new Stack<XmlObject>();
        testPinu.addAll(elemenditePinu);

        do {
            if (testPinu.isEmpty()) {
                return false;
            }

            if (kasToetab(testPinu.pop(), elementTyyp)) {
                return true;
            }
        } while (true);
    }

    /**
     * Pops until Sisu is on top. If the stack empties first, it throws, and the stack is left
     * empty.
     */
    public void mineTagasiSisuJuurde() {
        do {
            if (elemenditePinu.peek() instanceof SisuType) {
                return;
            }

            elemenditePinu.pop();
        } while (!elemenditePinu.isEmpty());

        throw new IllegalStateException("Ei saa tagsi sisu juurde minna");
    }

    /**
     * Destructive search: every element above the first supporting one is popped for good. When
     * none supports the kind, the stack ends up empty before the exception is thrown.
     */
    private XmlObject getToetavElement(ElementTyyp elemendiTyyp) {
        while (!elemenditePinu.isEmpty()) {
            XmlObject pinuTipp = elemenditePinu.peek();

            if (kasToetab(pinuTipp, elemendiTyyp)) {
                return pinuTipp;
            }

            elemenditePinu.pop();
        }

        throw new IllegalStateException("Ei leitud koht elementi tüübist " + elemendiTyyp + " lisamiseks");
    }

    /**
     * Fixed containment table from element kind to the XML types that may directly hold it. Kinds
     * not listed throw IllegalStateException.
     */
    private boolean kasToetab(XmlObject kohtDokumendis, ElementTyyp elemendiTyyp) {
        switch (elemendiTyyp) {
            case VASTU_VOETUD_MARGE:
                return kohtDokumendis instanceof OigusaktDocument.Oigusakt;
            case VALJA_KUULUTATUD_MARGE:
                return kohtDokumendis instanceof OigusaktDocument.Oigusakt;
            case AKTI_MUUTMISMARGE:
                return kohtDokumendis instanceof OigusaktDocument.Oigusakt;
            case PREAMBULI_RIDA:
                return kohtDokumendis instanceof SisuType;
            case OSA:
                return kohtDokumendis instanceof SisuType;
            case JAGU:
                return kohtDokumendis instanceof PeatykkType;
            case JAOTIS:
                return kohtDokumendis instanceof JaguType;
            case ALLJAOTIS:
                return kohtDokumendis instanceof JaotisType;
            case PEATYKK:
                return (kohtDokumendis instanceof SisuType) || (kohtDokumendis instanceof OsaType);
            case PARAGRAHV:
                return (kohtDokumendis instanceof SisuType) ||
                        (kohtDokumendis instanceof PeatykkType) || (kohtDokumendis instanceof JaguType) ||
                        (kohtDokumendis instanceof JaotisType) || (kohtDokumendis instanceof AlljaotisType);
            case LOIGE:
                return kohtDokumendis instanceof ParagrahvType;
            case ALAMPUNKT:
                return (kohtDokumendis instanceof LoigeType) || (kohtDokumendis instanceof PunktType);
            case PUNKT:
                return kohtDokumendis instanceof SisuType;
            case HTML_TEKST:
            case TAVATEKST:
                // Plain and HTML text share one rule: they may go into points, subpoints,
                // sections, paragraphs or Sisu.
                return (kohtDokumendis instanceof PunktType) || (kohtDokumendis instanceof AlampunktType) ||
                        (kohtDokumendis instanceof LoigeType) || (kohtDokumendis instanceof ParagrahvType) ||
                        (kohtDokumendis instanceof SisuType);
            case FAIL:
                return kohtDokumendis instanceof TekstType;
            case MUUTMISMARGE:
                return (kohtDokumendis instanceof SisuType) || (kohtDokumendis instanceof PreambulType) ||
                        (kohtDokumendis instanceof OsaType) || (kohtDokumendis instanceof PeatykkType) ||
                        (kohtDokumendis instanceof JaguType) || (kohtDokumendis instanceof JaotisType) ||
                        (kohtDokumendis instanceof AlljaotisType) || (kohtDokumendis instanceof ParagrahvType) ||
                        (kohtDokumendis instanceof LoigeType) || (kohtDokumendis instanceof PunktType) ||
                        (kohtDokumendis instanceof AlampunktType) || (kohtDokumendis instanceof TekstType);
            case ALLKIRI:
                return kohtDokumendis instanceof OigusaktDocument.Oigusakt;
            case NORMTEH_MARKUS:
                return kohtDokumendis instanceof OigusaktDocument.Oigusakt;
        }

        throw new IllegalStateException("Ei tea toetav elementi element tüübi '" + elemendiTyyp + "' jaoks");
    }

    /**
     * Logs the simple class names from the top of the stack down; it works on a copy, so logging
     * does not change the stack.
     */
    public void loggiPinuSeis() {
        Stack<XmlObject> pinu = new Stack<XmlObject>();
        pinu.addAll(elemenditePinu);

        StringBuilder pinuSeisEhitaja = new StringBuilder();

        pinuSeisEhitaja.append("Pinu seis: ");

        while (!pinu.isEmpty()) {
            pinuSeisEhitaja.append(pinu.pop().getClass().getSimpleName()).append(" ");
        }

        log.debug(pinuSeisEhitaja.toString());
    }

    /**
     * Adds a new change-mark child to the given element. An existing mark only triggers a warning,
     * so an element can end up with several marks. Text elements get no such check.
     */
    private VastuvoetudType annaVastuvoetudType(XmlObject kohtDokumendis) {
        if (kohtDokumendis instanceof PreambulType) {
            PreambulType preambul = (PreambulType) kohtDokumendis;
            kirjutaVajaduselVastuVoetudHoiatus(preambul.getMuutmismarge());
            return preambul.addNewMuutmismarge();
        } else if (kohtDokumendis instanceof OsaType) {
            OsaType osa = (OsaType) kohtDokumendis;
            kirjutaVajaduselVastuVoetudHoiatus(osa.getMuutmismarge());
            return osa.addNewMuutmismarge();
        } else if (kohtDokumendis instanceof PeatykkType) {
            PeatykkType peatykk = (PeatykkType) kohtDokumendis;
            kirjutaVajaduselVastuVoetudHoiatus(peatykk.getMuutmismarge());
            return peatykk.addNewMuutmismarge();
        } else if (kohtDokumendis instanceof JaguType) {
            JaguType jagu = (JaguType) kohtDokumendis;
            kirjutaVajaduselVastuVoetudHoiatus(jagu.getMuutmismarge());
            return jagu.addNewMuutmismarge();
        } else if (kohtDokumendis instanceof JaotisType) {
            JaotisType jaotis = (JaotisType) kohtDokumendis;
            kirjutaVajaduselVastuVoetudHoiatus(jaotis.getMuutmismarge());
            return jaotis.addNewMuutmismarge();
        } else if (kohtDokumendis instanceof AlljaotisType) {
            AlljaotisType alljaotis = (AlljaotisType) kohtDokumendis;
            kirjutaVajaduselVastuVoetudHoiatus(alljaotis.getMuutmismarge());
            return alljaotis.addNewMuutmismarge();
        } else if (kohtDokumendis instanceof ParagrahvType) {
            ParagrahvType paragrahv = (ParagrahvType) kohtDokumendis;
            kirjutaVajaduselVastuVoetudHoiatus(paragrahv.getMuutmismarge());
            return paragrahv.addNewMuutmismarge();
        } else if (kohtDokumendis instanceof LoigeType) {
            LoigeType loige = (LoigeType) kohtDokumendis;
            kirjutaVajaduselVastuVoetudHoiatus(loige.getMuutmismarge());
            return loige.addNewMuutmismarge();
        } else if (kohtDokumendis instanceof AlampunktType) {
            AlampunktType alampunkt = (AlampunktType) kohtDokumendis;
            kirjutaVajaduselVastuVoetudHoiatus(alampunkt.getMuutmismarge());
            return alampunkt.addNewMuutmismarge();
        } else if (kohtDokumendis instanceof PunktType) {
            PunktType punkt = (PunktType) kohtDokumendis;
            kirjutaVajaduselVastuVoetudHoiatus(punkt.getMuutmismarge());
            return punkt.addNewMuutmismarge();
        } else if (kohtDokumendis instanceof TekstType) {
            TekstType tekst = (TekstType) kohtDokumendis;
            return tekst.addNewMuutmismarge();
        } else {
            throw new IllegalStateException("Hetkel ei saa VastuvoetudType looma: " + kohtDokumendis.getClass().getName());
        }
    }

    private void kirjutaVajaduselVastuVoetudHoiatus(XmlObject vastuVoetudElement) {
        if (vastuVoetudElement != null) {
            log.warn("Hoiatus: Elemendil on juba vastu voetud element!");
        }
    }

    /**
     * Consecutive text additions share one TekstType while it is on top of the stack. Otherwise a
     * new sisuTekst is created under the nearest text container and pushed, and it stays current
     * until something pops it.
     */
    private TekstType annaTekstType() {
        if (elemenditePinu.peek() instanceof TekstType) {
            return (TekstType) elemenditePinu.peek();
        }

        XmlObject kohtDokumendis = getToetavElement(ElementTyyp.TAVATEKST);

        TekstType tekstType;

        if (kohtDokumendis instanceof SisuType) {
            tekstType = ((SisuType) kohtDokumendis).addNewSisuTekst();
        } else if (kohtDokumendis instanceof ParagrahvType) {
            tekstType = ((ParagrahvType) kohtDokumendis).addNewSisuTekst();
        } else if (kohtDokumendis instanceof LoigeType) {
            tekstType = ((LoigeType) kohtDokumendis).addNewSisuTekst();
        } else if (kohtDokumendis instanceof PunktType) {
            tekstType = ((PunktType) kohtDokumendis).addNewSisuTekst();
        } else if (kohtDokumendis instanceof AlampunktType) {
            tekstType = ((AlampunktType) kohtDokumendis).addNewSisuTekst();
        } else {
            throw new IllegalStateException("Hetkel ei saa TekstType looma: " + kohtDokumendis.getClass().getName());
        }

        lykkaElementPinule(tekstType);

        return tekstType;
    }

    /**
     * Sets the element's text through a cursor so it replaces the element's content. Null leaves
     * the element as it is.
     */
    private void paneTekst(ChangestringID element, String tekst) {
        if (tekst != null) {
            element.newCursor().setTextValue(tekst);
        }
    }

    private void paneTekst(XmlAnySimpleType element, String tekst) {
        if (tekst != null) {
            element.setStringValue(tekst);
        }
    }

    /**
     * After the text is set, the cursor moves to the first content token and bookmarks it with
     * CDATA_BOOKMARK. This makes XMLBeans write that text as a CDATA section when the document is
     * saved with CDATA bookmarks enabled in its XmlOptions.
     */
    private void paneCDataTekst(XmlAnySimpleType element, String tekst) {
        paneTekst(element, tekst);

        // Märgib elemendi sisu CDATA-na väljastamiseks
        XmlCursor c = element.newCursor();
        c.toFirstContentToken();
        c.setBookmark(CDataBookmark.CDATA_BOOKMARK);
        c.dispose();
    }

    private void paneTekst(TavatekstID element, String tekst) {
        if (tekst != null) {
            element.newCursor().setTextValue(tekst);
        }
    }

    /**
     * A null Tavatekst leaves the element empty rather than failing.
     */
    private void paneTekst(TavatekstID tavatekstElement, Tavatekst tavatekst) {
        if (tavatekst != null) {
            taidaTavatekst(tavatekstElement, tavatekst.leiaJuur());
        }
    }

    /**
     * Walks the DOM children in order and matches names case-insensitively. Bold, italic and
     * underline recurse, so their nesting is kept. Sup and sub flatten their content to plain
     * text. Any other element is dropped together with its content.
     */
    private void taidaTavatekst(TavatekstID tavatekst, Node tavatekstJuur) {
        Node alam = tavatekstJuur.getFirstChild();

        while (alam != null) {
            String alamNimi = alam.getNodeName().toLowerCase();

            if (alamNimi.equals("reavahetus")) {
                tavatekst.addNewReavahetus();
            } else if (alamNimi.equals("#text")) {
                String tekst = alam.getNodeValue();

                // Teksti alguse ja lõpu tühikud asendatakse tühikuga, mis ei murdu
                if (tekst.startsWith(" ")) {
                    tekst = "\u00A0" + tekst.substring(1);
                }

                if (tekst.endsWith(" ")) {
                    tekst = tekst.substring(0, tekst.length()-1) + "\u00A0";
                }
                
                // Text nodes are appended straight to the DOM, because the element holds mixed
                // content next to the line-break and formatting children.
                Node tekstElement = tavatekst.getDomNode().getOwnerDocument().createTextNode(tekst);
                tavatekst.getDomNode().appendChild(tekstElement);
            } else if (alamNimi.equals("sup")) {
                tavatekst.addNewSup().setStringValue(alam.getTextContent());
            } else if (alamNimi.equals("sub")) {
                tavatekst.addNewSub().setStringValue(alam.getTextContent());
            } else if (alamNimi.equals("b")) {
                taidaTavatekst(tavatekst.addNewB(), alam);
            } else if (alamNimi.equals("i")) {
                taidaTavatekst(tavatekst.addNewI(), alam);
            } else if (alamNimi.equals("u")) {
                taidaTavatekst(tavatekst.addNewU(), alam);
            }

            alam = alam.getNextSibling();
        }

    }

    /**
     * Elements alternate between references and plain text, appended in their input order. A
     * reference writes its display text and URI as CDATA, and any other element class throws
     * IllegalArgumentException.
     */
    private void taidaViidetegaTavatekst(final TekstType teksttype, final ViidetegaTavatekst viidetegaTavatekst) {
        for (Object ridaElement : viidetegaTavatekst.getElemendid()) {
            if (ridaElement instanceof ViidetegaTavatekst.Viide) {
                ViidetegaTavatekst.Viide uusViide = (ViidetegaTavatekst.Viide) ridaElement;

                TekstType.Viide viideElement = teksttype.addNewViide();

                paneCDataTekst(viideElement.addNewKuvatavTekst(), uusViide.getKuvatavTekst());
                paneCDataTekst(viideElement.addNewViideURID().addNewViideURI(), uusViide.getUri());
            } else if (ridaElement instanceof Tavatekst) {
                Tavatekst tavatekst = (Tavatekst) ridaElement;
                paneTekst(teksttype.addNewTavatekst(), tavatekst);
            } else {
                throw new IllegalArgumentException("Ei toeta viidetega tavatekst elemendi klass: " + ridaElement.getClass());
            }
        }
    }

    /**
     * The same conversion for preamble rows, writing into the preamble's own Viide and Tavatekst
     * children.
     */
    private void taidaViidetegaTavatekst(PreambulType preambul, ViidetegaTavatekst viidetegaTavatekst) {
        for (Object ridaElement : viidetegaTavatekst.getElemendid()) {
            if (ridaElement instanceof ViidetegaTavatekst.Viide) {
                ViidetegaTavatekst.Viide uusViide = (ViidetegaTavatekst.Viide) ridaElement;

                PreambulType.Viide viideElement = preambul.addNewViide();

                paneCDataTekst(viideElement.addNewKuvatavTekst(), uusViide.getKuvatavTekst());
                paneCDataTekst(viideElement.addNewViideURID().addNewViideURI(), uusViide.getUri());
            } else if (ridaElement instanceof Tavatekst) {
                Tavatekst tavatekst = (Tavatekst) ridaElement;
                paneTekst(preambul.addNewTavatekst(), tavatekst);
            } else {
                throw new IllegalArgumentException("Ei toeta viidetega tavatekst elemendi klass: " + ridaElement.getClass());
            }
        }
    }
}
