/*
 * Mutable holder of four String properties with paired getters and setters and no validation;
 * every field stays null until set, and the content is kept as a String.
 */
package ee.jalnerex.rtf.konverter.mudel;

public class Pilt {
	private String nimi;
	private String formaat;
	private String base64FormaadisSisu;
	private String xmlVigaStr;

	public String getXmlVigaStr() {
		return xmlVigaStr;
	}
	public void setXmlVigaStr(String xmlVigaStr) {
		this.xmlVigaStr = xmlVigaStr;
	}
	public String getNimi() {
		return nimi;
	}
	public String getBase64FormaadisSisu() {
		return base64FormaadisSisu;
	}
	public void setBase64FormaadisSisu(String base64FormaadisSisu) {
		this.base64FormaadisSisu = base64FormaadisSisu;
	}
	public void setNimi(String nimi) {
		this.nimi = nimi;
	}
	public String getFormaat() {
		return formaat;
	}
	public void setFormaat(String formaat) {
		this.formaat = formaat;
	}
}
