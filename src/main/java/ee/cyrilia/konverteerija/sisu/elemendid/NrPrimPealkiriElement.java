/*
 * Base class that formats a displayed number from npp, which subclasses must assign before any
 * getter runs, because every getter dereferences it.
 */
package ee.cyrilia.konverteerija.sisu.elemendid;

import org.apache.commons.lang3.StringUtils;

public abstract class NrPrimPealkiriElement {

	protected NrPrimPealkiri npp;
	private String kuvatavNrPrefiks;
	private String kuvatavNrPostfiks;
	
	public NrPrimPealkiriElement(String kuvatavNrPrefiks,
			String kuvatavNrPostfiks) {
		super();
		this.kuvatavNrPrefiks = kuvatavNrPrefiks;
		this.kuvatavNrPostfiks = kuvatavNrPostfiks;
	}

	public String getNr() {
		return StringUtils.trimToNull(npp.getNr());
	}
	
	public String getPrimNr() {
		return StringUtils.trimToNull(npp.getPrimNr());
	}
	
	/**
	 * Blank parts count as missing after trimToNull. With prefix "§ ", nr "5", prim "1" and
	 * postfix "." the result is "§ 5<sup>1</sup>.", and with no number it is an empty string.
	 */
	public String getKuvatavNr() {
		if (getNr() != null) {
			if (getPrimNr() == null) {
				return kuvatavNrPrefiks + getNr() + kuvatavNrPostfiks;
			} else {
				return kuvatavNrPrefiks + getNr() + "<sup>" + getPrimNr() + "</sup>" + kuvatavNrPostfiks;
			}
		}
		return "";
	}
	
	public Tavatekst getPealkiri() {
		return npp.getPealkiri();
	}
	
}
