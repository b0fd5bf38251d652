/*
 * Settings screen for one list, which is either an ObjectList or an ObservingList held in
 * package-visible fields that onCreateView reads, so they must be assigned before the view is
 * built. onCreateView shows the controls that fit the list kind, sets the highlight checkbox and
 * checks the radio button for the current sort code. Every click goes through onClick, which
 * either runs an action or writes a new sort code back to the list. The actions are converting to
 * an observing list, emailing an exported copy through a cloud function and the share chooser,
 * downloading DSS images in the FileDownloader AsyncTask, and storing the highlighted list in
 * shared preferences. The static helpers convert between the sort picker's names and sort codes
 * through the parallel sortTypes array.
 */
package com.norvelin.skysafari;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioButton;

import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.norvelin.skysafari.scparse.ObservingList;
import com.norvelin.skysafari.scparse.SCParse;
import com.norvelin.skysafari.scparse.SkyObjectHashMap;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

//
// ListSettingsFragment.java:   Fragment to manage list settings
//
////////////////////////////////////////////////////////////////////////////////

public class ListSettingsFragment extends CustomTitleFragment implements Constants, View.OnClickListener {

    /**
     * Only some of these buttons stay visible: an ObjectList keeps only the make-observing-list
     * button, and an ObservingList keeps email and DSS download.
     */
    private Button  makeObservingListBtn;
    private Button  emailListBtn;
    private Button  downloadDSSImagesBtn;

    /**
     * Each radio button stands for one numeric sort code. onClick maps a click to its code, and
     * the switch in onCreateView maps the stored code back to a button, so both places must change
     * together.
     */
    private RadioButton  defaultOrderRB;             //  sort type radio buttons
    private RadioButton  properNameRB;
    private RadioButton  catalogNumberRB;
    private RadioButton  numberThenNameRB;
    private RadioButton  visualMagnitudeRB;
    private RadioButton  distanceRB;
    private RadioButton  constellationRB;
    private RadioButton  riseTimeRB;
    private RadioButton  transitTimeRB;
    private RadioButton  setTimeRB;
    private RadioButton  rightAscensionRB;
    private RadioButton  declinationRB;
    private RadioButton  azimuthRB;
    private RadioButton  altitudeRB;
    private RadioButton  dateRB;

    /**
     * Wherever both lists are checked, objectList is tested first, so it wins if both are set;
     * email and DSS download only use observingList.
     */
    ObjectList          objectList;                     //  list being managed (if ObjectList)
    ObservingList       observingList;                  //  the list being managed (if ObservingList)

    /**
     * For an observing list this is replaced in onCreateView by the list's title; for an object
     * list it is also the key stored as the highlighted list name.
     */
    String      listTitle;                              //  Title for the list being worked
    /**
     * Its checked state decides whether highlightList writes or removes the stored highlighted
     * list name.
     */
    private CheckBox highlightListCB;					//  checkbox to indicate/change whether list is highlighted

    //  sort types in the same order as the sort key names
    static private int[] sortTypes = { 0, 1, 2, 3, 4, 5, 10, 11, 13, 12, 6, 7, 8, 9, 14 };


    // ---------------------------------------------------------------------
    //	downloadDSSImages
    //
    //  Download DSS images for a list
    // ---------------------------------------------------------------------

    private void downloadDSSImages(){

        //  make sure we have an internet connection
        if (!Utility.hasNetworkConnection(getActivity(), false)) {
            // Without a connection only an alert is shown and no task is created.
            String title = getString(R.string.listSettings_dssDownloadAlertTitle);
            String message = getString(R.string.listSettings_noInternetMsg);
            Utility.showAlert(getActivity(), title, message, null);
            return;
        }

        //  start the download
        FileDownloader  fileDownloader = new FileDownloader();
        // execute runs onPreExecute and onPostExecute on the UI thread and doInBackground on a
        // worker thread; a new task is built per click because an AsyncTask instance can run only
        // once.
        fileDownloader.execute();
    }

    // ---------------------------------------------------------------------
    //	emailList
    //
    //  Email an observing list
    // ---------------------------------------------------------------------

