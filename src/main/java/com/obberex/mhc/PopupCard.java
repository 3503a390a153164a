/*
 * Shows a card in a popup window with a value, units, a description, an optional phone number and
 * a navigate button. Callers fill the fields through the setters and then call show, which applies
 * them to the views at that moment. Tapping the phone opens the dialer, and the navigate button
 * opens the stored link under the app's scheme and closes the card.
 */
package com.obberex.mhc;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.obberex.bscmobilehealth.R;

public class PopupCard extends PopupWindow {

    /**
     * These fields start as empty strings because show hides a view when its string is empty.
     */
    String value = "";
    String units = "";
    String description = "";
    String phone = "";
    String phoneUrl = "";
    String navigationLink = "";
    String imageLargeURL = "";
    String imageSmallURL = "";

    boolean mTwoPane = false;

    Drawable drawable;

    FragmentActivity ctx;
    View popupView;

    TextView valueView;
    TextView unitsView;
    TextView descView;
    TextView phoneView;
    Button btnDismiss;

    public PopupCard(FragmentActivity context, boolean twoPane) {
        super(context);

        mTwoPane = twoPane;

        ctx = context;

        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated with no parent, so the root's layout_ attributes from the XML are not applied;
        // the popup window supplies the sizing.
        popupView = inflater.inflate(R.layout.popup_card_layout, null);

        setContentView(popupView);

        valueView = (TextView) popupView.findViewById(R.id.popupcard_valueView);
        unitsView = (TextView) popupView.findViewById(R.id.popupcard_unitsView);
        descView = (TextView) popupView.findViewById(R.id.popupcard_descView);
        phoneView = (TextView) popupView.findViewById(R.id.popupcard_phoneView);
        phoneView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialPhone();
			}
		});

        Button navigationBtn = (Button) popupView.findViewById(R.id.popupcard_navigateButton);
        navigationBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				navigate();
			}
		});

        
        // With both flags set, a touch outside the card dismisses it and the popup receives key
        // events such as back.
        setOutsideTouchable(true);
        setFocusable(true);


    }

    /**
     * Values are read at call time, so set them first. Views are only ever set to GONE here and
     * never back to VISIBLE, so on a reused card a view hidden once stays hidden.
     */
    public void show(View parent, int x, int y) {
        if (value.isEmpty()) {
            valueView.setVisibility(View.GONE);
        } else {
            valueView.setText(value);
        }

        if (units.isEmpty()) {
            unitsView.setVisibility(View.GONE);
        } else {
            unitsView.setText(units);
        }

        if (phone.isEmpty()) {
            phoneView.setVisibility(View.GONE);
        } else {
        	SpannableString spanString = new SpannableString(phone);
        	// The underline runs across the whole number, marking it as tappable.
        	spanString.setSpan(new UnderlineSpan(), 0, spanString.length(), 0);
            phoneView.setText(spanString);
        }

        descView.setText(description);
        ViewGroup.LayoutParams params = descView.getLayoutParams();
        // Forces the description to wrap its text whatever height the layout declares.
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        descView.setLayoutParams(params);

        RelativeLayout bg = (RelativeLayout) popupView.findViewById(R.id.popupcard_bgImageLayout);
        // Without a drawable, the background from the layout is kept.
        if (drawable != null) {
            bg.setBackgroundDrawable(drawable);
        }

        // With Gravity.CENTER, x and y are offsets from the centre of the parent's window.
        showAtLocation(parent, Gravity.CENTER, x, y);
    }

    private void navigate() {
        // The stored link is appended to the app's own scheme and opened as a view intent. The
        // card then closes.
        Uri uri = Uri.parse("com.obberex://" + navigationLink);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        ctx.startActivity(intent);
        dismiss();
    }

    private void dialPhone() {

        // Built from the shown text with dashes removed, e.g. "555-0100" becomes "tel:5550100".
        String phoneUri = "tel:" + phoneView.getText().toString().replaceAll("-", "");
        String url = phoneUri;
        // A non-empty phoneUrl replaces the URI built from the text.
        if (!phoneUrl.isEmpty()) {
            url = phoneUrl;
        }
        // ACTION_DIAL opens the dialer prefilled with the number but does not place the call.
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse(url));
      
        ctx.startActivity(intent);

    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getUnits() {
        return units;
    }

    public void setUnits(String units) {
        this.units = units;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getPhoneUrl() {
        return phoneUrl;
    }

    public void setPhoneUrl(String phoneUrl) {
        this.phoneUrl = phoneUrl;
    }

    public String getNavigationLink() {
        return navigationLink;
    }

    public void setNavigationLink(String navigationLink) {
        this.navigationLink = navigationLink;
    }

    public Drawable getDrawable() {
        return drawable;
    }

    public void setDrawable(Drawable drawable) {
        this.drawable = drawable;
    }
}
