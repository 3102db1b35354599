/*
 * Mutable holder for one act's data read from a Solr document. Most members are plain accessors. A
 * few are exposed only in derived form: the issue number is parsed to a BigInteger from its
 * leading digits, and the article number is passed through JuuraktUtil.parandaArtikliNumber on
 * every read. The act number is widened to a BigInteger. The attachment list is stored as a map
 * keyed by LisaInfo id.
 */
package ee.cyrilia.konverteerija.sisu;

import ee.cyrilia.konverteerija.sisu.elemendid.lisa.LisaInfo;

import java.math.BigInteger;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Klass Solr'i dokumendi andmete paigutamiseks
 */
public class SisendAkt {
	private String valjakuulutaja;
	private String aktiliikNimetus;
	private Integer aktiliikId;
	private String tekstiliikLyhend;
	private Integer aktId;
	private Integer gruppId;
	private String aktipealkiri;
	private String sisuHtml;
	private String sisuTxt;
	private Date joustumisaeg;
	private Date lopuaeg;
	private String kehtivKehtetus;
	private String dokumentStaatus;
	private Date ilmumisaeg;
	private String andenr;
	private String artiklinr;
	private Integer aktinr;
	private String rtOsaNimetus;
	private List<String> marksonad;
	/**
	 * Attachment data keyed by LisaInfo id, in the order given to setLisadeInfo. It stays null
	 * until that setter is called.
	 */
	private Map<Integer, LisaInfo> lisadeInfo;

	/**
	 * Group 1 is the run of leading digits, which may be empty. "." does not match line breaks, so
	 * a value with a newline after the digits does not match.
	 */
	private static final Pattern ANDENR_REGEX = Pattern.compile("(\\d*).*");

	public String getValjakuulutaja() {
		return valjakuulutaja;
	}

	public void setValjakuulutaja(String valjakuulutaja) {
		this.valjakuulutaja = valjakuulutaja;
	}

	public String getAktiliikNimetus() {
		return aktiliikNimetus;
	}

	public void setAktiliikNimetus(String aktiliikNimetus) {
		this.aktiliikNimetus = aktiliikNimetus;
	}

	public String getTekstiliikLyhend() {
		return tekstiliikLyhend;
	}

	public void setTekstiliikLyhend(String tekstiliikLyhend) {
		this.tekstiliikLyhend = tekstiliikLyhend;
	}

	public Integer getAktId() {
		return aktId;
	}

	public void setAktId(Integer aktId) {
		this.aktId = aktId;
	}

	public String getAktipealkiri() {
		return aktipealkiri;
	}

	public void setAktipealkiri(String aktipealkiri) {
		this.aktipealkiri = aktipealkiri;
	}

	public String getSisuHtml() {
		return sisuHtml;
	}

	public void setSisuHtml(String sisuHtml) {
		this.sisuHtml = sisuHtml;
	}

	public String getSisuTxt() {
		return sisuTxt;
	}

	public void setSisuTxt(String sisuTxt) {
		this.sisuTxt = sisuTxt;
	}

	public Date getJoustumisaeg() {
		return joustumisaeg;
	}

	public void setJoustumisaeg(Date joustumisaeg) {
		this.joustumisaeg = joustumisaeg;
	}

	public Date getLopuaeg() {
		return lopuaeg;
	}

	public void setLopuaeg(Date lopuaeg) {
		this.lopuaeg = lopuaeg;
	}

	public void setKehtivKehtetus(String kehtivKehtetus) {
		this.kehtivKehtetus = kehtivKehtetus;
	}

	public String getKehtivKehtetus() {
		return kehtivKehtetus;
	}

	public Integer getGruppId() {
		return gruppId;
	}

	public void setGruppId(Integer gruppId) {
		this.gruppId = gruppId;
	}

	public Integer getAktiliikId() {
		return aktiliikId;
	}

	public void setAktiliikId(Integer aktiliikId) {
		this.aktiliikId = aktiliikId;
	}

	public String getDokumentStaatus() {
		return dokumentStaatus;
	}

	public void setDokumentStaatus(String staatus) {
		dokumentStaatus = staatus;
	}

	public Date getIlmumisaeg() {
		return ilmumisaeg;
	}

	public void setIlmumisaeg(Date ilmumisaeg) {
		this.ilmumisaeg = ilmumisaeg;
	}

	public String getRtOsaNimetus() {
		return rtOsaNimetus;
	}

	public void setRtOsaNimetus(String rtOsaNimetus) {
		this.rtOsaNimetus = rtOsaNimetus;
	}

	/**
	 * For example, "45 lisa" gives 45. "A12" has no leading digits and gives null, and a null
	 * issue number also gives null.
	 */
	public BigInteger getAndenrBigInteger() {
		if (andenr != null) {
			Matcher m = ANDENR_REGEX.matcher(andenr);
			if (m.matches() && !m.group(1).isEmpty()) {
				return new BigInteger(m.group(1));
			}
		}

		return null;
	}

	public void setAndenr(String andenr) {
		this.andenr = andenr;
	}

	public String getArtiklinr() {
		// The correction is applied on every read; the stored raw value is never changed.
		return JuuraktUtil.parandaArtikliNumber(artiklinr);
	}

	public void setArtiklinr(String artiklinr) {
		this.artiklinr = artiklinr;
	}

	public void setAktinr(Integer aktinr) {
		this.aktinr = aktinr;
	}

	public BigInteger getAktinrBigInteger() {
		return aktinr == null ? null : BigInteger.valueOf(aktinr);
	}

	public void setMarksonad(List<String> marksonad) {
		this.marksonad = marksonad;
	}

	public List<String> getMarksonad() {
		return marksonad;
	}

	public Map<Integer, LisaInfo> getLisadeInfo() {
		return lisadeInfo;
	}

	/**
	 * Each call replaces the whole map, and the list must not be null. With a duplicate id, the
	 * later LisaInfo replaces the earlier value, but the key keeps its first position.
	 */
	public void setLisadeInfo(List<LisaInfo> lisadeInfo) {
		this.lisadeInfo = new LinkedHashMap<Integer, LisaInfo>();
		for (LisaInfo lisaInfo : lisadeInfo) {
			this.lisadeInfo.put(lisaInfo.getId(), lisaInfo);
		}
	}

}