    private void emailList(){
        // A null object ID means the list has never been saved to the server, so there is nothing
        // to export; both values are final so the callback below can read them.
        final String    listID = observingList.getObjectId();
        final String    listTitle = observingList.getTitle();

        //  check to make sure the list exists on the server
        if (listID == null) {
            String  title = getString(R.string.listSettings_emailListBtnTitle);
            String  message = String.format(getString(R.string.listSettings_emailListDoesntExistMsg), listTitle);
            Utility.showAlert(getActivity(), title, message, null);
            return;
        }

        // The spinner is hidden at the start of the callback, on both the success and the error
        // path.
        SCParse.inst().showSpinner(true);

        //  get the text for the list
        ParseCloud.callFunctionInBackground("exportObservingList", new HashMap<String, String>() {{
            // The parameter map is built as an anonymous HashMap subclass whose initializer adds
            // the single list ID entry.
            put("observingListID", listID);
        }}, new FunctionCallback<String>() {
            // Runs when the cloud function finishes: e is null on success and listText then holds
            // the exported list, otherwise e carries the server error.
            public void done(String listText, ParseException e) {
                SCParse.inst().showSpinner(false);
                if (e == null) {

                    //  set up to send the list as an email attachment
                    try {
                        // The file name is the list title with path separators turned into '_', so
                        // it sits at the top of the app cache directory. The content URI below
                        // carries only that file name, so the two must stay in step.
                        File    attachmentFile = new File(getActivity().getCacheDir(), listTitle.replace(File.separatorChar, '_') + ".skylist");
                        // An existing file with the same name is overwritten; if the file cannot
                        // be opened, the FileNotFoundException is an IOException and lands in the
                        // catch below.
                        PrintWriter	out = new PrintWriter(attachmentFile);
                        out.print(listText);
                        out.close();
                        // ACTION_SEND with the app's own list MIME type lets the chooser offer
                        // mail and other share targets for the attachment.
                        Intent	intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("application/x-skysafari_list");
                        intent.putExtra(Intent.EXTRA_SUBJECT, String.format(getString(R.string.observingList_emailtitle), listTitle));
                        intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.observingList_emailcontent));
                        // The chooser opens only if the file was written; if it was not, the user
                        // sees nothing.
                        if (attachmentFile.exists()){
                            // The URI names the file under CachedFileProvider's authority, so the
                            // receiving app reads it through that provider rather than by path.
                            Uri uri = Uri.parse("content://" + CachedFileProvider.AUTHORITY + "/" + attachmentFile.getName());
                            intent.putExtra(Intent.EXTRA_STREAM, uri);
                            startActivity(Intent.createChooser(intent, getString(R.string.observingList_sendObservingList)));
                        }
                    } catch (IOException ex) {
                        // A write failure is only logged; no alert is shown.
                        Log.e("ListSettingsFragment", ex.getLocalizedMessage());
                    }
                } else {
                    // Server failures show the exception text to the user and also log it.
                    String  title = getString(R.string.listSettings_emailListBtnTitle);
                    Utility.showAlert(getActivity(), title, e.getLocalizedMessage(), null);
                    Log.e("ListSettingsFragment", e.getLocalizedMessage());
                }
            }
        });
    }

	// ---------------------------------------------------------------------
	//	highlightList
	//
	//  Highlight a list and unhighlight any others
	// ---------------------------------------------------------------------

	private void highlightList(){
		// One preference key, HighlightedListName, holds a single name, so checking this list
		// replaces whatever list was highlighted before.
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
		SharedPreferences.Editor    editor = settings.edit();

		if (highlightListCB.isChecked()){
			if (objectList != null) {
				// Object lists are keyed by listTitle and observing lists by getListName();
				// onCreateView checks the highlight with the same keys, so the two must match.
				editor.putString("HighlightedListName", listTitle);
			}else if (observingList != null){
				editor.putString("HighlightedListName", observingList.getListName());
			}
		}else
			editor.remove("HighlightedListName");
		// commit writes synchronously, so the refresh below already sees the new value.
		editor.commit();

		//	tell tag lists to refresh
		SkySafariActivity.currentInstance.refreshHighlightedList();
	}
	
	// ---------------------------------------------------------------------
	//	makeIntoObservingList
	//
	//  Make the current list into an observing list
	// ---------------------------------------------------------------------

	private void makeIntoObservingList(){
        // The conversion itself is done by ObservingListsMgr; this fragment only passes its
        // objectList.
        ObservingListsMgr.makeIntoObservingList(objectList);
    }

	// ---------------------------------------------------------------------
	//	onClick
	//
	//  Handle click on one of the icons
	// ---------------------------------------------------------------------

	@Override
	public void onClick(View v) {
        // Only the sort radio buttons set newSort, so buttons and the checkbox never change the
        // sort code.
        boolean    newSort = false;
        int     newSortType = 0;

        if (v == makeObservingListBtn) {                                //  MAKE OBSERVING LIST
            makeIntoObservingList();

        }else if (v == emailListBtn){                                   //  EMAIL LIST
            emailList();

        }else if (v == downloadDSSImagesBtn){                           //  DOWNLOAD DSS IMAGES
            downloadDSSImages();

        }else if (v == highlightListCB){                                //  HIGHLIGHT CHECKBOX
            highlightList();

        }else if (v == defaultOrderRB){                                 //  SORT KEY
            // The codes are the same as the sortTypes entries and the onCreateView switch, for
            // example constellation 10, rise 11, set 12 and transit 13.
            newSort = true;
            newSortType = 0;

        }else if (v == properNameRB){
            newSort = true;
            newSortType = 1;
        }else if (v == catalogNumberRB){
            newSort = true;
            newSortType = 2;
        }else if (v == numberThenNameRB){
            newSort = true;
            newSortType = 3;
        }else if (v == visualMagnitudeRB){
            newSort = true;
            newSortType = 4;
        }else if (v == distanceRB){
            newSort = true;
            newSortType = 5;
        }else if (v == constellationRB){
            newSort = true;
            newSortType = 10;
        }else if (v == riseTimeRB){
            newSort = true;
            newSortType = 11;
        }else if (v == transitTimeRB){
            newSort = true;
            // Transit is 13 and set time is 12, so the on-screen order of the buttons does not
            // follow the numeric codes.
            newSortType = 13;
        }else if (v == setTimeRB){
            newSort = true;
            newSortType = 12;
        }else if (v == rightAscensionRB){
            newSort = true;
            newSortType = 6;
        }else if (v == declinationRB){
            newSort = true;
            newSortType = 7;
        }else if (v == azimuthRB){
            newSort = true;
            newSortType = 8;
        }else if (v == altitudeRB){
            newSort = true;
            newSortType = 9;
        }else if (v == dateRB){
            newSort = true;
            newSortType = 14;
        }

        // The code is stored directly in the ObjectList field or through the ObservingList setter;
        // nothing is re-sorted here.
        if (newSort){                                               //  SET NEW SORT ORDER
            if (objectList != null)
                objectList.sortType = newSortType;
            else if (observingList != null)
                observingList.setSortType(newSortType);
        }
	}
	
	// ---------------------------------------------------------------------
	//	onCreateView
	//
	//  Initialize fields and show the view
	// ---------------------------------------------------------------------

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// mainView is kept in a field because FileDownloader later reads its width and height.
		mainView = inflater.inflate(R.layout.list_settings, container, false);

        // For an observing list its own title replaces listTitle; if listTitle is still null, the
        // generic settings title is shown.
        if (observingList != null)                      //  get list title from observing list, if set
            listTitle = observingList.getTitle();

		//	include standard title bar
        installCustomTitle((listTitle == null) ? getString(R.string.listSettings_listSettingsTitle) : listTitle);


		//	get control references

		highlightListCB = (CheckBox) mainView.findViewById(R.id.listSettings_highlightListCB);

        // The three action buttons and the checkbox all use this fragment as their click listener,
        // so onClick tells them apart by reference.
        makeObservingListBtn = (Button) mainView.findViewById(R.id.listSettings_makeObservingListBtn);
        emailListBtn = (Button) mainView.findViewById(R.id.listSettings_emailListBtn);
        downloadDSSImagesBtn = (Button) mainView.findViewById(R.id.listSettings_downloadDSSImagesBtn);

		highlightListCB.setOnClickListener(this);

        makeObservingListBtn.setOnClickListener(this);          //  set click handler for the buttons
        emailListBtn.setOnClickListener(this);
        downloadDSSImagesBtn.setOnClickListener(this);

        // If neither list is set, no button is hidden.
        if (objectList != null){                                //  configure the buttons we want to show
            emailListBtn.setVisibility(View.GONE);
            downloadDSSImagesBtn.setVisibility(View.GONE);
        } else if (observingList != null) {
            makeObservingListBtn.setVisibility(View.GONE);
        }

        // The checkbox starts in the state stored under the same key highlightList writes; if
        // neither list is set it keeps its layout default.
        if (objectList != null)
            highlightListCB.setChecked(SkySafariActivity.isListHighlighted(listTitle));
        else if (observingList != null)
            highlightListCB.setChecked(SkySafariActivity.isListHighlighted(observingList.getListName()));


        // determine which sort type, if any, should be highlighted
        PreferenceManager.getDefaultSharedPreferences(getActivity());

        // The radio buttons are looked up after the title and action buttons; onClick compares
        // against these references.
        defaultOrderRB = (RadioButton) mainView.findViewById(R.id.listSettings_defaultOrderRB);
        properNameRB = (RadioButton) mainView.findViewById(R.id.listSettings_properNameRB);
        catalogNumberRB = (RadioButton) mainView.findViewById(R.id.listSettings_catalogNumberRB);
        numberThenNameRB = (RadioButton) mainView.findViewById(R.id.listSettings_numberThenNameRB);
        visualMagnitudeRB = (RadioButton) mainView.findViewById(R.id.listSettings_visualMagnitudeRB);
        distanceRB = (RadioButton) mainView.findViewById(R.id.listSettings_distanceRB);
        constellationRB = (RadioButton) mainView.findViewById(R.id.listSettings_constellationRB);
        riseTimeRB = (RadioButton) mainView.findViewById(R.id.listSettings_riseTimeRB);
        transitTimeRB = (RadioButton) mainView.findViewById(R.id.listSettings_transitTimeRB);
        setTimeRB = (RadioButton) mainView.findViewById(R.id.listSettings_setTimeRB);
        rightAscensionRB = (RadioButton) mainView.findViewById(R.id.listSettings_rightAscensionRB);
        declinationRB = (RadioButton) mainView.findViewById(R.id.listSettings_declinationRB);
        azimuthRB = (RadioButton) mainView.findViewById(R.id.listSettings_azimuthRB);
        altitudeRB = (RadioButton) mainView.findViewById(R.id.listSettings_altitudeRB);
        dateRB = (RadioButton) mainView.findViewById(R.id.listSettings_dateRB);

        defaultOrderRB.setOnClickListener(this);
        properNameRB.setOnClickListener(this);
        catalogNumberRB.setOnClickListener(this);
        numberThenNameRB.setOnClickListener(this);
        visualMagnitudeRB.setOnClickListener(this);
        distanceRB.setOnClickListener(this);
        constellationRB.setOnClickListener(this);
        riseTimeRB.setOnClickListener(this);
        transitTimeRB.setOnClickListener(this);
        setTimeRB.setOnClickListener(this);
        rightAscensionRB.setOnClickListener(this);
        declinationRB.setOnClickListener(this);
        azimuthRB.setOnClickListener(this);
        altitudeRB.setOnClickListener(this);
        dateRB.setOnClickListener(this);


        // The date sort only appears for an object list whose settingsSortTypeMethodName is
        // setMeteorShowersSort; it is hidden for observing lists and for every other object list.
        if (objectList == null || !objectList.settingsSortTypeMethodName.equals("setMeteorShowersSort"))
            dateRB.setVisibility(View.GONE);

        // With no list set, the code stays 0 and the default-order button is checked.
        int sortType = 0;                               //  get sort type
        if (objectList != null)
            sortType = objectList.sortType;
        else if (observingList != null)
            sortType = observingList.getSortType();

        // Reverse of onClick: for example code 12 checks setTimeRB. A code with no case here
        // leaves every button unchecked by this code.
        switch (sortType){                              //  set sort radio button to specified sort

            case 0:
                defaultOrderRB.setChecked(true);
                break;

            case 1:
                properNameRB.setChecked(true);
                break;

            case 2:
                catalogNumberRB.setChecked(true);
                break;

            case 3:
                numberThenNameRB.setChecked(true);
                break;
            case 4:
                visualMagnitudeRB.setChecked(true);
                break;
            case 5:
                distanceRB.setChecked(true);
                break;
            case 6:
                rightAscensionRB.setChecked(true);
                break;
            case 7:
                declinationRB.setChecked(true);
                break;
            case 8:
                azimuthRB.setChecked(true);
                break;
            case 14:
                dateRB.setChecked(true);
                break;
            case 9:
                altitudeRB.setChecked(true);
                break;
            case 10:
                constellationRB.setChecked(true);
                break;
            case 11:
                riseTimeRB.setChecked(true);
                break;
            case 12:
                setTimeRB.setChecked(true);
                break;
            case 13:
                transitTimeRB.setChecked(true);
                break;
        }

        // Colors are applied after all controls are set up, so the whole view tree is covered.
        Utility.colorize(mainView, true, false);

		return mainView;
	}

	//	lifetime

	@Override
	public void onPause() {

		// Nothing is saved on pause; sort and highlight changes are written at click time.
		super.onPause();
	}

	// ---------------------------------------------------------------------
	//	getSortKeyNames
	//
	//  Return list of sort key names to show in sort picker
	// ---------------------------------------------------------------------

	static public ArrayList<String> getSortKeyNames(){
    	// The order of these names must match sortTypes index by index, because both lookups below
    	// pair them by position.
    	ArrayList<String>	sortKeys = new ArrayList<String>();

		String  defaultOrder = MyApplication.retrieveString(R.string.sortby_defaultorder);
		String  properName = MyApplication.retrieveString(R.string.sortby_propername);
		String  catalogNumber = MyApplication.retrieveString(R.string.sortby_catalognumber);
		String  numberThenName = MyApplication.retrieveString(R.string.sortby_numberthenname);
		String  visualMagnitude = MyApplication.retrieveString(R.string.sortby_visualmagnitude);
		String  distance = MyApplication.retrieveString(R.string.sortby_distance);
		String  constellation = MyApplication.retrieveString(R.string.sortby_constellation);
		String  riseTime = MyApplication.retrieveString(R.string.sortby_risetime);
		String  transitTime = MyApplication.retrieveString(R.string.sortby_transittime);
		String  setTime = MyApplication.retrieveString(R.string.sortby_settime);
		String  rightAscension = MyApplication.retrieveString(R.string.sortby_rightascension);
		String  declination = MyApplication.retrieveString(R.string.sortby_declination);
		String  azimuth = MyApplication.retrieveString(R.string.sortby_azimuth);
		String  altitude = MyApplication.retrieveString(R.string.sortby_altitude);
		String  date = MyApplication.retrieveString(R.string.sortby_date);


		// Position defines the pairing: for example index 6 is the constellation name, and
		// sortTypes[6] is 10.
		sortKeys.add(defaultOrder);
		sortKeys.add(properName);
		sortKeys.add(catalogNumber);
		sortKeys.add(numberThenName);
		sortKeys.add(visualMagnitude);
		sortKeys.add(distance);
		sortKeys.add(constellation);
		sortKeys.add(riseTime);
		sortKeys.add(transitTime);
		sortKeys.add(setTime);
		sortKeys.add(rightAscension);
		sortKeys.add(declination);
		sortKeys.add(azimuth);
		sortKeys.add(altitude);
		sortKeys.add(date);

		return sortKeys;
    }

	// ---------------------------------------------------------------------
	//	sortTypeForString
	//
	//  Return sort type for string as used by sort picker
	// ---------------------------------------------------------------------

    static public int sortTypeForString(String sortKey){
    	// A name that matches nothing gives sort code 0, the default order.
    	int	sortType = 0;

        // The loop walks sortTypes but indexes sortKeys, so the name list needs at least as many
        // entries; both hold 15 now.
        int count = sortTypes.length;

		ArrayList<String>	sortKeys = getSortKeyNames();

    	// Linear search over names: the rise-time name matches at index 7, which gives
    	// sortTypes[7] = 11; sortKey must be non-null or equals throws.
    	for (int i = 0; i < count; i++){
    		if (sortKey.equals(sortKeys.get(i))){
    			sortType = sortTypes[i];
    			break;
    		}
    	}
    	return sortType;
    }

	// ---------------------------------------------------------------------
	//	stringForSortType
	//
	//  Return string for sort type as used by sort picker
	// ---------------------------------------------------------------------

	static public String stringForSortType(int sort){
		// -1 stays if no entry matches.
		int	result = -1;

		ArrayList<String>	sortKeys = getSortKeyNames();

		// The first index holding the code wins; for example code 13 is found at index 8, which
		// gives the transit-time name.
		for (int i = 0; i < sortTypes.length; i++){
			if (sortTypes[i] == sort) {
				result = i;
				break;
			}
		}

		// An unknown code such as 99 returns the empty string rather than throwing.
		if (result >= 0)
			return sortKeys.get(result);
		else
			return "";
	}

    // FileDownloader
    //
    //  Download the DSS images for a list

    private class FileDownloader extends AsyncTask<Void, Void, Boolean> {

        /**
         * Set by the cancel listener and the cache-overflow check; onPostExecute reads them to
         * pick which alert, if any, to show.
         */
        private boolean downloadCancelled;
        private boolean downloadOverflowed;

        /**
         * volatile because the cancel listener writes it on the UI thread while the worker loop
         * reads it.
         */
        private volatile boolean downloading;                   //  flag that downloading is in progress
        private ProgressDialog progressDialog;                  //  progress dialog to lock screen
        /**
         * Taken once in onPreExecute, so later changes to the list do not affect a running
         * download.
         */
        private ArrayList<SkyObjectHashMap>    sortedSkyObjects;

        public FileDownloader() {
        }

        // ---------------------------------------------------------------------
        //  onPreExecute
        //
        //  Initialize before starting download
        // ---------------------------------------------------------------------

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Back presses are ignored until onPostExecute clears this flag.
            SkySafariActivity.currentInstance.ignoreBackButton = true;
            downloading = true;
            downloadCancelled = false;
            downloadOverflowed = false;
            // observingList must be set here; the dialog's maximum comes from this list's size.
            sortedSkyObjects = observingList.getSortedObjects();

            progressDialog = new SSProgressDialog(SkySafariActivity.currentInstance);
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(true);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setTitle(R.string.listSettings_downloadDSSImagesBtnTitle);
            // Progress only counts objects that have an ID, so the bar may stop short of this
            // maximum.
            progressDialog.setMax(sortedSkyObjects.size());
            progressDialog.show();
            Utility.colorizeDialog(progressDialog);

            // Cancelling only clears the flags; the worker notices at the top of its next
            // iteration, so an image already being fetched finishes first.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                public void onCancel(DialogInterface dialog) {
                    downloadCancelled = true;
                    downloading = false;
                }
            });
        }

        // ---------------------------------------------------------------------
        //  doInBackground
        //
        //  Download the files
        // ---------------------------------------------------------------------

        @Override
        protected Boolean doInBackground(Void... voids) {
            // Counts processed objects, both downloaded and skipped, for the progress bar.
            int downloadCount = 0;

            //  download images for each object in the list

            for (final Iterator<SkyObjectHashMap> iter = sortedSkyObjects.listIterator(); iter.hasNext(); ) {

                //  see if user has stopped the download

                if (!downloading)
                    break;

                //  get object and name

                SkyObjectHashMap skyObjectHashMap = iter.next();
                // The name is looked up before the ID is tested; objects without an ID are skipped
                // and not counted.
                SkyObjectID objectID = skyObjectHashMap.getSkyObjectID();
                String objectName = SkyObject.nameForObject(SkyChart.getCSkyChartPtr(), objectID, SkyObject.kObjectNameStyleCatalogThenCommon);

                if (objectID != null) {

                    //  fill out download info

                    DSS_DownloadInfo    info = new DSS_DownloadInfo();
                    // The view's current size is passed along with the object name in the download
                    // info.
                    info.displayWidth = mainView.getWidth();
                    info.displayHeight = mainView.getHeight();
                    info.objectName = objectName;

                    //  check to see if we already have a stored image

                    boolean needsDownload = DSSViewerFragment.getInfoForDSSDownload(objectID, info);
                    // getInfoForDSSDownload fills info with the URL and image path, and its result
                    // picks the "downloading" or "skipping" title.
                    final String  title = String.format(getString(needsDownload ? R.string.listSettings_downloadingTitle : R.string.listSettings_skippingTitle), objectName);
                    Runnable r = new Runnable() {

                        public void run() {
                            progressDialog.setTitle(title);
                        }
                    };
                    // The dialog's title is changed on the UI thread, so the worker posts a
                    // Runnable instead of setting it directly.
                    getActivity().runOnUiThread(r);

                    //  download the image

                    if (needsDownload) {
                        // An image already on disk is not fetched again, even when needsDownload
                        // is true.
                        File f = new File(info.imagePath);

                        if (!f.exists()){
                            Log.i("ListSettingsFragment", "Downloading from: " + info.downloadUrl);
                            Log.i("ListSettingsFragment", String.format("Downloading to: %s", info.imagePath));
                            // Only a successful download checks the cache; if flushDSSCache
                            // returns true, the overflow is recorded and the loop stops before the
                            // next object.
                            boolean downloaded = Utility.downloadURL(info.downloadUrl, info.imagePath, null);
                            if (downloaded){                            //  make sure we aren't over the cache size limit
                                downloadOverflowed = Utility.flushDSSCache(false);
                                if (downloadOverflowed)
                                    downloading = false;
                            }
                        }else{
                            // Skipped objects still pause 200 ms, so a list of 50 already-stored
                            // images takes at least about 10 seconds.
                            Utility.sleep(200);
                        }
                    }else
                        Utility.sleep(200);

                    // The count goes up whether the image was downloaded, skipped or failed, for
                    // example to 3 of 20 after three objects.
                    downloadCount++;
                    progressDialog.setProgress(downloadCount);
                }
            }

            // Cleared on every exit path: end of list, cancel or overflow.
            downloading = false;

            // Always true; onPostExecute ignores the result and relies on the flags instead.
            return true;
        }

        // ---------------------------------------------------------------------
        //  onPostExecute
        //
        //  Remove progress dialog
        // ---------------------------------------------------------------------

        @Override
        protected void onPostExecute(Boolean result) {
            // Back presses work again whatever way the task ended.
            SkySafariActivity.currentInstance.ignoreBackButton = false;

            // After a cancel the dialog was already closed by the cancel itself, so only the
            // cancelled alert is shown.
            if (downloadCancelled) {
                String title = getString(R.string.listSettings_dssDownloadAlertTitle);
                String message = getString(R.string.listSettings_downloadDSSCancelledMsg);
                Utility.showAlert(getActivity(), title, message, null);
            } else {
                // A normal or overflowed run closes the dialog here, and overflow also explains
                // why the download stopped early.
                if (progressDialog != null)
                    progressDialog.dismiss();
                if (downloadOverflowed){
                    String title = getString(R.string.listSettings_dssDownloadAlertTitle);
                    String message = getString(R.string.listSettings_downloadDSSOverflowedMsg);
                    Utility.showAlert(getActivity(), title, message, null);
                }
            }
        }
    }
}
