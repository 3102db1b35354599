/*
 * Mutable bean for one attachment: an Integer number, a name and an HtmlTekst body. Every field
 * stays null until its setter is called.
 */
package ee.cyrilia.konverteerija.sisu.elemendid.lisa;

import ee.cyrilia.konverteerija.sisu.elemendid.HtmlTekst;

public class Lisa {

    private Integer nr;
    private String nimi;
    private HtmlTekst htmlTekst;

    public Lisa() {
    }
    public Integer getNr() {
        return nr;
    }
    public void setNr(Integer nr) {
        this.nr = nr;
    }
    public String getNimi() {
        return nimi;
    }
    public void setNimi(String nimi) {
        this.nimi = nimi;
    }

    public HtmlTekst getHtmlTekst() {
        return htmlTekst;
    }

    public void setHtmlTekst(HtmlTekst htmlTekst) {
        this.htmlTekst = htmlTekst;
    }


}
