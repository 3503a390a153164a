/*
 * Shows one notification's date, subject and HTML body, and tells the server the notification has
 * been read. Once the activity exists, the fragment waits for the server-side theme of its page id
 * to appear in MhcUser, checking once a second, and then themes and fills the views. The message
 * is picked from MhcUser's message list using the fragment arguments. If it is still unopened, a
 * background task posts its id to the read endpoint and lowers the unread count kept in MhcUser.
 * Back on the UI thread, the task shows earned points and refreshes the unread count through
 * UIHelper.
 */
package com.obberex.mhc;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.obberex.bscmobilehealth.R;
import com.obberex.mhc.data.MhcUser;
import com.obberex.mhc.data.Theme;
import com.obberex.mhc.data.UserMessage;
import com.obberex.mhc.helpers.Constants;
import com.obberex.mhc.helpers.NameValuePair;
import com.obberex.mhc.helpers.ThemeManager;
import com.obberex.mhc.helpers.UIHelper;
import com.obberex.mhc.helpers.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MessageCenterDetailFragment extends MhcFragment {

    private static final String TAG = "MessageCenterDetailFragment";
    View rootView;
    UserMessage mesgItem;

    /**
     * Id of the message being marked read. _loadUI sets it just before starting the task, and the
     * task's background work reads it.
     */
    private String userMessageID = "";

    public MessageCenterDetailFragment() {
        screenName = "Notification Details";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        setTitle(getResources().getString(R.string.notification));
        setPageId(Constants.NOTIFICATIONS_DETAIL);
        // In the two-pane layout, the combined list-and-detail page id replaces the detail id.
        // That is the theme key this fragment then waits for.
        if (mTwoPane) {
            setPageId(Constants.NOTIFICATIONS_LIST_AND_DETAIL);
        }

        rootView = inflater.inflate(R.layout.message_center_message, container, false);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Themes for this page may not be loaded yet. The wait below gives them about ten seconds,
        // and then the UI loads with whatever is there.
        if (!MhcUser.getInstance().getServerSideThemes().containsKey(pageId)) {
            delayAndLoadUI(10);
        } else {
            _loadUI();
        }
    }

    /**
     * Checks again one second after each call. With cnt starting at 10, the UI loads as soon as
     * the theme appears, or at the tenth check, about ten seconds in, whether or not it has
     * arrived. Handler() binds to the calling thread's looper, which here is the main thread, so
     * _loadUI runs on the UI thread.
     */
    private void delayAndLoadUI(final int cnt) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!MhcUser.getInstance().getServerSideThemes().containsKey(pageId)) {
                    if (cnt > 1) {
                        delayAndLoadUI(cnt - 1);
                    } else {
                        _loadUI();
                    }
                } else {
                    _loadUI();
                }
            }
        }, 1000);
    }

    private void _loadUserMessage() {
        String itemID = "";

        MhcUser u = MhcUser.getInstance();
        // Without messages there is nothing to show. mesgItem then stays unchanged, which is null
        // on the first load, so _loadUI stops early.
        if (u.getMessageList()==null || u.getMessageList().size()==0){
            return;
        }

        // A message can be found in two ways: by its id field, or by its index in the list. When
        // both arguments are present, the index wins because it is read second.
        if (getArguments().containsKey("user_item_id")) {
            itemID = getArguments().getString("user_item_id");
            mesgItem = (UserMessage) Utils.getObjectMatchingID(u.getMessageList(), "id", itemID);
        }
        if (getArguments().containsKey("detail_id")) {
            itemID = getArguments().getString("detail_id");
            // detail_id is a list index in text form, so "3" selects the fourth message.
            // MessageCenterMenuFragment sends the tapped row position this way.
            mesgItem = u.getMessageList().get(Integer.parseInt(itemID));
        }
    }

    private void _loadUI() {
        loadTheme(pageId);
        _loadUserMessage();
        // Stops without touching any views when no message matched or the layout was not inflated.
        if (mesgItem == null || rootView == null) {
            return;
        }
        ThemeManager.styleSubjectBlock(rootView.findViewById(R.id.subjectBlock));

        TextView view = (TextView)rootView.findViewById(R.id.messageDateView);
        ThemeManager.styleNotificationDate(view);
        view.setText(mesgItem.getDateSent());

        view = (TextView)rootView.findViewById(R.id.messageSubjectView);
        ThemeManager.styleNotificationSubject(view);
        view.setText(mesgItem.getSubject());

        ThemeManager.styleDivider(
                rootView.findViewById(R.id.messageDividerView),
                Theme.SUBJECT_BLOCK, Theme.DIVIDER_COLOR);
        WebView webView =  (WebView) rootView.findViewById(R.id.messageBodyView);
        // UIHelper renders the message body into the WebView.
        UIHelper.loadWebView(getActivity(), webView, mesgItem.getBody());

        // mesgItem is set only by _loadUserMessage above, so the message is marked read here,
        // also when the UI loads late through delayAndLoadUI.
        if (mesgItem != null && !mesgItem.isOpened()){
            userMessageID = mesgItem.getId();
            task = new MessageCenterDetailTask(context);
            task.execute((Void) null);
        }
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        //Remove the Content option, not used here
        final MenuItem item = menu.findItem(R.id.action_infoContent);
        item.setVisible(false);
    }


    private class MessageCenterDetailTask extends MHCAsyncTask {

        public MessageCenterDetailTask(Context context) {
            super(context);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                JSONArray jsonIDs = new JSONArray();
                jsonIDs.put(userMessageID);

                String serviceMethod = "setUserMessagesRead/";
                String urlString = Utils.getUrlForApi(serviceMethod);

                List<NameValuePair> nameValuePairs = new ArrayList<>();
                nameValuePairs.add(new NameValuePair("ids", jsonIDs.toString()));
                nameValuePairs.add(new NameValuePair("read", "true"));

                JSONObject jsonResponse = Utils.getAPIResult(urlString,nameValuePairs);

                // Any status other than "success" is passed to setError, and onPostExecute shows
                // it through showError. A missing field or a failed call throws into the catch
                // below instead.
                if (!jsonResponse.getString("status").equals("success")) {
                    setError(jsonResponse);
                    return false;
                }
                if (jsonResponse.has("extraData")) {
                    setUnReportedPoints(jsonResponse.getJSONObject("extraData"));
                }

                MhcUser u = MhcUser.getInstance();
                // Each successful call lowers the count by exactly one. This happens on the
                // background thread, before onPostExecute asks UIHelper to refresh the count.
                u.setUnreadMessageCount(u.getUnreadMessageCount()-1);

            } catch (Exception e) {
                Log.e(TAG, "Marking message as read failed", e);
                setAPIException();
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
            // The activity may have closed while the request ran, and in that case nothing is
            // displayed.
            if (getActivity() == null || getActivity().isFinishing())
                return;
            displayEarnedPoints();
            UIHelper.refreshUnreadMessageCount();
        }
    }
}
