/*
 * Mutable bean describing one attachment file: name, format, display mode, width and height, and
 * the raw content bytes.
 */
package ee.cyrilia.konverteerija.sisu.elemendid.lisa;

public class LisaFail {

    public LisaFail() {

    }

    /**
     * Display mode of the file, either TEKSTIS or VIITENA.
     */
    public static enum KuvamineTyyp {TEKSTIS, VIITENA};

    protected String nimi;
    protected String vorming;
    protected KuvamineTyyp kuvamine;
    /**
     * Width and height are kept as strings here, while LisaInfo returns them as Integer.
     */
    protected String laius;
    protected String korgus;
    /**
     * getSisu and setSisu hand over the caller's array itself, so later changes to that array show
     * through.
     */
    private byte[] sisu;

    public String getNimi() {
        return nimi;
    }

    public void setNimi(String nimi) {
        this.nimi = nimi;
    }

    public String getVorming() {
        return vorming;
    }

    public void setVorming(String vorming) {
        this.vorming = vorming;
    }

    public KuvamineTyyp getKuvamine() {
        return kuvamine;
    }

    public void setKuvamine(KuvamineTyyp kuvamine) {
        this.kuvamine = kuvamine;
    }

    public String getLaius() {
        return laius;
    }

    public void setLaius(String laius) {
        this.laius = laius;
    }

    public String getKorgus() {
        return korgus;
    }

    public void setKorgus(String korgus) {
        this.korgus = korgus;
    }

    public byte[] getSisu() {
        return sisu;
    }

    public void setSisu(byte[] sisu) {
        this.sisu = sisu;
    }

}
