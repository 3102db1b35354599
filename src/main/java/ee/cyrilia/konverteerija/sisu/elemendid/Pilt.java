/*
 * Builds an inline image attachment from an image node and its attachment info: width and height
 * come from the node's attributes, falling back to the info's values, and the name and format come
 * from the info.
 */
package ee.cyrilia.konverteerija.sisu.elemendid;

import ee.cyrilia.konverteerija.sisu.KonverteerijaUtil;
import ee.cyrilia.konverteerija.sisu.elemendid.lisa.LisaFail;
import ee.cyrilia.konverteerija.sisu.elemendid.lisa.LisaInfo;

import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Node;

/** Seaduse sisu element, mis tuleb teksti sisse kuvada. */
public class Pilt extends LisaFail implements HtmlTekst.HtmlTekstElement {

	/**
	 * Takes the leading digits of an attribute value, e.g. "120px" gives "120".
	 */
	private static final String RX_LAIUS_KORGUS_S = "(\\d+).*";
	static final Pattern RX_LAIUS_KORGUS = KonverteerijaUtil
			.leiaAvaldis(RX_LAIUS_KORGUS_S);

	public Pilt(Node pildiSolm, LisaInfo lisaInfo) {
		this.nimi = lisaInfo.getFailinimi();
		String laiusVaartus = KonverteerijaUtil.leiaAtribuudiVaartus(
				pildiSolm, "width");
		laius = KonverteerijaUtil.leiaEsimeneGrupp(RX_LAIUS_KORGUS,
				laiusVaartus);
		// A blank result falls back to the info's size, but only if that is set.
		if (StringUtils.isBlank(laius) && lisaInfo.getLaius() != null) {
			laius = String.valueOf(lisaInfo.getLaius());
		}
		String korgusVaartus = KonverteerijaUtil.leiaAtribuudiVaartus(
				pildiSolm, "height");
		korgus = KonverteerijaUtil.leiaEsimeneGrupp(RX_LAIUS_KORGUS,
				korgusVaartus);
		if (StringUtils.isBlank(korgus) && lisaInfo.getKorgus() != null) {
			korgus = String.valueOf(lisaInfo.getKorgus());
		}
		kuvamine = KuvamineTyyp.TEKSTIS;
		vorming = lisaInfo.getVorming();
	}

}
