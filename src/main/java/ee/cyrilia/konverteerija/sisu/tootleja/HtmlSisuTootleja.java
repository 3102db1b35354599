/*
 * Turns an input act's HTML into an output act. The public tootle first works on the string: it
 * adds tags where needed, optionally saves a copy, applies patches for specific act ids and
 * replaces listed numeric references. It then parses the body and edits the DOM in place: it
 * flattens wrappers holding paragraphs, cuts out the title and its amendment mark, removes the
 * first adoption mark and drops leading empty rows. The subclass's abstract tootle then builds the
 * output. The Node-based tootle skips the string, title and adoption-mark steps. Static caches of
 * checked reference numbers are shared by every instance.
 */
package ee.cyrilia.konverteerija.sisu.tootleja;

import ee.cyrilia.juurakt.OigusaktDocument;
import ee.cyrilia.konverteerija.sisu.DomPuuUtil;
import ee.cyrilia.konverteerija.sisu.KonverteerijaUtil;
import ee.cyrilia.konverteerija.sisu.SisendAkt;
import ee.cyrilia.konverteerija.sisu.SosaraIteraator;
import ee.cyrilia.konverteerija.sisu.ValjundAkt;
import ee.cyrilia.konverteerija.sisu.elemendid.ElemendiTuvastaja;
import ee.cyrilia.konverteerija.sisu.elemendid.Muutmismarge;
import ee.cyrilia.konverteerija.sisu.elemendid.Pealkiri;
import ee.cyrilia.konverteerija.sisu.elemendid.VastuVoetudMarge;
import ee.cyrilia.konverteerija.sisu.elemendid.lisa.LisaInfo;
import ee.cyrilia.util.EeljarjestuseIteraator;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.cyberneko.html.parsers.DOMParser;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public abstract class HtmlSisuTootleja implements SisuTootleja {

	private static final Logger log = Logger.getLogger(HtmlSisuTootleja.class);

	/**
	 * Matches decimal references only, e.g. &#150;. Hex forms such as &#x96; are never checked.
	 */
	private static final String RX_UNICODE_NUMBER_S = "&#(\\d+);";
	private static final Pattern RX_UNICODE_NUMBER = Pattern.compile(RX_UNICODE_NUMBER_S);

	// viide akti enda kataloogile
	protected static final String HREF_TEE_AKT_KATALOOGI = ".";

	/**
	 * Numbers the parser check accepted; being static, a number accepted once is not parsed again
	 * by any instance.
	 */
	private static Set<Long> tuntudUnicodeNumbrid = new HashSet<Long>();
	/**
	 * Numbers the parser check rejected; a repeat hit skips the parse and logs with ":a", while
	 * the first hit logs with ":b".
	 */
	private static Set<Long> tuntmatuUnicodeNumbrid = new HashSet<Long>();
	/**
	 * Each entry's decimal reference is swapped for its literal character before the body is
	 * parsed, e.g. &#150; becomes –.
	 */
	private static Map<Long, Character> unicodeParandused = new HashMap<Long, Character>();
	static {
		unicodeParandused.put(13L, ' ');
		unicodeParandused.put(60L, '<');
		unicodeParandused.put(62L, '>');
		unicodeParandused.put(128L, '€');
		unicodeParandused.put(130L, '‚');
		unicodeParandused.put(132L, '„');
		unicodeParandused.put(133L, '…');
		unicodeParandused.put(137L, '‰');
		unicodeParandused.put(138L, 'Š');
		unicodeParandused.put(141L, (char)65533); // asendusmärk
		unicodeParandused.put(142L, 'Ž');
		unicodeParandused.put(145L, '‘');
		unicodeParandused.put(146L, '’');
		unicodeParandused.put(147L, '“');
		unicodeParandused.put(148L, '”');
		unicodeParandused.put(149L, '•');
		unicodeParandused.put(150L, '–');
		unicodeParandused.put(151L, '—');
		unicodeParandused.put(153L, '™');
		unicodeParandused.put(154L, 'š');
		unicodeParandused.put(156L, 'œ');
		unicodeParandused.put(157L, (char)65533); // asendusmärk
		unicodeParandused.put(158L, 'ž');
	}

	/** Sisendaktist võetud lisade info */
	protected Map<Integer, LisaInfo> lisadeInfo;

	/**
	 * The string patches and reference replacements must run before getHtmlKeha parses the text.
	 * After that, flattening turns nested paragraphs into body rows for the title search. Title
	 * and mark removal can leave empty rows, so tootleEelnevadTyhjadRead runs last.
	 */
	@Override
	public void tootle(SisendAkt sisendAkt, ValjundAkt valjundAkt, String failiNimi)  throws SAXException, IOException {
		String html = sisendAkt.getSisuHtml();
		html = KonverteerijaUtil.lisaHtmlJaHeadTagVajadusel(html);
		if (failiNimi != null) {
			salvestaHtml(html, failiNimi);
		}
		if (sisendAkt.getAktId() != null) {
			html = parandaTuntudAktiVead(html, sisendAkt.getAktId());
		}
		html = parandaUnicodeVead(html);
		Node keha = KonverteerijaUtil.getHtmlKeha(html);
		parandaTuntudAktiVead(keha);
		// Assigned before the abstract call so subclasses read this act's attachment info; it
		// overwrites any value left by an earlier call on this instance.
		lisadeInfo = sisendAkt.getLisadeInfo();
		// A blank title skips the search and the output gets no Pealkiri; tootlePealkiri fills in
		// the note number and amendment mark before setPealkiri stores it.
		if (!sisendAkt.getAktipealkiri().trim().isEmpty()) {
			Pealkiri pealkiri = new Pealkiri(sisendAkt.getAktipealkiri());
			tootlePealkiri(valjundAkt, keha, pealkiri, sisendAkt.getAktId());
			valjundAkt.setPealkiri(pealkiri);
		}
		tootleVastuVoetudMarge(valjundAkt, keha);
		tootleEelnevadTyhjadRead(keha);
		tootle(valjundAkt, keha);
	}

	/**
	 * @param keha - html-i keha sõlm
	 * @return töödeldud õigusakti dokument
	 */
	public OigusaktDocument tootle(Node keha) {
		// Uses a fresh output act and an already parsed body; lisadeInfo is not assigned here, so
		// it keeps any earlier value or null.
		ValjundAkt valjundAkt = new ValjundAkt();
		parandaTuntudAktiVead(keha);
		tootleEelnevadTyhjadRead(keha);
		tootle(valjundAkt, keha);
		return valjundAkt.getOigusaktDocument();
	}

	/**
	 * @param valjundAkt - väljundakt
	 * @param keha - html-i keha sõlm
	 */
	protected abstract void tootle(ValjundAkt valjundAkt, Node keha);

	/**
	 * Writes UTF-8 text, replacing an existing file; a failed write is rethrown wrapped in a
	 * RuntimeException.
	 */
	private void salvestaHtml(String html, String failiNimi) throws FileNotFoundException {
		try {
			FileUtils.writeStringToFile(new File(failiNimi), html, "UTF-8");
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Each block runs only when aktiId is one of its ids, and unlisted ids return the HTML
	 * unchanged. replace swaps every literal occurrence, while replaceFirst and replaceAll read
	 * their target as a regular expression. That is why some targets escape parentheses and dots
	 * or use Pattern.quote.
	 */
	private String parandaTuntudAktiVead(String html, int aktiId) {
		if (aktiId == 13065099 || aktiId == 13068974) {
			html = html.replace("<Pr>", "");
		}

		if (aktiId == 71733) {
			html = html.replace("&#15;O;", "&#150;");
		}

		if (aktiId == 23829) {
			html = html.replaceFirst("&#18; 3;", "&#183;");
		}

		if (aktiId == 678198 || aktiId == 727902) {
			html = html.replace("&#6;", "&#160;"); // 160 = &nbsp;
			html = html.replace("&#7;", "&#160;");
		}

		if (aktiId == 22239 || aktiId == 13315835) {
			html = html.replaceFirst("</[Aa]><a href=\"28432\">", "");
		}

		if (aktiId == 22247) {
			html = html.replaceAll("<div align=\"(center|left)\">", "<p>");
			html = html.replace("</div>", "</p>");
			html = html.replace("<br>", "</p><p>");
		}

		if (aktiId == 22228) {
			html = html.replace("<br>", "</p><p>");
		}

		if (aktiId == 12979807) {
			html = html.replaceFirst(Pattern.quote("<b>23.02.1973 (ENSV ÜVT 1973, 9. 68) 12.03.1973</b>"), "<b>23.02.1973 (ENSV ÜVT 1973, 9, 68) 12.03.1973</b>");
		}

		if (aktiId == 22224) {
			// Order matters: "<br>&#160;" must be replaced before bare "<br>", or the second
			// replace would already have consumed those tags.
			html = html.replace("<br>&#160;", "</p>\n").replace("<br>", "</p>\n<p>").replace("20.12.1995 (", "<p>20.12.1995 (");
		}

		if (aktiId == 13064976) {
			Pattern p = KonverteerijaUtil.leiaAvaldis("</p>\\s*<br>");
			html = p.matcher(html).replaceFirst("</p><p>");
		}

		if (aktiId == 13274186) {
			html = html.replace("<Pt>", "");
		}

		if (aktiId == 13253052) {
			html = html.replaceFirst("m&auml;&auml;rusega", "m&auml;&auml;rusega nr");
		}

		if (aktiId == 13214816) {
			html = html.replace("2009, 66. 972", "2009, 66, 972");
		}

		if (aktiId == 13196167) {
			html = html.replaceFirst("RTL 2004, 50 868", "RTL 2004, 50, 868");
		}

		if (aktiId == 13152144) {
			html = html.replaceFirst("2006, 56 1020", "2006, 56, 1020");
		}

		if (aktiId == 13094538) {
			html = html.replace("<a href=\"act.jsp?id=628032&amp;replstring=33\">R</A>", "");
		}

		if (aktiId == 13028684) {
			html = html.replace("<br><br><br>", "</p><p></p><p>");
		}

		if (aktiId == 12837280) {
			html = html.replaceFirst("13, ", "13");
		}

		if (aktiId == 761407) {
			html = html.replaceFirst("24.05.2004</b>", "24.05.2004</b></p><p>");
		}

		if (aktiId == 610167) {
			html = html.replaceFirst("aktiga;", "aktiga:");
		}

		if (aktiId == 593987) {
			html = html.replaceFirst("aeg\\)\\.", "aeg):");
		}

		if (aktiId == 183300) {
			html = html.replaceFirst("2002</span></b>", "2002</span></b></p></p>");
		}

		if (aktiId == 13334221) {
			html = html.replaceFirst("27&nbsp;386", "27, 386");
		}

		if (aktiId == 798093) {
			html = html.replace("&iquest;", "-");
		}

		if (aktiId == 22655) {
			html = html.replaceFirst("<P></P>", "<p>&nbsp;</p><P>");
		}

		if (aktiId == 920636) {
			html = html.replaceFirst("<div align=\"center\">", "<p>").replaceFirst("</div>", "</p>");
		}

		return html;
	}

	/**
	 * Walks the body's children. A div, span, font or basefont whose EeljarjestuseIteraator nodes
	 * include a p is handed to DomPuuUtil.muudaAlamadSosarateks and then removed from the body;
	 * tag-name case is ignored.
	 */
	private void parandaTuntudAktiVead(Node keha) {
		Node rida = keha.getFirstChild();
		boolean muudaAlamadSosarateks;
		while (rida != null) {
			String reaNimi = rida.getNodeName().toLowerCase();
			muudaAlamadSosarateks = false;
			if (reaNimi.equals("div") || reaNimi.equals("span") || reaNimi.equals("font") || reaNimi.equals("basefont")) {
				Iterator<Node> iteraator = new EeljarjestuseIteraator(rida, false);
				while (iteraator.hasNext()) {
					Node alam = iteraator.next();
					if (alam.getNodeName().equalsIgnoreCase("p")) {
						muudaAlamadSosarateks = true;
						break;
					}
				}
				if (muudaAlamadSosarateks) {
					DomPuuUtil.muudaAlamadSosarateks(rida);
					keha.removeChild(rida);
				}
			}
			// kui alamad tõsteti sõsarateks, alustatakse keha algusest uuesti
			if (muudaAlamadSosarateks) {
				// The restart is needed because rida was just removed and no longer has a next
				// sibling to follow; it also rechecks wrappers now sitting directly under the
				// body.
				rida = keha.getFirstChild();
			} else {
				rida = rida.getNextSibling();
			}
		}
	}

	/**
	 * Asendab teadaolevad vigased unicode numbrid õigete sümbolitega ja logib tundmatud numbrid.
	 */
	private String parandaUnicodeVead(String html) {
		// Leading zeros are accepted, so &#0150; is also replaced. The keys are digits only, and
		// no replacement character is $ or \, so no regex escaping is needed.
		for (Map.Entry<Long, Character> unicodeParandus : unicodeParandused.entrySet()) {
			// Example: &#150; and &#0150; both become –. HashMap order is unspecified, but no
			// replacement character can form a new reference, so the result does not depend on it.
			html = html.replaceAll("&#0*" + unicodeParandus.getKey() + ";", unicodeParandus.getValue().toString());
		}

		Matcher m = RX_UNICODE_NUMBER.matcher(html);
		while (m.find()) {
			long unicodeNumber = Long.parseLong(m.group(1));

			// Known numbers pass silently. A new number is parsed once and cached in one of the
			// two sets, and a new unknown one is logged with ":b".
			if (!tuntudUnicodeNumbrid.contains(unicodeNumber)) {
				if (tuntmatuUnicodeNumbrid.contains(unicodeNumber)) {
					log.warn("Tundmatu unicode number:a " + unicodeNumber);
				} else {
					boolean kasOnTuntudUnicodeNumber = kasOnTuntudUnicodeNumber(unicodeNumber);

					if (!kasOnTuntudUnicodeNumber) {
						tuntmatuUnicodeNumbrid.add(unicodeNumber);
						log.warn("Tundmatu unicode number:b " + unicodeNumber);
					} else {
						tuntudUnicodeNumbrid.add(unicodeNumber);
					}
				}
			}
		}

		return html;
	}

	/**
	 * Parses a minimal page whose body, with id body, holds only the reference. It returns true
	 * only when nodeToHtml and leiaSolmeMarkup give the same text for that body. A parse error is
	 * logged and rethrown as a RuntimeException, which stops parandaUnicodeVead.
	 */
	private boolean kasOnTuntudUnicodeNumber(long unicodeNumber) {
		Document htmls =null;
		String htmlid = new StringBuilder("<html><head></head><body id='body'>&#")
						.append(unicodeNumber)
						.append(";</body></html>").toString();
		DOMParser dp = new DOMParser();

		try {
			dp.parse(new InputSource(new StringReader(htmlid)));
		} catch (SAXException e) {
			log.warn("Viga html parsimisel: " + htmlid , e);
			throw new RuntimeException(e);
		} catch (IOException e) {
			log.warn("Viga html parsimisel: " + htmlid , e);
			throw new RuntimeException(e);
		}
		htmls = dp.getDocument();
		Node keha = htmls.getElementById("body");
		String parseristTagastatudSymbool = KonverteerijaUtil.nodeToHtml(keha, false);

		String symbol = KonverteerijaUtil.leiaSolmeMarkup(keha, false);

		return symbol.equals(parseristTagastatudSymbool);
	}

	/**
	 * Normaliseerib pealkirja stringi.
	 */
	protected String leiaNormaliseeritudPealkiri(String tooresPealkiri) {
		// Example: "Määrus² «X» " becomes "määrus2 "x"" after trimming, replacing superscripts and
		// guillemets, and lower-casing.
		return KonverteerijaUtil.yhtlustaTyhiruum(tooresPealkiri).trim().replace('¹', '1') .replace('²', '2') .replace('³', '3')
																		.replace('«', '"') .replace('»', '"').toLowerCase();
	}

	/**
	 * Walks the body rows, skipping div and pre, until tootlePealkirjaYhesReas cuts the title out
	 * of one. It then takes an amendment mark from the start of that row's remaining text or, if
	 * none is left, from the next non-empty row, and stores the mark on pealkiri. Only the first
	 * matching row is used.
	 */
	private void tootlePealkiri(ValjundAkt valjundAkt, Node keha, Pealkiri pealkiri, Integer aktId) {
		SosaraIteraator reaIteraator = new SosaraIteraator(keha.getFirstChild());

		while (reaIteraator.hasNext()) {
			Node rida = reaIteraator.next();
			if (rida.getNodeName().equalsIgnoreCase("div") || rida.getNodeName().equalsIgnoreCase("pre")) {
				continue;
			}
			if (tootlePealkirjaYhesReas(valjundAkt, rida, pealkiri)) {
				Node pealkirjaRida = rida;
				Muutmismarge pealkirjaMuutmismarge = null;
				if (!KonverteerijaUtil.leiaSolmeTekst(rida).isEmpty()) {
					if (Muutmismarge.kasSeeAlgabMuutmismarkega(rida)) {
						// pealkirja real olev muutmismärge eemaldatakse reast
						pealkirjaMuutmismarge = Muutmismarge.annaEsimeneJaEemaldaSolmest(rida);
					}
				} else {
					// The title row is now empty, so the mark may sit further on: empty rows are
					// skipped, stopping at a div, the first non-empty row or the last row.
					if (reaIteraator.hasNext()) {
						rida = reaIteraator.next();
						// jäetakse vahele tühjad read
						while (!rida.getNodeName().equalsIgnoreCase("div")) {
							if (ElemendiTuvastaja.kasSeeOnTyhiRida(rida)) {
								if (reaIteraator.hasNext()) {
									rida = reaIteraator.next();
								} else {
									break;
								}
							} else {
								break;
							}
						}

						if (!rida.getNodeName().equalsIgnoreCase("div") && Muutmismarge.kasSeeOnMuutmismarge(rida)) {
							pealkirjaMuutmismarge = new Muutmismarge(rida);
							rida.getParentNode().removeChild(rida);
						} else if (!rida.getNodeName().equalsIgnoreCase("div") && Muutmismarge.kasSeeAlgabMuutmismarkega(rida)) {
							pealkirjaMuutmismarge = Muutmismarge.annaEsimeneJaEemaldaSolmest(rida);
						}
					}
				}

				// pealkirjast tühjaks jäänud rida eemaldatakse
				if (ElemendiTuvastaja.kasSeeOnTyhiRida(pealkirjaRida)) {
					pealkirjaRida.getParentNode().removeChild(pealkirjaRida);
				}

				log.debug("Pealkirja leidmine: Pealkirja leitud(" + valjundAkt.getTekstiLiik() + ").");

				if (pealkirjaMuutmismarge != null) {
					pealkiri.setMuutmismarge(pealkirjaMuutmismarge);
					log.debug("Pealkirja leidmine: Eemaldasin ka muutmismärget");
				}

				return;
			}
		}

		log.info("Pealkirja leidmine: Pealkirja ei leitud aktis " + aktId + ".");
	}

	/**
	 * Kontrollib, kas antud rida sisaldab pealkirja, ja eemaldab leitud pealkirja tekstist.
	 *
	 * @param valjundAkt
	 *            - väljundakt
	 * @param rida
	 *            - kontrollitav rida
	 * @param pealkiri
	 *            - otsitav pealkiri
	 * @return kas pealkiri leiti
	 */
	private boolean tootlePealkirjaYhesReas(ValjundAkt valjundAkt, Node rida, Pealkiri pealkiri) {
		// Tühi rida
		if (KonverteerijaUtil.leiaSolmeTekst(rida).isEmpty()) {
			return false;
		}

		// tekstisõlm
		if (rida.getNodeName().equalsIgnoreCase("#text")) {
			// A bare text node must match the title as a whole; on a match the node itself is
			// removed, so no line splitting applies.
			if (pealkiri.kasOnEquivalent(KonverteerijaUtil.leiaSolmeTekst(rida))) {
				rida.getParentNode().removeChild(rida);
				return true;
			}
			return false;
		}

		// element: reavahetused märgistatakse, et pealkirja saaks otsida ridade kaupa
		final String reavahetusMarkeerija = "__REAVAHETUS__";
		// The marker plus a space goes before each br, so the text read next shows where lines
		// break; the markers are then removed from the DOM, leaving them only in the string copy.
		Iterator<Node> it = new EeljarjestuseIteraator(rida, false);
		while (it.hasNext()) {
			Node alam = it.next();
			if (alam.getNodeName().equalsIgnoreCase("br")) {
				DomPuuUtil.lisaTekstEnne(reavahetusMarkeerija, alam);
				DomPuuUtil.lisaTekstEnne(" ", alam);
			}
		}
		String solmeTekst = KonverteerijaUtil.leiaSolmeTekst(rida);

		DomPuuUtil.eemaldaTekstiSolm(rida, reavahetusMarkeerija);

		// Tries growing prefixes that end at a line break. Example: "Määrus__REAVAHETUS__ nr
		// 5__REAVAHETUS__ Sisu" is tried as "Määrus", then "Määrus nr 5", then the whole joined
		// text. A row with n breaks takes at most n+1 tries.
		while (true) {
			final String kandidaat;
			if (solmeTekst.contains(reavahetusMarkeerija)) {
				int indeks = solmeTekst.indexOf(reavahetusMarkeerija);
				kandidaat = StringUtils.substring(solmeTekst, 0, indeks);
			} else {
				kandidaat = solmeTekst;
			}

			if (pealkiri.kasOnEquivalent(kandidaat)) {
				pealkiri.setNormtehnmarkusNr(pealkiri.annaNormtehmarkusNr(kandidaat));

				DomPuuUtil.asendaSolmeTekst(rida, kandidaat.trim(), "");
				DomPuuUtil.eemaldaEelnevadJaJargnevadReavahetused(rida);
				return true;
			}
			if (solmeTekst.contains(reavahetusMarkeerija)) {
				// esimene reavahetus asendatakse tühikuga ja proovitakse uuesti
				solmeTekst = solmeTekst.replaceFirst("\\s*" + reavahetusMarkeerija + "\\s*", " ");
			} else {
				DomPuuUtil.eemaldaTekstiSolm(rida, reavahetusMarkeerija);
				return false;
			}
		}
	}

	/**
	 * Only the first body row (table and pre skipped) that VastuVoetudMarge recognizes is stored
	 * on the output act and removed; later matches stay in place.
	 */
	private void tootleVastuVoetudMarge(ValjundAkt valjundAkt, Node keha) {
		SosaraIteraator reaIteraator = new SosaraIteraator(keha.getFirstChild());

		while (reaIteraator.hasNext()) {
			Node rida = reaIteraator.next();
			String solmeNimi = rida.getNodeName().toLowerCase();
			if (solmeNimi.equals("table") || solmeNimi.equals("pre")) {
				continue;
			}

			if (VastuVoetudMarge.kasSeeOnVastuVoetudMarge(rida)) {
				valjundAkt.paneVastuVoetudMarge(new VastuVoetudMarge(rida));
				rida.getParentNode().removeChild(rida);
				break;
			}
		}
	}

	/**
	 * Removes every node before the first non-empty row, whatever its type; if every row is empty,
	 * nothing is removed.
	 */
	private void tootleEelnevadTyhjadRead(Node keha) {
		// Keha alguses olevate tühjade ridade kustutamine
		SosaraIteraator reaIteraator = new SosaraIteraator(keha.getFirstChild());
		while (true) {
			Node rida;
			if (reaIteraator.hasNext()) {
				rida = reaIteraator.next();
			} else {
				break;
			}

			if (ElemendiTuvastaja.kasSeeOnTyhiRida(rida)) {
				continue;
			} else {
				// eemaldatakse kõik esimesele mittetühjale reale eelnevad sõlmed
				while (rida.getPreviousSibling() != null) {
					rida.getParentNode().removeChild(rida.getPreviousSibling());
				}

				break;
			}
		}
	}
}
