/*
 * Recognises a node whose whole text matches a pattern beginning "Välja kuulutatud" and splits it
 * into the text before a date, the date and a trailing number. kasSeeOnValjaKuulutatudMarge is the
 * check; the constructor throws when the text does not match, so it should follow that check.
 */
package ee.cyrilia.konverteerija.sisu.elemendid;

import ee.cyrilia.konverteerija.sisu.KonverteerijaUtil;

import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.w3c.dom.Node;

public class ValjaKuulutatudMarge
{
	private static final Logger log = Logger.getLogger(ValjaKuulutatudMarge.class);
	/**
	 * For "Välja kuulutatud Vabariigi Presidendi 12.03.2010 otsusega nr 45", group 1 lazily stops
	 * before the date, giving "Vabariigi Presidendi", group 2 is "12.03.2010" and group 3 is the
	 * final digit run "45".
	 */
	private static final String RX_VALJA_KUULUTATUD_MARGE_S =
		"Välja kuulutatud\\s?" +
		"(.*?)\\s?" +
		"(\\d{1,2}?" +
		"[ \\.]+" +
		"(?:\\d{1,2}|" +
		"(?:jaa|vee|mär|apr|mai|juun|juul|aug|sep|okt|nov|det)" +
		"[a-z]*" +
		")[ \\.]+" +
		"\\d{2,4})" +
		"(?:.*?)" +
		"(\\d+)";
	public static final Pattern RX_VALJA_KUULUTATUD_MARGE = KonverteerijaUtil.leiaAvaldis(RX_VALJA_KUULUTATUD_MARGE_S);

	private String kellepoolt;
	private Date kuupaev;
	private String otsusNr;

	public ValjaKuulutatudMarge(Node solm)
	{
		String solmeTekst = KonverteerijaUtil.leiaSolmeTekst(solm);
		Matcher m = RX_VALJA_KUULUTATUD_MARGE.matcher(solmeTekst);
		if(m.matches())
		{
			kellepoolt = m.group(1);
			kuupaev = Kuupaev.leiaKuupaev(m.group(2));
			otsusNr = m.group(3);
		}
		else
			throw new RuntimeException("Ei saanud ValjaKuulutatudMarge luua");
	}

	public String getKellepoolt()
	{
		return kellepoolt;
	}

	public Date getKuupaev()
	{
		return kuupaev;
	}

	public String getOtsusNr()
	{
		return otsusNr;
	}

	public static boolean kasSeeOnValjaKuulutatudMarge(Node solm)
	{
		String solmeTekst = KonverteerijaUtil.leiaSolmeTekst(solm);
		boolean tulemus = RX_VALJA_KUULUTATUD_MARGE.matcher(solmeTekst).matches();
		// Text that starts with the phrase in lower case but fails the full pattern is logged so
		// that near misses can be found.
		if(!tulemus && solmeTekst.toLowerCase().startsWith("välja kuulutatud"))
			log.info("Kas see tõesti ei ole VäljaKuulutatudMarge? " + solmeTekst);
		return tulemus;
	}
}
