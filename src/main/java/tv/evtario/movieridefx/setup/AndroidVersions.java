/*
 * Maps an Android API level to its release name.
 */
package tv.evtario.movieridefx.setup;

public class AndroidVersions {

	private static final String[] NAMES = { "", "1.0", "1.1", "1.5", "1.6", "2.0", "2.0.1", "2.1",
			"2.2", "2.3", "2.3.3", "3.0", "3.1", "3.2", "4.0", "4.0.3", "4.1", "4.2", "4.3", "4.4",
			"4.4W", "5.0", "5.1", "6.0", "7.0", "7.1", "8.0", "8.1", "9", "10", "11", "12", "12L",
			"13", "14", "15" };

	/**
	 * The release name of an API level, e.g. "2.3" for 9; an unknown level gives "API n".
	 */
	public static String getAndroidVersionName(int apiLevel) {
		// The index equals the API level, so levels 1 to 35 hit the table, while 0, negatives and
		// 36 or higher fall through; for example, 36 gives "API 36".
		if (apiLevel > 0 && apiLevel < NAMES.length) {
			return NAMES[apiLevel];
		}
		return "API " + apiLevel;
	}
}
