/*
 * Builds the navigation drawer from the MhcUser singleton's menu item list. Position 0 becomes a
 * header with the user's decrypted full name and a logo. The last position becomes a footer with a
 * divider. Every other position is a menu entry, styled as selected when it matches the user's
 * selected position. Section-name entries that are not clickable become disabled category headings
 * with a divider. Every row is inflated new, and a logo loaded from storage is cached on the user
 * object.
 */
package com.obberex.mhc.adapters;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obberex.bscmobilehealth.R;
import com.obberex.mhc.data.MhcUser;
import com.obberex.mhc.data.Theme;
import com.obberex.mhc.data.UserMenuItem;
import com.obberex.mhc.helpers.ThemeManager;
import com.obberex.mhc.helpers.UIHelper;
import com.obberex.mhc.helpers.Utils;

import java.util.ArrayList;

public class MenuAdapter extends ArrayAdapter<UserMenuItem> {
    private final Context context;
    Bitmap bmp;

    /**
     * getView reads entries from MhcUser's menu list, not from this list. The caller must pass a
     * list that matches it in size and order, or positions will not line up.
     */
    public MenuAdapter(Context context, ArrayList<UserMenuItem> items) {
        super(context, R.layout.menu_item_layout, items);
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View rowView = null;
        MhcUser user = MhcUser.getInstance();

        // Header and footer are chosen by position alone, so the items stored at index 0 and at
        // the last index are never drawn as menu entries.
        if (position == 0) {
            rowView = inflater.inflate(R.layout.menu_header_layout, parent, false);
            TextView tv = (TextView) rowView.findViewById(R.id.menuUserNameView);
            tv.setText(UIHelper.getDecryptedValue(getContext(), "fullname", ""));
            ThemeManager.styleFont(tv, Theme.NAVIGATION_MENU, Theme.NAVMENU_USERNAME);
            ThemeManager.applyLeftRightPadding(tv, Theme.NAVIGATION_MENU);

            ImageView iv = (ImageView) rowView.findViewById(R.id.logoImageView);
            // The logo is resolved in this order: first the drawable cached on the user. If there
            // is none, a bitmap is loaded from storage by the logo URL, skipped when the URL is
            // empty. If that fails, the bundled R.drawable.logo is used. Only a bitmap loaded from
            // storage is cached back on the user.
            if (user.getLogo() != null)
                iv.setImageDrawable(user.getLogo());
            else {
                Bitmap b = null;

                if (!user.getLogoURL().isEmpty())
                    b = Utils.loadImageFromStorage(context, user.getLogoURL());

                if (b != null) {
                    BitmapDrawable d = new BitmapDrawable(context.getResources(), b);
                    iv.setImageDrawable(d);
                    user.setLogo(d);
                } else
                    iv.setImageDrawable(getContext().getResources().getDrawable(R.drawable.logo));
            }

            // The image is shown for any URL except "dummy"; for "dummy" it keeps the visibility
            // set in the header layout.
            if (!user.getLogoURL().equals("dummy"))
                iv.setVisibility(View.VISIBLE);
            // Disabled and given no listener, so a tap on the header does nothing; the footer
            // below is handled the same way.
            rowView.setEnabled(false);
            rowView.setOnClickListener(null);
            return rowView;
        } else if (position == user.getMenuItemList().size() - 1) {
            rowView = inflater.inflate(R.layout.menu_footer_layout, parent, false);
            ThemeManager.styleDivider(rowView.findViewById(R.id.nav_divider), Theme.NAVIGATION_MENU, Theme.DIVIDER_COLOR);
            rowView.setEnabled(false);
            rowView.setOnClickListener(null);
            return rowView;
        }
        LinearLayout mll = (LinearLayout) inflater.inflate(R.layout.menu_item_layout, parent, false);
        // The row's view id becomes its list position.
        mll.setId(position);

        ThemeManager.styleNavMenuItem(mll);

        TextView textView = (TextView) mll.findViewById(R.id.menuNameView);
        if (MhcUser.getInstance().getSelectedMenuPosition() == position)
            ThemeManager.styleFont(textView, Theme.NAVIGATION_MENU, Theme.NAVMENU_SELECTED);
        else
            ThemeManager.styleFont(textView, Theme.NAVIGATION_MENU, Theme.NAVMENU_DESELECTED);

        // A color of 0 for either state is treated as unset. In that case the ColorStateList below
        // is skipped and the text keeps the color styleFont gave it.
        int selected = ThemeManager.getElementAttribute(Theme.NAVIGATION_MENU, Theme.NAVMENU_SELECTED, Theme.FONT_COLOR);
        int deselected = ThemeManager.getElementAttribute(Theme.NAVIGATION_MENU, Theme.NAVMENU_DESELECTED, Theme.FONT_COLOR);

        //color states
        ColorStateList csl = new ColorStateList(new int[][]{
                new int[]{android.R.attr.state_selected},
                new int[]{android.R.attr.state_activated},
                new int[]{android.R.attr.state_pressed},
                new int[]{},
        }, new int[]{
                selected,
                selected,
                selected,
                deselected,
        });

        // ColorStateList uses the first state set that matches. Selected, activated and pressed
        // all map to the selected color, and the empty set at the end is the deselected fallback.
        if (selected != 0 && deselected != 0)
            textView.setTextColor(csl);

        UserMenuItem umi = user.getMenuItemList().get(position);
        textView.setText(umi.getName());
        if (!umi.isClickableSectionName() && umi.getIsSectionName()) {
            LinearLayout mli = (LinearLayout) mll.findViewById(R.id.menu_linearlayoutView);
            TextView catTextView = (TextView) mll.findViewById(R.id.blueMenuNameView);
            catTextView.setText(umi.getName());
            catTextView.setVisibility(View.VISIBLE);
            ThemeManager.styleFont(catTextView, Theme.NAVIGATION_MENU, Theme.NAVMENU_CATEGORY);
            textView.setVisibility(View.GONE);
            View divider = mll.findViewById(R.id.nav_divider);
            ThemeManager.styleDivider(mll.findViewById(R.id.nav_divider), Theme.NAVIGATION_MENU, Theme.DIVIDER_COLOR);
            divider.setVisibility(View.VISIBLE);
            // For a section with an empty name, the row's height is cut to this padding and the
            // category text is hidden. What is left is a thin strip holding the divider.
            int p = UIHelper.getPadding(context, 5);
            if (umi.getName().isEmpty()) {
                p = UIHelper.getPadding(context, 5);
                mli.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, p));
                catTextView.setVisibility(View.GONE);
            }
            // Category headings are disabled and have no listener, so tapping them does nothing.
            mll.setEnabled(false);
            mll.setOnClickListener(null);
        }
        return mll;
    }

}
