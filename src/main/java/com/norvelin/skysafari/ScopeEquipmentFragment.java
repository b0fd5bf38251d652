/*
 * Lists the current user's equipment in one scrolling list of five sections: telescopes,
 * eyepieces, binoculars and finders, cameras, and barlows and reducers. reloadData flattens
 * everything into the items list: a heading string, the Equipment rows, then that section's "add"
 * cell view. It also records where each section's first Equipment row sits, and the move handlers
 * use those offsets to turn list positions into section-relative indices for the equipment
 * manager. Equipment updates arrive through the UserData listener, which is registered in onResume
 * and removed in onPause. When equipmentPickerListener is set, tapping a row reports that
 * equipment and pops the fragment instead of opening its editor.
 */
package com.norvelin.skysafari;

import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.parse.CountCallback;
import com.parse.DeleteCallback;
import com.parse.ParseException;
import com.norvelin.skysafari.scparse.Equipment;
import com.norvelin.skysafari.scparse.EquipmentArrayMgr;
import com.norvelin.skysafari.scparse.EquipmentBase;
import com.norvelin.skysafari.scparse.UserData;
import com.norvelin.skysafari.scparse.UserDataListener;

import java.util.ArrayList;

public class ScopeEquipmentFragment extends CustomTitleFragment implements AdapterView.OnItemClickListener, View.OnClickListener,
        EditableListListener, UserDataListener
{
    /**
     * Must be assigned before onCreateView runs, because the add and edit buttons are hidden only
     * at view creation; while non-null, item taps pick equipment instead of opening the editor.
     */
    public EquipmentPickerListener equipmentPickerListener;

    /**
     * Holds three kinds of entry, told apart by instanceof everywhere: String section headings,
     * Equipment rows, and the five add-cell Views; a list position is always an index into this
     * list.
     */
    private ArrayList<Object> items = new ArrayList<>();

    private ListView mainList;
    private SwipeRefreshLayout swipeLayout;
    private EditableListView editableList;
    private ListAdapter listAdapter;

    /**
     * These cells come from the layout but are moved into the list as the last row of each
     * section.
     */
    private View addTelescopeCell;
    private View addEyepieceCell;
    private View addBinocularOrFinderCell;
    private View addCameraCell;
    private View addBarlowOrReducerCell;
    /**
     * Index in items of the first Equipment row of each section, one past its heading; for
     * example, with two telescopes startOfScopes is 1, the telescopes sit at 1 and 2, the add cell
     * at 3, the eyepiece heading at 4 and startOfEyepieces is 5.
     */
    private int startOfScopes;
    private int startOfEyepieces;
    private int startOfBinoculars;
    private int startOfCameras;
    private int startOfBarlowsReducers;

    private Button addTelescopeBtn;
    private Button addEyepieceBtn;
    private Button addBinocularOrFinderBtn;
    private Button addCameraBtn;
    private Button addBarlowOrReducerBtn;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        helpFilename = "Scope Equipment.html";

        mainView = inflater.inflate(R.layout.scope_equipment, container, false);

        installCustomTitle(getString(R.string.setscopeequipment_title));

        editableList = mainView.findViewById(R.id.settingsEquipment_editableList);
        mainList = editableList.findViewById(R.id.editableList_mainList);
        addTelescopeCell = mainView.findViewById(R.id.settingsEquipment_addTelescopeCell);
        addEyepieceCell = mainView.findViewById(R.id.settingsEquipment_addEyepieceCell);
        addBinocularOrFinderCell = mainView.findViewById(R.id.settingsEquipment_addBinocularOrFinderCell);
        addCameraCell = mainView.findViewById(R.id.settingsEquipment_addCameraCell);
        addBarlowOrReducerCell = mainView.findViewById(R.id.settingsEquipment_addBarlowOrReducerCell);

        addTelescopeBtn = mainView.findViewById(R.id.settingsEquipment_addTelescopeBtn);
        addEyepieceBtn = mainView.findViewById(R.id.settingsEquipment_addEyepieceBtn);
        addBinocularOrFinderBtn = mainView.findViewById(R.id.settingsEquipment_addBinocularOrFinderBtn);
        addCameraBtn = mainView.findViewById(R.id.settingsEquipment_addCameraBtn);
        addBarlowOrReducerBtn = mainView.findViewById(R.id.settingsEquipment_addBarlowOrReducerBtn);

        editableList.setEditableListListener(this);

        swipeLayout = editableList.findViewById(R.id.swipeRefresh);
        // A pull-to-refresh passes false, so completion stops the swipe spinner rather than the
        // activity indicator.
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                refresh(false);
            }
        });

        // The inherited title-bar edit button is routed to onClick, where its checked state
        // switches the list's editing mode.
        editBtn.setVisibility(View.VISIBLE);
        editBtn.setOnClickListener(this);

        // The add cells must be detached from the layout before they can be list rows, because
        // Android refuses to add a view that already has a parent.
        ViewGroup parent = (ViewGroup)addTelescopeCell.getParent();

        parent.removeView(addTelescopeCell);
        parent.removeView(addEyepieceCell);
        parent.removeView(addBinocularOrFinderCell);
        parent.removeView(addCameraCell);
        parent.removeView(addBarlowOrReducerCell);

        // ListView children need AbsListView.LayoutParams; each later cell reads the telescope
        // cell's params after this line has converted them, so all five get the same size.
        addTelescopeCell.setLayoutParams(new AbsListView.LayoutParams(addTelescopeCell.getLayoutParams()));
        addEyepieceCell.setLayoutParams(new AbsListView.LayoutParams(addTelescopeCell.getLayoutParams()));
        addBinocularOrFinderCell.setLayoutParams(new AbsListView.LayoutParams(addTelescopeCell.getLayoutParams()));
        addCameraCell.setLayoutParams(new AbsListView.LayoutParams(addTelescopeCell.getLayoutParams()));
        addBarlowOrReducerCell.setLayoutParams(new AbsListView.LayoutParams(addTelescopeCell.getLayoutParams()));

        addTelescopeBtn.setOnClickListener(this);
        addEyepieceBtn.setOnClickListener(this);
        addBinocularOrFinderBtn.setOnClickListener(this);
        addCameraBtn.setOnClickListener(this);
        addBarlowOrReducerBtn.setOnClickListener(this);

        // For equipment picker mode, hide the add and edit buttons
        if (equipmentPickerListener != null)
        {
            addTelescopeBtn.setVisibility(View.GONE);
            addEyepieceBtn.setVisibility(View.GONE);
            addBinocularOrFinderBtn.setVisibility(View.GONE);
            addCameraBtn.setVisibility(View.GONE);
            addBarlowOrReducerBtn.setVisibility(View.GONE);
            editBtn.setVisibility(View.GONE);
        }

        // Heading rows never reach onItemClick because the adapter reports them as disabled.
        mainList.setOnItemClickListener(this);

        listAdapter = new ListAdapter();

        mainList.setAdapter(listAdapter);
        mainList.setDivider(null);

        Utility.removeOverscroll(mainList);

        Utility.colorize(mainView, true, false);

        return mainView;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // The list is rebuilt from the equipment manager each time the fragment resumes; the
        // listener added next is removed in onPause, so no reload happens while the fragment is
        // paused.
        reloadData();

        UserData.currentUserData().addFetchedDataListenerForKey(this, Equipment.getDataUpdateKey());
    }

    @Override
    public void onPause()
    {
        super.onPause();

        UserData.currentUserData().removeFetchedDataListenerForKey(this, Equipment.getDataUpdateKey());
    }

    @Override
    public void handleDataEvent(String inKey)
    {
        // Events for other data keys are ignored.
        if (inKey.equals(Equipment.getDataUpdateKey()))
            reloadData();
    }

    // Interface EditableListListener
    @Override
    public BaseAdapter getListAdapter()
    {
        return listAdapter;
    }

    @Override
    public boolean deleteItem(int inIndex)
    {
        // inIndex is a position in items, so the cast assumes the editable list only deletes
        // Equipment rows; any other entry would throw ClassCastException.
        Equipment equipment = (Equipment)items.get(inIndex);

        // An object already flagged as deleted counts as a success with no second server call.
        if (equipment.getDeleted())
            return true;

        // The activity indicator stays up for the whole asynchronous delete and is hidden in the
        // callback on both success and failure.
        SkySafariActivity.currentInstance.showActivity(true);

        UserData.currentUserData().removeObject(equipment, new DeleteCallback()
        {
            @Override
            public void done(ParseException e)
            {
                SkySafariActivity.currentInstance.showActivity(false);

                // On success the list is rebuilt; on failure the user sees an alert with the
                // localized error text.
                if (e == null)
                    reloadData();
                else
                {
                    String title = getString(R.string.setscopeequipment_deleteEquipment);
                    String message = getString(R.string.setscopeequipment_unableToDeleteEquipment) + "\n\n" + e.getLocalizedMessage();

                    Utility.showAlert(getActivity(), title, message, null);
                }
            }
        });

        // Returns true at once; the real outcome of the removal arrives later in the callback.
        return true;
    }

    @Override
    public boolean listItemMoveUp(int fromIndex)
    {
        boolean didMove = false;

        // Row 0 is always a heading, so nothing at the top can move up.
        if (fromIndex > 0)
        {
            Object upObject = items.get(fromIndex);
            Object downObject = items.get(fromIndex - 1);

            // Only allow moves within the same section
            if (upObject instanceof Equipment && upObject.getClass().equals(downObject.getClass()))
            {
                // Every section ends with an add-cell View and begins with a heading String, so
                // two adjacent Equipment rows always belong to the same section.
                Equipment upEquipment = (Equipment)upObject;
                // The section start is chosen by equipment type; an unmatched type leaves it at 0.
                int startOfSection = 0;

                if (upEquipment.getType().equals(EquipmentBase.TYPE_TELESCOPE))
                    startOfSection = startOfScopes;
                else if (upEquipment.getType().equals(EquipmentBase.TYPE_EYEPIECE))
                    startOfSection = startOfEyepieces;
                else if (upEquipment.getType().equals(EquipmentBase.TYPE_BINOCULARS))
                    startOfSection = startOfBinoculars;
                else if (upEquipment.getType().equals(EquipmentBase.TYPE_CAMERA))
                    startOfSection = startOfCameras;
                else if (upEquipment.getType().equals(EquipmentBase.TYPE_BARLOW_REDUCER))
                    startOfSection = startOfBarlowsReducers;

                EquipmentArrayMgr equipmentMgr = UserData.currentUserData().getEquipmentArrayMgr();

                // fromIndex minus startOfSection is the row's index inside its section, and one
                // less is its new slot; for example, with startOfEyepieces 5, an eyepiece at list
                // position 7 is section index 2 and moves to 1.
                equipmentMgr.moveLoadedObject(upEquipment, fromIndex - startOfSection - 1);
                // The manager's arrays are now reordered, so items and the start offsets are
                // rebuilt from them.
                reloadData();

                didMove = true;
            }
        }

        return didMove;
    }

    @Override
    public boolean listItemMoveDown(int fromIndex)
    {
        boolean didMove = false;

        // The last row is always the barlow/reducer add cell, so the size check only stops an
        // index past the end.
        if (fromIndex < items.size() - 1)
        {
            Object downObject = items.get(fromIndex);
            Object upObject = items.get(fromIndex + 1);

            // Only allow moves within the same section
            if (downObject instanceof Equipment && downObject.getClass().equals(upObject.getClass()))
            {
                Equipment downEquipment = (Equipment)downObject;
                int startOfSection = 0;

                if (downEquipment.getType().equals(EquipmentBase.TYPE_TELESCOPE))
                    startOfSection = startOfScopes;
                else if (downEquipment.getType().equals(EquipmentBase.TYPE_EYEPIECE))
                    startOfSection = startOfEyepieces;
                else if (downEquipment.getType().equals(EquipmentBase.TYPE_BINOCULARS))
                    startOfSection = startOfBinoculars;
                else if (downEquipment.getType().equals(EquipmentBase.TYPE_CAMERA))
                    startOfSection = startOfCameras;
                else if (downEquipment.getType().equals(EquipmentBase.TYPE_BARLOW_REDUCER))
                    startOfSection = startOfBarlowsReducers;

                EquipmentArrayMgr equipmentMgr = UserData.currentUserData().getEquipmentArrayMgr();

                // Same conversion as a move up, one slot later; for example, with startOfScopes 1,
                // a telescope at position 1 (section index 0) moves to section index 1.
                equipmentMgr.moveLoadedObject(downEquipment, fromIndex - startOfSection + 1);
                reloadData();

                didMove = true;
            }
        }

        return didMove;
    }

    // Interface View.OnClickListener
    @Override
    public void onClick(View v)
    {
        // Only the five add buttons create a fragment; the edit button toggles editing in place,
        // and any other view does nothing.
        AddEquipmentFragment addEquipmentFragment = null;

        if (v == addTelescopeBtn)
        {
            addEquipmentFragment = new AddEquipmentFragment();
            addEquipmentFragment.equipmentType = EquipmentBase.TYPE_TELESCOPE;
        }
        else if (v == addEyepieceBtn)
        {
            addEquipmentFragment = new AddEquipmentFragment();
            addEquipmentFragment.equipmentType = EquipmentBase.TYPE_EYEPIECE;
        }
        else if (v == addBinocularOrFinderBtn)
        {
            addEquipmentFragment = new AddEquipmentFragment();
            addEquipmentFragment.equipmentType = EquipmentBase.TYPE_BINOCULARS;
        }
        else if (v == addCameraBtn)
        {
            addEquipmentFragment = new AddEquipmentFragment();
            addEquipmentFragment.equipmentType = EquipmentBase.TYPE_CAMERA;
        }
        else if (v == addBarlowOrReducerBtn)
        {
            addEquipmentFragment = new AddEquipmentFragment();
            addEquipmentFragment.equipmentType = EquipmentBase.TYPE_BARLOW_REDUCER;
        }
        else if (v == editBtn)
        {
            // While editing, all add buttons are disabled, so no equipment can be added while rows
            // are being deleted or reordered.
            boolean editing = editBtn.isChecked();

            editableList.setEditing(editing);

            addTelescopeBtn.setEnabled(!editing);
            addEyepieceBtn.setEnabled(!editing);
            addBinocularOrFinderBtn.setEnabled(!editing);
            addCameraBtn.setEnabled(!editing);
            addBarlowOrReducerBtn.setEnabled(!editing);
        }

        // The add screen is pushed into the same container this fragment occupies.
        if (addEquipmentFragment != null)
            CommonFragment.addFragment(addEquipmentFragment, containerResourceID);
    }

    // Interface AdapterView.OnItemClickListener
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // Add-cell rows are Views, not Equipment, so taps on them fall through without effect.
        Object object = items.get(position);

        if (object instanceof Equipment)
        {
            Equipment equipment = (Equipment)object;

            if (equipmentPickerListener != null)
            {
                // In picker mode the choice is reported first, and then this fragment is popped to
                // return to the caller.
                equipmentPickerListener.equipmentPicked(equipment);
                CommonFragment.popFragment();
            }
            else
            {
                // Otherwise the tapped equipment opens in its own detail fragment.
                EquipmentFragment equipmentFrag = new EquipmentFragment();
                equipmentFrag.currentEquipment = equipment;
                CommonFragment.addFragment(equipmentFrag, containerResourceID);
            }
        }
    }

    /**
     * Reads items directly by position and inflates a new view for every row it shows.
     */
    private class ListAdapter extends BaseAdapter
    {
        @Override
        public int getCount()
        {
            return items.size();
        }

        @Override
        public int getViewTypeCount()
        {
            return 1;
        }

        @Override
        public int getItemViewType(int position)
        {
            // -1 is the ListView value for an ignored view type, so no row view is recycled; this
            // matters because each add cell is a single shared View instance.
            return -1;
        }

        @Override
        public boolean isEnabled(int position)
        {
            // Only headings are disabled; equipment rows and add cells stay enabled.
            return !(items.get(position) instanceof String);
        }

        @Override
        public boolean areAllItemsEnabled()
        {
            // Must be false because heading rows report themselves as disabled.
            return false;
        }

        @Override
        public boolean hasStableIds()
        {
            return false;
        }

        @Override
        public boolean isEmpty()
        {
            // The list always holds at least the five headings and add cells, so it is never
            // empty.
            return false;
        }

        @Override
        public Object getItem(int position)
        {
            // Returns null for every position; callers read items directly instead.
            return null;
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        /**
         * The empty bodies mean no observer is kept, so notifyDataSetChanged in reloadData reaches
         * nobody; the list is redrawn by the invalidateViews call that follows it.
         */
        @Override
        public void registerDataSetObserver(DataSetObserver observer)
        {

        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer)
        {

        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            Object object = items.get(position);
            View view = null;
            // convertView is ignored; headings and equipment rows are inflated fresh on every
            // call.
            LayoutInflater inflater = getActivity().getLayoutInflater();

            if (object instanceof String)
            {
                String str = (String)object;
                View sectionHeading = inflater.inflate(R.layout.list_section_heading, null, true);
                TextView mainText = sectionHeading.findViewById(R.id.listSection_mainText);

                mainText.setText(str);

                view = sectionHeading;
            }
            else if (object instanceof Equipment)
            {
                Equipment equipment = (Equipment)object;
                View row = inflater.inflate(R.layout.equipment_settings_row, null, true);

                // In night-vision mode each equipment row gets the night selection background.
                if (SkySafariActivity.isNightVision())
                    row.setBackgroundResource(R.drawable.selected_bkg_night);

                TextView mainText = row.findViewById(R.id.equipmentSettingsRow_mainText);
                String make = equipment.getMake();
                String name = equipment.getName();

                // The make is put in front only when it is non-empty; for example, make "Acme" and
                // name "80mm" show as "Acme 80mm", while an empty make shows just "80mm".
                if (make.length() > 0)
                    mainText.setText(make + " " + name);
                else
                    mainText.setText(name);

                TextView subText = row.findViewById(R.id.equipmentSettingsRow_subText);
                String detailText = equipment.getDetailText();

                subText.setText(detailText);

                view = row;
            }
            else if (object instanceof View)
                view = (View)object;

            Utility.colorize(view, true, false);

            return view;
        }
    }

    /**
     * inShowActivity true means a programmatic refresh using the activity indicator. False means a
     * pull to refresh, so the swipe spinner is stopped instead. The count is ignored and a load
     * error is shown in an alert; updated equipment arrives through handleDataEvent.
     */
    public void refresh(final boolean inShowActivity)
    {
        if (inShowActivity)
            SkySafariActivity.currentInstance.showActivity(true);

        // The count passed back is not used; new equipment reaches the list later through
        // handleDataEvent.
        UserData.loadCurrentUserData(false, new CountCallback()
        {
            @Override
            public void done(int i, ParseException e)
            {
                if (inShowActivity)
                    SkySafariActivity.currentInstance.showActivity(false);
                else
                    swipeLayout.setRefreshing(false);
                // isAdded guards getActivity, which can be null once the fragment has been
                // detached before the load finishes.
                if (e != null && isAdded())
                    Utility.showAlert(getActivity(), e.getLocalizedMessage(), null);
            }
        });
    }

    private void reloadData()
    {
        // For each of the five sections, in fixed order: add the heading, record its start offset,
        // add the manager's objects, then add that section's add cell.
        items.clear();

        items.add(getString(R.string.setscopeequipment_telescopes));
        // The telescope heading is always at index 0, so startOfScopes is always 1.
        startOfScopes = items.size();

        ArrayList<?> telescopes = EquipmentArrayMgr.getArrayMgrForCurrentUser().getTelescopes();
        int count = telescopes.size();

        for (int i = 0; i < count; i++)
            items.add(telescopes.get(i));

        items.add(addTelescopeCell);

        items.add(getString(R.string.setscopeequipment_eyepieces));
        startOfEyepieces = items.size();

        ArrayList<?> eyepieces = EquipmentArrayMgr.getArrayMgrForCurrentUser().getEyepieces();

        count = eyepieces.size();

        for (int i = 0; i < count; i++)
            items.add(eyepieces.get(i));

        items.add(addEyepieceCell);

        items.add(getString(R.string.setscopeequipment_binocularsandfinders));
        startOfBinoculars = items.size();

        ArrayList<?> binoculars = EquipmentArrayMgr.getArrayMgrForCurrentUser().getBinoculars();

        count = binoculars.size();

        for (int i = 0; i < count; i++)
            items.add(binoculars.get(i));

        items.add(addBinocularOrFinderCell);

        items.add(getString(R.string.setscopeequipment_cameras));
        startOfCameras = items.size();

        ArrayList<?> cameras = EquipmentArrayMgr.getArrayMgrForCurrentUser().getCameras();

        count = cameras.size();

        for (int i = 0; i < count; i++)
            items.add(cameras.get(i));

        items.add(addCameraCell);

        items.add(getString(R.string.setscopeequipment_barlowsandfocals));
        startOfBarlowsReducers = items.size();

        ArrayList<?> barlowsReducers = EquipmentArrayMgr.getArrayMgrForCurrentUser().getBarlowReducers();

        count = barlowsReducers.size();

        for (int i = 0; i < count; i++)
            items.add(barlowsReducers.get(i));

        items.add(addBarlowOrReducerCell);

        // The list is actually redrawn by invalidateViews on the next line, because the adapter
        // keeps no data-set observers.
        listAdapter.notifyDataSetChanged();

        mainList.invalidateViews();
    }
}
