/*
 * A preference screen whose displayed values are read from and written to native code. onCreate
 * inflates the XML resource given to setPreferencesResId, removes hidden categories and collects
 * the leaf preferences. loadValues pulls their stored values from native code when the fragment
 * starts and whenever the tab becomes visible. onPreferenceChange turns each edit into a
 * VariantData held in pendingValues, and saveValues pushes the batch to native code when the
 * fragment stops or the tab is hidden. With a resource id of 0, none of this collecting, loading
 * or saving happens.
 */
package com.belrebex.framework.fragments;

import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.TwoStatePreference;
import android.util.ArrayMap;

import com.belrebex.framework.FeralGameActivity;
import com.belrebex.framework.R;
import com.belrebex.framework.Utilities;
import com.belrebex.framework.layoutComponents.BackgroundPreference;
import com.belrebex.framework.layoutComponents.HideablePreferenceCategory;
import com.belrebex.framework.layoutComponents.SeekBarPreference;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FeralSettingsScreen extends PreferenceFragment implements Preference.OnPreferenceChangeListener
{
    /**
     * keys and types are parallel arrays. The result is read by the same index, so it must have at
     * least keys.length entries, and a null entry means that key is not stored.
     */
    private static native Utilities.VariantData[] nativeGetPreferenceValues(String[] keys, int[] types);

    private static native void nativeSetPreferenceValues(String[] keys, Utilities.VariantData[] values);

    /**
     * List of all the preferences.
     */
    private List<Preference> preferences;

    /**
     * Preference resource id given before any use.
     */
    private int preferencesResId;

    /**
     * Pending values for later save on native side
     */
    private Map<String, Utilities.VariantData> pendingValues = new ArrayMap<>();

    /**
     * Language selection key.
     */
    private String languageKey;

    /**
     * Must be called before onCreate. 0 turns the native-backed behaviour off.
     */
    public final void setPreferencesResId(int resId)
    {
        preferencesResId = resId;
    }

    private void loadValues()
    {
        // Reloading discards edits not yet saved, so callers save before the next load (onStop
        // before onStart, hide before show).
        pendingValues.clear();

        int preferenceCount = preferences.size();
        if (preferenceCount > 0)
        {
            String[] keys = new String[preferenceCount];
            int[] types = new int[preferenceCount];
            Utilities.VariantData[] datas;

            for (int i = 0; i < preferenceCount; ++i)
            {
                keys[i] = preferences.get(i).getKey();
                // Every type is sent as TYPE_UNKNOWN, so the native side decides each value's
                // type.
                types[i] = Utilities.VariantData.TYPE_UNKNOWN;
            }

            // Retrieve the stored values from the native layer
            datas = nativeGetPreferenceValues(keys, types);
            // A null result leaves every preference at the default from the XML resource.
            if (datas != null)
            {
                for (int i = 0; i < preferenceCount; ++i)
                {
                    Utilities.VariantData data = datas[i];
                    String loadedLog;
                    String errorLog;

                    // Check if the value was found in native layer, otherwise default value from the .xml is used.
                    if (data != null)
                    {
                        Preference preference = preferences.get(i);
                        loadedLog = "[SETTINGS] Preference loaded: " + preference.getKey() + " == " + data.toString();

                        if (preference instanceof TwoStatePreference)
                        {
                            TwoStatePreference checkBoxPreference = (TwoStatePreference) preference;
                            // Data that is not valid leaves the switch unchecked rather than
                            // keeping the XML default.
                            boolean checked = data.isValid() ? data.getBoolean() : false;
                            checkBoxPreference.setChecked(checked);
                        }
                        else if (preference instanceof SeekBarPreference)
                        {
                            SeekBarPreference seekPreference = (SeekBarPreference) preference;
                            seekPreference.setCurrentValue((float) data.getFloat());
                        }
                        else if (preference instanceof EditTextPreference)
                        {
                            EditTextPreference editPreference = (EditTextPreference) preference;
                            editPreference.setText(data.getString());
                        }
                        else if (preference instanceof ListPreference)
                        {
                            ListPreference listPreference = (ListPreference) preference;
                            String value;
                            // A string value is used as is. An integer is turned into decimal text
                            // to match entry values, so 2 becomes "2". Any other type selects the
                            // first entry value.
                            switch (data.mType)
                            {
                                case Utilities.VariantData.TYPE_STRING:
                                    value = data.getString();
                                    break;

                                case Utilities.VariantData.TYPE_INTEGER:
                                    value = Integer.toString(data.getInteger());
                                    break;

                                default:
                                    value = (String) listPreference.getEntryValues()[0];
                            }
                            listPreference.setValue(value);
                        }
                        else
                        {
                            errorLog = "[SETTINGS] Unknown preference component type: " +
                                    preference.getClass().getSimpleName();
                        }
                    }
                    else
                    {
                        errorLog = "[SETTINGS] Preference value for '" + keys[i]
                                + "' could not be found. Default in the XML resource file is used.";
                    }
                }
            }
        }
    }

    /**
     * Collect the preferences that accept changes. Recursive operation over the nested
     * preference groups.
     *
     * @param preferenceGroup preference group to read
     */
    private void collectPreferences(PreferenceGroup preferenceGroup)
    {
        if (preferenceGroup == null)
        {
            // A null argument starts a new walk at the root and resets the list. Recursive calls
            // pass a subgroup and append to the same list.
            preferenceGroup = getPreferenceScreen();
            preferences = new ArrayList<>();
        }

        int preferencesCount = preferenceGroup.getPreferenceCount();
        for (int i = 0; i < preferencesCount; i++)
        {
            Preference preference = preferenceGroup.getPreference(i);

            if (preference instanceof PreferenceGroup)
            {
                boolean hideCategory = false;
                if (preference instanceof HideablePreferenceCategory)
                {
                    HideablePreferenceCategory hideable = (HideablePreferenceCategory) preference;
                    hideCategory = hideable.isHidden();
                    if (hideCategory)
                    {
                        // Removes the category from the group being walked, which may be nested.
                        preferenceGroup.removePreference(preference);
                        // For example, removing index 2 of 5 sets i to 1, so the loop's increment
                        // lands on index 2, which now holds the old index 3, and the count drops
                        // to 4.
                        --i; // Prevent skipping items after the removed one.
                        --preferencesCount;
                    }
                }

                // Nested PreferenceScreens are not entered, so their leaves are neither collected
                // nor bound to the change listener.
                if (!(preference instanceof PreferenceScreen) && !hideCategory)
                {
                    collectPreferences((PreferenceGroup) preference);
                }
            }
            else
            {
                String summary = (String) preference.getSummary();
                if (summary != null)
                {
                    // Single line breaks are doubled, so "a\nb" becomes "a\n\nb" before
                    // replaceNativeString rewrites the summary.
                    summary = summary.replace("\n", "\n\n");
                    preference.setSummary(FeralGameActivity.replaceNativeString(summary));
                }

                // Bind this event handler to preferences that support change
                if (!(preference instanceof BackgroundPreference))
                {
                    preference.setOnPreferenceChangeListener(this);
                    preferences.add(preference);
                }
            }
        }
    }

    private void saveValues()
    {
        // Save the pending values to native storage.
        if (pendingValues.size() > 0)
        {
            String log = "[SETTINGS] Saving " + Integer.toString(pendingValues.size()) +
                    " preferences change to native storage...";
            // An ArrayMap's keySet and values iterate in the same index order, so the two arrays
            // pair up key i with value i.
            nativeSetPreferenceValues(
                    pendingValues.keySet().toArray(new String[0]), pendingValues.values().toArray(new Utilities.VariantData[0]));
        }

        // Cleared even when empty, so every call leaves nothing pending.
        pendingValues.clear();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The XML must be inflated before collectPreferences(null) walks getPreferenceScreen().
        if (preferencesResId != 0)
        {
            addPreferencesFromResource(preferencesResId);
            collectPreferences(null);
        }

        // Cache preference language key
        languageKey = getActivity().getResources().getString(R.string.PreferenceLanguage);
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue)
    {
        // Handle Integer-based list preferences first
        if (preference instanceof ListPreference)
        {
            if (newValue instanceof String)
            {
                String stringValue = (String) newValue;
                if (!stringValue.isEmpty() && Utilities.isInteger(stringValue))
                {
                    // Integer-valued list entries are stored as TYPE_INTEGER, so "3" becomes 3
                    // while "abc" stays a string.
                    newValue = Integer.parseInt(stringValue, 10);
                }
            }
        }

        Utilities.VariantData variantData = null;
        // A Boolean is stored as integer 1 or 0, which matches loadValues reading it back with
        // getBoolean.
        if (newValue instanceof  Boolean)
        {
            variantData = new Utilities.VariantData(Utilities.VariantData.TYPE_INTEGER);
            variantData.mInt = (Boolean) newValue ? 1 : 0;
        }
        else if (newValue instanceof Integer)
        {
            variantData = new Utilities.VariantData(Utilities.VariantData.TYPE_INTEGER);
            variantData.mInt = (Integer) newValue;
        }
        else if (newValue instanceof Float)
        {
            variantData = new Utilities.VariantData(Utilities.VariantData.TYPE_FLOAT);
            variantData.mFloat = (Float) newValue;
        }
        else if (newValue instanceof String)
        {
            variantData = new Utilities.VariantData(Utilities.VariantData.TYPE_STRING);
            variantData.mString = (String) newValue;

            // Special case for language selection
            if (preference.getKey().equals(languageKey))
            {
                FeralGameActivity feralActivity = (FeralGameActivity) getActivity();
                if (feralActivity != null)
                {
                    // The new locale is applied right away and not deferred to saveValues. The
                    // value is still queued below.
                    feralActivity.setCurrentLocale(variantData.getString());
                }
            }
            // Special case for command line, unlock internal developer flags
            else if (preference.getKey().equals("CommandLineText") && newValue.equals("feralinternal"))
            {
                FeralGameActivity feralActivity = (FeralGameActivity) getActivity();
                // Matching text sets a flag in the default shared preferences. The text itself is
                // still queued for native storage like any other string.
                PreferenceManager.getDefaultSharedPreferences(feralActivity).edit().putBoolean("feralinternal", true).apply();
            }

        }
        else
        {
            // Values of other types are not queued and so never reach native storage.
            String errorLog = "[SETTINGS] Unknown preference value type: " + newValue.getClass().getSimpleName();
        }

        if (variantData != null)
        {
            String changeLog = "[SETTINGS] Preference changed: " + preference.getKey() + " == " + variantData.toString();
            // Later edits to the same key overwrite earlier ones, so only the last value is saved.
            pendingValues.put(preference.getKey(), variantData);
        }

        // Returning true lets the preference widget accept every change.
        return true;
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Fill in the preferences with the value from native layer
        if (preferencesResId != 0)
        {
            loadValues();
        }
    }

    @Override
    public void onStop()
    {
        // Save the pending changes to native storage
        if (preferencesResId != 0)
        {
            // Saving runs before super.onStop().
            saveValues();
        }
        super.onStop();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser)
    {
        super.setUserVisibleHint(isVisibleToUser);

        // Reload preferences when the tab becomes visible, save them when it is hidden
        if (isResumed() && preferencesResId != 0)
        {
            if (isVisibleToUser)
            {
                loadValues();
            }
            else
            {
                saveValues();
            }
        }
    }
}
