/*
 * Mutable holder that collects, through setters, four Tavatekst parts, two Calendar dates, an
 * Avaldamismarge and a BigInteger number. Several setters take raw input and parse it: dates go
 * through Kuupaev.leiaKalender and the mark is built from its text plus an act id looked up from a
 * node. Getters return the stored objects as they are.
 */
package ee.cyrilia.konverteerija.sisu.elemendid;

import java.math.BigInteger;
import java.util.Calendar;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Node;

public class VastuVoetud
{
	private Tavatekst yldineTavatekst;
	private Tavatekst avaldamismargeEelnevTavatekst;
	private Tavatekst avaldamismargeJargnevTavatekst;
	private Tavatekst joustumiseJargnevTavatekst;
	private Calendar aktiKuupaev;
	private Avaldamismarge avaldamismarge;
	private Calendar joustumine;
	private BigInteger aktiNr;

	public Tavatekst getYldineTavatekst()
	{
		return yldineTavatekst;
	}

	public void setYldineTavatekst(Tavatekst yldineTavatekst)
	{
		this.yldineTavatekst = yldineTavatekst;
	}

	public Tavatekst getAvaldamismargeEelnevTavatekst()
	{
		return avaldamismargeEelnevTavatekst;
	}

	public void setAvaldamismargeEelnevTavatekst(Tavatekst avaldamismargeEelnevTavatekst)
	{
		this.avaldamismargeEelnevTavatekst = avaldamismargeEelnevTavatekst;
	}

	public Tavatekst getAvaldamismargeJargnevTavatekst()
	{
		return avaldamismargeJargnevTavatekst;
	}

	public void setAvaldamismargeJargnevTavatekst(Tavatekst avaldamistJargnevTavatekst)
	{
		this.avaldamismargeJargnevTavatekst = avaldamistJargnevTavatekst;
	}

	public Tavatekst getJoustumiseJargnevTavatekst()
	{
		return joustumiseJargnevTavatekst;
	}

	public void setJoustumiseJargnevTavatekst(Tavatekst joustumiseJargnevTavatekst)
	{
		this.joustumiseJargnevTavatekst = joustumiseJargnevTavatekst;
	}

	public Calendar getAktiKuupaev()
	{
		return aktiKuupaev;
	}

	public void setAktiKuupaev(String aktiKuupaev)
	{
		// The string is passed to Kuupaev.leiaKalender with no blank check, unlike setJoustumine.
		this.aktiKuupaev = Kuupaev.leiaKalender(aktiKuupaev);
	}

	public Avaldamismarge getAvaldamismarge()
	{
		return avaldamismarge;
	}

	public void setAvaldamisMarge(String avaldamismargeTekst, Node solm)
	{
		// The act id is looked up from both the node and the text before the mark is built, so the
		// node must be the one the text came from.
		String aktiViide = Avaldamismarge.leiaAktiId(solm, avaldamismargeTekst);
		avaldamismarge = new Avaldamismarge(avaldamismargeTekst, aktiViide);
	}

	public void setJoustumine(String joustumine)
	{
		// Null, empty or whitespace-only input clears the date to null instead of being parsed.
		if(!StringUtils.isBlank(joustumine))
			this.joustumine = Kuupaev.leiaKalender(joustumine);
		else
			this.joustumine = null;
	}

	public Calendar getJoustumine()
	{
		return joustumine;
	}

	public void setAktiNr(BigInteger aktiNr)
	{
		this.aktiNr = aktiNr;
	}

	public BigInteger getAktiNr()
	{
		return aktiNr;
	}
}
