/*
 * Drives the in-game overlay's options entries under Robolectric and checks settings screens built
 * from the example settings XML. It covers how a screen loads values seeded in
 * NativeEngine.preferences, how each kind of row edits them, and when changes reach
 * nativeSetPreferenceValues. openSettings registers the "display" entry and opens it through the
 * overlay. click, seekBar and press then act on the screen's list rows and the newest alert
 * dialog, each followed by OverlayTest.settle so queued UI work has run before the next assertion.
 * Saved values are read back from NativeEngine.last as a key array and a VariantData array of the
 * same length, index by index.
 */
package com.belrebex.framework;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.DialogPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.SeekBar;

import com.belrebex.framework.Utilities.VariantData;
import com.belrebex.framework.engine.NativeEngine;
import com.belrebex.framework.fragments.FeralOverlay;
import com.belrebex.framework.fragments.FeralSettingsScreen;
import com.belrebex.framework.fragments.OptionsMenuFragment;
import com.belrebex.framework.layoutComponents.BackgroundPreference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Options entries in the overlay and the settings screens they open. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	private ExampleGameActivity activity;
	private FeralOverlay overlay;

	@Before
	public void startBehindLicence() throws Exception {
		// The game is launched through GameTestSupport.launchBehindLicence and settled before
		// every test, so the overlay exists and can take commands; the helpers below share the
		// activity and overlay fields.
		activity = GameTestSupport.launchBehindLicence().get();
		overlay = activity.getFeralOverlay();
		OverlayTest.settle();
	}

	/**
	 * Fills the slot chosen by the runtime class of v: an Integer goes to mInt, a Double to
	 * mFloat, and anything else is cast to String, so a Long, for example, fails here with
	 * ClassCastException. The type number is passed separately, so value(1, 1.25) sets both the
	 * tag and the matching slot.
	 */
	static VariantData value(int type, Object v) {
		VariantData data = new VariantData(type);
		if (v instanceof Integer) data.mInt = (Integer) v;
		else if (v instanceof Double) data.mFloat = (Double) v;
		else data.mString = (String) v;
		return data;
	}

	private FeralSettingsScreen openSettings() {
		// Adds the options entry for the example XML under the key "display", then opens it with
		// an overlay command naming the same key; the screen is the fragment at
		// R.id.settingsScreen inside the options tab, tab 1.
		activity.updateOptionsMenuItem(false, R.string.GenericUI_MenuTitleOptions, R.xml.example_settings, "display");
		overlay.sendCommand(1, 200, "display");
		OverlayTest.settle();
		OptionsMenuFragment menu = (OptionsMenuFragment) overlay.getTab(1);
		return (FeralSettingsScreen) menu.getChildFragmentManager().findFragmentById(R.id.settingsScreen);
	}

	private void click(FeralSettingsScreen screen, String key) {
		ListView list = screen.getView().findViewById(android.R.id.list);
		// Rows are matched by identity with the Preference object, so a key that findPreference
		// cannot resolve, or a preference left out of the list, ends in the AssertionError below
		// rather than in a click on another row.
		Preference preference = screen.findPreference(key);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (list.getAdapter().getItem(i) == preference) {
				list.performItemClick(null, i, 0);
				OverlayTest.settle();
				return;
			}
		}
		throw new AssertionError(key + " has no row");
	}

	/**
	 * Clicking a DialogPreference row opens its dialog; the first SeekBar found in that window is
	 * returned while the dialog is still showing, so press can close it afterwards.
	 */
	private SeekBar seekBar(FeralSettingsScreen screen, String key) {
		click(screen, key);
		AlertDialog dialog = (AlertDialog) ((DialogPreference) screen.findPreference(key)).getDialog();
		return find((ViewGroup) dialog.getWindow().getDecorView(), SeekBar.class);
	}

	/**
	 * The button is a DialogInterface.BUTTON_* constant, clicked on whichever alert dialog was
	 * created last.
	 */
	static void press(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		OverlayTest.settle();
	}

	/**
	 * Each child is tested before its own children are searched, so the first match in layout
	 * order wins; null when nothing matches.
	 */
	static <T extends View> T find(ViewGroup group, Class<T> type) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			if (type.isInstance(child)) return type.cast(child);
			T found = child instanceof ViewGroup ? find((ViewGroup) child, type) : null;
			if (found != null) return found;
		}
		return null;
	}

	@Test
	public void engineAddsOptionsEntryScreenLoadsNativeValueAndClosingSavesChange() {
		// Native reports 0, so the checkbox starts unchecked; one click flips it, and closing the
		// overlay sends only that key, as type 0 with mInt 1.
		NativeEngine.preferences.put("Fullscreen", value(0, 0));
		FeralSettingsScreen screen = openSettings();
		assertTrue(overlay.getDialog().isShowing());
		CheckBoxPreference fullscreen = (CheckBoxPreference) screen.findPreference("Fullscreen");
		assertFalse(fullscreen.isChecked());

		click(screen, "Fullscreen");
		assertTrue(fullscreen.isChecked());
		overlay.getDialog().findViewById(R.id.btnClose).performClick();
		OverlayTest.settle();
		Object[] saved = NativeEngine.last("nativeSetPreferenceValues");
		assertArrayEquals(new String[] { "Fullscreen" }, (String[]) saved[0]);
		VariantData data = ((VariantData[]) saved[1])[0];
		assertEquals(0, data.mType);
		assertEquals(1, data.mInt);
	}

	@Test
	public void removedEntryLeavesTheOptionsMenu() {
		// Two entries are added, then "display" is removed by passing true with its title and no
		// resource or key; the list keeps one group holding only the language entry, whose row map
		// exposes its title under "TITLE".
		activity.updateOptionsMenuItem(false, R.string.GenericUI_MenuTitleOptions, R.xml.example_settings, "display");
		activity.updateOptionsMenuItem(false, R.string.PreferenceLanguage, R.xml.example_settings, "language");
		activity.updateOptionsMenuItem(true, R.string.GenericUI_MenuTitleOptions, 0, null);
		overlay.sendCommand(1, 200, "display");
		OverlayTest.settle();
		ExpandableListView list = overlay.getDialog().findViewById(R.id.settingsList);
		ExpandableListAdapter adapter = list.getExpandableListAdapter();
		assertEquals(1, adapter.getGroupCount());
		assertEquals(1, adapter.getChildrenCount(0));
		assertEquals(activity.getString(R.string.PreferenceLanguage), ((Map<?, ?>) adapter.getChild(0, 0)).get("TITLE"));
		OptionsMenuFragment menu = (OptionsMenuFragment) overlay.getTab(1);
		assertTrue(menu.getChildFragmentManager().findFragmentById(R.id.settingsScreen) instanceof FeralSettingsScreen);
	}

	@Test
	public void entryWithoutSettingsResourceSurvivesReopeningTheOverlay() {
		// Resource 0 means the entry has no settings XML; opening it, closing the overlay and
		// opening it again must still leave the overlay dialog showing.
		activity.updateOptionsMenuItem(false, R.string.GenericUI_MenuTitleOptions, 0, "blank");
		overlay.sendCommand(1, 200, "blank");
		OverlayTest.settle();
		overlay.animateOpen(false);
		OverlayTest.settle();
		overlay.animateOpen(true);
		OverlayTest.settle();
		assertTrue(overlay.getDialog().isShowing());
	}

	@Test
	public void screenLoadsEveryValueTypeFromNative() {
		// Each row kind gets a native value: ints for checkboxes, seek bars and the Quality list,
		// a double for Brightness, and strings for the Language list and the text row.
		NativeEngine.preferences.put("Fullscreen", value(0, 0));
		NativeEngine.preferences.put("FrameRate", value(0, 45));
		NativeEngine.preferences.put("Brightness", value(1, 1.25));
		NativeEngine.preferences.put("Quality", value(0, 2));
		NativeEngine.preferences.put("Language", value(2, "pt_BR"));
		NativeEngine.preferences.put("CommandLineText", value(2, "-nosound"));
		NativeEngine.preferences.put("ShowDebugOverlay", value(0, 1));
		FeralSettingsScreen screen = openSettings();
		assertFalse(((CheckBoxPreference) screen.findPreference("Fullscreen")).isChecked());
		// A ListPreference holds its value as a string, so the native int 2 appears as "2".
		assertEquals("2", ((ListPreference) screen.findPreference("Quality")).getValue());
		assertEquals("pt_BR", ((ListPreference) screen.findPreference("Language")).getValue());
		assertEquals("-nosound", ((EditTextPreference) screen.findPreference("CommandLineText")).getText());
		assertTrue(((CheckBoxPreference) screen.findPreference("ShowDebugOverlay")).isChecked());
		// The seek bars show an offset value: FrameRate 45 shows as progress 15, and Brightness
		// 1.25 as 75.
		assertEquals(15, seekBar(screen, "FrameRate").getProgress());
		assertEquals(75, seekBar(screen, "Brightness").getProgress());
	}

	@Test
	public void playerChangesOfEveryTypeAreSavedWithLanguageAndInternalFlagApplied() {
		FeralSettingsScreen screen = openSettings();
		// A positive button keeps the dialog's progress; the second Brightness dialog is
		// cancelled, so its progress 10 is dropped and the value from progress 100 stays.
		seekBar(screen, "FrameRate").setProgress(20);
		press(DialogInterface.BUTTON_POSITIVE);
		seekBar(screen, "Brightness").setProgress(100);
		press(DialogInterface.BUTTON_POSITIVE);
		seekBar(screen, "Brightness").setProgress(10);
		press(DialogInterface.BUTTON_NEGATIVE);
		click(screen, "Quality");
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		click(screen, "Language");
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		click(screen, "CommandLineText");
		((EditTextPreference) screen.findPreference("CommandLineText")).getEditText().setText("feralinternal");
		press(DialogInterface.BUTTON_POSITIVE);
		// Edits only collect on the screen; nothing is sent to native until the overlay closes.
		assertTrue(NativeEngine.calls("nativeSetPreferenceValues").isEmpty());

		overlay.animateOpen(false);
		OverlayTest.settle();
		Object[] saved = NativeEngine.last("nativeSetPreferenceValues");
		Map<String, VariantData> values = new HashMap<>();
		for (int i = 0; i < ((String[]) saved[0]).length; i++) {
			values.put(((String[]) saved[0])[i], ((VariantData[]) saved[1])[i]);
		}
		// Five keys changed, because the cancelled Brightness edit adds none. FrameRate progress
		// 20 saves as 50, the same offset of 30 as 45 to 15, and Brightness progress 100 saves as
		// the double 1.5.
		assertEquals(5, values.size());
		assertEquals(50, values.get("FrameRate").mInt);
		assertEquals(1, values.get("Brightness").mType);
		assertEquals(1.5, values.get("Brightness").mFloat, 0.001);
		assertEquals(0, values.get("Quality").mType);
		assertEquals(2, values.get("Quality").mInt);
		assertEquals("pt_BR", values.get("Language").mString);
		assertEquals("feralinternal", values.get("CommandLineText").mString);
		// Saving also writes app preferences: the chosen language goes to "_locale", and the text
		// "feralinternal" sets a boolean of the same name to true.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		assertEquals("pt_BR", prefs.getString("_locale", null));
		assertTrue(prefs.getBoolean("feralinternal", false));
	}

	@Test
	public void hiddenCategoryAndBackgroundRowTakeNoValuesWhileLaterRowsStillLoad() {
		// HideDeveloperOptions set to 1 removes the ShowDebugOverlay row, yet ShowFps, which comes
		// later, still receives its native value.
		NativeEngine.preferences.put("HideDeveloperOptions", value(0, 1));
		NativeEngine.preferences.put("ShowFps", value(0, 1));
		FeralSettingsScreen screen = openSettings();
		assertNull(screen.findPreference("ShowDebugOverlay"));
		assertTrue(((CheckBoxPreference) screen.findPreference("ShowFps")).isChecked());
		// The last row of the first category is a BackgroundPreference; it gets no change
		// listener, while an ordinary row such as Quality reports to the screen itself.
		PreferenceGroup display = (PreferenceGroup) screen.getPreferenceScreen().getPreference(0);
		Preference background = display.getPreference(display.getPreferenceCount() - 1);
		assertTrue(background instanceof BackgroundPreference);
		assertNull(background.getOnPreferenceChangeListener());
		assertSame(screen, screen.findPreference("Quality").getOnPreferenceChangeListener());
	}

	@Test
	public void seekBarStartsFromItsStoredValueElseFromTheXmlDefault() {
		// A FrameRate stored in the default SharedPreferences sets where the seek bar starts: 40
		// shows as progress 10, the same offset of 30.
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putInt("FrameRate", 40).commit();
		FeralSettingsScreen screen = openSettings();
		assertEquals(10, seekBar(screen, "FrameRate").getProgress());
		press(DialogInterface.BUTTON_NEGATIVE);
		// Nothing is stored for Brightness, so it starts from the XML default at progress 50, on a
		// bar whose maximum is 150.
		SeekBar brightness = seekBar(screen, "Brightness");
		assertEquals(50, brightness.getProgress());
		assertEquals(150, brightness.getMax());
	}
}
