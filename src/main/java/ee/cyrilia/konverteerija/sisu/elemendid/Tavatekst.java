/*
 * Builds a reduced DOM tree under a fresh "juur" element that keeps only text, "reavahetus" for
 * br, sup, sub, b, i and u. The tree can come from an HTML string, from plain text or from an
 * existing DOM node. The HTML-string path wraps the input in an html/body skeleton, parses it with
 * the NekoHTML DOMParser and copies the body. The node path may first pick a matching child, clone
 * the node and strip line breaks, and then trims or pads the outermost text nodes before copying.
 * Both of these paths copy with tekitaTavatekst and then prune empty nodes with
 * eemaldaTyhjadSolmed, while kasSeeOnTavatekst runs the same copy in strict mode as a yes/no test.
 */
package ee.cyrilia.konverteerija.sisu.elemendid;

import ee.cyrilia.konverteerija.sisu.DomPuuUtil;
import ee.cyrilia.konverteerija.sisu.KonverteerijaUtil;
import ee.cyrilia.util.EeljarjestuseIteraator;
import ee.cyrilia.util.ParemaltVasakuleEeljarjestuseIteraator;

import java.io.IOException;
import java.io.StringReader;
import java.util.Iterator;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.lang3.StringUtils;
import org.cyberneko.html.parsers.DOMParser;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Teksti lihtsustatud esitus.
 */
public class Tavatekst
{
	/**
	 * Määrab, kas esimese, viimase või mõlema mittetühja tekstisõlme äärde jäetakse tühik.
	 */
	public enum TYHIKU_SAILITMISE_VALIK
	{
		/**
		 * A null option, which the shorter node constructors pass, strips spaces at both ends;
		 * ESIMENE pads the start with one space, VIIMANE the end, ESIMENE_JA_VIIMANE both.
		 */
		ESIMENE,
		VIIMANE,
		ESIMENE_JA_VIIMANE;
	}

	/**
	 * Viga, mis näitab, et sisu ei vasta tavateksti süntaksile.
	 */
	private static class TavatekstSyntaksException extends IllegalArgumentException
	{
		private static final long serialVersionUID = 1L;

		/**
		 * Thrown only by tekitaTavatekst in strict mode, and only kasSeeOnTavatekst uses strict
		 * mode and catches it, so the public methods never let it out.
		 */
		public TavatekstSyntaksException(String teade)
		{
			super(teade);
		}
	}

	/**
	 * One builder is shared by every instance and by the static test; it is used only to create
	 * empty documents for new roots, and a configuration failure is rethrown unchecked during
	 * class initialisation.
	 */
	private static final DocumentBuilder dokumendiEhitaja = looDokumendiEhitaja();

	private static final DocumentBuilder looDokumendiEhitaja()
	{
		try
		{
			return DocumentBuilderFactory.newInstance().newDocumentBuilder();
		}
		catch(ParserConfigurationException e)
		{
			throw new RuntimeException("Ei saanud dokumendi ehitaja luua", e);
		}
	}

	/**
	 * Konstruktor, mis loob Tavateksti HTML-sisust.
	 */
	public Tavatekst(String tekst)
	{
		// The one-argument string form treats its input as HTML.
		this(tekst, false);
	}

	/**
	 * Konstruktor, mis loob Tavateksti soovitud HTML-sisust või puhtast tekstist, vastavalt parameetrile.
	 */
	public Tavatekst(String tekstVoiHtml, boolean onTekst)
	{
		if(onTekst)
		{
			juur = looUusTavatekstiJuur();
			// Plain text is not parsed, so markup characters stay literal; the text goes through
			// yhtlustaTyhiruum, is trimmed and becomes the root's only content, and empty-node
			// pruning is not run.
			juur.setTextContent(KonverteerijaUtil.yhtlustaTyhiruum(tekstVoiHtml).trim());
		}
		else
		{
			/**
			 * Kõik HTML-sisud tuleb viia HTML-dokumendi keha struktuurini
			 */
			DOMParser dp = new DOMParser();
			try
			{
				// A null input yields an empty body; wrapping lets fragments such as "a<br>b"
				// parse as body content so they can be read back from the body element.
				String htmlTekst =
					new StringBuilder()
					.append("<html><head></head><body>")
					.append(tekstVoiHtml!=null ? tekstVoiHtml : "")
					.append("</body></html>")
					.toString();
				dp.parse(new InputSource(new StringReader(htmlTekst)));
				// leia keha sõlm
				Node solm = dp.getDocument().getElementsByTagName("body").item(0);
				juur = looUusTavatekstiJuur();
				// Copying is lenient here, so unknown tags are dropped but their text is kept.
				tekitaTavatekst(juur, solm, false);
				eemaldaTyhjadSolmed(juur);
			}
			catch(SAXException e)
			{
				throw new RuntimeException("Tavateksti loomisel tekki viga: " + tekstVoiHtml, e);
			}
			catch(IOException e)
			{
				throw new RuntimeException("Tavateksti loomisel tekki viga: " + tekstVoiHtml, e);
			}
		}
	}

