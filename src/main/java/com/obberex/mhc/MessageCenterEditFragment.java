/*
 * Lets the user choose notifications and delete them. The view lists MhcUser's messages through a
 * MessagesAdapter that is given the flag true and the messagesToDelete list. The delete action in
 * the options menu either warns that nothing is selected or asks for confirmation. Accepting
 * starts the delete request together with a refresh of global application data. A successful
 * delete goes back, and cancel goes back straight away.
 */
package com.obberex.mhc;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.obberex.bscmobilehealth.R;
import com.obberex.mhc.adapters.MessagesAdapter;
import com.obberex.mhc.data.MhcUser;
import com.obberex.mhc.helpers.Constants;
import com.obberex.mhc.helpers.NameValuePair;
import com.obberex.mhc.helpers.ThemeManager;
import com.obberex.mhc.helpers.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MessageCenterEditFragment extends MhcFragment {

    private static final String TAG = "MessageCenterEditFragment";

    /**
     * Ids of the messages chosen for deletion. This list is passed to the adapter in onCreateView,
     * and deletion uses whatever ids it holds when the action is tapped and when the task runs.
     */
    private ArrayList<String> messagesToDelete = new ArrayList<>();
    private View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        setTitle(getResources().getString(R.string.notifications));
        setPageId(Constants.NOTIFICATIONS_EDIT);
        // The theme follows the layout: two-pane uses the combined list-and-detail theme, and
        // otherwise the edit page's own theme is used. The page id stays the edit one in both
        // cases.
        if (mTwoPane) {
            loadTheme(Constants.NOTIFICATIONS_LIST_AND_DETAIL);
        }else{
            loadTheme(Constants.NOTIFICATIONS_EDIT);
        }

        rootView = inflater.inflate(R.layout.message_center_layout, container, false);
        ThemeManager.styleListBlock(rootView);
        MhcUser u = MhcUser.getInstance();
        // With no messages, the list view is left without an adapter and only the styled layout is
        // returned.
        if (u.getMessageList()==null || u.getMessageList().size() == 0) return rootView;

        ListView listView = (ListView)rootView.findViewById(R.id.messageCenter_listView);
        MessagesAdapter msgAdapter = new MessagesAdapter(getActivity(), u.getMessageList(), true, messagesToDelete);
        listView.setAdapter(msgAdapter);
        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        //Remove the Content option, not used here
        MenuItem item = menu.findItem(R.id.action_infoContent);
        item.setVisible(false);

        MenuItem deleteItem = menu.findItem(R.id.action_delete);
        TextView view = (TextView)deleteItem.getActionView();
        // Delete and cancel use custom action views, so their taps are wired on those TextViews
        // themselves.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                deleteSelectedMessages();
            }
        });
        deleteItem.setVisible(true);

        MenuItem cancelItem = menu.findItem(R.id.action_cancel);
        view = (TextView)cancelItem.getActionView();
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().onBackPressed();
            }
        });
        cancelItem.setVisible(true);
    }

    public void deleteSelectedMessages(){
        // An empty selection only shows an alert with a single OK button, and no request is sent.
        if (messagesToDelete.isEmpty()) {
            final MHCDialog dialog = new MHCDialog(context, MHCDialog.DialogType.INFO_MESSAGE);
            View.OnClickListener positiveListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            };
            dialog.setListener(positiveListener);
            dialog.setTitle(context.getResources().getString(R.string.alert));
            dialog.setMessage(context.getResources().getString(R.string.no_messages_selected));
            dialog.setButtonLabel(context.getResources().getString(R.string.ok_lbl));
            dialog.show();
        }else {
            final MHCDialog dialog = new MHCDialog(context, MHCDialog.DialogType.CONFIRM);
            View.OnClickListener positiveListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    // The delete task goes into the inherited task field. The second task below is
                    // a local variable that shadows that field. Both tasks start at once, with no
                    // ordering between them.
                    task = new DeleteMessageTask(context);
                    task.execute((Void) null);
                    GlobalApplicationDataTask task = new GlobalApplicationDataTask(getActivity());
                    task.execute((Void) null);
                }
            };
            dialog.setTitle(context.getResources().getString(R.string.confirm));
            dialog.setMessage(context.getResources().getString(R.string.delete_messages_alert));
            dialog.setPositiveButtonLabel(context.getResources().getString(R.string.accept));
            dialog.setNegativeButtonLabel(context.getResources().getString(R.string.cancel));
            dialog.setPositiveListener(positiveListener);
            dialog.show();
        }
    }

    private class DeleteMessageTask extends MHCAsyncTask {

        public DeleteMessageTask(Context context) {
            super(context);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // When no ids are selected, this returns success without sending a request, and
                // onPostExecute then goes back just as it does after a delete.
                if (messagesToDelete.isEmpty()) return true;

                // The ids are sent as a JSON array string in the ids parameter. For example, the
                // ids 12 and 15 become ["12","15"].
                JSONArray jsonIDs = new JSONArray(messagesToDelete);

                String serviceMethod = "deleteUserMessages/";
                String urlString = Utils.getUrlForApi(serviceMethod);

                List<NameValuePair> nameValuePairs = new ArrayList<>();
                nameValuePairs.add(new NameValuePair("ids", jsonIDs.toString()));

                JSONObject jsonResponse = Utils.getAPIResult(urlString,nameValuePairs);

                if (!jsonResponse.getString("status").equals("success")) {
                    setError(jsonResponse);
                    return false;
                }

            } catch (Exception e) {
                // The exception text is logged, and returning false makes onPostExecute call
                // showError.
                Log.e(TAG,e.toString());
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            super.onPostExecute(success);
            if (!success) {
                showError();
                return;
            }
            // Goes back only while the fragment is attached, since getActivity returns null after
            // detach.
            if (getActivity() == null) return;
            getActivity().onBackPressed();
        }
    }
}
