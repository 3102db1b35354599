package ee.cyrilia.konverteerija.sisu.tootleja;

import ee.cyrilia.konverteerija.sisu.SisendAkt;
import ee.cyrilia.konverteerija.sisu.ValjundAkt;

import java.io.IOException;

import org.xml.sax.SAXException;

/**
 * Teksti töötleja võtab sisendtekstifaili sisu ja lisab selle valjundisse tavatekstina.
 */
public class TekstiSisuTootleja implements SisuTootleja {

    /** {@inheritDoc} */
    @Override
    public void tootle(SisendAkt sisendAkt, ValjundAkt valjundAkt, String failinimi)
            throws SAXException, IOException {
        // The whole text content is added as one plain-text element, with no structural parsing.
        valjundAkt.lisaUusTavatekst(sisendAkt.getSisuTxt());
    }
}
