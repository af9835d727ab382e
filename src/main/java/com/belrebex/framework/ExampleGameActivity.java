package com.belrebex.framework;

/**
 * The example game: names the game and hands over its licence key. The key is a placeholder
 * resource that the publisher replaces with the one from the Play Console.
 */
public class ExampleGameActivity extends FeralGameActivity {
	@Override
	protected String getGameName() {
		return getResources().getString(R.string.game_name);
	}

	@Override
	protected String getLicenseKey() {
		return getResources().getString(R.string.license_key);
	}
}
