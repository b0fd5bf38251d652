package com.norvelin.skysafari;

import android.widget.BaseAdapter;

/**
 * The list owner behind an EditableListView: it supplies the adapter and carries out the moves
 * and deletions; each returns true if the list changed.
 */
public interface EditableListListener
{
    BaseAdapter getListAdapter();

    boolean deleteItem(int position);

    boolean listItemMoveUp(int position);

    boolean listItemMoveDown(int position);
}
