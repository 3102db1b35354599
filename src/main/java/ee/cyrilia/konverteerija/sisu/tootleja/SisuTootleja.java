package ee.cyrilia.konverteerija.sisu.tootleja;

import ee.cyrilia.konverteerija.sisu.SisendAkt;
import ee.cyrilia.konverteerija.sisu.ValjundAkt;

import java.io.IOException;

import org.xml.sax.SAXException;

/**
 * One call converts one act, filling valjundAkt in place instead of returning a result.
 */
public interface SisuTootleja {
	/**
	 * @param sisendAkt – sisendakt
	 * @param valjundAkt – töödeldav väljundakt
	 * @param failiNimi – fail, kuhu sisend-html salvestatakse, või null
	 */
	void tootle(SisendAkt sisendAkt, ValjundAkt valjundAkt, String failiNimi) throws SAXException, IOException;
}
