package com.elretro.ap7.util;

import java.util.Locale;

/**
 * Small display helpers for the market lists.
 */
public class AppUtil {

	/** Avatar colours for letter placeholders. */
	private static final int[] LETTER_COLORS = {
			0xFFE57373, 0xFFF06292, 0xFFBA68C8, 0xFF9575CD, 0xFF7986CB, 0xFF64B5F6,
			0xFF4FC3F7, 0xFF4DD0E1, 0xFF4DB6AC, 0xFF81C784, 0xFFAED581, 0xFFFFB74D,
			0xFFFF8A65, 0xFFA1887F };

	/**
	 * Short text of a count: 999 stays "999", 1500 gives "1.5K", 2000000 gives "2M".
	 */
	public static String calculateDownloadCount(int anCount) {
		if (anCount < 1000)
			return String.valueOf(anCount);
		if (anCount < 1000000)
			return Shorten(anCount / 1000.0) + "K";
		return Shorten(anCount / 1000000.0) + "M";
	}

	/**
	 * A fixed colour for the first letter of a name, the same for upper and lower case.
	 */
	public static int getColorByName(String asFirstLetter) {
		if (asFirstLetter == null || asFirstLetter.length() == 0)
			return LETTER_COLORS[0];
		char c = Character.toUpperCase(asFirstLetter.charAt(0));
		return LETTER_COLORS[c % LETTER_COLORS.length];
	}

	private static String Shorten(double adValue) {
		// one decimal, rounded down, without a trailing ".0"
		double dValue = Math.floor(adValue * 10) / 10;
		if (dValue == Math.floor(dValue))
			return String.valueOf((long) dValue);
		return String.format(Locale.US, "%.1f", dValue);
	}
}
