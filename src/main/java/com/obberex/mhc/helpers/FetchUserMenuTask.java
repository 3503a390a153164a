/*
 * Reloads the user's modules through UIHelper.getUserModules in the background and, on success,
 * refreshes the shared MhcUser menu list and may then launch an app link.
 */
package com.obberex.mhc.helpers;

import android.content.Context;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;

import com.obberex.mhc.MHCAsyncTask;
import com.obberex.mhc.data.MhcUser;

public class FetchUserMenuTask extends MHCAsyncTask {
    private static final String TAG = "FetchUserMenuTask";
    FragmentActivity activity;
    boolean startApp = false;
    String appLink = "";

    /**
     * This constructor leaves activity null and startApp false, so it only refreshes the menu.
     */
    public FetchUserMenuTask(Context context) {
        super(context);
    }

    public FetchUserMenuTask(FragmentActivity ctx, boolean sa, String al) {
        super(ctx);
        startApp = sa;
        appLink = al;
        activity = ctx;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            UIHelper.getUserModules();
        } catch (Exception exp) {
            return false;
        }
        return true;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        MhcUser user = MhcUser.getInstance();
        // Nothing in the UI changes when the reload threw.
        if (result) {
            if (user.getMenuAdapter() != null) {
                user.getMenuAdapter().notifyDataSetChanged();
                ListView lv = user.getMenuListView();
                if (lv != null) {
                    // Set the item selected
                    int mSelectedPosition = user.getSelectedMenuPosition();
                    // The stored selection is reapplied after notifyDataSetChanged so the checked
                    // row and scroll position match it.
                    lv.setItemChecked(mSelectedPosition, true);
                    lv.setSelection(mSelectedPosition);
                }
            }
            if (startApp) {
                Utils.startApp(activity, appLink);
            }
        }
    }
}
