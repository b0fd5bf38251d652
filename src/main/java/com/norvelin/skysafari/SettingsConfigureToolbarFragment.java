/*
 * Lets the user reorder the toolbar buttons and choose which are shown, storing the choice in
 * default shared preferences under ToolbarCustomization. The stored string is a ';'-separated
 * list; each entry is a '1' or '0' visibility flag followed by a button tag, as in "1A;0B;".
 * readConfiguration splits it into configStrs. The inner adapter draws configStrs as rows, and the
 * move and checkbox handlers edit it in place and set changed. onPause writes the list back and
 * rebuilds the activity toolbar only when changed is set. The reset button deletes the key,
 * reloads the defaults and clears changed.
 */
package com.norvelin.skysafari;

import android.content.SharedPreferences;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class SettingsConfigureToolbarFragment extends CustomTitleFragment implements Constants, View.OnClickListener, EditableListListener
{
	private EditableListView 	editableList;
	private ListView 			mainList;
	private ListAdapter 		listAdapter;
	/**
	 * One entry per row in toolbar order; index i is both row i of the list and position i of the
	 * saved string.
	 */
	private ArrayList<String> 	configStrs;
	/**
	 * Set by any move or checkbox edit; cleared after a reset so onPause does not write the
	 * defaults back under the removed key.
	 */
	private boolean 			changed;
	
	@Override
	public boolean deleteItem(int whichItem)
	{
		// Returns false for every row and removes nothing; the trash button is also hidden in
		// onCreateView.
		return false;
	}

	@Override
	public BaseAdapter getListAdapter()
	{
		return listAdapter;
	}
	
	@Override
	public boolean listItemMoveDown(int whichItem)
	{
		// The last row cannot move down. Example with [A, B, C] and whichItem 1: removing B gives
		// [A, C], and inserting at 2 gives [A, C, B].
		if (whichItem < listAdapter.getCount() - 1)
		{
			String swap = configStrs.remove(whichItem);
			configStrs.add(whichItem + 1, swap);
			
			changed = true;
			
			return true;
		}
		else return false;
	}
	
	@Override
	public boolean listItemMoveUp(int whichItem)
	{
		// Row 0 cannot move up; any other row is removed and reinserted one index earlier, which
		// swaps it with the row above.
		if (whichItem >= 1)
		{
			String swap = configStrs.remove(whichItem);
			configStrs.add(whichItem - 1, swap);
			
			changed = true;
			
			return true;
		}
		else return false;
	}
	
	@Override
	public void onClick(View theView)
	{
		if (theView instanceof CheckBox)
		{
			CheckBox theCheckBox = (CheckBox) theView;
			// The tag holds the row position set in getView, which indexes configStrs.
			int titleIdx = (Integer) theView.getTag();
			String rowStr = configStrs.get(titleIdx);
			// Only the leading flag character is replaced and the tag is kept, so "0X" becomes
			// "1X" when the box is checked.
			String newRowStr = (theCheckBox.isChecked() ? "1" : "0") + rowStr.substring(1);
			
			configStrs.remove(titleIdx);
			configStrs.add(titleIdx, newRowStr);
			changed = true;
		}
		else if (theView == editableList.genericBtn)
		{
			SharedPreferences	preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
    		SharedPreferences.Editor	editor = preferences.edit();
    		
    		// With the key removed, readConfiguration falls back to the activity's default order.
    		editor.remove("ToolbarCustomization");
    		editor.commit();
    		
    		editableList.clearSelection();
    		readConfiguration();
    		Utility.reloadListView(mainList, listAdapter);
    		// The toolbar is rebuilt here because changed is cleared below, so onPause will not
    		// rebuild it.
    		SkySafariActivity.currentInstance.configureToolbar();
    		
    		changed = false;
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater thisInflater, ViewGroup fID, Bundle savedInstanceState)
	{
		// Read before the adapter is attached, because getCount reads configStrs.
		readConfiguration();
		
		mainView = thisInflater.inflate(R.layout.configure_toolbar, fID, false);
		installCustomTitle(getString(R.string.configureToolbar_title));
		
		editableList = (EditableListView) mainView.findViewById(R.id.toolbarCustomization_editableList);
        mainList = (ListView) editableList.findViewById(R.id.editableList_mainList);   
        
        editableList.swipeLayout.setEnabled(false);
        
        listAdapter = new ListAdapter();
        mainList.setAdapter(listAdapter);
        
        Utility.removeOverscroll(mainList);
        
        // The list starts in editing mode with this fragment as its listener, which supplies the
        // adapter and the move handlers.
        editableList.setEditing(true);
        editableList.setEditableListListener(this);
        editableList.trashBtn.setVisibility(View.GONE);
        editableList.genericBtn.setVisibility(View.VISIBLE);
        editableList.genericBtn.setText(getString(R.string.configureToolbar_defaultConfig));
        editableList.genericBtn.setOnClickListener(this);
		
		Utility.colorize(mainView.getRootView(), true, false);
		
		return mainView;
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		
		if (changed)
		{
			StringBuffer	buffer = new StringBuffer();
			
			// Every entry gets a trailing ';', so ["1A", "0B"] becomes "1A;0B;"; String.split
			// drops the trailing empty string when it is read back.
			for (String row : configStrs)
			{
				buffer.append(row);
				buffer.append(";");
			}
			
			String configuration = buffer.toString();
			
    		SharedPreferences	preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
    		SharedPreferences.Editor	editor = preferences.edit();
    		
    		editor.putString("ToolbarCustomization", configuration);
    		editor.commit();
			
			SkySafariActivity.currentInstance.configureToolbar();
		}
	}
	
	private void readConfiguration()
	{
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// The activity's default order is used when nothing is stored, including right after a
		// reset.
		String	configuration = preferences.getString("ToolbarCustomization", SkySafariActivity.currentInstance.getDefaultToolbarBtnOrder());
		String[]	parts = configuration.split(";");
		
		configStrs = new ArrayList<String>(parts.length);
		
		for (int i = 0; i < parts.length; i++) configStrs.add(parts[i]);
	}
	
	private class ListAdapter extends BaseAdapter
	{
		@Override
		public boolean areAllItemsEnabled() {return true;}
		
		@Override
		public boolean isEnabled(int whichItem) {return true;}
		
		@Override
		public int getCount() {return configStrs.size();}
		
		@Override
		public Object getItem(int whichItem) {return null;}
		
		@Override
		public long getItemId(int arg0) {return arg0;}
		
		@Override
		public int getItemViewType(int position) {return IGNORE_ITEM_VIEW_TYPE;}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// A new row view is inflated on every call; convertView is not reused.
			View		rowView = getActivity().getLayoutInflater().inflate(R.layout.configure_toolbar_row, null, true);
			String 		rowStr = configStrs.get(position);
			// Everything after the flag character is the tag used to look up the live toolbar
			// button.
			String		titleStr = rowStr.substring(1);
			Button 		toolbarBtn = SkySafariActivity.currentInstance.toolbarButtonWithTag(titleStr);
			ImageView 	image = (ImageView) rowView.findViewById(R.id.configureToolbarRow_image);
			TextView 	title = (TextView) rowView.findViewById(R.id.configureToolbarRow_title);
			SSCheckBox 	checkBox = (SSCheckBox) rowView.findViewById(R.id.configureToolbarRow_checkbox);
			
			// Index 1 of getCompoundDrawables is the top drawable, which becomes the row icon.
			image.setImageDrawable(toolbarBtn.getCompoundDrawables()[1]);
			title.setText(toolbarBtn.getText());
			checkBox.setChecked(rowStr.startsWith("1"));
			// onClick reads this position tag to find the entry to update.
			checkBox.setTag(position);
			checkBox.setOnClickListener(SettingsConfigureToolbarFragment.this);
			
			Utility.colorize(rowView, true, false);
			
			// The settings button's checkbox is disabled, so that button cannot be hidden from the
			// toolbar here.
			if (titleStr.equals(getString(R.string.settingsBtnId)))
			{
				checkBox.setEnabled(false);
			}
			
			return rowView;
		}

		@Override
		public int getViewTypeCount() {return 1;}

		@Override
		public boolean hasStableIds() {return false;}

		@Override
		public boolean isEmpty() {return false;}

		@Override
		public void registerDataSetObserver(DataSetObserver observer) {}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {}
	}
}
