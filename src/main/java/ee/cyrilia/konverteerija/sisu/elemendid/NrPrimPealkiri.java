/*
 * Holds a number, an optional superscript number and a heading as Tavatekst; the string
 * constructors wrap the heading in a new Tavatekst.
 */
package ee.cyrilia.konverteerija.sisu.elemendid;

public class NrPrimPealkiri {

	private String nr;
	private String primNr;
	private Tavatekst pealkiri;
	
	public NrPrimPealkiri(String nr, String pealkiri) {
		this(nr, null, new Tavatekst(pealkiri));
	}
	
	public NrPrimPealkiri(String nr, String primNr, String pealkiri) {
		this(nr, primNr, new Tavatekst(pealkiri));
	}
	
	public NrPrimPealkiri(String nr, String primNr, Tavatekst pealkiri) {
		super();
		this.nr = nr;
		this.primNr = primNr;
		this.pealkiri = pealkiri;
	}
	
	public String getNr() {
		return nr;
	}
	public Tavatekst getPealkiri() {
		return pealkiri;
	}
	public String getPrimNr() {
		return primNr;
	}
	
	@Override
	public String toString() {
		// Prints each part in braces, with a missing heading shown as null.
		return String.format("{%s} {%s} {%s}", nr, primNr, pealkiri == null ? null : pealkiri.getTekstina());
	}
	
}
