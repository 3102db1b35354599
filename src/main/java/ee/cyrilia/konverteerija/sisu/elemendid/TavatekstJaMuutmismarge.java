/*
 * Splits one row node into an ordered list of pairs, each holding at most one Tavatekst and one
 * Muutmismarge. looReast works on a copy placed under a synthetic body and lets Muutmismarge split
 * it. It then scans the resulting siblings: each mark or text fills the empty slot of the last
 * pair or starts a new pair, and siblings that are neither are ignored. A mark that follows the
 * row, possibly after blank rows, is added last and is consumed from the caller's iterator.
 */
package ee.cyrilia.konverteerija.sisu.elemendid;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Node;

public class TavatekstJaMuutmismarge
{
	private Tavatekst tavatekst;
	private Muutmismarge muutmismarge;

	private TavatekstJaMuutmismarge()
	{
		this(null, null);
	}

	private TavatekstJaMuutmismarge(Tavatekst tavatekst, Muutmismarge muutmismarge)
	{
		this.tavatekst = tavatekst;
		this.muutmismarge = muutmismarge;
	}

	public boolean kasOnTavatekst()
	{
		if(tavatekst!=null)
			return true;
		return false;
	}

	public Tavatekst getTavatekst()
	{
		return tavatekst;
	}

	public void setTavatekst(Tavatekst tavatekst)
	{
		this.tavatekst = tavatekst;
	}

	public boolean kasOnMuutmismarge()
	{
		if(muutmismarge!=null)
			return true;
		return false;
	}

	public Muutmismarge getMuutmismarge()
	{
		return muutmismarge;
	}

	public void setMuutmismarge(Muutmismarge muutmismarge)
	{
		this.muutmismarge = muutmismarge;
	}

	public static List<TavatekstJaMuutmismarge> looReast(Node rida, Iterator<Node> iteraator)
	{
		LinkedList<TavatekstJaMuutmismarge> sisu = new LinkedList<TavatekstJaMuutmismarge>();
		// rea koopia pannakse kunstliku keha alla ja tükeldatakse muutmismärkide eest ja tagant
		Node kunstlikKeha = rida.getOwnerDocument().createElement("body");
		kunstlikKeha.appendChild(rida.cloneNode(true));
		Muutmismarge.loikaIgaMuutmismargeteEesJaTaga(kunstlikKeha.getFirstChild());

		for(Node kunstlikRida = kunstlikKeha.getFirstChild(); kunstlikRida!=null; kunstlikRida=kunstlikRida.getNextSibling())
		{
			if(sisu.isEmpty())
				sisu.add(new TavatekstJaMuutmismarge());
			TavatekstJaMuutmismarge viimane = sisu.getLast();

			// Text A, mark M1, text B, mark M2 gives (A,M1),(B,M2); M1 then B shares one pair as
			// (B,M1); two marks in a row give (null,M1),(null,M2).
			if(Muutmismarge.kasSeeOnMuutmismarge(kunstlikRida))
			{
				Muutmismarge muutmismarge = new Muutmismarge(kunstlikRida);
				if(viimane.kasOnMuutmismarge())
					sisu.add(new TavatekstJaMuutmismarge(null, muutmismarge));
				else
					viimane.setMuutmismarge(muutmismarge);
			}
			else if(Tavatekst.kasSeeOnTavatekst(kunstlikRida))
			{
				// Text parts are built with surrounding line breaks removed, which works on a
				// clone, so the synthetic copy itself is not changed.
				Tavatekst tavatekst = new Tavatekst(kunstlikRida, false, true, null);
				if(viimane.kasOnTavatekst())
					sisu.add(new TavatekstJaMuutmismarge(tavatekst, null));
				else
					viimane.setTavatekst(tavatekst);
			}
		}

		// The original row is passed here, not the copy, because its real following siblings are
		// needed.
		Muutmismarge muutmismarge = leiaJargnevMuutmismarge(rida, iteraator);
		if(muutmismarge!=null)
		{
			if(sisu.isEmpty())
				sisu.add(new TavatekstJaMuutmismarge());
			TavatekstJaMuutmismarge viimane = sisu.getLast();
			if(viimane.kasOnMuutmismarge())
				sisu.add(new TavatekstJaMuutmismarge(null, muutmismarge));
			else
				viimane.setMuutmismarge(muutmismarge);
		}

		return sisu;
	}

	/**
	 * Relies on the iterator's next element being the row's next sibling, followed by the later
	 * siblings in order. With the row, two blank rows and then a mark, next() is called twice to
	 * skip the blanks and a third time to take the mark. If no mark follows, the iterator is left
	 * untouched and null is returned.
	 */
	private static Muutmismarge leiaJargnevMuutmismarge(
		Node solm, Iterator<Node> iteraator)
	{
		Node rida = solm.getNextSibling();
		int vaheleJattaArv = 0;
		while(rida != null)
		{
			if(ElemendiTuvastaja.kasSeeOnTyhiRida(rida))
			{
				vaheleJattaArv++;
				rida = rida.getNextSibling();
			}
			else
				break;
		}

		if(rida == null)
			return null;

		if(Muutmismarge.kasSeeOnMuutmismarge(rida))
		{
			for(int i=0; i<vaheleJattaArv; i++)
				iteraator.next();
			return new Muutmismarge(iteraator.next());
		}

		return null;
	}
}
