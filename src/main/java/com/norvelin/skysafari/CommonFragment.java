package com.norvelin.skysafari;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.util.UUID;

/**
 * Base class for the fragment-based panels in Sky Safari. It positions the panels on screen and
 * provides static methods for adding and popping fragments on the back stack.
 */
public class CommonFragment extends Fragment implements Constants{

    private static final String TAG = "CommonFragment";
    int containerResourceID;
    View mainView;
    float screenScale;
    Button popOutButton; // used to position the fragment, if present, use null otherwise


    /**
     * Adds the fragment on top of the current one instead of replacing it. Because the previous
     * fragment stays attached, its onPause is called by hand here, and popFragment later calls its
     * onResume.
     */
    public static void addFragment(Fragment newFrag, int containerResourceID) {
        FragmentManager fragManager = SkySafariActivity.currentInstance.getFragmentManager();

        int stackCount = fragManager.getBackStackEntryCount();
        if (stackCount > 0) {
            // Pause the previous fragment.
            FragmentManager.BackStackEntry previousMgrEntry = fragManager.getBackStackEntryAt(stackCount - 1);
            String previousTag = previousMgrEntry.getName();
            if (previousTag != null) {
                Fragment frag = fragManager.findFragmentByTag(previousTag);
                frag.onPause();
            }
        }

        // Stored so topFragmentContainerResourceID can report which container the top fragment is
        // in.
        if (newFrag instanceof CommonFragment) {
            ((CommonFragment)newFrag).containerResourceID = containerResourceID;
        }

        // Create the transaction.
        String tagName = UUID.randomUUID().toString(); // this string serves as both a tag for the fragment and the name of a transaction on the backstack with the fragment as an element

        // Now create the fragment.
        FragmentTransaction fragTransaction = fragManager.beginTransaction();
        // The same UUID is both the fragment tag and the back-stack entry name, which lets the pop
        // methods map an entry back to its fragment with findFragmentByTag.
        fragTransaction.add(containerResourceID, newFrag, tagName);
        fragTransaction.addToBackStack(tagName);
        // commit is asynchronous, so findFragmentByTag does not find the new fragment until the
        // transaction has run.
        fragTransaction.commit();
    }


    /**
     * mainView must be set before this runs; while its layout params are null, positioning is
     * skipped.
     */
    public void adjustFragmentPositionOnScreen() {
        ViewGroup containerLayout = (ViewGroup)getActivity().findViewById(android.R.id.content);
        ViewGroup.LayoutParams params = mainView.getLayoutParams();
        if (params == null) return;

        if (popOutButton == null) {
            // Place the fragment over the parent in the topmost layer.

            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            mainView.setLayoutParams(params);
            mainView.setPadding(0, 0, 0, 0);
            mainView.setX(0);
            mainView.setY(0);
            if (mainView.getClass() == FragmentLayout.class) {
                FragmentLayout frameLayout = (FragmentLayout)mainView;
                frameLayout.drawFrame = false;
            }
        } else {
            // Center the fragment horizontally around the pop-out button, kept inside the container.

            int width = params.width;

            // Determine the location of the button the fragment is related to in containerLayout coords
            Rect buttonRect = new Rect();
            popOutButton.getDrawingRect(buttonRect);
            containerLayout.offsetDescendantRectToMyCoords(popOutButton, buttonRect);
            int buttonTopY = buttonRect.top;
            int buttonCenterX = buttonRect.centerX();

            // Calculate the new frame for the fragment.
            int newLeftX = buttonCenterX - width / 2;
            // Top offset of 54 units, scaled by the chart's scale factor.
            int newTopY = (int)(54 * SkySafariActivity.currentInstance.chartView.getScaleFactor());
            // The fragment spans from newTopY to 2 px above the button. With scale 2 and button
            // top 900, newTopY is 108 and height is 900 - 108 - 2 = 790.
            params.height = buttonTopY - newTopY - 2;
            mainView.setLayoutParams(params);
            int maxWidth = containerLayout.getRight();
            int minX = containerLayout.getLeft();
            // Keeps the fragment inside the container. A button center of 500 and width of 300
            // give left 350; with container right 600 it moves to 300. The left clamp runs last,
            // so it wins when width exceeds the container.
            if (newLeftX + width > maxWidth) {
                newLeftX = maxWidth - width;
            }
            if (newLeftX < minX) {
                newLeftX = minX;
            }
            mainView.setX(newLeftX);
            mainView.setY(newTopY);
            if (mainView instanceof FragmentLayout) {
                FragmentLayout frameLayout = (FragmentLayout) mainView;
                frameLayout.drawFrame = true;
                // Button center measured from the fragment's left edge, e.g. 500 - 300 = 200 in
                // the example above.
                frameLayout.triangleCenter = buttonCenterX - newLeftX;
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        screenScale = Resources.getSystem().getDisplayMetrics().scaledDensity;

        // Runs once the activity exists, because positioning looks up the activity's
        // android.R.id.content view.
        adjustFragmentPositionOnScreen();
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "onPause: " + getClass().getName());
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume: " + getClass().getName());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy: " + getClass().getName());
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Log.d(TAG, "onDetach: " + getClass().getName());
    }

