/*
 * Read-only accessors for one attachment's id, size, format and file name.
 */
package ee.cyrilia.konverteerija.sisu.elemendid.lisa;

public interface LisaInfo {

    public Integer getId();

    public Integer getLaius();

    public Integer getKorgus();

    public String getVorming();

    public String getFailinimi();
}
