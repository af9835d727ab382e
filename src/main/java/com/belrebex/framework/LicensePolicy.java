package com.belrebex.framework;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.vending.licensing.Obfuscator;
import com.google.android.vending.licensing.Policy;
import com.google.android.vending.licensing.ResponseData;
import com.google.android.vending.licensing.ValidationException;

/**
 * The game's licence policy. It keeps the last licence server answer in its own preferences,
 * obfuscated, and allows access only after a licensed answer. An unreadable stored value counts
 * as no answer.
 */
public final class LicensePolicy implements Policy {
	private static final String PREFS_NAME = "com.belrebex.framework.LicensePolicy";
	private static final String KEY_LAST_RESPONSE = "lastResponse";

	private final SharedPreferences prefs;
	private final Obfuscator obfuscator;
	private int lastResponse = Policy.RETRY;

	public LicensePolicy(Context context, Obfuscator obfuscator) {
		this.prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		this.obfuscator = obfuscator;
		String stored = prefs.getString(KEY_LAST_RESPONSE, null);
		if (stored != null) {
			try {
				lastResponse = Integer.parseInt(obfuscator.unobfuscate(stored, KEY_LAST_RESPONSE));
			} catch (ValidationException | NumberFormatException e) {
				lastResponse = Policy.RETRY;
			}
		}
	}

	@Override
	public void processServerResponse(int response, ResponseData rawData) {
		lastResponse = response;
		prefs.edit().putString(KEY_LAST_RESPONSE, obfuscator.obfuscate(Integer.toString(response), KEY_LAST_RESPONSE)).apply();
	}

	@Override
	public boolean allowAccess() {
		return lastResponse == Policy.LICENSED;
	}
}
