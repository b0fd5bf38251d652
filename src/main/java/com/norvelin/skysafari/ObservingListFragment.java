/*
 * Shows one observing list as a screen with an editable title, three filter radio buttons (all,
 * observed, unobserved), and a list of its sky objects. In some editions the list also has a
 * settings row at the top. The list's rows come from sortedSkyObjects and its matching
 * observations, which refreshList reloads on resume, on a filter change and when UserData reports
 * fetched data. In edit mode, rows can be moved or deleted in that array; onPause then writes the
 * title and the new order back to the observing list. Tapping an object row opens a popup with
 * info, center and observation actions; tapping the settings row opens ListSettingsFragment.
 */
package com.norvelin.skysafari;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.parse.CountCallback;
import com.parse.ParseException;
import com.parse.SaveCallback;
import com.norvelin.skysafari.scparse.ObservingList;
import com.norvelin.skysafari.scparse.SkyObjectHashMap;
import com.norvelin.skysafari.scparse.SkyObjectObservation;
import com.norvelin.skysafari.scparse.UserData;
import com.norvelin.skysafari.scparse.UserDataListener;

import java.util.ArrayList;

/**
 * Acts as the listener for its own list, buttons, title field, editable list, popup and user data
 * events, so all of them share the fields below.
 */
public class ObservingListFragment extends CustomTitleFragment implements AdapterView.OnItemClickListener, View.OnClickListener, TextWatcher, EditableListListener, PopupWindow.OnDismissListener, UserDataListener
{
    /**
     * Must be set by whoever creates the fragment before onCreateView runs, because onCreateView
     * reads it at once.
     */
    ObservingList observingList;

    /**
     * Inflated once and returned by the adapter for every settings row request, so its subtitle is
     * updated in place by adjustSettingsRowView.
     */
    private View settingsRowView;

    // declare some of the views so we can control their dynamic behavior in multiple places
    private RadioGroup showRadioGroup;
    private RadioButton showAllRB;
    private RadioButton showObservedRB;
    private RadioButton showUnobservedRB;
    private EditableListView editableList;
    private EditText nameTF;
    private ListView mainList;
    private TextView addHint;

    /**
     * The objects currently shown, in display order. Move and delete change this array directly,
     * and onPause writes it back to the list only when nothing is filtered.
     */
    private ArrayList<SkyObjectHashMap> sortedSkyObjects;
    /**
     * Observations that reference this list, used to decide checkmarks and the popup's edit
     * button.
     */
    private ArrayList<SkyObjectObservation> observations;

    /**
     * When true, adapter position 0 is the settings row and every object row sits one position
     * later, so each position handler subtracts one first.
     */
    private boolean hasSettings;
    /**
     * Set by move and delete so that onPause knows to overwrite the stored list order.
     */
    private boolean listHasChanged;
    private boolean textHasChanged;
    /**
     * The row tinted while its popup is open; onDismiss clears its background.
     */
    private View highlightedCell; // used for cell menu popup
    private SwipeRefreshLayout swipeLayout;

    private ObjectListAdapter listAdapter;

    // selects whether object names include the common name
    private boolean showCommonName = true;

    /// expected public interface

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Name of the help page that the base fragment class shows for this screen.
        helpFilename = "Observing Lists.html";
        mainView = inflater.inflate(R.layout.observing_list, container, false);

        String title = observingList.getTitle();
        // Falls back to a generic title when the list has none.
        installCustomTitle((title == null) ? getString(R.string.observingList_title) : title);

        // Provisional contents only; onResume replaces this with the filtered array through
        // refreshList.
        sortedSkyObjects = observingList.getSortedObjects();

        // grab a few views we want to control dynamically
        nameTF = (EditText) mainView.findViewById(R.id.observingList_nameTF);
        addHint = (TextView) mainView.findViewById(R.id.observingList_addObjectHint);

        editableList = (EditableListView) mainView.findViewById(R.id.observingList_editableList);
        // The inner ListView is looked up inside the custom editable list view, which wraps it.
        mainList = (ListView) editableList.findViewById(R.id.editableList_mainList);
        editableList.setEditableListListener(this);

