/*
 * Mutable holder of nine String properties with plain getters and setters and no validation; every
 * field stays null until its setter is called. Nothing in the class ties the fields to each other,
 * and toString prints all of them in declaration order.
 */
package ee.jalnerex.rtf.konverter.mudel;

public class Element {
	private String nr;
	private String kuvatavNr;
	private String pealkiri;
	private String sisuTekst;
	private String kuupaev;
	private String ylaindeks;
	private String xmlStr;
	private String id;
	private String kuuluvus;

	public String getId() {
		return id;
	}

	public String getKuuluvus() {
		return kuuluvus;
	}

	public String getKuupaev() {
		return kuupaev;
	}

	public String getKuvatavNr() {
		return kuvatavNr;
	}

	public String getNr() {
		return nr;
	}

	public String getPealkiri() {
		return pealkiri;
	}

	public String getSisuTekst() {
		return sisuTekst;
	}

	public String getXmlStr() {
		return xmlStr;
	}
	public String getYlaindeks() {
		return ylaindeks;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setKuuluvus(String kuuluvus) {
		this.kuuluvus = kuuluvus;
	}

	public void setKuupaev(String kuupaev) {
		this.kuupaev = kuupaev;
	}

	public void setKuvatavNr(String kuvatavNr) {
		this.kuvatavNr = kuvatavNr;
	}

	public void setNr(String nr) {
		this.nr = nr;
	}

	public void setPealkiri(String pealkiri) {
		this.pealkiri = pealkiri;
	}

	public void setSisuTekst(String sisuTekst) {
		this.sisuTekst = sisuTekst;
	}

	public void setXmlStr(String xmlStr) {
		this.xmlStr = xmlStr;
	}

	public void setYlaindeks(String ylaindeks) {
		this.ylaindeks = ylaindeks;
	}

	@Override
	public String toString() {
		// Null fields appear as the text null, and the full xmlStr is included, so the output can
		// be long.
		return "Element [nr=" + nr + ", kuvatavNr=" + kuvatavNr + ", pealkiri=" + pealkiri
				+ ", sisuTekst=" + sisuTekst + ", kuupaev=" + kuupaev + ", ylaindeks=" + ylaindeks
				+ ", xmlStr=" + xmlStr + ", id=" + id + ", kuuluvus=" + kuuluvus + "]";
	}

}
