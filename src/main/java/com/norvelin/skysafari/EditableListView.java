package com.norvelin.skysafari;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/**
 * A list with move up, move down and delete buttons shown in edit mode. Moves and deletions are
 * handed to the EditableListListener.
 */
public class EditableListView extends LinearLayout implements View.OnClickListener
{
    /* Properties ******************************************************************************************* */
	Button genericBtn;
	ListView listView;
    ImageButton moveUpBtn;
    ImageButton moveDownBtn;
    ImageButton trashBtn;
	SwipeRefreshLayout swipeLayout;

    private EditableListListener editableListListener;

    private AdapterView.OnItemClickListener oldOnItemClickListener;
    private AdapterView.OnItemClickListener editItemClickListener;

    private View topBtns;
    private View topSeparator;
    private View bottomSeparator;

    private boolean editing;
    /**
     * -1 means no row is selected.
     */
    private int selectedRow = -1;

    /* Constructors ******************************************************************************************* */
	public EditableListView(Context context)
	{
		super(context);
	}


	public EditableListView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public EditableListView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

    /* Overrides **************************************************************************************** */
	   /*
	    * (non-Javadoc)
	    * @see android.view.View#onFinishInflate()
	    */
	    @Override
	    protected void onFinishInflate()
	    {
	        super.onFinishInflate();

	        // Attach to and save all of our inner views that we'll be needing
	        listView = (ListView) findViewById(R.id.editableList_mainList);
	        // topBtns is the view with id editableList_bottomBtns, the button row shown in edit
	        // mode. The layout must contain every id looked up here.
	        topBtns = findViewById(R.id.editableList_bottomBtns);
	        moveUpBtn = (ImageButton) findViewById(R.id.editableList_upBtn);
	        moveDownBtn = (ImageButton) findViewById(R.id.editableList_downBtn);
	        trashBtn = (ImageButton) findViewById(R.id.editableList_trashBtn);
	        topSeparator = findViewById(R.id.editableList_topBtnsSeparator);
            bottomSeparator = findViewById(R.id.editableList_bottomBtnsSeparator);
	        genericBtn = (Button) findViewById(R.id.editableList_genericBtn);
	        swipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefresh);

	        // Set up our listeners
	        moveUpBtn.setOnClickListener(this);
	        moveDownBtn.setOnClickListener(this);
	        trashBtn.setOnClickListener(this);

            // Created here but installed on the list only while editing.
            editItemClickListener = new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                {
                    // Tapping the selected row again deselects it
                    if (position == selectedRow)
                        clearSelection();
                    else
                    {
                        enableBtns(true);
                        selectedRow = position;
                    }
                }
            };

	        Utility.colorize(topBtns, true, false);
            Utility.colorize(topSeparator, false, false);
            Utility.colorize(bottomSeparator, false, false);
	    }

     /* Methods  ********************************************************************************* */

     /**
      * Clears the selected item from the list, if there was one.
      * Also updates the list and any buttons accordingly.
      */
	    public void clearSelection()
	    {
			if (selectedRow != -1)	// Make sure we really do have something selected before we try and deselect it
				listView.setItemChecked(selectedRow, false);
			// setEditableListListener must have been called before this runs.
			BaseAdapter adapter = editableListListener.getListAdapter();
			Utility.reloadListView(listView, adapter);
            selectedRow = -1;
		    enableBtns(false);
	    }

	    /**
	     * Callback to indicate that an item was deleted. Updates
	     * any necessary state (like currently selected item) to be consistent.
	     */
	    public void deletedItemAt(int deletedIndex)
	    {
		    // Clear the current selection -- it will be gone soon anyway
            clearSelection();
	    }

        private void enableBtns(boolean enable)
        {
            moveUpBtn.setEnabled(enable);
            moveDownBtn.setEnabled(enable);
            trashBtn.setEnabled(enable);
        }

	    /**
	     * Accessor for the current list adapter listener.
	     * @return Returns the current listener.
	     */
        public EditableListListener getEditableListListener()
	    {
		    return editableListListener;
	    }

	/**
	 * Returns the editing mode of the list.
	 * @return TRUE if the list is in edit mode, FALSE if it is not.
	 */
	public boolean isEditing()
	{
		return editing;
	}

	    /*
	     * (non-Javadoc)
	     * @see android.view.View.OnClickListener#onClick(android.view.View)
	     */
        @Override
        public void onClick(View v)
        {
	        // Get the ListAdapter and check for a selected item
	        BaseAdapter adapter = editableListListener.getListAdapter();
	        // The buttons act on the list's checked position, not on selectedRow. Nothing happens
	        // when no row is checked.
	        int selectedPosition = listView.getCheckedItemPosition();
	        if (selectedPosition != AdapterView.INVALID_POSITION)
	        {
		        if (v == moveUpBtn)
		        {
			        // A false return means the listener did not move the item, and the selection
			        // is left unchanged. In single choice mode, checking the new row unchecks the
			        // old one.
			        if (editableListListener.listItemMoveUp(selectedPosition))
			        {
				        // Swap the selections and reflect the change.
				        listView.setItemChecked(selectedPosition-1, true);
						selectedRow = selectedPosition - 1;
				        adapter.notifyDataSetChanged();
				        listView.invalidateViews();
				        listView.smoothScrollToPosition(selectedPosition-1);
			        }
		        }
		        else
		        if (v == moveDownBtn)
		        {
			        if (editableListListener.listItemMoveDown(selectedPosition))
			        {
				        // Swap the selections and reflect the change.
				        listView.setItemChecked(selectedPosition+1, true);
				        selectedRow = selectedPosition + 1;
				        Utility.reloadListView(listView, adapter);
				        listView.smoothScrollToPosition(selectedPosition+1);
			        }
		        }
		        else
		        if (v == trashBtn)
		        {
			        // See if the callback actually handled the deletion
			        if (editableListListener.deleteItem(selectedPosition))
			        	deletedItemAt(selectedPosition);
		        }
	        }
        }

     /* Accessors / mutators  ********************************************************************************* */
	    /*
	     * Sets a new EditableListListener to use.
	     * @param listener to handle list item selection events.
	     */
	    public void setEditableListListener(EditableListListener listener)
	    {
	        editableListListener = listener;
	    }

        /**
         * Sets the editing mode of the list.  This enables or disables selection, shows the "bottom buttons" (move up, move down, and delete), along with colorizing other view elements accordingly.
         * @param editing TRUE to put the list into edit mode, or FALSE to put it out of edit mode.
         */
        public void setEditing(boolean editing)
        {
            // The buttons stay enabled on entering edit mode only if a row is already checked.
            this.editing = editing;

            if (editing)
                listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            else
                listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
            enableBtns(listView.getCheckedItemPosition() != AdapterView.INVALID_POSITION);

            // Show or hide the "bottom buttons" as necessary
            topBtns.setVisibility(this.editing ? VISIBLE : GONE);

            // The top separator is shown only in edit mode, the bottom separator only outside of it
            topSeparator.setVisibility(this.editing ? VISIBLE : GONE);
            bottomSeparator.setVisibility(this.editing ? GONE : VISIBLE);

            // Swap in the edit mode item click listener, or restore the previous one
            if (this.editing)
            {
                // Hook into the onItemClick() event
                oldOnItemClickListener = listView.getOnItemClickListener();
                listView.setOnItemClickListener(editItemClickListener);
            }
            else
            {
                // Restores the saved listener, which is null if edit mode was never entered.
                listView.setOnItemClickListener(oldOnItemClickListener);
                oldOnItemClickListener = null;
            }
        }

}
