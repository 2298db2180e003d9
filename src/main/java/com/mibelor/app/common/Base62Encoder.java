/*
 * Converts between decimal strings and base-62 text, using digits, then lowercase, then uppercase
 * as the 62 symbols, and splits an interleaved digit string into a LatLng. compressedYipiId and
 * uncompressedYipiId are inverse steps: each maps an id through the difference from the constant
 * rest before or after the base-62 step.
 */
package com.mibelor.app.common;

import com.google.android.gms.maps.model.LatLng;

public class Base62Encoder {

	private static final long rest = 2520770111999999999L;

	/**
	 * Reverses the text so index i is the weight 62^i. For example, "10" gives 1*62 + 0 = 62.
	 */
	public static long fromBase62(String input) {
		String baseChars = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
		int srcBase = baseChars.length();
		long id = 0;
		String reversed = new StringBuilder(input).reverse().toString();
		for (int i = 0; i < reversed.length(); i++) {
			int charIndex = baseChars.indexOf(reversed.charAt(i));
			id += charIndex * (long) Math.pow(srcBase, i);
		}
		return id;
	}

	/**
	 * The do-while emits at least one symbol, so 0 gives "0". The input must be non-negative, or
	 * the remainder is negative and charAt throws.
	 */
	public static String toBase62(long input) {
		String baseChars = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
		String result = "";
		int targetBase = baseChars.length();
		do {
			result = baseChars.charAt((int) (input % targetBase)) + result;
			input /= targetBase;
		} while (input > 0);
		return result;
	}

	/**
	 * Encodes rest minus the id. An id of rest - 61 becomes toBase62(61) = "Z", and
	 * uncompressedYipiId("Z") gives rest - 61 back.
	 */
	public static String compressedYipiId(String positionId) {
		return toBase62((Long.parseLong(positionId) - rest) * -1);
	}
	
	public static String uncompressedYipiId(String compressedPositionId){
		long posLong = (fromBase62(compressedPositionId) * -1) + rest;
		return Long.toString(posLong);
	}

	/**
	 * Even indexes feed latitude and odd indexes feed longitude, so "1234" yields latitude 13 and
	 * longitude 24. Text that does not parse as a number makes Double.valueOf throw
	 * NumberFormatException.
	 */
	public static LatLng getCoords(final String position) {

		final char[] aux = position.toCharArray();
		// An odd length leaves latitude one character longer than longitude.
		char[] latAux = new char[(aux.length + 1) / 2];
		char[] lonAux = new char[aux.length / 2];

		for (int i = 0; i < aux.length; i++) {
			if (i % 2 == 0) {
				latAux[i / 2] = aux[i];
			} else {
				lonAux[i / 2] = aux[i];
			}
		}

		double latitude = Double.valueOf(String.valueOf(latAux)).doubleValue();
		double longitude = Double.valueOf(String.valueOf(lonAux)).doubleValue();

		return new LatLng(latitude, longitude);

	}


}
