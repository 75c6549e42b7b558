/*
 * Truncates text longer than size, appending "...".
 */
package comm;

public class Untils {
	public static String subStringStr(String pmsg, int size) {
		if (pmsg.length() > size) {
			return pmsg.substring(0, size) + "...";
		}
		return pmsg;
	}

}
