/*
 * Loads the user's notifications from the server and lists them, opening a detail screen on a row
 * tap and an edit screen from the menu. Each time the activity is created, a task fetches the
 * messages together with themes for the four notification page ids. It parses them into
 * UserMessage objects and stores the list on MhcUser, where the detail and edit fragments read it.
 * After a successful load, the UI thread applies the theme, shows earned points and binds a
 * MessagesAdapter. It then either wires row taps or, when the list is empty, adds a placeholder
 * entry.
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
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.obberex.bscmobilehealth.R;
import com.obberex.mhc.adapters.MessagesAdapter;
import com.obberex.mhc.data.MhcUser;
import com.obberex.mhc.data.UserMessage;
import com.obberex.mhc.helpers.Constants;
import com.obberex.mhc.helpers.ThemeManager;
import com.obberex.mhc.helpers.UIHelper;
import com.obberex.mhc.helpers.Utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MessageCenterMenuFragment extends MhcFragment {

    private static final String TAG = "MessageCenterMenuFragment";
    private View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        setTitle(getResources().getString(R.string.notifications));
        setPageId(Constants.NOTIFICATIONS);

        rootView = inflater.inflate(R.layout.message_center_layout, container, false);
        setHasOptionsMenu(true);
        // The fragment is retained across configuration changes, but onActivityCreated still runs
        // for each new activity, so the list is fetched again.
        setRetainInstance(true);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        task = new MessageCenterTask(context);
        task.execute((Void) null);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        //Remove the Content option, not used here
        final MenuItem fl = menu.findItem(R.id.action_infoContent);
        fl.setVisible(false);

        final MenuItem editItem = menu.findItem(R.id.action_edit);
        editItem.setVisible(true);
        TextView view = (TextView)editItem.getActionView();
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle arguments = new Bundle();
                arguments.putString("detail_type", "EditMessageList");
                UIHelper.startNewActivity(getActivity(), arguments, mTwoPane);
            }
        });
    }


    private class MessageCenterTask extends MHCAsyncTask {

        public MessageCenterTask(Context context) {
            super(context);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                MhcUser u = MhcUser.getInstance();
                // Themes for all four notification page ids are requested together with the
                // message call.
                pageIds = new String[]{Constants.NOTIFICATIONS, Constants.NOTIFICATIONS_EDIT, Constants.NOTIFICATIONS_DETAIL, Constants.NOTIFICATIONS_LIST_AND_DETAIL};

                JSONObject jsonResponse = Utils.makeAPIAndMultipleThemeCalls("getUserMessages",null,pageIds);
                if (!jsonResponse.getString("status").equals("success")) {
                    setError(jsonResponse);
                    return false;
                }
                if (jsonResponse.has("extraData")) {
                    setUnReportedPoints(jsonResponse.getJSONObject("extraData"));
                }

                JSONArray jsonArryMessages = jsonResponse.getJSONArray("data");
                ArrayList<UserMessage> messageList = new ArrayList<UserMessage>();
                // Every field is read with a getter that throws when the field is absent. So one
                // message missing id, subject, body, excerpt, opened or deliveredDate fails the
                // whole load and leaves the earlier MhcUser list in place.
                for (int i = 0; i < jsonArryMessages.length(); i++) {
                    JSONObject jsonMessages = jsonArryMessages.getJSONObject(i);
                    UserMessage userMessageClass = new UserMessage();

                    userMessageClass.setId(jsonMessages.getString("id"));
                    userMessageClass.setSubject(jsonMessages.getString("subject"));
                    userMessageClass.setBody(jsonMessages.getString("body"));
                    userMessageClass.setExcerpt(jsonMessages.getString("excerpt"));
                    userMessageClass.setOpened(jsonMessages.getBoolean("opened"));

                    // The delivery date is reordered from year-month-day into month/day/year for
                    // display.
                    String formatedDate = Utils.formatDateString(jsonMessages.getString("deliveredDate"),"yyyy-MM-dd","MM/dd/yyyy");
                    userMessageClass.setDateSent(formatedDate);
                    messageList.add(userMessageClass);
                }
                // The stored list is replaced only after every message has been parsed.
                u.setMessageList(messageList);
            } catch (Exception e) {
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
            // Results that arrive after the activity has gone or while it is finishing are not
            // displayed, although the list was already stored in MhcUser during the background
            // work.
            if (getActivity() == null || getActivity().isFinishing())
                return;

            if (mTwoPane) {
                loadTheme(Constants.NOTIFICATIONS_LIST_AND_DETAIL);
            } else {
                loadTheme(Constants.NOTIFICATIONS);
            }

            displayEarnedPoints();

            MhcUser u = MhcUser.getInstance();
            final ListView messageListView = (ListView) rootView.findViewById(R.id.messageCenter_listView);
            ThemeManager.styleListViewDivider(messageListView);
            MessagesAdapter msgAdapter = new MessagesAdapter(getActivity(), u.getMessageList());
            messageListView.setAdapter(msgAdapter);

            // Tapping a row passes its position as detail_id, which MessageCenterDetailFragment
            // reads as an index into the MhcUser message list.
            if (u.getMessageList().size()>0) {

                messageListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Start new activity
                        Bundle arguments = new Bundle();
                        arguments.putString("detail_type", "MessageDetail");
                        arguments.putString("detail_id", "" + position);
                        UIHelper.startNewActivity(getActivity(), arguments, mTwoPane);
                    }
                });
            }else{
                // When the list is empty, no tap listener is set. Instead, a placeholder message
                // with the no-messages text, id "0" and opened set to true is appended to
                // MhcUser's list, so later readers of that list see one entry.
                UserMessage noItem = new UserMessage();

                noItem.setExcerpt(getResources().getString(R.string.noMessages));
                noItem.setId("0");
                noItem.setOpened(true);

                u.getMessageList().add(noItem);
            }

            ThemeManager.styleListBlock(rootView);
        }
    }
}
