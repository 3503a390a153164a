/*
 * Shows one benefits ID card (medical, dental or vision) for the user and plan passed in the
 * fragment arguments. On first creation a background task posts the two ids to the card-details
 * API and builds a UserIDCard. On success the UI thread does one of two things: for a plain card
 * it fills the front and back text layouts from the card's JSON fields; for an auto-retrieved card
 * it downloads the front and back face images and shows those instead. The fragment retains its
 * instance, so the card and the downloaded drawables survive view recreation, and
 * onActivityCreated redisplays them without another request. The download menu action and the
 * permission callback both pass the card's download URL and filename to createAndSaveDocument.
 */
package com.obberex.mhc;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obberex.bscmobilehealth.R;
import com.obberex.mhc.data.MhcUser;
import com.obberex.mhc.data.UserIDCard;
import com.obberex.mhc.helpers.Constants;
import com.obberex.mhc.helpers.DownloadFileTask;
import com.obberex.mhc.helpers.FetchServerSideImage;
import com.obberex.mhc.helpers.NameValuePair;
import com.obberex.mhc.helpers.UIHelper;
import com.obberex.mhc.helpers.Utils;
import com.obberex.mhc.widgets.AspectRatioImageView;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A fragment representing a single BenefitsIDCard detail screen.
 */
public class BenefitsIDCardDetailFragment extends MhcFragment implements DownloadFileTask.AsyncResponse {

    /**
     * Compared against the request code in onRequestPermissionsResult; only results carrying this
     * code can set the denial flags there.
     */
    private static final int PDF_DOWNLOAD_PERMISSION_REQUEST_CODE = 114;
    private static final String TAG = "BenefitsIDCardDetFrag";
    private final String READ_STORAGE_PERMISSION = "android.permission.READ_EXTERNAL_STORAGE";
    private final String WRITE_STORAGE_PERMISSION = "android.permission.WRITE_EXTERNAL_STORAGE";
    /**
     * Chosen in onCreateView from the "param1" argument and stamped onto the fetched card; it
     * stays null when the argument matches none of the three types.
     */
    UserIDCard.CardType cardType;

    ArrayList<UserIDCard> cards = new ArrayList<UserIDCard>();
    /**
     * rootView is inflated again on every onCreateView. frontviewLayout and backviewLayout are
     * looked up only in generateAndDisplayCard, so the populate methods return early until that
     * has run.
     */
    View rootView, frontviewLayout, backviewLayout, cardImageLayout;
    /**
     * Assigned only in downloadAndDisplayCardImage; both the flip listener and processFinish write
     * to these views.
     */
    AspectRatioImageView frontFaceView, backFaceView;
    /**
     * Both must be non-null for downloadAndDisplayCardImage to reuse them instead of starting two
     * downloads. Because the instance is retained, they outlive the views they were set on.
     */
    Drawable frontFaceDrawable, backFaceDrawable;
    String userId, planId;
    /**
     * Set by BenefitsIDCardDetailsTask on its background thread; null until a fetch succeeds, and
     * most handlers return early while it is null.
     */
    UserIDCard card;
    /**
     * Pixel width that correctWidth shrinks upper-column text to fit. It is left at 0 outside
     * landscape, and 0 makes correctWidth return without changing anything.
     */
    int upperColWidth = 0;
    int notificationId = 1;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public BenefitsIDCardDetailFragment() {    }

