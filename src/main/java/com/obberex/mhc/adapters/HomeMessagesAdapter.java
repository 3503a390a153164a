/*
 * Lists user messages for a home screen. Each row shows the subject, the excerpt and the sent
 * date, plus a chevron. An unread marker appears for messages not yet opened. A second constructor
 * lets the caller hide the chevron and the date for a compact look. That choice is fixed for the
 * life of each adapter.
 */
package com.obberex.mhc.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.obberex.bscmobilehealth.R;
import com.obberex.mhc.data.Theme;
import com.obberex.mhc.data.UserMessage;
import com.obberex.mhc.helpers.ThemeManager;
import com.obberex.mhc.widgets.Icon;

import java.util.ArrayList;

public class HomeMessagesAdapter extends ArrayAdapter<UserMessage> {
    private final Context context;
    private final ArrayList<UserMessage> messages;
    /**
     * Defaults to true, so the two-argument constructor shows the chevron and date. Only the
     * three-argument form can turn them off.
     */
    private boolean displayNextIcon = true;

    public HomeMessagesAdapter(Context context, ArrayList<UserMessage> messages) {
        super(context, R.layout.message_center_list_item_layout, messages);
        this.context = context;
        this.messages = messages;
    }

    public HomeMessagesAdapter(Context context, ArrayList<UserMessage> messages, boolean displayNextIcon) {
        super(context, R.layout.message_center_list_item_layout, messages);
        this.context = context;
        this.messages = messages;
        this.displayNextIcon = displayNextIcon;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = null;
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if(convertView == null)
            rowView = inflater.inflate(R.layout.home_message_item_layout, parent, false);
        else
            rowView = convertView;

        TextView subject = (TextView) rowView.findViewById(R.id.subjectView);
        TextView body = (TextView) rowView.findViewById(R.id.bodyView);
        TextView date = (TextView) rowView.findViewById(R.id.dateView);
        Icon unreadIcon = (Icon)rowView.findViewById(R.id.unread_iconView);
        ThemeManager.setIcon(unreadIcon,Theme.UNREAD_ICON);
        Icon iv = (Icon)rowView.findViewById(R.id.chevron_iconView);
        ThemeManager.setIcon(iv,Theme.CHEVRON_ICON);
        // The flag never changes for one adapter, so every row it binds, reused or new, gets the
        // same hide-or-show treatment.
        if (!this.displayNextIcon) {
            iv.setVisibility(View.GONE);
            date.setVisibility(View.GONE);
        }

        // Read after the views are found and the chevron is set up, because only the text and the
        // unread marker depend on the message.
        UserMessage mesg = messages.get(position);
        subject.setText(mesg.getSubject());
        ThemeManager.makeHeading3(subject);
        body.setText(mesg.getExcerpt());
        ThemeManager.makeBody(body);
        date.setText(mesg.getDateSent());
        ThemeManager.makeBody(date);
        // Visibility is set in both branches. A reused row that showed an unread message loses the
        // marker when it is bound to an opened one.
        if (!mesg.isOpened())
            unreadIcon.setVisibility(View.VISIBLE);
        else
            unreadIcon.setVisibility(View.GONE);

        ThemeManager.applyListBlockPadding(rowView);
        return rowView;
    }
}
