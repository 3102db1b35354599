package ee.cyrilia.util;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Väljundvoog, mis asendab kirjutatavates baitides otsitava järjendi asendusega.
 * Otsimine käib KMP algoritmiga ja leiab ka need esinemised, mis jäävad mitme
 * järjestikuse <code>write</code> kutse piirile.
 */
public class AsendavValjundVoog extends FilterOutputStream {
	/**
	 * Otsitav järjend. Vähemalt 1 bait.
	 */
    private final byte[] otsitav;
    /**
     * Asenduseks mõeldud järjend. Võib olla tühi.
     */
    private final byte[] asendus;
    /**
     * Kas asendada ainult esimene esinemine või kõik?
     */
    private final boolean ainultEsimene;
    /**
     * KMP algoritmi tagasihüppe tabel.
     */
    private int[] kmpTabel;
    
    /**
     * Kas veel asendamist esineb vaja?
     */
    private boolean vajaAsendada = true;
    /**
     * Mitu baiti otsitava algusest on leitud, kuid veel välja kirjutamata.
     */
    private int leitud = 0;
    /**
     * @param voog Voog, millesse kirjutatakse.
     * @param otsitav Otsitav järjend. Ei tohi olla null ega tühi.
     * @param asendus Järjend mille vastu otsitav järjend vahetatakse. Kui null või tühi,
     * kustutatakse otsitav järjend väljundvoost.
     * @param ainultEsimene Kas asendada ainult esimene esinemine või kõik.
     * @throws IllegalArgumentException Kui otsitav on null või tühi.
     */
    public AsendavValjundVoog(OutputStream voog, byte[] otsitav, byte[] asendus, boolean ainultEsimene) {
        super(voog);

        if (otsitav == null || otsitav.length == 0) {
            throw new IllegalArgumentException("Sobimatu otsitav: "+ArrayUtils.toString(otsitav));
        }
        this.otsitav = otsitav;
        // A null replacement is stored as an empty array, so each match is then removed from the
        // output.
        this.asendus = asendus != null ? asendus : new byte[0];
        this.ainultEsimene = ainultEsimene;
        
        // Kui otsitav ja asendus on võrdsed, pole asendamist vaja.
        if (ArrayUtils.isEquals(otsitav, asendus)) {
            vajaAsendada = false;
        } else {
            arvutaKmpTabel();
        }
    }

    /**
     * Arvutab KMP algoritmi tagasihüppe tabeli otsitava järjendi jaoks.
     */
    private void arvutaKmpTabel() {
        kmpTabel = new int[otsitav.length];
        // The -1 sentinel makes a mismatch with nothing matched advance the start by one byte. For
        // "abab" the table is [-1, 0, 0, 1].
        kmpTabel[0] = -1;
        if (otsitav.length < 2) {
            return;
        }
        kmpTabel[1] = 0;
        
        int positsioon = 2, kandidaat = 0;
        while (positsioon < otsitav.length) {
            if (otsitav[positsioon - 1] == otsitav[kandidaat]) {
                kmpTabel[positsioon] = kandidaat + 1;
                positsioon++;
                kandidaat++;
            } else if (kandidaat > 0) {
                kandidaat = kmpTabel[kandidaat];
            } else {
                kmpTabel[positsioon] = 0;
                positsioon++;
            }
        }
    }
    /**
     * Kirjutab ühe baidi.
     * @param kirjutatavBait Bait, mis kirjutatakse.
     * @throws IOException Kui väljundvoogu kirjutamine ebaõnnestub.
     */
    public void write(int kirjutatavBait) throws IOException{
        // The cast keeps the low 8 bits. write(byte[]) dispatches to the three-argument override,
        // so single bytes are searched as well.
        this.write(new byte[] { (byte) kirjutatavBait });
    }

    /**
     * Kirjutab järjendi. Väljavoolus esinev järjend asendatakse, kui seda vaja on.
     */
    public void write(byte[] baidid, int algindeks, int mitu) throws IOException {
        if (!vajaAsendada) {
            out.write(baidid, algindeks, mitu);
            return;
        }

        final int loppindeks = algindeks + mitu;
        // leituIndeks may lie before algindeks, because the bytes held back from the previous call
        // are treated as sitting just before this array.
        int kirjutamataIndeks = algindeks, // esimese veel välja kirjutamata baidi indeks
        leituIndeks = algindeks - leitud, // praeguse võimaliku vaste algusindeks (võib jääda eelmisse järjendisse)
        varasemastKirjutamataBaite = leitud; // mitu eelmisest kirjutamisest kinni hoitud baiti on veel välja kirjutamata

        // The compared position, leituIndeks + leitud, starts at algindeks and never moves back.
        while (leituIndeks + leitud < loppindeks) {
            if (baidid[leituIndeks + leitud] == otsitav[leitud]) { 
                leitud++;
                if (leitud == otsitav.length) {
                    // Kirjutame välja vaste eelse osa ja seejärel asenduse.
                    int kopeeritavaidBaite = leituIndeks - kirjutamataIndeks;
                    // This is negative when the match began in held bytes; those bytes belong to
                    // the match and are not written.
                    if (kopeeritavaidBaite > 0) {
                        out.write(baidid, kirjutamataIndeks, kopeeritavaidBaite);
                    }
                    out.write(asendus);
                    kirjutamataIndeks = leituIndeks + leitud;
                    leituIndeks = kirjutamataIndeks;
                    leitud = 0;
                    // Held bytes that began this match were replaced with it, none is left to write.
                    varasemastKirjutamataBaite = 0;
                    if (ainultEsimene) {
                        vajaAsendada = false;
                        // leitud is 0 here, so the rest of the array is written unchanged and
                        // later calls skip the search.
                        if (kirjutamataIndeks < loppindeks - leitud) {
                            out.write(baidid, kirjutamataIndeks, loppindeks - leitud - kirjutamataIndeks);
                        }
                        return;
                    }
                }
            } else {
                // While leitud > 0 this keeps leituIndeks + leitud fixed. For "abab", a mismatch
                // at leitud 3 moves the start by 2 and leaves 1 byte matched.
                leituIndeks+= leitud - kmpTabel[leitud];
                if (leitud > 0) {
                    int uusLeitud = kmpTabel[leitud];

                    if (varasemastKirjutamataBaite > 0) {
                        // Kirjutame välja eelmisest kirjutamisest kinni hoitud baidid, mis vastesse enam ei kuulu.
                        int kirjutatavaidBaite = Math.min(leitud - uusLeitud, varasemastKirjutamataBaite);

                        // Held bytes at the front of the window equal the start of otsitav, so
                        // they are written from otsitav.
                        out.write(otsitav, 0, kirjutatavaidBaite);
                        varasemastKirjutamataBaite-= kirjutatavaidBaite;
                    }
                    leitud = uusLeitud;
                }
            }
        }
        // Kirjutame välja ülejäänu, v.a. osalise vaste baidid, mis jäävad järgmise kirjutamise jaoks kinni.
        if (kirjutamataIndeks < loppindeks - leitud) {
            // The trailing leitud bytes are held back and are later written from otsitav.
            out.write(baidid, kirjutamataIndeks, loppindeks - kirjutamataIndeks - leitud);
        }
    }
    public void flush() throws IOException {
        if (leitud > 0) {
            // Held bytes are written as they are, so a match split by a flush is not replaced.
            // FilterOutputStream.close calls flush, so these bytes are also written on close.
            out.write(otsitav, 0, leitud);
            leitud = 0;
        }
        super.flush();
    }
}
