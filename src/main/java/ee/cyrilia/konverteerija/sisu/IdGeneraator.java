/*
 * Keeps eight counters per instance. Each get*Nr pre-increments and returns its counter, so the
 * first call gives 1, while getCurrent*Nr only reads the counter.
 */
package ee.cyrilia.konverteerija.sisu;

public class IdGeneraator {
	
	private int osaNr = 0;
	private int ptkNr = 0;
	private int paraNr = 0;
	private int loigeNr = 0;
	private int jaguNr = 0;
	private int jaotisNr = 0;
	private int alljaotisNr = 0;
	private int alamPunktNr = 0;
	
	public int getAlamPunktNr(){
		return ++alamPunktNr;
	}

	public int getCurrentAlamPunktNr(){
		return alamPunktNr;
	}
	
	public int getOsaNr() {
		return ++osaNr;
	}
	
	public int getCurrentOsaNr() {
		return osaNr;
	}
	
	public int getPtkNr() {
		return ++ptkNr;
	}
	
	public int getCurrentPtkNr() {
		return ptkNr;
	}
	
	/**
	 * Restarts loige numbering. Example: getParaNr 1, getLoigeNr 1, getLoigeNr 2, getParaNr 2,
	 * getLoigeNr 1.
	 */
	public int getParaNr() {
		loigeNr = 0;
		return ++paraNr;
	}
	
	public int getCurrentParaNr() {
		return paraNr;
	}
	
	/**
	 * Likewise restarts alamPunkt numbering; no other counter resets another.
	 */
	public int getLoigeNr() {
		alamPunktNr = 0;
		return ++loigeNr;
	}
	
	public int getCurrentLoigeNr() {
		return loigeNr;
	}
	
	public int getJaguNr() {
		return ++jaguNr;
	}
	
	public int getCurrentJaguNr() {
		return jaguNr;
	}
	
	public int getJaotisNr() {
		return ++jaotisNr;
	}
	
	public int getCurrentJaotisNr() {
		return jaotisNr;
	}
	
	public int getAlljaotisNr() {
		return ++alljaotisNr;
	}
	
	public int getCurrentAlljaotisNr() {
		return alljaotisNr;
	}
	
}