	/**
	 * Konstruktor, mis loob Tavateksti DOM-tüüpi väljendusest.
	 */
	public Tavatekst(Node solm)
	{
		// Uses the node as given, without cloning, and strips spaces at both ends.
		this(solm, false, false);
	}

	/**
	 * @param leiaMadalaim kui true, siis kasutatakse viimast alamat, mille tekst ühtib sõlme tekstiga
	 */
	public Tavatekst(Node solm, boolean leiaMadalaim, boolean eemaldaEelnevadJaJargnevadReavahetused)
	{
		this(solm, leiaMadalaim, eemaldaEelnevadJaJargnevadReavahetused, null);
	}

	/**
	 * @param leiaMadalaim kui true, siis kasutatakse viimast alamat, mille tekst ühtib sõlme tekstiga
	 */
	public Tavatekst(Node solm, boolean leiaMadalaim, boolean eemaldaEelnevadJaJargnevadReavahetused, TYHIKU_SAILITMISE_VALIK tyhikuSailitamiseValik)
	{
		// Only direct children are checked and the last non-text child whose text equals the whole
		// node's text wins; for <p><b>x</b></p> the b element becomes the source, so its children
		// are copied and the result is plain "x" rather than bold.
		if(leiaMadalaim)
		{
			String solmeTekst = KonverteerijaUtil.leiaSolmeTekst(solm);
			for(Node alam = solm.getFirstChild();
					alam!=null;
					alam = alam.getNextSibling())
				if( !alam.getNodeName().equalsIgnoreCase("#text") && KonverteerijaUtil.leiaSolmeTekst(alam).equals(solmeTekst) )
					solm = alam;
		}

		if(eemaldaEelnevadJaJargnevadReavahetused)
		{
			// Without this clone the edge-space handling below writes into the caller's tree;
			// cloning confines the line-break removal and those writes to a copy.
			solm = solm.cloneNode(true);
			DomPuuUtil.eemaldaEelnevadJaJargnevadReavahetused(solm);
		}

		Node esimeneMitteTyhiTekstSolm = null;
		Node viimaneMitteTyhiTekstSolm = null;
		boolean jattaTyhikAlgusel =
			TYHIKU_SAILITMISE_VALIK.ESIMENE.equals(tyhikuSailitamiseValik) ||
			TYHIKU_SAILITMISE_VALIK.ESIMENE_JA_VIIMANE.equals(tyhikuSailitamiseValik);
		boolean jattaTyhikLopul =
			TYHIKU_SAILITMISE_VALIK.VIIMANE.equals(tyhikuSailitamiseValik) ||
			TYHIKU_SAILITMISE_VALIK.ESIMENE_JA_VIIMANE.equals(tyhikuSailitamiseValik);

		// Walks text nodes left to right. In stripping mode each visited node is written back
		// without leading spaces, and the walk stops at the first one left non-empty, so leading
		// all-space nodes end up empty; in keeping mode nothing is written and the first non-empty
		// node is only remembered for padding.
		Iterator<Node> iteraator = new EeljarjestuseIteraator(solm);
		while(iteraator.hasNext())
		{
			Node alam = iteraator.next();
			if(!alam.getNodeName().equalsIgnoreCase("#text"))
				continue;
			String tekst = KonverteerijaUtil.yhtlustaTyhiruum(alam.getTextContent());
			if(!jattaTyhikAlgusel)
			{
				tekst = StringUtils.stripStart(tekst, " ");
				alam.setTextContent(tekst);
				if(tekst.isEmpty())
					continue;
			}
			else
			{
				if(tekst.isEmpty())
					continue;
				esimeneMitteTyhiTekstSolm = alam;
			}
			break;
		}

		// Mirror of the walk above from the right, handling the end of the last text node.
		Iterator<Node> iteraator1 = new ParemaltVasakuleEeljarjestuseIteraator(solm);
		while(iteraator1.hasNext())
		{
			Node alam = iteraator1.next();
			if(!alam.getNodeName().equalsIgnoreCase("#text"))
				continue;
			String tekst = KonverteerijaUtil.yhtlustaTyhiruum(alam.getTextContent());
			if(!jattaTyhikLopul)
			{
				tekst = StringUtils.stripEnd(tekst, " ");
				alam.setTextContent(tekst);
				if(tekst.isEmpty())
					continue;
			}
			else
			{
				if(tekst.isEmpty())
					continue;
				viimaneMitteTyhiTekstSolm = alam;
			}
			break;
		}

		// A node that is both first and last is padded on both sides in one write; otherwise each
		// remembered node gets one space on its own side, e.g. "abc" with ESIMENE becomes " abc".
		if(esimeneMitteTyhiTekstSolm!=null && viimaneMitteTyhiTekstSolm!=null &&
				esimeneMitteTyhiTekstSolm.isSameNode(viimaneMitteTyhiTekstSolm))
		{
			// teeme tekstist tühiku ümbritsetud
			String tekst = KonverteerijaUtil.leiaSolmeTekst(esimeneMitteTyhiTekstSolm);
			esimeneMitteTyhiTekstSolm.setTextContent(
					new StringBuilder().append(" ").append(tekst).append(" ").toString());
		}
		else
		{
			if(esimeneMitteTyhiTekstSolm!=null)
			{
				String tekst = KonverteerijaUtil.leiaSolmeTekst(esimeneMitteTyhiTekstSolm);
				esimeneMitteTyhiTekstSolm.setTextContent(new StringBuilder().append(" ").append(tekst).toString());
			}
			if(viimaneMitteTyhiTekstSolm!=null)
			{
				String tekst = KonverteerijaUtil.leiaSolmeTekst(viimaneMitteTyhiTekstSolm);
				viimaneMitteTyhiTekstSolm.setTextContent(new StringBuilder().append(tekst).append(" ").toString());
			}
		}

		// The root is built only after the edge handling, so the copy sees the trimmed or padded
		// text.
		juur = looUusTavatekstiJuur();
		tekitaTavatekst(juur, solm, false);
		eemaldaTyhjadSolmed(juur);
	}

