package ee.jalnerex.konverter.util;

/**
 * Base64 kodeerimine; töö teeb JDK java.util.Base64.
 */
public class Base64 {

	public static String encodeBytes(byte[] baidid) {
		return java.util.Base64.getEncoder().encodeToString(baidid);
	}
}
