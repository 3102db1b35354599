/*
 * Holds a number, an optional superscript number and a content node, re-parenting a non-blank node
 * under a detached body element.
 */
package ee.cyrilia.konverteerija.sisu.elemendid;

import ee.cyrilia.konverteerija.sisu.KonverteerijaUtil;

import org.w3c.dom.Node;

public class NrPrimSisu {

	private String nr;
	private String primNr;
	private Node sisuSolm;
	
	public NrPrimSisu(String nr, Node sisuSolm) {
		this(nr, null, sisuSolm);
	}
	
	public NrPrimSisu(String nr, String primNr, Node sisuSolm) {
		this.nr = nr;
		this.primNr = primNr;
		
		// appendChild moves the node out of its current parent, and the stored reference is the
		// same node in either case. Blank rows are left in place.
		if (sisuSolm != null && !ElemendiTuvastaja.kasSeeOnTyhiRida(sisuSolm)) {
			// Sisusõlm tõstetakse eraldi body-elemendi alla
			Node kunstlikKeha = sisuSolm.getOwnerDocument().createElement("body");
			kunstlikKeha.appendChild(sisuSolm);
			
			this.sisuSolm = kunstlikKeha.getFirstChild();
		}
		this.sisuSolm = sisuSolm;
	}
	
	public String getNr() {
		return nr;
	}
	
	public String getPrimNr() {
		return primNr;
	}
	
	public Node getSisuSolm() {
		return sisuSolm;
	}

	@Override
	public String toString() {
		return String.format("{%s} {%s} {%s}", nr, primNr, sisuSolm != null ? KonverteerijaUtil.leiaSolmeTekst(sisuSolm) : "");
	}
	
}