	private Node juur;

	public Node leiaJuur()
	{
		// Returns the live root, so changes made to it change this object's text.
		return juur;
	}

	/**
	 * Tagastab tavateksti sisu kärbitud tekstina või null, kui tekst on tühi.
	 */
	public String getTekstina()
	{
		// Empty or whitespace-only content gives null.
		return StringUtils.trimToNull(KonverteerijaUtil.leiaSolmeTekst(juur));
	}

	/**
	 * Kontrollib, kas sõlm koosneb ainult tavateksti toetatud elementidest ja annab mittetühja tavateksti.
	 */
	public static boolean kasSeeOnTavatekst(Node solm)
	{
		// A throwaway root keeps the test free of side effects; true needs at least one appended
		// child, so input with only empty text yields false while a lone br passes as a
		// reavahetus.
		Node uusJuur = looUusTavatekstiJuur();
		try
		{
			tekitaTavatekst(uusJuur, solm, true);
			return uusJuur.hasChildNodes();
		}
		catch(TavatekstSyntaksException e)
		{
			return false;
		}
	}

	/**
	 * Loob uue tavateksti juursõlme.
	 */
	private static Node looUusTavatekstiJuur()
	{
		Document dokument = dokumendiEhitaja.newDocument();
		Node juur = dokument.createElement("juur");
		dokument.appendChild(juur);
		return juur;
	}

