/*
 * A settings tab built from a flat list of entries, registered before its view exists. Entries are
 * headers and options, and each option belongs to the nearest earlier header. onCreateView turns
 * the list into an expandable list, with groups for headers and children for options. It creates a
 * FeralSettingsScreen for each option, and each row map stores that entry's index as ENTRY_ID.
 * Selecting an entry swaps its screen into the settingsScreen container through the child fragment
 * manager and checks its row. selectedIndex survives view recreation, and onResume selects the
 * first entry when nothing is selected. Command 200 shows tab 1 and jumps to the option whose tag
 * matches.
 */
package com.belrebex.framework.fragments;

import android.os.Bundle;
import android.util.ArrayMap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.SimpleExpandableListAdapter;

import com.belrebex.framework.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class OptionsMenuFragment extends FeralOverlay.OverlayTab
	implements ExpandableListView.OnChildClickListener, ExpandableListView.OnGroupClickListener {

	/**
	 * screen stays null until onCreateView builds it, and headers never get one.
	 */
	private final class SettingsEntry {
		int titleRes;
		int screenId;
		String tag;
		FeralSettingsScreen screen;
		boolean header;
	}

	private List<SettingsEntry> entries = new ArrayList<>();
	private ExpandableListView listView;
	/**
	 * -1 means nothing is selected. Otherwise this is an index into entries.
	 */
	private int selectedIndex = -1;

	// Internal implementation -----------------------------------------------------------------------------------------------------------------------
	private void selectEntry(int index) {
		// Selecting the current index again, or an index out of range, does nothing.
		if (selectedIndex == index || index < 0 || index >= entries.size())
			return;

		selectedIndex = index;
		SettingsEntry entry = entries.get(selectedIndex);
		if (entry != null) {
			FeralSettingsScreen screen = entry.screen;
			// Example: with entries [header0, optA, header2, optB], selectEntry(0) moves
			// selectedIndex to 1 and shows optA's screen. If the next entry is another header,
			// selectedIndex still moves but no screen is shown.
			if (screen == null && entry.header && selectedIndex + 1 < entries.size()) {
				// header item clicked select first item in list immediately after this header item.
				selectedIndex++;
				entry = entries.get(selectedIndex);
				if (entry != null && !entry.header) {
					screen = entry.screen;
				}
			}
			if (screen != null) {
				getChildFragmentManager().beginTransaction()
						.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out)
						.replace(R.id.settingsScreen, screen)
						.commit();
				listView.setItemChecked(selectedIndex, true);
			}
		}
	}

	@Override
	public final Object handleCommand(int commandId, Object extraData) {
		switch (commandId) {
			// Always shows tab 1. If extraData is a String, it selects the first entry with that
			// tag. An unmatched tag, or any other extraData, leaves the selection alone.
			case 200: {
				getOverlay().showTab(1);
				if (extraData instanceof String) {
					String tag = (String) extraData;
					int sz = entries.size();
					for (int i = 0; i < sz; i++) {
						String entryTag = entries.get(i).tag;
						if (entryTag != null && entryTag.equals(tag)) {
							selectEntry(i);
							break;
						}
					}
				}
				break;
			}
		}
		return null;
	}

	// public interface. -----------------------------------------------------------------------------------------------------------------------------
	public final void addOption(int screenId, int titleRes, String tag) {
		// The first option's title is reused for the intro header, so the list starts with a
		// header. Example: addOption(5, titleA, "x") on an empty list gives [header titleA, option
		// titleA].
		if (entries.size() == 0) {
			// add the intro header
			addHeader(titleRes);
		}

		SettingsEntry entry = new SettingsEntry();
		entry.titleRes = titleRes;
		entry.screenId = screenId;
		entry.tag = tag;
		entry.screen = null;
		entries.add(entry);
	}

	// Removes the entry added under this title; headers stay.
	public final void removeOption(int titleRes) {
		// Only the first matching option is removed, and a missing title does nothing. Entries
		// after the removed one shift down by one index.
		for (Iterator<SettingsEntry> it = entries.iterator(); it.hasNext(); ) {
			SettingsEntry entry = it.next();
			if (!entry.header && entry.titleRes == titleRes) {
				it.remove();
				return;
			}
		}
	}

	public final void addHeader(int titleRes) {
		SettingsEntry entry = new SettingsEntry();
		entry.header = true;
		entry.titleRes = titleRes;
		entry.screenId = 0;
		entry.tag = null;
		entry.screen = null;
		entries.add(entry);
	}

	// ExpandableListView.OnChildClickListener interface. --------------------------------------------------------------------------------------------
	@Override public boolean onChildClick(ExpandableListView parent, View v, int groupPos, int childPosition, long id) {
		long packedPosition = ExpandableListView.getPackedPositionForChild(groupPos, childPosition);
		int flatListPosition = listView.getFlatListPosition(packedPosition);
		// The group and child position is converted to a flat position, because getItemAtPosition
		// works on flat positions.
		Object listItem = listView.getItemAtPosition(flatListPosition);

		if (listItem instanceof ArrayMap) {
			ArrayMap map = (ArrayMap) listItem;
			// ENTRY_ID is the entry's index, stored by onCreateView. It is not the list position.
			selectEntry((Integer) map.get("ENTRY_ID"));
		}
		return true;
	}

	// ExpandableListView.OnGroupClickListener interface. --------------------------------------------------------------------------------------------
	@Override public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
		// suppress this, we don't want this behaviour.
		return true;
	}

	// Fragment implementation. ----------------------------------------------------------------------------------------------------------------------
	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
		List<ArrayMap<String, Object>> groupData = new ArrayList<>();
		List<List<ArrayMap<String, Object>>> childData = new ArrayList<>();
		// Stays null until the first header, so an option before any header gets a screen but no
		// row.
		List<ArrayMap<String, Object>> activeGroup = null;

		for (int i = 0, sz = entries.size(); i < sz; i++) {
			SettingsEntry entry = entries.get(i);
			ArrayMap<String, Object> map = new ArrayMap<>(2);
			map.put("TITLE", getActivity().getString(entry.titleRes));
			map.put("ENTRY_ID", i);

			if (entry.header) {
				groupData.add(map);
				activeGroup = new ArrayList<>();
				childData.add(activeGroup);
			} else {
				// A new screen is built on each view creation, replacing any screen the entry held
				// before.
				FeralSettingsScreen screen = new FeralSettingsScreen();
				screen.setPreferencesResId(entry.screenId);
				entry.screen = screen;
				if (activeGroup != null) {
					activeGroup.add(map);
				}
			}
		}

		View view = inflater.inflate(R.layout.fragment_feral_overlay_settings, container, false);
		listView = (ExpandableListView) view.findViewById(R.id.settingsList);
		listView.setGroupIndicator(null);

		String[] groupFromMap = {"TITLE"};
		int[] groupTo = {android.R.id.text1};
		ExpandableListAdapter adapter = new SimpleExpandableListAdapter(
			getActivity(),
			groupData,
			R.layout.expandablelistview_group_item,
			groupFromMap, // Column name from Hashmap to map from.
			groupTo, // The row layout key to map to.
			childData,
			R.layout.expandablelistview_item,
			groupFromMap, // Column name from Hashmap to map from.
			groupTo); // The row layout key to map to.

		listView.setAdapter(adapter);
		listView.setOnGroupClickListener(this);
		listView.setOnChildClickListener(this);

		// expand all the groups by default.
		for (int i = 0, sz = adapter.getGroupCount(); i < sz; ++i) {
			// Groups stay open, because onGroupClick swallows group clicks and the user cannot
			// expand or collapse them.
			listView.expandGroup(i);
		}

		if (selectedIndex != -1 && entries.size() > 0) {
			int tmp = selectedIndex;
			// Cleared first, because selectEntry returns early for the current index. This forces
			// the screen to be attached to the new view.
			selectedIndex = -1;
			selectEntry(tmp);
		}
		return view;
	}

	@Override
	public final void onResume() {
		super.onResume();
		if (selectedIndex == -1 && entries.size() > 0) {
			// Index 0 is a header whenever addOption was used first, so this usually lands on the
			// first option.
			selectEntry(0);
		}
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// The visibility hint is forwarded to the shown screen only while this fragment is
		// resumed.
		if (isResumed() && selectedIndex > 0 && selectedIndex < entries.size()) {
			SettingsEntry entry = entries.get(selectedIndex);
			if (entry.screen != null) {
				entry.screen.setUserVisibleHint(isVisibleToUser);
			}
		}
	}
}
