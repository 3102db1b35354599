/*
 * Bean tying a number and a name to a LisaFail. Unlike Lisa, the number here is a String, and
 * every field starts out null.
 */
package ee.cyrilia.konverteerija.sisu.elemendid.lisa;

public class LisaViide {

    private String nr;
    private String nimi;
    private LisaFail lisaFail;

    public String getNr() {
        return nr;
    }

    public void setNr(String nr) {
        this.nr = nr;
    }

    public String getNimi() {
        return nimi;
    }

    public void setNimi(String nimi) {
        this.nimi = nimi;
    }

    public LisaFail getLisaFail() {
        return lisaFail;
    }

    public void setLisaFail(LisaFail lisaFail) {
        this.lisaFail = lisaFail;
    }

}
