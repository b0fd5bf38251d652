/*
 * Lists catalog equipment of one type, fetched with a Parse query, so the user can open an entry
 * or create a custom one. refreshEquipment loads StaticEquipment rows into staticEquipment, and
 * constructItemArray turns them into items, a flat list in which each make's name, as a String
 * heading, is followed by that make's entries. The adapter draws straight from items, and every
 * rebuild, whether after the query or after each search edit, is followed by notifyDataSetChanged
 * and invalidateViews. equipmentType must be set before the view is created, because the title,
 * the button label and the query all read it.
 */
package com.norvelin.skysafari;

import android.database.DataSetObserver;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.SaveCallback;
import com.norvelin.skysafari.scparse.Equipment;
import com.norvelin.skysafari.scparse.EquipmentBase;
import com.norvelin.skysafari.scparse.SCParse;
import com.norvelin.skysafari.scparse.StaticEquipment;
import com.norvelin.skysafari.scparse.UserData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class AddEquipmentFragment extends CustomTitleFragment implements View.OnClickListener, TextWatcher, AdapterView.OnItemClickListener, View.OnFocusChangeListener {

	String equipmentType;
	private ListView mainList;
	private ListAdapter listAdapter;
	private EditText searchTF;
	private Button addCustomBtn;
    private ArrayList<StaticEquipment> staticEquipment;
    /**
     * Raw list mixing String section headings and StaticEquipment entries, rebuilt whole by
     * constructItemArray; ListView positions index straight into it.
     */
    private ArrayList items;
    /**
     * Lowercased search text; null or empty means no filtering.
     */
    private String filteringText; 

	/**
	 * Adapter that reads from the fragment's items list and keeps no data of its own.
	 */
	private class ListAdapter extends BaseAdapter {

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Object item = items.get(position);
			View view;
			// convertView is never reused, so every call inflates a fresh row.
			LayoutInflater inflater = getActivity().getLayoutInflater();
			if (item instanceof String) {
				view = inflater.inflate(R.layout.list_section_heading, null, true);
				TextView textView;
                textView = (TextView)view.findViewById(R.id.listSection_mainText);
				String sectionTitle = (String) item;
				textView.setText(sectionTitle);
			} else if (item instanceof StaticEquipment) {
				StaticEquipment equipment = (StaticEquipment) item;

				view = inflater.inflate(R.layout.equipment_settings_row, null, true);
				if(SkySafariActivity.isNightVision()){
					view.setBackgroundResource(R.drawable.selected_bkg_night);
				}
                TextView textView = (TextView)view.findViewById(R.id.equipmentSettingsRow_mainText);
				String make = equipment.getMake();
				String model = equipment.getName();
				// An empty make shows the model alone; otherwise the two are joined by one space,
				// so make "X" and model "Y" show "X Y".
				if (make.length() > 0) {
					String makeModel = make + " " + model;
					textView.setText(makeModel);
				} else
					textView.setText(model);
				TextView detailText = (TextView)view.findViewById(R.id.equipmentSettingsRow_subText);
				detailText.setText(equipment.getDetailText());
			} else {
				view = null;
			}
			Utility.colorize(view, true, false);
			return view;
		}

		@Override
		public int getCount() {
			if (items != null)
				return items.size();
			else
				return 0;
		}

		@Override
		public Object getItem(int position) {
			// Returns no object; onItemClick reads items directly instead.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Section headings are disabled so they cannot be tapped or selected; because
		 * areAllItemsEnabled returns false, the ListView asks this for each row.
		 */
		@Override
		public boolean isEnabled(int position) {
			Object item = items.get(position);
			if (item instanceof String) {
				return false;
			} else {
				return true;
			}
		}

        /**
         * -1 is the ListView's ignore type, so rows are never put into the recycler, which fits
         * getView inflating a new view every time.
         */
        @Override public int getItemViewType(int position) { return -1; }
        @Override public int getViewTypeCount() { return 1; }
        @Override public boolean hasStableIds() { return false; }
        @Override public boolean isEmpty() { return false; }
        /**
         * Observer registrations are dropped, so notifyDataSetChanged reaches no observer; the
         * callers follow it with invalidateViews to redraw the rows.
         */
        @Override public void registerDataSetObserver(DataSetObserver observer) { }
        @Override public void unregisterDataSetObserver(DataSetObserver observer) { }
        @Override public boolean areAllItemsEnabled() { return false; }
	}

    /**
     * Rebuilds items from staticEquipment and filteringText. An entry passes when the text occurs
     * in its lowercased model, make or detail text. Entries that pass are grouped by make, the
     * makes are sorted, and each group is written after its heading, keeping the query's name
     * order within a group; e.g. makes B (b1, b2) and A (a1) give ["A", a1, "B", b1, b2]. An empty
     * make becomes its own heading and sorts before all others.
     */
    private void constructItemArray(){
        HashMap map = new HashMap();
        String make, model, detailText;
        for( StaticEquipment equipment : staticEquipment ){
            make = equipment.getMake();
            model = equipment.getName();
            detailText = equipment.getDetailText();
            if( filteringText != null && filteringText.length() > 0 ){
                if( model.toLowerCase().contains(filteringText) == false && 
                    make.toLowerCase().contains(filteringText) == false &&
             		detailText.toLowerCase().contains(filteringText) == false )
                    continue;
            }
            ArrayList origArray = (ArrayList)map.get(make);
            if( origArray == null )
                origArray = new ArrayList();
            origArray.add(equipment);
            map.put(make, origArray);
        }
        // Natural String order is case-sensitive, so makes starting with uppercase letters sort
        // before lowercase ones.
        ArrayList sectionNames = new ArrayList(map.keySet());
        Collections.sort(sectionNames);
        items = new ArrayList();
        for( Object sectionName : sectionNames ){
            items.add(sectionName);
            items.addAll((ArrayList)map.get(sectionName));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mainView =inflater.inflate(R.layout.add_equipment, container, false);
		
		installCustomTitle(EquipmentBase.getPluralLabelForType(equipmentType));
		
		mainList = (ListView) mainView.findViewById(R.id.addEquipment_mainList);
		searchTF = (EditText) mainView.findViewById(R.id.addEquipment_searchTF);
		addCustomBtn = (Button) mainView.findViewById(R.id.addEquipment_addCustomBtn);
		mainList.setOnItemClickListener(this);
		listAdapter = new ListAdapter();
		mainList.setAdapter(listAdapter);
		Utility.removeOverscroll(mainList);
		searchTF.addTextChangedListener(this);
		searchTF.setOnFocusChangeListener(this);
		addCustomBtn.setOnClickListener(this);
		addCustomBtn.setText(EquipmentBase.getCreateCustomLabelForType(equipmentType));
		if(SkySafariActivity.isNightVision()){
			searchTF.setHint("");	
		}
		Utility.colorize(mainView, true, false);
		// Starts the query; the list stays empty until its callback runs.
		refreshEquipment();
		
		return mainView;
	}

	/**
	 * Only the custom-equipment button is handled. A new Equipment of this type is saved to the
	 * user's data behind a busy indicator; on success the list is redrawn and an EquipmentFragment
	 * opens on it, on failure an alert shows the error message. A null from createForType does
	 * nothing.
	 */
	@Override
	public void onClick(View v) {
		if (v == addCustomBtn) {
            final Equipment equipment = Equipment.createForType(equipmentType);
            if( equipment != null ) {
                SkySafariActivity.currentInstance.showActivity(true);
                UserData.currentUserData().addObject(equipment, new SaveCallback() {
                    @Override
                    public void done(ParseException e) {
                        SkySafariActivity.currentInstance.showActivity(false);
                        if( e == null ){
                            listAdapter.notifyDataSetChanged();
                            mainList.invalidateViews();
                            EquipmentFragment fragment = new EquipmentFragment();
                            fragment.currentEquipment = equipment;
                            CommonFragment.addFragment(fragment,containerResourceID);
                        } else {
                            String title = getString(R.string.setscopeequipment_addToMyEquipment);
                            String message = getString(R.string.setscopeequipment_unableToAddToMyEquipment) + "\n\n" +
                                    e.getLocalizedMessage();
                            Utility.showAlert(getActivity(), title, message, null);
                        }
                    }
                });
            }
        }
	}

    /**
     * Opens an EquipmentFragment for the tapped entry; headings are Strings and are skipped.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Object item = items.get(position);
        if( item instanceof EquipmentBase ){
            EquipmentBase equipment = (EquipmentBase)item;
            EquipmentFragment fragment = new EquipmentFragment();
            fragment.currentEquipment = equipment;
            CommonFragment.addFragment(fragment,containerResourceID);
        }
    }

	/**
	 * Selecting the whole query on focus lets the next keystroke replace it.
	 */
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if (v == searchTF) {
			if (hasFocus)
				searchTF.selectAll();
		}
	}

    /**
     * Clears staticEquipment, then, only while the server is connected, queries up to 1000 entries
     * of equipmentType ordered by name. When disconnected nothing is fetched and items keeps its
     * earlier contents.
     */
    public void refreshEquipment() {
        staticEquipment = new ArrayList<>();
        SCParse scparse = SCParse.inst();
        if(scparse.isParseServerConnected()) {
            ParseQuery<StaticEquipment> query = ParseQuery.getQuery("StaticEquipment");
            query.whereEqualTo(EquipmentBase.KEY_TYPE, equipmentType);
            query.setLimit(1000);
            query.orderByAscending("name");
            SkySafariActivity.currentInstance.showActivity(true);
            query.findInBackground(new FindCallback<StaticEquipment>() {
                public void done(List<StaticEquipment> result, ParseException e) {
                    // A failed query gives a null result, which shows as an empty list with an
                    // alert.
                    if( result != null )
                        staticEquipment = new ArrayList<>(result);
                    else
                        staticEquipment = new ArrayList<>();
                    constructItemArray();
                    listAdapter.notifyDataSetChanged();
                    mainList.invalidateViews();
                    SkySafariActivity.currentInstance.showActivity(false);
                    // The alert needs an attached Activity, since the fragment may have been
                    // detached while the query ran.
                    if( e != null && getActivity() != null ){
                        String title = EquipmentBase.getPluralLabelForType(equipmentType);
                        Utility.showAlert(getActivity(), title, e.getLocalizedMessage(), null);
                    }
                }
            });
        }
    }

	/**
	 * Refilters on every edit; the other two TextWatcher callbacks do nothing.
	 */
	@Override
	public void afterTextChanged(Editable s) {
		updateSearchResults();
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,	int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

    private void updateSearchResults(){
        // Lowercasing here, matched against lowercased fields in constructItemArray, makes the
        // search case-insensitive.
        filteringText = searchTF.getText().toString().toLowerCase();
        constructItemArray();
        listAdapter.notifyDataSetChanged();
        mainList.invalidateViews();
    }
}