    /**
     * Pops the top entry, pausing it first and then resuming the one beneath by hand, matching
     * addFragment. Nav buttons are readjusted even when the stack was empty.
     */
    public static void popFragment() {
        FragmentManager fragManager = SkySafariActivity.currentInstance.getFragmentManager();

        // Pop the stack.
        int stackCount = fragManager.getBackStackEntryCount();
        if (stackCount > 0) {
            // Pause the current fragment.
            FragmentManager.BackStackEntry mgrEntry = fragManager.getBackStackEntryAt(stackCount - 1);
            String tag = mgrEntry.getName();
            if (tag != null) {
                Fragment fr = fragManager.findFragmentByTag(tag);
                fr.onPause();
            }

            // Pop synchronously so that the backstack is updated before returning.
            fragManager.popBackStackImmediate();

            // Resume the previous fragment.
            stackCount = fragManager.getBackStackEntryCount();
            if (stackCount > 0) {
                mgrEntry = fragManager.getBackStackEntryAt(stackCount - 1);
                tag = mgrEntry.getName();
                if (tag != null) {
                    Fragment fr = fragManager.findFragmentByTag(tag);
                    fr.onResume();
                }
            }
        }

        SkySafariActivity.currentInstance.adjustNavButtonsForTheme();
    }

    /**
     * fragName is compared with the fully qualified class name. Stops with the matching fragment
     * on top; if none matches, the whole stack is popped.
     */
    public static void popToFragmentNamed(String fragName) {
        FragmentManager fragManager = SkySafariActivity.currentInstance.getFragmentManager();

        int stackCount = fragManager.getBackStackEntryCount();

        while (stackCount > 0) {
            FragmentManager.BackStackEntry mgrEntry = fragManager.getBackStackEntryAt(stackCount - 1);
            String tag = mgrEntry.getName();
            if (tag != null) {
                Fragment fr = fragManager.findFragmentByTag(tag);
                if (null != fr && fr.getClass().getName().equals(fragName)) return;
            }
            popFragment();
            // Each popFragment call removes exactly one entry, so the count is decremented instead
            // of being read again.
            stackCount--;
        }
    }

    /**
     * Returns 0 for an empty stack, an untagged entry, or a top fragment that is not a
     * CommonFragment.
     */
    public static int topFragmentContainerResourceID() {
        FragmentManager fragManager = SkySafariActivity.currentInstance.getFragmentManager();

        int stackCount = fragManager.getBackStackEntryCount();
        if (stackCount > 0) {
            FragmentManager.BackStackEntry mgrEntry = fragManager.getBackStackEntryAt(stackCount - 1);
            String tag = mgrEntry.getName();
            if (tag != null) {
                Fragment fr = fragManager.findFragmentByTag(tag);
                if (fr instanceof CommonFragment) {
                    return ((CommonFragment)fr).containerResourceID;
                }
            }
        }
        return 0;
    }

}