    /**
     * Reads the arguments, works out the card type and its info URL, sizes the upper column for
     * landscape and wires the face-flip button. Fetching and display happen later, in
     * onActivityCreated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        setTitle(getResources().getString(R.string.id_card_details));
        rootView = inflater.inflate(R.layout.benefits_idcard_detail, container, false);
        // Retaining the instance keeps card and the face drawables across configuration changes,
        // which lets onActivityCreated skip the network request.
        setRetainInstance(true);

        if (UIHelper.isPhone(getActivity())) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
        // getArguments() is dereferenced directly, so a bundle must have been set; each key inside
        // it is optional.
        if (getArguments().containsKey("user_id")) {
            userId = getArguments().getString("user_id");
        }
        if (getArguments().containsKey("plan_id")) {
            planId = getArguments().getString("plan_id");
        }
        // The argument is compared with each CardType's toString(). An unmatched value leaves both
        // cardType and infoURL as they were.
        if (getArguments().containsKey("param1")) {
            String value = getArguments().getString("param1");
            if (value.equals(UserIDCard.CardType.MEDICAL.toString())) {
                cardType = UserIDCard.CardType.MEDICAL;
                String savePage = "getInfoContent/MedicalCard/";
                infoURL = Utils.getUrlForApi(savePage);
            } else if (value.equals(UserIDCard.CardType.DENTAL.toString())) {
                cardType = UserIDCard.CardType.DENTAL;
                String savePage = "getInfoContent/DentalCard/";
                infoURL = Utils.getUrlForApi(savePage);
            } else if (value.equals(UserIDCard.CardType.VISION.toString())) {
                cardType = UserIDCard.CardType.VISION;
                String savePage = "getInfoContent/VisionCard/";
                infoURL = Utils.getUrlForApi(savePage);
            }
        }

        // Density converts dp to px. For example, at density 2.0 the landscape width is 225 × 2 =
        // 450 px on phones and 250 × 2 = 500 px on tablets.
        final float scale = context.getResources().getDisplayMetrics().density;
        if (UIHelper.isInLandscapeMode(getActivity())) {
            upperColWidth = (int) (225*scale);
            if (UIHelper.isTablet(getActivity()))
                upperColWidth = (int) (250*scale);
        }

// Toggle between front and back faces by clicking anywhere in the card.
        ImageView flipView = (ImageView) rootView.findViewById(R.id.idcard_flipView);
        // Each face's visibility is inverted on its own, so the two swap only when exactly one of
        // them is visible before the click.
        if (flipView != null) {
            flipView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (frontFaceView.getVisibility() == View.VISIBLE) {
                        frontFaceView.setVisibility(View.GONE);
                    } else {
                        frontFaceView.setVisibility(View.VISIBLE);
                    }
                    if (backFaceView.getVisibility() == View.VISIBLE) {
                        backFaceView.setVisibility(View.GONE);
                    } else {
                        backFaceView.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
        return rootView;
    }

    /**
     * A retained instance that already holds a card redisplays it at once; otherwise a new details
     * task is started and displayCard runs from its onPostExecute.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (card != null) {
            displayCard();
        } else {
            task = new BenefitsIDCardDetailsTask(context, userId, planId);
            task.execute((Void) null);
        }
    }

    /**
     * Hides the action bar only when a phone is held in landscape; nothing here shows it again.
     */
    @Override
    public void onResume() {
        super.onResume();

        boolean isLandscapeForPhones = UIHelper.isInLandscapeMode(getActivity()) && UIHelper.isPhone(getActivity());
        if (isLandscapeForPhones) {
            // hide Action bar
            getActivity().getActionBar().hide();
        }
    }

    /**
     * Drops the entries keyed by the card's front and back face URLs from the user-wide
     * server-side image map. Each removal is guarded by both a null check and a containsKey check.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (card == null) return;

        HashMap<String, Bitmap> imagesMap = MhcUser.getInstance().getServerSideImages();

        // Remove the cached card images - they're no longer needed.
        if ((card.getIdCardFrontFaceURL() != null) && (imagesMap.containsKey(card.getIdCardFrontFaceURL()))) {
            MhcUser.getInstance().getServerSideImages().remove(card.getIdCardFrontFaceURL());
        }
        if ((card.getIdCardBackFaceURL() != null) && (imagesMap.containsKey(card.getIdCardBackFaceURL()))) {
            MhcUser.getInstance().getServerSideImages().remove(card.getIdCardBackFaceURL());
        }
    }

    /**
     * findItem returns null for an id that is not in the menu, so action_download must already
     * have been inflated into it.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Show the download option.
        menu.findItem(R.id.action_download).setVisible(true);
    }

    /**
     * The download action is consumed even before the card has loaded; in that case it simply does
     * nothing.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_download) {
           if (card == null) return true;
           createAndSaveDocument(card.getDownloadURL(), card.getDownloadFilename());
           return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Callback received when a permissions request has been completed.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {

        // readStoragePermissionDenied means a permission was refused with no rationale to show.
        // shouldRequestPermissions turns false when a permission was refused but a rationale is
        // still available.
        boolean readStoragePermissionDenied = false;
        boolean shouldRequestPermissions = true;

        for (int i = 0, len = permissions.length; i < len; i++) {
            String permission = permissions[i];
            int permission_result = grantResults[i];

            // A granted permission, or a refused one that still has a rationale, takes the first
            // branch; only the refused-with-rationale case clears shouldRequestPermissions. A
            // refusal with no rationale sets the denial flag. Both flags change only for this
            // fragment's request code.
            if (getActivity().shouldShowRequestPermissionRationale(permission)
                    || permission_result == PackageManager.PERMISSION_GRANTED) {
                if (permission_result != PackageManager.PERMISSION_GRANTED
                        && requestCode == PDF_DOWNLOAD_PERMISSION_REQUEST_CODE) {
                    shouldRequestPermissions = false;
                }
            } else if (requestCode == PDF_DOWNLOAD_PERMISSION_REQUEST_CODE) {
                readStoragePermissionDenied = true;
            }
        }

        // If both permissions were granted, the download is retried. If any was refused without a
        // rationale, a dialog explains the problem. If a refusal still has a rationale, nothing
        // happens. With any other request code both flags keep their defaults, so the download is
        // started.
        if (readStoragePermissionDenied) {
            UIHelper.showMessageDialog(getActivity(), getResources().getString(R.string.insufficient_perm),
                    getResources().getString(R.string.storage_perm_dna));
        } else if (shouldRequestPermissions){
            createAndSaveDocument(card.getDownloadURL(), card.getDownloadFilename());
        }
    }

    /**
     * Measures the current text with a Paint that copies the view's typeface and size, and reduces
     * the size one pixel at a time until the text fits. For example, text measuring 300 px against
     * a 250 px limit keeps shrinking until its bounds are 250 px wide or less.
     */
    private void correctWidth(TextView textView, int maxWidth) {
        if (maxWidth == 0) return;

        Paint textPaint = new Paint();
        Rect bounds = new Rect();
        textPaint.setTypeface(textView.getTypeface());
        float textSize = textView.getTextSize();
        textPaint.setTextSize(textSize);
        String text = textView.getText().toString();
        textPaint.getTextBounds(text, 0, text.length(), bounds);
        while (bounds.width() > maxWidth) {
            textSize--;
            textPaint.setTextSize(textSize);
            textPaint.getTextBounds(text, 0, text.length(), bounds);
        }
        // getTextSize returns pixels, so the reduced value is applied in COMPLEX_UNIT_PX; applying
        // it in the default sp unit would scale it a second time.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
    }

