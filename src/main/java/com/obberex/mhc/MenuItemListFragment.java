/*
 * Shows the navigation menu as a list and passes each tap on to the hosting activity. onCreate
 * builds a MenuAdapter from the menu items held by the shared MhcUser, stores that adapter on
 * MhcUser and also uses it for this list. A tap restyles the previously selected row as deselected
 * and the tapped row as selected, records the tapped view in MhcUser, and then hands the position,
 * as a string, to the activity through Callbacks. The activity must implement Callbacks, or
 * attaching fails.
 */
package com.obberex.mhc;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import com.obberex.bscmobilehealth.R;
import com.obberex.mhc.adapters.MenuAdapter;
import com.obberex.mhc.data.MhcUser;
import com.obberex.mhc.data.Theme;
import com.obberex.mhc.helpers.ThemeManager;

public class MenuItemListFragment extends ListFragment {

    /**
     * Starts as the no-op callbacks and is set back to them on detach, so a click outside
     * attachment calls nothing instead of a null reference.
     */
    private Callbacks mCallbacks = sDummyCallbacks;
    /**
     * Checked row to restore after recreation. INVALID_POSITION means there is none, and in that
     * case nothing is saved.
     */
    private int mActivatedPosition = ListView.INVALID_POSITION;
    private static final String STATE_ACTIVATED_POSITION = "activated_position";


    public interface Callbacks {
        void onItemSelected(String id);
    }

    private static Callbacks sDummyCallbacks = new Callbacks() {
        @Override
        public void onItemSelected(String id) {
        }
    };

    public MenuItemListFragment() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MhcUser u = MhcUser.getInstance();
        MenuAdapter menuAdapter = new MenuAdapter(getActivity(),u.getMenuItemList());
        u.setMenuAdapter(menuAdapter);
        setListAdapter(menuAdapter);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.setBackgroundResource(R.color.menuSectionColor);
        if (savedInstanceState != null
                && savedInstanceState.containsKey(STATE_ACTIVATED_POSITION)) {
            // Restores the checked row that onSaveInstanceState stored.
            setActivatedPosition(savedInstanceState
                    .getInt(STATE_ACTIVATED_POSITION));
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws IllegalStateException so that a host unable to receive selections is caught when
        // the fragment attaches, not on the first click.
        if (!(activity instanceof Callbacks)) {
            throw new IllegalStateException(
                    "Activity must implement fragment's callbacks.");
        }
        mCallbacks = (Callbacks) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallbacks = sDummyCallbacks;
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position,
                                long id) {
        super.onListItemClick(listView, view, position, id);
        TextView menuTextView;
        TextView currentMenuNameView;
        MhcUser u = MhcUser.getInstance();
        // The previous selection comes from MhcUser. When no view has been stored yet, the code
        // falls back to the list child at the stored selected position. If that is also null, only
        // an error is logged and nothing is restyled.
        View currentMenuSelected = u.getSelectedMenuView();
        if (currentMenuSelected == null) {
            currentMenuSelected = listView.getChildAt(u.getSelectedMenuPosition());
        }
        if (currentMenuSelected != null) {
            currentMenuNameView = (TextView) currentMenuSelected
                    .findViewById(R.id.menuNameView);
            ThemeManager.styleFont(currentMenuNameView, Theme.NAVIGATION_MENU,
                    Theme.NAVMENU_DESELECTED);
        } else {
            Log.e("MENU","CURRENT MENU VIEW IS NULL !!!!");
        }
        u.setSelectedMenuView(view);
        menuTextView = (TextView)view.findViewById(R.id.menuNameView);
        ThemeManager.styleFont(menuTextView, Theme.NAVIGATION_MENU,
                Theme.NAVMENU_SELECTED);
        u.setLastSelected(null);
        view.setSelected(true);
        // The id passed on is the row position as text. For example, a tap on the third row sends
        // "2".
        mCallbacks.onItemSelected(position+"");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mActivatedPosition != ListView.INVALID_POSITION) {
            outState.putInt(STATE_ACTIVATED_POSITION, mActivatedPosition);
        }
    }

    public void setActivateOnItemClick(boolean activateOnItemClick) {
        // Single choice lets the list keep the tapped row checked, while none turns checking off.
        getListView().setChoiceMode(
                activateOnItemClick ? ListView.CHOICE_MODE_SINGLE
                        : ListView.CHOICE_MODE_NONE);
    }

    private void setActivatedPosition(int position) {
        // INVALID_POSITION unchecks the row checked before. Any other value checks that row. The
        // field is updated only afterwards, so the uncheck still uses the old position.
        if (position == ListView.INVALID_POSITION) {
            getListView().setItemChecked(mActivatedPosition, false);
        } else {
            getListView().setItemChecked(position, true);
        }
        mActivatedPosition = position;
    }

}
