package ee.jalnerex.konverter.util;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;

/**
 * Windowsi koodilehtede tabelid baitidele 80..FF: [i][0] on bait kahe suure kuueteistkümnendnumbrina
 * ("E4"), [i][1] selle Unicode'i koodipunkt kuueteistkümnendkujul ("E4"). Tabelid tehakse JDK
 * windows-125x märgistikest; koodilehes puuduv bait annab asendusmärgi FFFD.
 */
public class WindowsCodePages {

	public static final String[][] CP1250 = looTabel("windows-1250");
	public static final String[][] CP1251 = looTabel("windows-1251");
	public static final String[][] CP1252 = looTabel("windows-1252");
	public static final String[][] CP1254 = looTabel("windows-1254");
	public static final String[][] CP1257 = looTabel("windows-1257");

	private static String[][] looTabel(String margistik) {
		Charset charset = Charset.forName(margistik);
		String[][] tabel = new String[128][2];
		for (int i = 0; i < tabel.length; i++) {
			byte bait = (byte) (0x80 + i);
			char mark = charset.decode(ByteBuffer.wrap(new byte[] {bait})).charAt(0);
			tabel[i][0] = String.format("%02X", bait);
			tabel[i][1] = Integer.toHexString(mark).toUpperCase();
		}
		return tabel;
	}
}
