package com.belrebex.framework;

/**
 * The object native code asks for through FeralGameActivity.getCipher. Only its construction is
 * used on the Java side; no decoding is done here.
 */
public final class FeralCipher {
	public FeralCipher(FeralGameActivity activity) {
	}
}