        editBtn = getEditButton();
        editBtn.setOnClickListener(this);

        // The text is set before the watcher is added, so filling in the stored title does not
        // mark the title as changed.
        nameTF.setText(observingList.getTitle());
        nameTF.addTextChangedListener(this);
        mainList.setOnItemClickListener(this);
        editBtn.setOnClickListener(this);

        swipeLayout = (SwipeRefreshLayout)editableList.findViewById(R.id.swipeRefresh);
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Passing false makes the callback stop the swipe spinner instead of the activity
                // indicator.
                refresh(false);
            }
        });

        // load the row view used for the list settings row at the top of the list
        settingsRowView = inflater.inflate(R.layout.object_list_row_settings, null, true);

        showRadioGroup = (RadioGroup) mainView.findViewById(R.id.observingList_filterRadioGroup);
        showAllRB = (RadioButton) mainView.findViewById(R.id.observingList_showAllRB);
        showObservedRB = (RadioButton) mainView.findViewById(R.id.observingList_showObservedRB);
        showUnobservedRB = (RadioButton) mainView.findViewById(R.id.observingList_showUnobservedRB);
        showAllRB.setOnClickListener(this);
        showObservedRB.setOnClickListener(this);
        showUnobservedRB.setOnClickListener(this);

        // filter types: 0 = all, 1 = observed, 2 = unobserved
        int filterType = observingList.getFilterType();
        // A stored value outside 0 to 2 leaves no radio button checked.
        if (filterType == 0) showAllRB.setChecked(true);
        else if (filterType == 1) showObservedRB.setChecked(true);
        else if (filterType == 2) showUnobservedRB.setChecked(true);

        Utility.colorize(settingsRowView, true, false);

        listAdapter = new ObjectListAdapter();
        // The adapter reads sortedSkyObjects and hasSettings, which the fragment fields keep
        // current.
        mainList.setAdapter(listAdapter);
        Utility.removeOverscroll(mainList);
        Utility.colorize(mainView, true, false);
        return mainView;
    }

    public void onPause()
    {
        super.onPause();

        mainList.getChildAt(0);

        // The title is saved only after the user has edited it; the null argument passes no
        // completion callback.
        if (textHasChanged)
        {
            observingList.setTitle(nameTF.getText().toString());
            observingList.persistForUserData(null);
        }

        // only repopulate from our array when the list is not filtered
        if (listHasChanged && observingList.getFilterType() == 0)
        {
            // overwrite the records referenced by the list with the contents of our array of objects
            observingList.repopulateObservingListWithOrderedArray(sortedSkyObjects);
        }

        // Matches the registration in onResume, so no refresh is triggered while the fragment is
        // paused.
        UserData.currentUserData().removeFetchedDataListenerForKey(this, ObservingList.getDataCompleteKey());

    }

    public void onResume()
    {
        super.onResume();
        // Reloads the objects before the checks below, which depend on the new size.
        refreshList();

        editBtn.setVisibility(sortedSkyObjects.size() == 0 ? View.GONE : View.VISIBLE);
        // Fast scrolling is turned on only for long lists, those with more than 100 objects.
        if (sortedSkyObjects.size() > 100) mainList.setFastScrollEnabled(true);

        adjustSettingsRowView();
        addHint.setVisibility((sortedSkyObjects.size() == 0) ? View.VISIBLE : View.GONE);

        // listen for observation updates
        UserData.currentUserData().addFetchedDataListenerForKey(this, ObservingList.getDataCompleteKey());
    }

    // UserDataListener
    public void handleDataEvent(String event)
    {
        // Events for other keys are ignored.
        if (event.equals(ObservingList.getDataCompleteKey()))
            refreshList();
    }

    // utility

    private void refreshList()
    {
        // Applies the list's current sort type and filter type, so this array may hold only part
        // of the list.
        sortedSkyObjects = observingList.getSortedAndFilteredObjects();

        // load the current observations
        observations = UserData.currentUserData().getSkyObjectObservationArrayMgr().getReferencingObjectsInLoadedObjects(observingList);

        // if empty, focus the name field
        if (sortedSkyObjects.size() == 0) nameTF.requestFocus();

        // The settings row appears only when there is at least one object and the edition flag
        // allows it. deleteItem recomputes the same condition after each removal.
        hasSettings = sortedSkyObjects.size() > 0 && (CommonActivity.SKY_SAFARI_PLUS || CommonActivity.SKY_SAFARI_PRO || CommonActivity.STAR_SEEK || CommonActivity.STELLA_ACCESS);
        Utility.reloadListView(mainList, listAdapter);
    }

    /**
     * Pull-to-refresh passes false, so the swipe spinner is stopped instead of the activity
     * indicator. New data reaches the list through handleDataEvent, not through this callback,
     * which ignores the count and shows a load error in an alert.
     */
    public void refresh(final boolean showActivity)
    {
        // show a progress indicator if asked
        if (showActivity) SkySafariActivity.currentInstance.showActivity(true);

        // The count passed to done is not used.
        UserData.loadCurrentUserData(false, new CountCallback() {
            @Override
            public void done(int i, ParseException error)
            {
                // turn off indicator
                if (showActivity)
                    SkySafariActivity.currentInstance.showActivity(false);
                else
                    swipeLayout.setRefreshing(false);
                // isAdded prevents getActivity from being used after the fragment has left its
                // activity.
                if (error != null && isAdded())
                    Utility.showAlert(getActivity(), error.getLocalizedMessage(), null);
            }
        });
    }

    private void adjustSettingsRowView()
    {
        TextView mainTextView = (TextView) settingsRowView.findViewById(R.id.objectList_settingsRow_mainText);
        TextView subTextView = (TextView) settingsRowView.findViewById(R.id.objectList_settingsRow_subText);

        String name = getString(R.string.objectlist_listsettings);
        mainTextView.setText(name);

        // Builds the subtitle from an optional highlighted label followed by an optional sorted-by
        // phrase.
        boolean isHighlighted = SkySafariActivity.isListHighlighted(observingList.getListName());
        String sortTypeString = ListSettingsFragment.stringForSortType(observingList.getSortType());
        int length = sortTypeString.length();
        String subTextString = "";

        // An empty sort type string drops the sorted-by phrase entirely. For example, a
        // highlighted list with an empty sort string shows only the highlighted label, and an
        // unhighlighted one shows nothing.
        if (length > 0)
        {
            subTextString = (isHighlighted ? getString(R.string.generic_app_highlighted) : "")
                    + getString(R.string.generic_app_sortedby) + sortTypeString;
        }
        else subTextString = isHighlighted ? getString(R.string.generic_app_highlighted) : "";
        subTextView.setText(subTextString);
    }

    // AdapterView.OnItemClickListener

    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // With a settings row, tapping position 0 becomes -1, which opens the list settings, and
        // position 1 becomes object 0.
        if (hasSettings) --position;

        if (position < 0)
        {
            // show the list settings
            ListSettingsFragment frag = new ListSettingsFragment();
            frag.observingList = observingList;
            frag.listTitle = observingList.getTitle();
            // The settings fragment receives the same ObservingList instance, so its changes are
            // seen when this fragment resumes and refreshes.
            addFragment(frag, containerResourceID);
        }
        else
            showPopupMenu(position, view);
    }

    // View.OnClickListener

    public void onClick(View view)
    {
        if (view == editBtn)
        {
            // The edit button toggles, so its checked state is the mode that was just requested.
            boolean isChecked = editBtn.isChecked();
            // editing is not allowed while the list is filtered
            if (isChecked && observingList.getFilterType() != 0)
            {
                // Undoes the toggle so the button matches the list, which stays out of edit mode.
                editBtn.setChecked(false);

                // show an alert and leave
                Utility.showAlert(getActivity(), getString(R.string.observingList_editListTitle), getString(R.string.observingList_editChangeWhileFiltered), null);
            }
            else
            {
                editableList.setEditing(isChecked);
                // The filter buttons are hidden during editing so the filter cannot change while
                // rows are being moved.
                showRadioGroup.setVisibility(isChecked ? View.GONE : View.VISIBLE);
                if (isChecked)
                    nameTF.requestFocus();
                else
                    editableList.requestFocus();
            }
        }
        else if (view == showAllRB || view == showObservedRB || view == showUnobservedRB)
        {
            // if the edit button is checked, exit
            if (editBtn.isChecked()) return;

            if (view == showAllRB)
                observingList.setFilterType(0);
            else if (view == showObservedRB)
                observingList.setFilterType(1);
            else if (view == showUnobservedRB)
                observingList.setFilterType(2);

            // Reloads the array under the new filter before the highlighted list is refreshed from
            // the same list.
            refreshList();

            // refresh the highlighted list if this is it
            if (SkySafariActivity.isListHighlighted(observingList.getListName()))
                SkySafariActivity.currentInstance.refreshHighlightedList();
        }
    }

    // TextWatcher

    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2)
    {
    }

    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2)
    {
    }

    public void afterTextChanged(Editable editable)
    {
        // Any edit, even one back to the old text, marks the title for saving.
        textHasChanged = true; // title persisted in onPause
    }

    // EditableListListener - primarily used to handle list row deletion

    public boolean listItemMoveUp(int position)
    {
        // Converts the view position to an array index. Index 0 cannot move up; for example, with
        // a settings row, view position 3 becomes index 2 and moves to index 1.
        if (hasSettings) --position;
        if (position > 0)
        {
            listHasChanged = true;
            // Moving an object by hand drops the stored sort order. This is why the sort type is
            // reset and the settings subtitle redrawn.
            observingList.moveSkyObjectInArray(position, position - 1, sortedSkyObjects);

            // reset the sort type as well
            observingList.setSortType(0);
            // Saves the sort type change now, while the new order itself waits until onPause.
            observingList.persistForUserData(null);
            adjustSettingsRowView();
            return true;
        }
        return false;
    }

    public boolean listItemMoveDown(int position)
    {
        if (hasSettings) --position;
        // The last index cannot move down. For example, with 5 objects, index 4 fails the test 4 <
        // 4 and false is returned.
        if (position < sortedSkyObjects.size() - 1)
        {
            listHasChanged = true;
            observingList.moveSkyObjectInArray(position, position + 1, sortedSkyObjects);

            // reset the sort type as well
            observingList.setSortType(0);
            observingList.persistForUserData(null);
            adjustSettingsRowView();
            return true;
        }
        return false;
    }

    public boolean deleteItem(int position)
    {
        if (hasSettings) --position;
        // Only the local array changes here; the stored list is rewritten from it in onPause
        // because listHasChanged is set below.
        sortedSkyObjects.remove(position);
        adjustSettingsRowView();

        // are there any left at all? if not, clear the editing mode
        if (sortedSkyObjects.size() == 0)
        {
            // Leaves edit mode and hides the edit button once the last object is gone, since
            // nothing is left to edit.
            editableList.setEditing(false);
            editBtn.setVisibility(View.GONE);
        }

        addHint.setVisibility((sortedSkyObjects.size() == 0) ? View.VISIBLE : View.GONE);

        // Recomputed so that the settings row disappears with the last object and position offsets
        // stay correct.
        hasSettings = sortedSkyObjects.size() > 0 && (CommonActivity.SKY_SAFARI_PLUS || CommonActivity.SKY_SAFARI_PRO || CommonActivity.STAR_SEEK || CommonActivity.STELLA_ACCESS);

        if (SkySafariActivity.isListHighlighted(observingList.getListName()))
            SkySafariActivity.currentInstance.refreshHighlightedList();

        listHasChanged = true;
        // Returning true tells the editable list to go ahead with removing the row.
        return true; // allow the list to delete
    }

    // return BaseAdaptor
    public BaseAdapter getListAdapter()
    {
        return listAdapter;
    }

    // PopupWindow.OnDismissListener
    // reverse the row highlighting
    public void onDismiss()
    {
        // Clears the tint that showPopupMenu put on the tapped row.
        highlightedCell.setBackground(null);
    }

    private void showPopupMenu(int selectedPosition, View view)
    {
        // highlight the cell and record the cell. It will properly overlay the popup.
        ColorDrawable transparentHighlight = new ColorDrawable(SkySafariActivity.getTintColor());
        // Alpha 64 out of 255 leaves the tint about one quarter opaque, so the row text stays
        // readable.
        transparentHighlight.setAlpha(64);
        view.setBackground(transparentHighlight);
        highlightedCell = view;

        int themeResId = SkySafariActivity.isNightVision()? R.style.NightVisionPopupTheme : R.style.OnyxPopupTheme;
        // Wrapping the activity in the chosen theme makes the popup's inflated views use night
        // vision or normal styling.
        Context context = new ContextThemeWrapper(getActivity(), themeResId);

        final PopupWindow popupMenu = new PopupWindow(context);
        popupMenu.setOnDismissListener(this);

        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View menuView = layoutInflater.inflate(R.layout.observing_list_menu, null);

        final Button infoBtn = (Button) menuView.findViewById(R.id.observing_list_menu_infoBtn);
        final Button createObservationBtn = (Button) menuView.findViewById(R.id.observing_list_menu_createObservationBtn);
        final Button editObservationBtn = (Button) menuView.findViewById(R.id.observing_list_menu_editObservationBtn);
        final Button centerBtn = (Button) menuView.findViewById(R.id.observing_list_menu_centerBtn);

        // object for the selected row
        final SkyObjectHashMap skyObject = sortedSkyObjects.get(selectedPosition);
        final SkyObjectID skyObjectID = skyObject.getSkyObjectID();


        View.OnClickListener clickListener = new View.OnClickListener()
        {
            public void onClick(View view)
            {
                // dismiss the menu just chosen
                popupMenu.dismiss();

                // change the sky chart selection
                SkyChart.setSelectedObject(skyObjectID);
                Settings.updateSelectedObjectInDefaults();

                if (view == infoBtn)
                {
                    ObjectInfoFragment frag = new ObjectInfoFragment();
                    addFragment(frag, containerResourceID);
                }
                else if (view == centerBtn)
                {
                    SkySafariActivity.currentInstance.centerSelectedObject();
                    popToFragmentNamed(null);
                }
                else if (view == createObservationBtn || view == editObservationBtn)
                {
                    // Invalid objects, shown as unrecognized rows, cannot take observations; an
                    // alert is shown instead.
                    if (skyObject.isValid())
                    {
                        // name used in the error message
                        int nameStyle = showCommonName ? SkyObject.kObjectNameStyleCatalogThenCommon : SkyObject.kObjectNameStyleCatalogOnly;
                        // The name is computed before the asynchronous save so that the failure
                        // alert can use it.
                        final String name = SkyObject.nameForObject(SkyChart.getCSkyChartPtr(), skyObjectID, nameStyle);

                        if (view == createObservationBtn)
                        {
                            final SkyObjectObservation finalSkyObjectObservation = SkySafariActivity.currentInstance.createNewObservationFor(skyObject, observingList);
                            // The activity indicator stays on until the save callback runs,
                            // whatever the result.
                            SkySafariActivity.currentInstance.showActivity(true);

                            // indicate activity while saving the observation
                            UserData.currentUserData().addObject(finalSkyObjectObservation, new SaveCallback()
                            {
                                public void done(ParseException e)
                                {
                                    SkySafariActivity.currentInstance.showActivity(false);
                                    // The observation screen opens only after a successful save.
                                    if (e == null)
                                    {
                                        ObservationFragment observationFragment = new ObservationFragment();
                                        observationFragment.currentObservation = finalSkyObjectObservation;
                                        addFragment(observationFragment, containerResourceID);

                                        // refresh the highlighted list if we are in it
                                        if (SkySafariActivity.isListHighlighted(observingList.getListName()))
                                            SkySafariActivity.currentInstance.refreshHighlightedList();
                                    }
                                    else
                                    {
                                        String title = getString(R.string.observingList_createObservationAlertTitle);
                                        String message = String.format(getString(R.string.observingList_cantCreateObservation), name);
                                        // The error's own message is added after a blank line
                                        // beneath the formatted text.
                                        message += "\n\n" + e.getLocalizedMessage();
                                        Utility.showAlert(getActivity(), title, message, null);
                                    }
                                }
                            });
                        }
                        else if (view == editObservationBtn)
                        {
                            // get the set of observations for the object. If there is just one
                            // observation, go directly to it. Otherwise, show the list of them
                            ArrayList<SkyObjectObservation> foundObservations = observingList.findObservationsForSkyObjectInObservations(skyObject, observations);
                            // Exactly one match opens it directly. Zero or several matches open
                            // the observations list with the found set; zero is only reachable if
                            // the observations changed after the popup was built.
                            if (foundObservations.size() == 1)
                            {
                                ObservationFragment observationFragment = new ObservationFragment();
                                observationFragment.currentObservation = foundObservations.get(0);
                                addFragment(observationFragment, containerResourceID);
                            }
                            else
                            {
                                ObservationsFragment observationsFragment = new ObservationsFragment();
                                observationsFragment.presetObservations = foundObservations;
                                addFragment(observationsFragment, containerResourceID);
                            }
                        }
                    }
                    else
                    {
                        String message = String.format(getString(R.string.generic_invalidObject), CommonActivity.appName);
                        Utility.showAlert(getActivity(), message, null);
                    }
                }
            }
        };

        infoBtn.setOnClickListener(clickListener);
        centerBtn.setOnClickListener(clickListener);
        createObservationBtn.setOnClickListener(clickListener);
        editObservationBtn.setOnClickListener(clickListener);

        // get a list of the observations for this object and set the button name according
        // to the count
        ArrayList<SkyObjectObservation> foundObservations = observingList.findObservationsForSkyObjectInObservations(skyObject, observations);
        // Same search as the edit action, used to set up the button before the popup is shown.
        // With none it is disabled, with one the layout text is kept, and with more it reads as
        // view or edit.
        if (foundObservations.size() == 0)
        {
            editObservationBtn.setEnabled(false);
        }
        else if (foundObservations.size() > 1)
        {
            editObservationBtn.setText(R.string.observingList_viewEditObservations);
        }

        Utility.colorize(menuView, true, true);

        int width = ViewGroup.LayoutParams.WRAP_CONTENT;
        int height = ViewGroup.LayoutParams.WRAP_CONTENT;
        popupMenu.setContentView(menuView);
        popupMenu.setHeight(height);
        popupMenu.setFocusable(true);

        // measure the menu to size the popup
        menuView.measure(0, 0);
        height = menuView.getMeasuredHeight();
        width = menuView.getMeasuredWidth();
        popupMenu.setWidth(width + 50);
        popupMenu.setHeight(height);
        // Focusable, so the popup takes touches and closes when tapped outside, which calls
        // onDismiss.
        popupMenu.showAsDropDown(view);
    }

    private class ObjectListAdapter extends BaseAdapter
    {
        /**
         * One row per object, plus one for the settings row when it is shown.
         */
        public int getCount()
        {
            // if we have a settings row, add a row for it
            int count = sortedSkyObjects.size();
            if (hasSettings) ++count;
            return count;
        }

        public Object getItem(int position)
        {
            // Rows are built straight from sortedSkyObjects in getView, so no item object is
            // handed out.
            return null;
        }

        public long getItemId(int position)
        {
            return position;
        }

        // a single row layout type
        public int getViewTypeCount()
        {
            return 1;
        }

        public int getItemViewType(int position)
        {
            // ListView does not recycle views of this type, which matches getView always inflating
            // a new row.
            return IGNORE_ITEM_VIEW_TYPE; // -1
        }

        // item ids are not stable
        public boolean hasStableIds()
        {
            return false;
        }

        // return true if the list is empty
        public boolean isEmpty()
        {
            return sortedSkyObjects.size() == 0;
        }

        /**
         * Observers are not kept, so list updates depend on Utility.reloadListView rather than
         * data set notifications.
         */
        public void registerDataSetObserver(DataSetObserver observer)
        {
        }

        public void unregisterDataSetObserver(DataSetObserver observer)
        {
        }

        // not all rows are enabled: the settings row is disabled while editing
        public boolean areAllItemsEnabled()
        {
            return false;
        }

        public boolean isEnabled(int position)
        {
            // Outside edit mode every row, including the settings row, can be tapped.
            if (!editableList.isEditing()) return true; // position hasn't even been decremented at this point
            if (hasSettings) --position;
            // while editing, only the object rows after the settings row are enabled
            return (position >= 0) ? true : false; // true == enabled, false == disabled
        }

        public View getView(int position, View convertView, ViewGroup parent)
        {
            if (hasSettings) --position;

            // The same settings view instance is returned each time it is asked for.
            if (position < 0) return settingsRowView;

            LayoutInflater layoutInflater = getActivity().getLayoutInflater();

            // always inflate a fresh row view
            View v = layoutInflater.inflate(R.layout.observing_list_row, null, true);

            // The night background is applied per row because each row is newly inflated.
            if (SkySafariActivity.isNightVision()) v.setBackgroundResource(R.drawable.selected_bkg_night);

            TextView mainTextView = (TextView) v.findViewById(R.id.observingListRow_mainText);
            TextView subTextView = (TextView) v.findViewById(R.id.observingListRow_subText);

            SkyObjectHashMap skyObject = sortedSkyObjects.get(position);
            if (skyObject.isValid())
            {
                SkyObjectID skyObjectID = skyObject.getSkyObjectID();
                String[] description = new String[1];
                // Fills description[0] and returns whether one exists; a missing description greys
                // out the name.
                boolean descriptionPresent = SkyChart.getSkyObjectDescription(skyObjectID, description);

                // set the name for the object
                int nameStyle = showCommonName ? SkyObject.kObjectNameStyleCatalogThenCommon : SkyObject.kObjectNameStyleCatalogOnly;
                String name = SkyObject.nameForObject(SkyChart.getCSkyChartPtr(), skyObjectID, nameStyle);
                mainTextView.setText(name);
                if (!descriptionPresent) mainTextView.setEnabled(false);
                subTextView.setText(description[0]);
                // Shows the marker for the object currently selected on the sky chart.
                if (SkyObjectID.skyObjectIDsEqual(SkyChart.getSelectedObjectID(), skyObjectID))
                {
                    ImageView iv = (ImageView) v.findViewById(R.id.observingListRow_selected_object);
                    iv.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                String name = skyObject.getNameForInvalidObject();
                mainTextView.setText(String.format(getString(R.string.observingList_objectUnrecognized), name));
                // The ARGB value is fully opaque orange, which marks the object as unrecognized.
                mainTextView.setTextColor(0xFFFF8000);

                String ra = skyObject.getRA();
                String dec = skyObject.getDec();
                // Coordinates are shown only when both strings are non-null and non-empty;
                // otherwise an unknown label is shown.
                if (ra != null && ra.length() > 0 && dec != null && dec.length() > 0)
                {
                    // The stored RA and Dec are numeric strings, parsed here for formatting.
                    Double raDouble = Double.valueOf(ra);
                    Double decDouble = Double.valueOf(dec);
                    String formattedRA = SkyChart.formatRightAscension(raDouble);
                    String formattedDec = SkyChart.formatDeclination(decDouble);
                    subTextView.setText(String.format(getString(R.string.observingList_raDecFormat), formattedRA, formattedDec));
                }
                else
                    subTextView.setText(getString(R.string.observingList_raDecUnknown));
            }

            // hide the checkmark if the object has no observation
            if (observingList.findObservationForSkyObjectInObservations(skyObject, observations) == null)
            {
                ImageView iv = (ImageView) v.findViewById(R.id.observingListRow_checkmark);
                iv.setVisibility(View.INVISIBLE);
            }

            // Applies the app's color scheme to the new row.
            Utility.colorize(v, true, false);
            return v;
        }
    }
}
