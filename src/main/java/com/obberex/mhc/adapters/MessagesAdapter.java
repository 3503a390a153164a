/*
 * Lists message-center messages and has an edit mode. In edit mode each row acts as a checkbox
 * that adds or removes its id in a delete list the caller supplies and owns. A message with id "0"
 * is drawn as a "no items" block, using its excerpt as the text. Outside edit mode, opened
 * messages hide the icon column and unread ones show an unread marker. Rows are always inflated
 * new, so the check state is rebuilt from messagesToDelete on every bind.
 */
package com.obberex.mhc.adapters;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obberex.bscmobilehealth.R;
import com.obberex.mhc.data.Theme;
import com.obberex.mhc.data.UserMessage;
import com.obberex.mhc.helpers.ThemeManager;
import com.obberex.mhc.widgets.Icon;

import java.util.ArrayList;

public class MessagesAdapter extends ArrayAdapter<UserMessage> {
    private final Context context;
    private final ArrayList<UserMessage> messages;
    private boolean editMode = false;
    /**
     * Null when the two-argument constructor is used. Edit mode therefore needs the four-argument
     * form, because the edit branch calls contains and add on this list.
     */
    private ArrayList<String> messagesToDelete;

    public MessagesAdapter(Context context, ArrayList<UserMessage> messages) {
        super(context, R.layout.message_center_list_item_layout, messages);
        this.context = context;
        this.messages = messages;
        this.editMode = false;
        this.messagesToDelete = null;
    }

    public MessagesAdapter(Context context, ArrayList<UserMessage> messages, boolean editMode, ArrayList<String> msgdel) {
        super(context, R.layout.message_center_list_item_layout, messages);
        this.context = context;
        this.messages = messages;
        this.editMode = editMode;
        this.messagesToDelete = msgdel;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        UserMessage mesg = messages.get(position);
        // Checked before anything else, so "0" entries never reach the edit or chevron branches.
        // getId() must not be null.
        if (mesg.getId().equals("0")) {
            View mv = inflater.inflate(R.layout.no_items_mesg_layout, parent, false);
            ThemeManager.styleNoItemsBlock(mv, mesg.getExcerpt());
            return mv;
        }
        View rowView = null;

        // convertView is ignored, so no id, tag, listener or visibility carries over from another
        // message's row.
        rowView = inflater.inflate(R.layout.message_center_list_item_layout, parent, false);
        ThemeManager.applyListBlockPadding(rowView);
        TextView subject = (TextView) rowView.findViewById(R.id.subjectView);
        ThemeManager.makeHeading2(subject);
        TextView date = (TextView) rowView.findViewById(R.id.dateView);
        ThemeManager.makeBody(date);
        TextView body = (TextView) rowView.findViewById(R.id.bodyView);
        ThemeManager.makeBody(body);
        final Icon selectIcon = (Icon) rowView.findViewById(R.id.select_iconView);
        Icon unreadIcon = (Icon) rowView.findViewById(R.id.unread_iconView);
        ThemeManager.setIcon(unreadIcon,Theme.UNREAD_ICON);

        subject.setText(mesg.getSubject());
        date.setText(mesg.getDateSent());
        body.setText(mesg.getExcerpt());

        // Outside edit mode, an opened message hides the whole icon column. An unread one shows
        // the marker stretched to full height and centered. In edit mode the column stays visible
        // so it can hold the check icon.
        if (mesg.isOpened() && editMode == false)//opened, not edit mode
            rowView.findViewById(R.id.icons_layout).setVisibility(View.GONE);

        if (!mesg.isOpened()) {
            unreadIcon.setVisibility(View.VISIBLE);

            if (editMode == false) {
                unreadIcon.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
                unreadIcon.setGravity(Gravity.CENTER);
            }
        }
        if (editMode == true && !mesg.getId().equals("0")) {          //mark messages to delete
            rowView.findViewById(R.id.chevron_iconView).setVisibility(View.GONE);
            ThemeManager.setIcon(selectIcon,Theme.CHECKMARK_INCOMPLETE_ICON);
            selectIcon.setVisibility(View.VISIBLE);
            if (mesg.isOpened()) {
                // Opened messages have no unread marker, so the check icon gets the full column
                // height, centered. This is the same treatment the unread marker gets outside edit
                // mode.
                selectIcon.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
                selectIcon.setGravity(Gravity.CENTER);
            }

            // The row's view id doubles as its checked flag: R.drawable.check when marked,
            // R.drawable.checkbox_unchecked when not. Each fresh row starts checked only if its
            // id is already in messagesToDelete.
            rowView.setId(R.drawable.checkbox_unchecked);//mark item as unchecked
            if (messagesToDelete.contains(mesg.getId())) {
                rowView.setId(R.drawable.check);//already marked for deletion
                ThemeManager.setIcon(selectIcon,Theme.CHECKMARK_COMPLETE_ICON);
            }
            rowView.setTag(mesg.getId());//message id
            rowView.setClickable(true);
            rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final String id = v.getTag().toString();

                    // Example: an id already in messagesToDelete binds as checked. One tap shows
                    // the empty box and removes the id, and a second tap adds it back. The
                    // contains guard means removing an id that is not in the list changes nothing.
                    if (v.getId() == R.drawable.check) {
                        ThemeManager.setIcon(selectIcon,Theme.CHECKMARK_INCOMPLETE_ICON);
                        v.setId(R.drawable.checkbox_unchecked);
                        if (messagesToDelete.contains(id)) {
                            messagesToDelete.remove(id);
                        }
                    } else {
                        ThemeManager.setIcon(selectIcon,Theme.CHECKMARK_COMPLETE_ICON);
                        v.setId(R.drawable.check);
                        messagesToDelete.add(id);
                    }
                }
            });
        } else {
            // Rows outside edit mode get the chevron; in edit mode the chevron is hidden and
            // replaced by the select icon.
            Icon iv = (Icon) rowView.findViewById(R.id.chevron_iconView);
            ThemeManager.setIcon(iv,Theme.CHEVRON_ICON);
            if (mesg.getId().equals("0"))
                iv.setVisibility(View.GONE);
        }
        return rowView;
    }
}