    /**
     * Fills the front-face layout from the card: logo, bottom logo, plan, member name and ID,
     * group number, and then up to five left and five right label/value rows plus four upper-right
     * lines.
     */
    private void populateFrontView(UserIDCard card) {
        if (frontviewLayout == null) return;

        ((ImageView) frontviewLayout.findViewById(R.id.idcard_cardLogoView)).setImageDrawable(card.getLogo());

        // Both branches divide the larger screen dimension by the smaller, so the logo is 30 dp
        // times the long/short ratio. For example, 1080 × 1920 px at density 3 gives 30 × 1.777 ×
        // 3 ≈ 160 px.
        if ((card.getCardBottomLogoURL() != null) && (!card.getCardBottomLogoURL().isEmpty())) {
            // width of logo is relative to the device dimension. Adjust accordingly.
            double height = UIHelper.getDeviceWidth(getActivity());
            double width = UIHelper.getDeviceHeight(getActivity());
            final float scale = context.getResources().getDisplayMetrics().density;
            int imageWidth;
            if (width > height) {
                imageWidth = (int) (30f * (width / height) * scale);
            } else {
                imageWidth = (int) (30f * (height / width) * scale);
            }

            AspectRatioImageView logoView = (AspectRatioImageView) frontviewLayout.findViewById(R.id.cardBottomLogo);
            // A copy saved in local storage under this URL is used directly. Otherwise
            // FetchServerSideImage receives the view and the width so it can set the image itself.
            Bitmap imgBitmap = Utils.loadImageFromStorage(context, card.getCardBottomLogoURL());
            if (imgBitmap != null) {
                logoView.setImageBitmap(imgBitmap);
                logoView.getLayoutParams().width = imageWidth;
                logoView.requestLayout();
            } else {
                task = new FetchServerSideImage(context, card.getCardBottomLogoURL(), logoView, imageWidth, 0, null);
                task.execute((Void) null);
            }
        }
        ((TextView) frontviewLayout.findViewById(R.id.idcard_planView)).setText(card.getPlanName());
        TextView memberNameView = (TextView) frontviewLayout.findViewById(R.id.idcard_memberNameView);
        memberNameView.setText(card.getInsuredName());
        // Shrinks the name to the landscape column width; this has no effect when upperColWidth is
        // 0.
        correctWidth(memberNameView, upperColWidth);

        // Has the Member ID been retrieved?
        TextView memberIDView = (TextView) frontviewLayout.findViewById(R.id.idcard_memberIDView);
        // An empty member ID is replaced by a link-account prompt only when the card allows
        // scraping. If it doesn't, the view keeps whatever the layout gives it.
        if (!card.getMemberID().isEmpty()) {
            memberIDView.setText(card.getMemberID());
        } else {
            // if Member ID cannot be retrieved from the policy carrier, then place a link to provide
            // a way for the user to do so, if the user wishes to do so by logging to the carrier's account
            if (card.isCanScrapeMemberID()) {
                memberIDView.setText(context.getResources().getString(R.string.link_account));
                memberIDView.setTextColor(context.getResources().getColor(R.color.linkColor));
                memberIDView.setOnClickListener(new View.OnClickListener() {
                   @Override
                   public void onClick(View v) {
                       UIHelper.navigateLink(getActivity(), "HSACarrier", mTwoPane);
                   }
                });
            }
        }

        // An empty group label hides the whole group row; the upper-right block further down can
        // make the row visible again.
        if (!card.getGroupNumberLabel().isEmpty()) {
            TextView userGrpLblView = (TextView) frontviewLayout.findViewById(R.id.idcard_userGrpLblView);
            TextView cardGrpNoView = (TextView) frontviewLayout.findViewById(R.id.idcard_userGrpView);

            userGrpLblView.setText(card.getGroupNumberLabel());
            cardGrpNoView.setText(card.getGroupNumber());
        } else {
            ((LinearLayout) frontviewLayout.findViewById(R.id.idcard_userGroupLayout)).setVisibility(View.GONE);
        }

        // One try covers every column. A JSON error at any point, such as a missing "label" key,
        // is logged and skips all the fields after it.
        try {
            TextView lcf1LabelView = null; TextView lcf2LabelView = null; TextView lcf3LabelView = null; TextView lcf4LabelView = null; TextView lcf5LabelView = null;
            TextView lcf1View = null; TextView lcf2View = null; TextView lcf3View = null; TextView lcf4View = null; TextView lcf5View = null;
            lcf1LabelView = (TextView) frontviewLayout.findViewById(R.id.idcard_lcf1LblView);
            lcf1View = (TextView) frontviewLayout.findViewById(R.id.idcard_lcf1View);
            lcf2LabelView = (TextView) frontviewLayout.findViewById(R.id.idcard_lcf2LblView);
            lcf2View = (TextView) frontviewLayout.findViewById(R.id.idcard_lcf2View);
            lcf3LabelView = (TextView) frontviewLayout.findViewById(R.id.idcard_lcf3LblView);
            lcf3View = (TextView) frontviewLayout.findViewById(R.id.idcard_lcf3View);
            lcf4LabelView = (TextView) frontviewLayout.findViewById(R.id.idcard_lcf4LblView);
            lcf4View = (TextView) frontviewLayout.findViewById(R.id.idcard_lcf4View);
            lcf5LabelView = (TextView) frontviewLayout.findViewById(R.id.idcard_lcf5LblView);
            lcf5View = (TextView) frontviewLayout.findViewById(R.id.idcard_lcf5View);

            // Fields beyond the fifth reuse the last label/value pair.
            TextView labelView = null;
            TextView valueView = null;
            JSONArray array = card.getLeftColumnFields();
            // Index 0 to 4 selects slots 1 to 5.
            for (int i=0; i < array.length(); i++) {
                JSONObject lcfJSONObject = array.getJSONObject(i);
                if (i == 0) {
                    labelView = lcf1LabelView;
                    valueView = lcf1View;
                } else if (i == 1) {
                    labelView = lcf2LabelView;
                    valueView = lcf2View;
                } else if (i == 2) {
                    labelView = lcf3LabelView;
                    valueView = lcf3View;
                } else if (i == 3) {
                    labelView = lcf4LabelView;
                    valueView = lcf4View;
                } else if (i == 4) {
                    labelView = lcf5LabelView;
                    valueView = lcf5View;
                }
                labelView.setText(lcfJSONObject.getString("label"));
                valueView.setText(lcfJSONObject.getString("text"));
            }
            TextView rcf1LabelView = null; TextView rcf2LabelView = null; TextView rcf3LabelView = null; TextView rcf4LabelView = null; TextView rcf5LabelView = null;
            TextView rcf1View = null; TextView rcf2View = null; TextView rcf3View = null; TextView rcf4View = null; TextView rcf5View = null;
            rcf1LabelView = (TextView) frontviewLayout.findViewById(R.id.idcard_rcf1LblView);
            rcf1View = (TextView) frontviewLayout.findViewById(R.id.idcard_rcf1View);
            rcf2LabelView = (TextView) frontviewLayout.findViewById(R.id.idcard_rcf2LblView);
            rcf2View = (TextView) frontviewLayout.findViewById(R.id.idcard_rcf2View);
            rcf3LabelView = (TextView) frontviewLayout.findViewById(R.id.idcard_rcf3LblView);
            rcf3View = (TextView) frontviewLayout.findViewById(R.id.idcard_rcf3View);
            rcf4LabelView = (TextView) frontviewLayout.findViewById(R.id.idcard_rcf4LblView);
            rcf4View = (TextView) frontviewLayout.findViewById(R.id.idcard_rcf4View);
            rcf5LabelView = (TextView) frontviewLayout.findViewById(R.id.idcard_rcf5LblView);
            rcf5View = (TextView) frontviewLayout.findViewById(R.id.idcard_rcf5View);

            array = card.getRightColumnFields();
            // labelView and valueView are reused from the left-column loop. Index 0 to 4 selects
            // right slots 1 to 5 before any text is written.
            for (int i=0; i < array.length(); i++) {
                JSONObject rcfJSONObject = array.getJSONObject(i);
                if (i == 0) {
                    labelView = rcf1LabelView;
                    valueView = rcf1View;
                } else if (i == 1) {
                    labelView = rcf2LabelView;
                    valueView = rcf2View;
                } else if (i == 2) {
                    labelView = rcf3LabelView;
                    valueView = rcf3View;
                } else if (i == 3) {
                    labelView = rcf4LabelView;
                    valueView = rcf4View;
                } else if (i == 4) {
                    labelView = rcf5LabelView;
                    valueView = rcf5View;
                }
                labelView.setText(rcfJSONObject.getString("label"));
                valueView.setText(rcfJSONObject.getString("text"));
            }
            // Exactly indices 0 to 3 are read. An array with fewer than four entries throws on the
            // first missing index, which the outer catch logs, so the lines after it stay unset.
            JSONArray urcfArray = card.getUpperRightColumnFields();
            if (urcfArray != null) {
                String urcf = urcfArray.getString(0);
                TextView urcf1View = (TextView) frontviewLayout.findViewById(R.id.idcard_upperRtCol1View);
                urcf1View.setText(urcf);
                correctWidth(urcf1View, upperColWidth);
                urcf = urcfArray.getString(1);
                TextView urcf2View = (TextView) frontviewLayout.findViewById(R.id.idcard_upperRtCol2View);
                urcf2View.setText(urcf);
                correctWidth(urcf2View, upperColWidth);
                urcf = urcfArray.getString(2);
                TextView urcf3View = (TextView) frontviewLayout.findViewById(R.id.idcard_upperRtCol3View);
                urcf3View.setText(urcf);
                correctWidth(urcf3View, upperColWidth);
                urcf = urcfArray.getString(3);
                TextView urcf4View = (TextView) frontviewLayout.findViewById(R.id.idcard_upperRtCol4View);
                urcf4View.setText(urcf);
                correctWidth(urcf4View, upperColWidth);
                // Runs after the group-label check, so a non-empty fourth entry re-shows the group
                // row even when the group label was empty.
                if (!urcf.isEmpty()) {
                    ((LinearLayout) frontviewLayout.findViewById(R.id.idcard_userGroupLayout)).setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception", e);
        }
    }

    /**
     * Fills the back-face layout: logo and plan name, then up to four address lines, up to four
     * phone label/number pairs and the descriptive text.
     */
    private void populateBackView(UserIDCard card) {
        if (backviewLayout == null) return;

        ((ImageView) backviewLayout.findViewById(R.id.idcardbk_cardLogoView)).setImageDrawable(card.getLogo());
        ((TextView) backviewLayout.findViewById(R.id.idcardbk_planView)).setText(card.getPlanName());

        try {
            JSONArray addressArray;

            TextView address1View = null; TextView address2View = null; TextView address3View = null; TextView address4View = null;
            address1View = (TextView) backviewLayout.findViewById(R.id.idcardbk_address1View);
            address2View = (TextView) backviewLayout.findViewById(R.id.idcardbk_address2View);
            address3View = (TextView) backviewLayout.findViewById(R.id.idcardbk_address3View);
            address4View = (TextView) backviewLayout.findViewById(R.id.idcardbk_address4View);

            // populate address lines (if any)
            addressArray = card.getAddress();
            // Entries past the fourth are ignored through the break.
            for (int i=0; i < addressArray.length(); i++) {
                String address = addressArray.getString(i);
                if (i == 0) {
                    address1View.setText(address);
                } else if (i == 1) {
                    address2View.setText(address);
                } else if (i == 2) {
                    address3View.setText(address);
                } else if (i == 3) {
                    address4View.setText(address);
                } else {
                    break;
                }
            }

            // Populate phone number fields (if any)
            TextView ph1LabelView = null; TextView ph2LabelView = null; TextView ph3LabelView = null; TextView ph4LabelView = null;
            TextView ph1View = null; TextView ph2View = null; TextView ph3View = null; TextView ph4View = null;
            ph1LabelView = (TextView) backviewLayout.findViewById(R.id.idcardbk_ph1LblView);
            ph1View = (TextView) backviewLayout.findViewById(R.id.idcardbk_ph1View);
            ph2LabelView = (TextView) backviewLayout.findViewById(R.id.idcardbk_ph2LblView);
            ph2View = (TextView) backviewLayout.findViewById(R.id.idcardbk_ph2View);
            ph3LabelView = (TextView) backviewLayout.findViewById(R.id.idcardbk_ph3LblView);
            ph3View = (TextView) backviewLayout.findViewById(R.id.idcardbk_ph3View);
            ph4LabelView = (TextView) backviewLayout.findViewById(R.id.idcardbk_ph4LblView);
            ph4View = (TextView) backviewLayout.findViewById(R.id.idcardbk_ph4View);
            // Numbers beyond the fourth reuse the last label/value pair.
            TextView labelView = null;
            TextView valueView = null;
            addressArray = card.getPhoneNumbers();
            // Index 0 to 3 selects phone slots 1 to 4; each entry needs "label" and "text" keys,
            // or the catch ends population.
            for (int i=0; i < addressArray.length(); i++) {
                JSONObject phoneLabelJSONObject = addressArray.getJSONObject(i);
                if (i == 0) {
                    labelView = ph1LabelView;
                    valueView = ph1View;
                } else if (i == 1) {
                    labelView = ph2LabelView;
                    valueView = ph2View;
                } else if (i == 2) {
                    labelView = ph3LabelView;
                    valueView = ph3View;
                } else if (i == 3) {
                    labelView = ph4LabelView;
                    valueView = ph4View;
                }
                labelView.setText(phoneLabelJSONObject.getString("label"));
                valueView.setText(phoneLabelJSONObject.getString("text"));
            }
            // populate descriptive text
            TextView descriptiveText = (TextView) backviewLayout.findViewById(R.id.idcardbk_descriptiveView);
            // Set last, so any earlier JSON error in this try leaves the descriptive text unset.
            descriptiveText.setText(card.getDescriptiveText());
        } catch (Exception e) {
            Log.e(TAG, "Exception", e);
        }
    }

    /**
     * display card image if avaliable, or if strearmed then load card details
     */
    private void displayCard() {
        // Cards built from streamed details get the front/back text layouts; cards the API
        // retrieved as images get the image layout.
        if (card == null) return;

        if (card.isAPIRetrieved() == false) {
            generateAndDisplayCard();
        } else {
            cardImageLayout = rootView.findViewById(R.id.IDCard_imageLayout);
            cardImageLayout.setVisibility(View.VISIBLE);
            downloadAndDisplayCardImage();
        }
    }

    /**
     * Display card's details (that are directly streamed), allowing member to flip between the front and back of card
     */
    private void generateAndDisplayCard() {
        // Shows the text-card layout in place of the image layout, then binds the front and back
        // layouts that the populate methods and swap buttons depend on.
        rootView.findViewById(R.id.IDCard_imageLayout).setVisibility(View.GONE);
        rootView.findViewById(R.id.IDCard_Layout).setVisibility(View.VISIBLE);

        frontviewLayout = rootView.findViewById(R.id.idcard_frontviewLayout);
        backviewLayout = rootView.findViewById(R.id.idcardbk_backviewLayout);

        // Each swap button is optional in the layout; when present, it hides one face and shows
        // the other.
        ImageView swapView = (ImageView) rootView.findViewById(R.id.idcard_swapView);
        if (swapView != null) {
            swapView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    frontviewLayout.setVisibility(View.GONE);
                    backviewLayout.setVisibility(View.VISIBLE);
                }
             });
        }
        ImageView backswapView = (ImageView) rootView.findViewById(R.id.idcardbk_swapView);
        if (backswapView != null) {
            backswapView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    backviewLayout.setVisibility(View.GONE);
                    frontviewLayout.setVisibility(View.VISIBLE);
                }
            });
        }

        // The front face is made visible here; the back face keeps the visibility the layout gives
        // it.
        frontviewLayout.setVisibility(View.VISIBLE);

        populateFrontView(card);
        populateBackView(card);
    }

    /**
     *  marks details view gone and download server-side images; image size dependent on orientation; on phones they're full screen
     *  and small on tablets.
     */
    private void downloadAndDisplayCardImage() {
        // Measures the window's visible frame and derives a target size for the face images. For
        // example, a phone frame 1080 wide and 1800 tall gives a height of convertDpToPixel(1752)
        // and a width of convertDpToPixel(1080).
        rootView.findViewById(R.id.IDCard_Layout).setVisibility(View.GONE);
        rootView.findViewById(R.id.IDCard_imageLayout).setVisibility(View.VISIBLE);

        Rect rectgle= new Rect();
        Window window= getActivity().getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(rectgle);

        // subtract the height of the action bar which is 48dp
        int height = (int) UIHelper.convertDpToPixel((rectgle.height()-48), context);
        int width = (int) UIHelper.convertDpToPixel(rectgle.width(), context);

        // On non-phones the size is instead based on 40% of the frame height and 60% of its width.
        // For example, a 1200 × 1900 frame uses 760 for height and 720 for width before
        // conversion.
        if (!UIHelper.isPhone(context)) {
            height = (int) UIHelper.convertDpToPixel((int) (rectgle.height() * 0.40), context);
            width = (int) UIHelper.convertDpToPixel((int) (rectgle.width() * 0.60), context);
        }
        // Only one dimension is kept: height in landscape, width in portrait. The other stays free
        // so the aspect-ratio views can derive it.
        if (UIHelper.isInLandscapeMode(getActivity()))
            width = 0;
        else
            height = 0;

        frontFaceView = (AspectRatioImageView) rootView.findViewById(R.id.cardFrontFace_View);
        backFaceView = (AspectRatioImageView) rootView.findViewById(R.id.cardBackFace_View);

        // Both faces are downloaded again if either drawable is missing. The requests use ids 1
        // and 2 and report back through processFinish with this fragment as the listener.
        if ((frontFaceDrawable == null) || (backFaceDrawable == null)) {
            new DownloadFileTask(context, card.getIdCardFrontFaceURL(), "front.png", 1, DownloadFileTask.Type.PNG, this, null).execute((Void) null);

            new DownloadFileTask(context, card.getIdCardBackFaceURL(), "back.png", 2, DownloadFileTask.Type.PNG, this, null).execute((Void) null);
        } else {
            frontFaceView.setImageDrawable(frontFaceDrawable);
            backFaceView.setImageDrawable(backFaceDrawable);
            // The sizing is applied only when both drawables are already held. The kept dimension
            // is converted with convertPixelsToDp before it is written to both views' layout
            // params.
            if (width > 0) {
                width = (int) UIHelper.convertPixelsToDp(width, getActivity());
                frontFaceView.getLayoutParams().width = width;
                backFaceView.getLayoutParams().width = width;
            } else {
                height = (int) UIHelper.convertPixelsToDp(height, getActivity());
                frontFaceView.getLayoutParams().height = height;
                backFaceView.getLayoutParams().height = height;
            }
            frontFaceView.requestLayout();
            backFaceView.requestLayout();
        }
    }

    @Override
    public void processFinish(boolean success, String remoteURL, String localFile) {
        // A failed download of either face shows the same error message and leaves both drawables
        // unchanged.
        if (success == false) {
            errorMessage = "Your card cannot be retrieved at this time. Please try again later";
            showError();
            return;
        }

        // The face is identified by comparing the remote URL with the card's two face URLs; a URL
        // matching neither face is ignored. The drawable is stored in its field so recreated views
        // can reuse it.
        Drawable dr = Drawable.createFromPath(localFile);
        if (card.getIdCardFrontFaceURL().equals(remoteURL)) {
            frontFaceDrawable = dr;
            frontFaceView.setImageDrawable(dr);
        } else if (card.getIdCardBackFaceURL().equals(remoteURL)) {
            backFaceDrawable = dr;
            backFaceView.setImageDrawable(dr);
        }
    }

    /**
     * Loads the card details off the UI thread and assigns the fragment's card field;
     * onPostExecute then displays the result.
     */
    private class BenefitsIDCardDetailsTask extends MHCAsyncTask {

        String userId, planId;

        public BenefitsIDCardDetailsTask(Context context, String userId, String planId) {
            super(context);
            this.userId = userId;
            this.planId = planId;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean result = true;

            try {
                List<NameValuePair> postParams = new ArrayList<NameValuePair>();
                postParams.add(new NameValuePair("userId", userId));
                postParams.add(new NameValuePair("planId", planId));

                // Posts userId and planId to the "getMemberCardDetails" API together with the page
                // theme key. The JSON reply must carry "status" and, on success, "data".
                JSONObject jsonObj = Utils.makePageAPIAndThemeCalls("getMemberCardDetails", postParams, Constants.BENEFITS_ID_CARDS_DETAIL);
                String status = jsonObj.getString("status");
                // Only the exact string "success" counts. Any other status is handed to setError,
                // and the task reports failure.
                if (status.equals("success")) {
                    if (jsonObj.has("extraData")) {
                        setUnReportedPoints(jsonObj.getJSONObject("extraData"));
                    }
                    JSONObject jsonData = jsonObj.getJSONObject("data");
                    String insuredName = jsonData.getString("insuredName");
                    boolean isAutoRetrieved = false;
                    // A missing flag means false, which selects the full field parse.
                    if (jsonData.has("isAutoRetrieved")) {
                        isAutoRetrieved = jsonData.getBoolean("isAutoRetrieved");
                    }

                    // Auto-retrieved cards keep only the name, type, download URL and the two face
                    // image URLs; the faces are shown as images, not as text fields.
                    if (isAutoRetrieved) {
                        card = new UserIDCard();
                        card.setInsuredName(insuredName);
                        card.setAPIRetrieved(isAutoRetrieved);
                        card.setType(cardType);
                        card.setDownloadURL(jsonData.getString("downloadURL"));
                        card.setIdCardFrontFaceURL(jsonData.getString("idCardFrontFaceURL"));
                        card.setIdCardBackFaceURL(jsonData.getString("idCardBackFaceURL"));
                    }
                    else {
                        card = _populateBenefitCard(insuredName, jsonData);
                        card.setType(cardType);
                    }
                } else {
                    result = false;
                    setError(jsonObj);
                }
            } catch (Exception e) {
                Log.e(TAG, "Exception", e);
                result = false;
            }
            return result;
        }
        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            if (!success) {
                showError();
            } else {
                if  ( (getActivity() == null) || (getActivity().isFinishing()))
                    return;

                loadTheme(Constants.BENEFITS_ID_CARDS_DETAIL);
                displayEarnedPoints();
                displayCard();
            }
        }
        /*
         * populate benefits card record from JSON
         */
        private UserIDCard _populateBenefitCard(String insuredName, JSONObject jsonData) throws JSONException {
            // This local card shadows the fragment's field; the caller assigns the returned value
            // to the field.
            UserIDCard card = new UserIDCard();

            card.setInsuredName(insuredName);
            card.setCarrierName(jsonData.getString("carrierName"));
            card.setPlanName(jsonData.getString("planName"));
            if (jsonData.has("logoURL")) {
                card.setLogoURL(jsonData.getString("logoURL"));
            }
            if (jsonData.has("smallLogoURL")) {
                card.setSmallLogoURL(jsonData.getString("smallLogoURL"));
            }
            // Each key read with an unguarded get is required, and a missing one throws
            // JSONException back to doInBackground. Keys checked with has() are optional.
            card.setMemberID(jsonData.getString("memberID"));
            card.setGroupNumberLabel(jsonData.getString("groupNumberLabel"));
            card.setGroupNumber(jsonData.getString("groupNumber"));
            card.setLeftColumnFields(jsonData.getJSONArray("leftColumnFields"));
            card.setRightColumnFields(jsonData.getJSONArray("rightColumnFields"));
            if (jsonData.has("upperRightColumnFields")) {
                card.setUpperRightColumnFields(jsonData.getJSONArray("upperRightColumnFields"));
            }
            card.setAddress(jsonData.getJSONArray("address"));
            card.setPhoneNumbers(jsonData.getJSONArray("phoneNumbers"));
            card.setDescriptiveText(jsonData.getString("descriptiveText"));
            card.setCanScrapeMemberID(jsonData.getBoolean("canScrapeMemberID"));
            if (jsonData.has("userId"))
                card.setUserId(jsonData.getString("userId"));
            if (jsonData.has("planId"))
                card.setPlanId(jsonData.getString("planId"));
            if (jsonData.has("isAutoRetrieved"))
                card.setAPIRetrieved(jsonData.getBoolean("isAutoRetrieved"));
            if (jsonData.has("cardBottomLogoURL"))
                card.setCardBottomLogoURL(jsonData.getString("cardBottomLogoURL"));
            if (jsonData.has("downloadURL"))
                card.setDownloadURL(jsonData.getString("downloadURL"));

            // Both logos are fetched synchronously over the network on the task's thread, and each
            // stream is closed in its finally block. Both fetches share one catch, so a small-logo
            // failure skips the large logo, and the card is still returned without it.
            try {
                if ((card.getSmallLogoURL() != null) && (!card.getSmallLogoURL().isEmpty())) {
                    URL url = new URL(card.getSmallLogoURL());
                    InputStream is = (InputStream) url.getContent();
                    try {
                        Drawable d = Drawable.createFromStream(is, null);
                        card.setSmallLogo(d);
                    } finally {
                        is.close();
                    }
                }
                if ((card.getLogoURL() != null) && (!card.getLogoURL().isEmpty())) {
                    URL url = new URL(card.getLogoURL());
                    InputStream is = (InputStream) url.getContent();
                    try {
                        Drawable d = Drawable.createFromStream(is, null);
                        card.setLogo(d);
                    } finally {
                        is.close();
                    }
                }
            } catch(Exception e){
                Log.e(TAG, "Exception", e);
            }

            return card;
        }
    }
}