	/**
	 * Kannab HTML-sõlme alamad tavateksti sõlme alla. Kui rangelt on true, visatakse
	 * toetamata elemendi korral TavatekstSyntaksException.
	 */
	private static void tekitaTavatekst(Node tavatekstSolm, Node htmlSolm, boolean rangelt)
	{
		// New nodes must belong to the root's own document, so it is fetched once here.
		Document tavatekstDokument = tavatekstSolm.getOwnerDocument();
		Node htmlAlam;
		String alamNimi;
		Node uusTavatekst;

		for(htmlAlam = htmlSolm.getFirstChild();
				htmlAlam != null;
				htmlAlam = htmlAlam.getNextSibling())
		{
			// Lower-casing lets upper-case tag names match the checks below.
			alamNimi = htmlAlam.getNodeName().toLowerCase();

			if(alamNimi.equals("br"))
			{
				uusTavatekst = tavatekstDokument.createElement("reavahetus");
				tavatekstSolm.appendChild(uusTavatekst);
			}
			else if(alamNimi.equals("#text"))
			{
				// Empty text is skipped; adjacent text, including text lifted out of a flattened
				// span or font, is merged into the previous text child, so "a<span>b</span>"
				// yields one text node "ab".
				if(!KonverteerijaUtil.leiaSolmeTekst(htmlAlam).isEmpty())
				{
					// järjestikused tekstisõlmed liidetakse üheks
					if(tavatekstSolm.getLastChild()!=null && tavatekstSolm.getLastChild().getNodeName().equalsIgnoreCase("#text"))
					{
						String tekst =
							new StringBuilder().
							append(tavatekstSolm.getLastChild().getTextContent()).
							append(KonverteerijaUtil.yhtlustaTyhiruum(htmlAlam.getNodeValue())).toString();
						tavatekstSolm.getLastChild().setNodeValue(tekst);
					}
					else
					{
						uusTavatekst = tavatekstDokument.createTextNode(KonverteerijaUtil.yhtlustaTyhiruum(htmlAlam.getNodeValue()));
						tavatekstSolm.appendChild(uusTavatekst);
					}
				}
			}
			else if(alamNimi.equals("sup"))
			{
				// sup and sub keep only their plain text content, so any markup inside them is
				// dropped.
				uusTavatekst = tavatekstDokument.createElement("sup");
				uusTavatekst.setTextContent(htmlAlam.getTextContent());
				tavatekstSolm.appendChild(uusTavatekst);
			}
			else if(alamNimi.equals("sub"))
			{
				uusTavatekst = tavatekstDokument.createElement("sub");
				uusTavatekst.setTextContent(htmlAlam.getTextContent());
				tavatekstSolm.appendChild(uusTavatekst);
			}
			else if(alamNimi.equals("b") || alamNimi.equals("strong"))
			{
				// b/strong, i/em and u each map to one element and recurse, so nesting such as
				// <b><i>x</i></b> is preserved.
				uusTavatekst = tavatekstDokument.createElement("b");
				tavatekstSolm.appendChild(uusTavatekst);
				tekitaTavatekst(uusTavatekst, htmlAlam, rangelt);
			}
			else if(alamNimi.equals("i") || alamNimi.equals("em"))
			{
				uusTavatekst = tavatekstDokument.createElement("i");
				tavatekstSolm.appendChild(uusTavatekst);
				tekitaTavatekst(uusTavatekst, htmlAlam, rangelt);
			}
			else if(alamNimi.equals("u"))
			{
				uusTavatekst = tavatekstDokument.createElement("u");
				tavatekstSolm.appendChild(uusTavatekst);
				tekitaTavatekst(uusTavatekst, htmlAlam, rangelt);
			}
			else if( alamNimi.equals("font") || alamNimi.equals("span") || !rangelt)
				tekitaTavatekst(tavatekstSolm, htmlAlam, rangelt);
			else
			{
				// Reached only in strict mode for an unsupported tag; before this, font, span and,
				// in lenient mode, any other node are flattened, meaning their children go
				// straight into the current node, childless nodes such as comments add nothing,
				// and the tag itself is dropped.
				throw new TavatekstSyntaksException("Tavateksti ei toeta solme nimi: " + alamNimi);
			}
		}
	}

	private static void eemaldaTyhjadSolmed(Node tavatekstiSolm)
	{
		// Removes each node whose text is empty, e.g. "<b></b>x" keeps only "x"; reavahetus is
		// exempt because it is created without text and would otherwise be lost.
		Iterator<Node> iteraator = new EeljarjestuseIteraator(tavatekstiSolm, false);
		while(iteraator.hasNext())
		{
			Node alam = iteraator.next();
			if( !alam.getNodeName().equalsIgnoreCase("reavahetus") &&
				KonverteerijaUtil.leiaSolmeTekst(alam).isEmpty() )
				iteraator.remove();
		}
	}
}
