/*
 * Base class that gives subclasses number formatting and views of the content in nps, which they
 * must set first. The kasSisu checks let callers choose a view: Tavatekst, ViidetegaTavatekst or
 * HtmlTekst. The link path and the referable annex map are passed on to the views that take them.
 */
package ee.cyrilia.konverteerija.sisu.elemendid;

import ee.cyrilia.konverteerija.sisu.elemendid.lisa.LisaInfo;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public abstract class NrPrimSisuElement {
	
	protected NrPrimSisu nps;
	private String kuvatavNrPrefiks;
	private String kuvatavNrPostfiks;
	private Map<Integer, LisaInfo> viidatavadLisandid;
	private String hrefTeeAktKataloogi;


	public NrPrimSisuElement(String kuvatavNrPrefiks, String kuvatavNrPostfiks,
			Map<Integer, LisaInfo> viidatavadLisandid, String hrefTeeAktKataloogi) {
		this.kuvatavNrPrefiks = kuvatavNrPrefiks;
		this.kuvatavNrPostfiks = kuvatavNrPostfiks;
		this.viidatavadLisandid = viidatavadLisandid;
		this.hrefTeeAktKataloogi = hrefTeeAktKataloogi;
	}
	
	public String getNr() {
		return StringUtils.trimToNull(nps.getNr());
	}
	
	public String getPrimNr() {
		return StringUtils.trimToNull(nps.getPrimNr());
	}
	
	/**
	 * Unlike NrPrimPealkiriElement, this returns null when there is no number; nr "2", no prim,
	 * prefix "(" and postfix ")" give "(2)".
	 */
	public String getKuvatavNr() {
		if (getNr() == null) {
			return null;
		}
		if (getPrimNr() == null) {
			return kuvatavNrPrefiks + getNr() + kuvatavNrPostfiks;
		} else {
			return kuvatavNrPrefiks + getNr() + "<sup>" + getPrimNr() + "</sup>" + kuvatavNrPostfiks;
		}
	}

	/**
	 * True only for a null node; a blank row stored by NrPrimSisu counts as non-empty here.
	 */
	public boolean kasSisuOnTyhi() {
		if (nps.getSisuSolm() == null) {
			return true;
		}
		return false;
	}
	
	public boolean kasSisuOnTavatekst() {
		return Tavatekst.kasSeeOnTavatekst(nps.getSisuSolm());
	}
	
	public boolean kasSisuOnViidetegaTavatekst() {
		return ViidetegaTavatekst.kasSeeOnViidetegaTavatekst(nps.getSisuSolm());
	}
	
	public Tavatekst getTavatekst() {
		return new Tavatekst(nps.getSisuSolm());
	}
	
	public ViidetegaTavatekst getViidetegaTavatekst() {
		return new ViidetegaTavatekst(nps.getSisuSolm(), hrefTeeAktKataloogi);
	}

	/**
	 * The HtmlTekst flag is true when the content node is itself a p element.
	 */
	public HtmlTekst getHtmlTekst() {
		boolean solmega = nps.getSisuSolm().getNodeName().equalsIgnoreCase("p");
		return new HtmlTekst(nps.getSisuSolm(), solmega, viidatavadLisandid, hrefTeeAktKataloogi);
	}
	
}
