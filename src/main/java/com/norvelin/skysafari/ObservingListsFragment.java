/*
 * Shows the user's observing lists and lets the user open, create, import, delete and reorder
 * them; when listPickedListener or requiredSkyObjectDict is set, it acts as a picker instead.
 * refreshObservingLists rebuilds the two list arrays from UserData. The inner adapter and
 * onItemClick both map row positions onto those arrays with the same layout: with a required
 * object, row 0 is a heading, then the lists containing the object, then a second heading, then
 * the rest. onResume rebuilds the arrays and registers for the data-complete event so
 * handleDataEvent can rebuild them again once loading ends; onPause unregisters. Delete and move
 * callbacks from EditableListView act on the current user's ObservingListArrayMgr.
 */
package com.norvelin.skysafari;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.parse.CountCallback;
import com.parse.DeleteCallback;
import com.parse.ParseException;
import com.parse.SaveCallback;
import com.norvelin.skysafari.scparse.ObservingList;
import com.norvelin.skysafari.scparse.ObservingListArrayMgr;
import com.norvelin.skysafari.scparse.SkyObjectHashMap;
import com.norvelin.skysafari.scparse.UserData;
import com.norvelin.skysafari.scparse.UserDataListener;

import java.util.ArrayList;

public class ObservingListsFragment extends CustomTitleFragment
		implements AdapterView.OnItemClickListener, View.OnClickListener,
		EditableListListener, UserDataListener {

	private EditableListView editableList;
	private ListView mainList;
	private ListAdapter listAdapter;

	private Button createNewListBtn,
			importListBtn;
	private TextView noListsLabel;

    private SwipeRefreshLayout swipeLayout;
	/**
	 * Scroll state saved in onPause and applied in onCreateView, so a recreated view reopens at
	 * the same row and pixel offset.
	 */
	private int lastVisiblePos;
	private int lastTop;

	/**
	 * With no required object, observingLists holds every user list and observingListsWithObject
	 * stays empty; with one, observingListsWithObject holds lists containing it and observingLists
	 * holds the others, but only if showListsWithoutObject is set.
	 */
	private ArrayList<ObservingList> observingLists,
			observingListsWithObject;

    /**
     * When false in object mode, lists lacking the object are not collected, and the adapter drops
     * the second heading.
     */
    boolean showListsWithoutObject;
    /**
     * Non-null switches the fragment into the sectioned layout and hides the create, import and
     * edit controls.
     */
    SkyObjectHashMap requiredSkyObjectDict;

    /**
     * When set, tapping a list reports it here and pops the fragment instead of opening the list;
     * it also changes the title and skips the help file.
     */
    ObservingListPickedListener listPickedListener;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {

        // The help page is only attached outside picker mode.
        if (listPickedListener == null) {
            helpFilename = "Observing Lists.html";
        }

		mainView = inflater.inflate(R.layout.observing_lists,
				container, false);
		// Starts the asynchronous import of any .skylist files; imported lists appear later
		// through data events.
		ObservingListsMgr.scanForObservingLists();
		// The arrays are still null on first creation, so this title shows a count of 0 until
		// onResume rebuilds them.
		refreshTitle();
		editableList = (EditableListView)mainView.findViewById(R.id.observingLists_editableList);
		mainList = (ListView)editableList.findViewById(R.id.editableList_mainList);

        swipeLayout = (SwipeRefreshLayout)editableList.findViewById(R.id.swipeRefresh);
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh(false);
            }
        });

		// Editing controls are wired only in these editions; otherwise the two buttons and
		// noListsLabel stay null, which refreshObservingLists checks before touching the label.
		if (CommonActivity.SKY_SAFARI_PLUS || CommonActivity.SKY_SAFARI_PRO ||
				CommonActivity.STAR_SEEK || CommonActivity.STELLA_ACCESS) {
			editableList.setEditableListListener(this);

			editBtn.setVisibility(View.VISIBLE);
			editBtn.setOnClickListener(this);

			createNewListBtn = (Button)mainView.findViewById(R.id.observingLists_createNewBtn);
			createNewListBtn.setOnClickListener(this);
			importListBtn = (Button)mainView.findViewById(R.id.observingLists_importBtn);
			importListBtn.setOnClickListener(this);
			noListsLabel = (TextView)mainView.findViewById(R.id.observingLists_noListsLabel);

            if (listPickedListener != null || requiredSkyObjectDict != null) {
                // if this is in "picker" mode, hide the buttons
                mainView.findViewById(R.id.observingLists_listButtonSeparator).setVisibility(View.GONE);
                createNewListBtn.setVisibility(View.GONE);
                importListBtn.setVisibility(View.GONE);
                editBtn.setVisibility(View.GONE);
            }
		}

		mainList.setOnItemClickListener(this);
		listAdapter = new ListAdapter();
		mainList.setAdapter(listAdapter);
		Utility.removeOverscroll(mainList);
		Utility.colorize(mainList.getRootView(), true, false);

		// restore last position in this list, saved in onPause
		mainList.setSelectionFromTop(lastVisiblePos, lastTop);

		return mainView;
	}

	@Override
	public void onClick(View view) {
		if (view == createNewListBtn) {
			// The new list gets the localized untitled name; the app-wide activity indicator stays
			// on until the save callback runs.
			final ObservingList list = ObservingList.create();
			list.setTitle(getString(R.string.observingListsFrag_untitledList));
            SkySafariActivity.currentInstance.showActivity(true);
			UserData.currentUserData().insertObject(list, 0, new SaveCallback() {
				@Override
				public void done(ParseException e) {
                    SkySafariActivity.currentInstance.showActivity(false);
					// On success the new list opens straight away in its own editor fragment; on
					// failure the server message is appended to the alert.
					if (e == null) {
                        ObservingListFragment fragment = new ObservingListFragment();
                        fragment.observingList = list;
						addFragment(fragment, containerResourceID);
					} else {
                        String alertTitle = getString(R.string.observingListsFrag_createNewList);
                        String alertMsg = getString(R.string.observingListsFrag_createNewListFailed) +
                                "\n\n" + e.getLocalizedMessage();
                        Utility.showAlert(getActivity(), alertTitle, alertMsg, null);
					}
				}
			});

		} else if (view == importListBtn) {
            StaticObservingListsFragment fragment = new StaticObservingListsFragment();
            addFragment(fragment, R.id.mainContentView);
		} else if (view == editBtn) {
			// While editing, create and import are disabled so the row set does not change under
			// the edit controls.
			boolean on = editBtn.isChecked();
			editableList.setEditing(on);
			createNewListBtn.setEnabled(!on);
			importListBtn.setEnabled(!on);
        }
	}

	@Override
	public BaseAdapter getListAdapter() {
		return listAdapter;
	}

	@Override
	public boolean deleteItem(final int listIndex) {
		// The delete only happens when the positive button is pressed; cancel does nothing.
		DialogInterface.OnClickListener alertBtnHandler = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int btnIndex) {
				if (btnIndex == DialogInterface.BUTTON_POSITIVE) {
                    SkySafariActivity.currentInstance.showActivity(true);
					ObservingListArrayMgr arrayMgr = ObservingListArrayMgr.getArrayMgrForUser(null);
					final ObservingList list = arrayMgr.getLoadedObjects().get(listIndex);
					// The name is read before removal so the highlight check can still run inside
					// the callback.
					final String listName = list.getListName();
					arrayMgr.removeLoadedObject(list, new DeleteCallback() {
						@Override
						public void done(ParseException e) {
                            SkySafariActivity.currentInstance.showActivity(false);
							if (e == null) {
								refreshTitle();
								// The row is removed from the view only after the server delete
								// succeeds.
								editableList.deletedItemAt(listIndex);
								// A deleted highlighted list must not stay in preferences, so the
								// key is removed and the activity reloads its highlight.
								if (SkySafariActivity.isListHighlighted(listName)) {
									// list was highlighted, so remove from prefs
									SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
									SharedPreferences.Editor editor = prefs.edit();
									editor.remove("HighlightedListName");
									editor.commit();
									// and update the highlighted list
									SkySafariActivity.currentInstance.refreshHighlightedList();
								}
							} else {
                                String alertTitle = getString(R.string.observingListsFrag_deleteListTitle);
                                String alertMsg = getString(R.string.observingListsFrag_deleteListFailMsg) +
                                        "\n\n" + e.getLocalizedMessage();
                                Utility.showAlert(getActivity(), alertTitle, alertMsg, null);
							}
						}
					});
				}
			}
		};
		String alertTitle = getString(R.string.observingListsFrag_deleteListTitle);
		String alertMsg = getString(R.string.observingListsFrag_deleteListConfirm);
		AlertDialog.Builder alert = new AlertDialog.Builder(this.getActivity());
		alert.setTitle(alertTitle);
		alert.setMessage(alertMsg);
		alert.setPositiveButton(R.string.generic_app_delete, alertBtnHandler);
		alert.setNegativeButton(R.string.generic_app_cancel, alertBtnHandler);
		AlertDialog dialog = alert.create();
		dialog.show();
		Utility.colorizeDialog(dialog);
		// Returns true as soon as the dialog is shown, before the user has confirmed.
		return true;
	}

	@Override
	public boolean listItemMoveUp(int fromIndex) {
		// Row 0 cannot move up; for example fromIndex 3 moves the object to index 2, while
		// fromIndex 0 returns false.
		if (fromIndex >= 1) {
			ObservingListArrayMgr.getArrayMgrForUser(null).moveLoadedObject(fromIndex, fromIndex-1);
			return true;
		}
		return false;
	}

	@Override
	public boolean listItemMoveDown(int fromIndex) {
		// The last row cannot move down; with 5 rows, fromIndex 4 returns false and fromIndex 2
		// moves to 3.
		if (fromIndex < listAdapter.getCount()-1) {
			ObservingListArrayMgr.getArrayMgrForUser(null).moveLoadedObject(fromIndex, fromIndex+1);
			return true;
		}
		return false;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The arrays must be rebuilt before refreshTitle, which counts them, and before the view
		// reload.
		refreshObservingLists();
		refreshTitle();
		Utility.reloadListView(mainList, listAdapter);
		// Registered here and removed in onPause, so data-complete events only refresh the list
		// while the fragment is resumed.
		UserData.currentUserData().addFetchedDataListenerForKey(this,
				ObservingList.getDataCompleteKey());
	}

	@Override
	public void onPause() {
		super.onPause();
		// save the position in this list so next time we can return
		// to the same position.

		lastVisiblePos = mainList.getFirstVisiblePosition();

		View v = mainList.getChildAt(0);
		// Offset of the top row's top edge, negative when it is partly scrolled off; 0 when no
		// rows are shown.
		lastTop = (v == null) ? 0 : v.getTop();

		UserData.currentUserData().removeFetchedDataListenerForKey(this,
				ObservingList.getDataCompleteKey());
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
		ObservingList list,
			pickedList;

        pickedList = null;

		// Position mapping matches getView; e.g. with 2 lists containing the object, row 0 is a
		// heading, rows 1 and 2 are observingListsWithObject[0] and [1], row 3 is a heading, and
		// row 4 is observingLists[0], since 4 - (2 + 2) = 0.
		if (requiredSkyObjectDict == null) {
			list = observingLists.get(position);
        } else {
			if (position == 0 || position == observingListsWithObject.size() + 1)
				list = null;
			else if (position < observingListsWithObject.size() + 1)
				list = observingListsWithObject.get(position - 1);
			else if (position < observingListsWithObject.size() + 1 + 1)
				list = null;
			else
				list = observingLists.get(position - (observingListsWithObject.size() + 1 + 1));
		}

		// Heading rows map to null and are ignored.
		if (list == null)
			return;

        if (listPickedListener != null) {
            pickedList = list;
            listPickedListener.observingListPicked(pickedList);
            popFragment();
        } else {
            ObservingListFragment fragment = new ObservingListFragment();
            fragment.observingList = list;
            addFragment(fragment, containerResourceID);
        }
	}

	@Override
	public void handleDataEvent(String key) {
		// Other keys are ignored; this repeats the onResume sequence once the lists finish
		// loading.
		if (key.equals(ObservingList.getDataCompleteKey())) {
			refreshObservingLists();
			refreshTitle();
			Utility.reloadListView(mainList, listAdapter);
		}
	}

	private void refreshObservingLists() {
		// Fresh arrays on each call; in normal mode observingLists is then replaced by the array
		// UserData returns.
		observingLists = new ArrayList<ObservingList>();
		observingListsWithObject = new ArrayList<ObservingList>();

		ArrayList<ObservingList> userDataLists = UserData.currentUserData().getObservingLists();
        // If UserData has no lists yet, both arrays stay empty.
        if (userDataLists != null) {
            if (requiredSkyObjectDict == null) {
                observingLists = userDataLists;
            } else {
                for (ObservingList observingList : userDataLists) {
                    boolean associated = false;
                    // A list counts as containing the object when any of its sorted objects
                    // matches the target; the scan stops at the first match.
                    for (SkyObjectHashMap dataDict : observingList.getSortedObjects()) {
                        if (dataDict.isEqualToSkyObject(requiredSkyObjectDict)) {
                            associated = true;
                            break;
                        }
                    }
                    if (associated) {
                        observingListsWithObject.add(observingList);
                    } else {
                        // this list doesn't contain the target object
                        if (showListsWithoutObject)
                            observingLists.add(observingList);
                    }
                }
            }
        }
        // Null when the edition-specific controls were not wired in onCreateView.
        if (noListsLabel == null)
            return;
        // The empty label appears only in object mode when both arrays are empty; in normal mode
        // it is always hidden.
        if (requiredSkyObjectDict != null) {
            int totalCount = observingLists.size() + observingListsWithObject.size();
            noListsLabel.setVisibility(totalCount != 0 ? View.GONE : View.VISIBLE);
        } else {
            noListsLabel.setVisibility(View.GONE);
        }
	}

	private void refreshTitle() {
        // Picker mode uses a fixed title; otherwise the format receives the combined size of both
        // arrays, counting a null array as 0.
        if (listPickedListener != null) {
            installCustomTitle(getString(R.string.observingListsFrag_titleWhenPicker));
        } else {
            String fmt = getString(R.string.observingListsFrag_title);
            int totalCount = 0;
            totalCount += (observingLists == null) ? 0 : observingLists.size();
            totalCount += (observingListsWithObject == null) ? 0 : observingListsWithObject.size();
            String title = String.format(fmt, totalCount);
            installCustomTitle(title);
        }
	}

    /**
     * Pass true for the app-wide activity indicator. Pass false when called from a swipe, so the
     * swipe indicator is the one that gets stopped. The callback ignores the count and shows any
     * load error in an alert.
     */
    public void refresh(final boolean showActivity) {
        if (showActivity)
            SkySafariActivity.currentInstance.showActivity(true);

        // Reloads the user's data; the lists are refreshed later through handleDataEvent when the
        // data-complete event fires.
        UserData.loadCurrentUserData(false, new CountCallback() {
            @Override
            public void done(int i, ParseException e) {
                // Stops whichever indicator was started: the app-wide one or the swipe spinner.
                if (showActivity)
                    SkySafariActivity.currentInstance.showActivity(false);
                else
                    swipeLayout.setRefreshing(false);
                // isAdded guards against a callback arriving after the fragment has detached, when
                // getActivity would return null.
                if (e != null && isAdded())
                    Utility.showAlert(getActivity(), e.getLocalizedMessage(), null);
            }
        });
    }

    /**
     * Builds rows straight from the fragment's two arrays; every getView call inflates a fresh
     * view without reusing convertView.
     */
    private class ListAdapter extends BaseAdapter {

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		@Override
		public boolean isEnabled(int position) {
			return true;
		}

		@Override
		public int getCount() {
			// Both arrays are null before the first refresh, so the list starts empty.
			if (observingLists == null && observingListsWithObject == null)
                return 0;

            if (requiredSkyObjectDict == null) {
                return (observingLists != null) ? observingLists.size() : 0;
            } else {
                // Example: with 2 lists containing the object and 3 without,
                // showListsWithoutObject gives 3 + 2 + 2 = 7 rows including two headings; without
                // it, 2 + 1 = 3 rows, and with no matching lists 0 rows and no heading.
                int i = 0;
                if (showListsWithoutObject) {
                    i += observingLists.size() + observingListsWithObject.size() + 2;
                } else {
                    if (observingListsWithObject.size() == 0) {
                        i = 0;
                    } else {
                        i += observingListsWithObject.size() + 1;
                    }
                }
                return i;
            }
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getItemViewType(int position) {
			return -1;
		}

		private View getRowView(ObservingList list) {
			View view = getActivity().getLayoutInflater().inflate(R.layout.observing_lists_row,
					null, true);

			if (SkySafariActivity.isNightVision())
				view.setBackgroundResource(R.drawable.selected_bkg_night);

			TextView titleLabel = (TextView)view.findViewById(R.id.observingListsRow_mainText);
			TextView detailsLabel = (TextView)view.findViewById(R.id.observingListsRow_numObjects);

			// Until the list's data has been fetched, the title is blank and a fetching message is
			// shown; the data-complete event then reloads the view.
			if (list.isDataAvailable()) {
				titleLabel.setText(list.getTitle());
				String fmt = getString(R.string.observingListsFrag_numObjects);
				int objectCount = list.getSkyObjectsList().size();
				String details = String.format(fmt, objectCount);
				detailsLabel.setText(details);
			} else {
				titleLabel.setText("");
				detailsLabel.setText(R.string.generic_app_fetching);
			}
			
			Utility.colorize(view, true, false);
			return view;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = null;

            ObservingList list = null;
            if (requiredSkyObjectDict == null) {
                if (position < observingLists.size()) {
                    list = observingLists.get(position);
                    view = getRowView(list);
                }
            } else {
                // Headings sit at row 0 and at row observingListsWithObject.size() + 1; the
                // position chooses which caption is used.
                if (position == 0 || position == (observingListsWithObject.size() + 1)) {
                    view = getActivity().getLayoutInflater().inflate(R.layout.list_section_heading, null, true);
                    TextView headingText = (TextView)view.findViewById(R.id.listSection_mainText);
                    int msgID = (position == 0) ? R.string.observingListsFrag_listsContainingObject :
                                R.string.observingListsFrag_listsWithoutObject;
                    headingText.setText(getText(msgID));
                    Utility.colorize(view, true, false);
                } else if (position < observingListsWithObject.size() + 1) {
                    // this is a list already associated with the object
                    list = observingListsWithObject.get(position-1);
                    view = getRowView(list);
                } else if (position < observingListsWithObject.size() + 1 + 1) {
                    // we reached the "lists not associated with the object"
                    list = null;
                } else {
                    // this is a list not associated with the object
                    list = observingLists.get(position - (observingListsWithObject.size() + 1 + 1));
                    view = getRowView(list);
                }
            }

			return view;
		}

		@Override
		public int getViewTypeCount() {
			return 1;
		}

		@Override
		public boolean isEmpty() {
			return false;
		}

		@Override
		public void registerDataSetObserver(DataSetObserver arg0) {
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver arg0) {
		}
	}
}
