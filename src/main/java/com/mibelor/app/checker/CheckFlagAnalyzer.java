package com.mibelor.app.checker;

/**
 * The Class CheckFlagAnalyzer.
 * 
 * It uses the flag from Check method. Only the two lower bits are used.
 * Reverse the bits to analyze the flag
 * 
 */
public class CheckFlagAnalyzer {

	/** The flag. */
	private int flag = 0;

	/** The broadcastFlag. */
	private int broadcastFlag = 0;

	/** The byte value. */
	String byteValue;

	/**
	 * Instantiates a new check flag analyzer and populate flags.
	 *
	 * @param flag the flag
	 */
	public CheckFlagAnalyzer(int flag) {
		this.flag = flag;

		// Integer.toBinaryString puts the highest bit first, so reversing it puts bit 0 at index 0
		// and bit 1 at index 1. For example, flag 2 gives "10", which reverses to "01": flag
		// becomes 0 and broadcastFlag becomes 1.
		byteValue = new StringBuilder(Integer.toBinaryString(flag)).reverse().toString();
		populateFlags(byteValue);
	}

	/**
	 * Populate flags.
	 *
	 * @param byteValue the byte value
	 */
	private void populateFlags(String byteValue) {

		// This replaces the constructor argument with bit 0 only. For example, 3 ("11") gives flag
		// 1 and broadcastFlag 1.
		flag = Integer.valueOf(Character.toString(byteValue.charAt(0)));

		// A value of 0 or 1 has a single digit, so broadcastFlag stays 0.
		if (byteValue.length() > 1)
			broadcastFlag = Integer.valueOf(Character.toString(byteValue.charAt(1)));
	}

	/**
	 * Checks if is near yipis active. It is yipis active or broadcast yipis active.
	 *
	 * @return true, if yipis active or broadcast_yipis_active
	 */
	public boolean isNearYipisActive() {
		return isYipisActive() || isBroadcastYipisActive();
	}

	/**
	 * Checks if is yipis active.
	 *
	 * @return true, if yipis active
	 */
	public boolean isYipisActive() {
		return flag == 1;
	}

	/**
	 * Checks if is broadcast yipis active.
	 *
	 * @return true, if broadcast_yipis_active
	 */
	public boolean isBroadcastYipisActive() {
		return broadcastFlag == 1;
	}
}
