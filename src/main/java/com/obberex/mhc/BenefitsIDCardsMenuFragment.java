/*
 * Lists the member's insurance ID cards under a header per insured person, and lets the user open
 * a card's details or download its document. A background task fetches the member list and the
 * theme page. It turns each member's medical, dental and vision entries into card objects,
 * fetching their logos on that thread. It keeps them grouped in allCards and also stores a flat
 * list on the MhcUser singleton. onPostExecute then builds one row per card from allCards. On API
 * 23 and later, requestPermissionAndDownload saves the download URL and filename in fields, and
 * onRequestPermissionsResult uses them once the storage permissions are answered.
 */
package com.obberex.mhc;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obberex.bscmobilehealth.R;
import com.obberex.mhc.data.MhcUser;
import com.obberex.mhc.data.Theme;
import com.obberex.mhc.data.UserIDCard;
import com.obberex.mhc.helpers.Constants;
import com.obberex.mhc.helpers.ThemeManager;
import com.obberex.mhc.helpers.UIHelper;
import com.obberex.mhc.helpers.Utils;
import com.obberex.mhc.widgets.Icon;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/* The class renders the list of ID cards, grouped by insured member,
 * and opens the card details when an item is selected
 */
public class BenefitsIDCardsMenuFragment extends MhcFragment {
	private static final String TAG = "BenefitsIDCardsMenuFrag";
	/**
	 * The denial checks in onRequestPermissionsResult only apply to this code. With any other code
	 * both flags keep their defaults.
	 */
	private static final int PDF_DOWNLOAD_PERMISSION_REQUEST_CODE = 113;
	private final String READ_STORAGE_PERMISSION = android.Manifest.permission.READ_EXTERNAL_STORAGE;
	private final String WRITE_STORAGE_PERMISSION = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

	View rootView;
	/**
	 * Holds one inner list per member that has at least one card, in the order medical, dental,
	 * vision. It is written on the background thread and read in onPostExecute.
	 */
	ArrayList<ArrayList<UserIDCard>> allCards;

	/**
	 * These three fields are set by requestPermissionAndDownload so the permission callback can
	 * resume the download.
	 */
	String downloadFilename = "";
	String downloadURL = "";
	int notificationId = -1;

	public BenefitsIDCardsMenuFragment() {
	}

	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		setTitle(getResources().getString(R.string.id_cards));

		rootView = inflater.inflate(R.layout.benefits_items_layout, container, false);

		// Keeps this instance, and with it allCards, across configuration changes.
		setRetainInstance(true);
		
		return rootView;	
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		task = new BenefitsIDCardsTask(context);
		task.execute((Void) null);
	}

	public void onResume(){
		super.onResume();

		// Phones are locked to portrait on every resume.
		if(UIHelper.isPhone(getActivity()))
	        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	/**
	 * Fetches the member's ID cards from the server in the background
	 * and renders them when done.
	 */
	private class BenefitsIDCardsTask extends MHCAsyncTask {

		public BenefitsIDCardsTask(Context context) {
			super(context);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try{

				// Only one page id is used, and it is passed as pageIds[0].
				pageIds = new String[]{Constants.BENEFITS_ID_CARDS};

				JSONObject results = Utils.makePageAPIAndThemeCalls("getMemberList", null,
						pageIds[0]);

				if (!results.getString("status").equals("success")){
					// we got an error
                    setError(results);
					return false;
				}

				if(results.has("extraData")) {
					setUnReportedPoints(results.getJSONObject("extraData"));
				}

				JSONObject data = results.getJSONObject("data");

				// infoURL is required: if it is absent the lookup throws and the whole task fails.
				infoURL = data.getString("infoURL");

				// Rebuilt on every run so that a repeated fetch never duplicates cards.
				allCards = new ArrayList<ArrayList<UserIDCard>>();
				// If userCards is absent, allCards stays empty and the screen shows the
				// no-ID-cards message.
				if(data.has("userCards")) {

					JSONArray userCards = data.getJSONArray("userCards");

					for (int ctr = 0; ctr < userCards.length(); ctr++) {
						JSONObject userCard = userCards.getJSONObject(ctr);

						String insuredName = userCard.getString("insuredName");

						ArrayList<UserIDCard> userAllCards = new ArrayList<UserIDCard>();

						if (userCard.has("medicalCard")) {
							UserIDCard card = _populateBenefitCard(insuredName, userCard.getJSONObject("medicalCard"));
							card.setType(UserIDCard.CardType.MEDICAL);
							userAllCards.add(card);
						}

						if (userCard.has("dentalCard")) {
							UserIDCard card = _populateBenefitCard(insuredName, userCard.getJSONObject("dentalCard"));
							card.setType(UserIDCard.CardType.DENTAL);
							userAllCards.add(card);
						}

						if (userCard.has("visionCard")) {
							UserIDCard card = _populateBenefitCard(insuredName, userCard.getJSONObject("visionCard"));
							card.setType(UserIDCard.CardType.VISION);
							userAllCards.add(card);
						}

						// Members with none of the three card types are dropped, so no header
						// appears without rows.
						if (!userAllCards.isEmpty()) {
							allCards.add(userAllCards);
						}
					}
				}

				// The flat list keeps member order, then card type. For example, member A with
				// medical and dental plus member B with vision gives [A medical, A dental, B
				// vision].
				MhcUser user = MhcUser.getInstance();
				ArrayList<UserIDCard> cards = new ArrayList<UserIDCard>();

				for(ArrayList<UserIDCard> userCards : allCards){
					cards.addAll(userCards);
				}

				user.setCards(cards);

			}
			catch(Exception ex){
				Log.e(TAG, "Exception", ex);
				return false;
			}

			return true;
		}

		/**
		 * Missing required keys throw JSONException, which fails the whole task. Optional keys are
		 * set only when present.
		 */
		private UserIDCard _populateBenefitCard(String insuredName, JSONObject cardObject) throws JSONException{
			UserIDCard card = new UserIDCard();

			card.setInsuredName(insuredName);

			card.setCarrierName(cardObject.getString("carrierName"));
			card.setPlanName(cardObject.getString("planName"));

			if (cardObject.has("logoURL"))
				card.setLogoURL(cardObject.getString("logoURL"));

			if (cardObject.has("smallLogoURL"))
				card.setSmallLogoURL(cardObject.getString("smallLogoURL"));

			card.setMemberID(cardObject.getString("memberID"));
			card.setGroupNumberLabel(cardObject.getString("groupNumberLabel"));
			card.setGroupNumber(cardObject.getString("groupNumber"));

			card.setLeftColumnFields(cardObject.getJSONArray("leftColumnFields"));
			card.setRightColumnFields(cardObject.getJSONArray("rightColumnFields"));

			if (cardObject.has("upperRightColumnFields"))
				card.setUpperRightColumnFields(cardObject.getJSONArray("upperRightColumnFields"));

			card.setAddress(cardObject.getJSONArray("address"));
			card.setPhoneNumbers(cardObject.getJSONArray("phoneNumbers"));
			card.setDescriptiveText(cardObject.getString("descriptiveText"));
			card.setCanScrapeMemberID(cardObject.getBoolean("canScrapeMemberID"));

			if (cardObject.has("userId"))
				card.setUserId(cardObject.getString("userId"));

			if (cardObject.has("planId"))
				card.setPlanId(cardObject.getString("planId"));

			if (cardObject.has("cardBottomLogoURL"))
				card.setCardBottomLogoURL(cardObject.getString("cardBottomLogoURL"));

			if (cardObject.has("downloadURL"))
				card.setDownloadURL(cardObject.getString("downloadURL"));

			// Both logos are fetched synchronously on the task thread. A failure is logged and the
			// card is still returned without the logo, and a failure on the small logo also skips
			// the large one.
			try {
				if (card.getSmallLogoURL() != null && !card.getSmallLogoURL().isEmpty()) {
					InputStream is = (InputStream) new URL(card.getSmallLogoURL()).getContent();
					Drawable logoImage = Drawable.createFromStream(is, null);
					is.close();
					card.setSmallLogo(logoImage);
				}

				if (card.getLogoURL() != null && !card.getLogoURL().isEmpty()) {
					InputStream is = (InputStream) new URL(card.getLogoURL()).getContent();
					Drawable logoImage = Drawable.createFromStream(is, null);
					is.close();
					card.setLogo(logoImage);
				}
			}catch(Exception ex){
				Log.e(TAG, "Exception", ex);
			}

			return card;
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			super.onPostExecute(success);

			if (!success) {
				showError();
				return;
			}

			if (getActivity() == null || getActivity().isFinishing())
				return;

			loadTheme(Constants.BENEFITS_ID_CARDS);

			displayEarnedPoints();

			LinearLayout layout = (LinearLayout) rootView.findViewById(R.id.benefititems_linearLayoutView);
			layout.removeAllViews();

			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			// An empty list shows a single no-items block instead of headers.
			if(!allCards.isEmpty()) {

				for (int ctr = 0; ctr < allCards.size(); ctr++) {

					ArrayList<UserIDCard> userCards = allCards.get(ctr);

					if (!userCards.isEmpty()) {
						// Every card in an inner list shares one insured name, so the first card
						// supplies the header.
						String insuredName = userCards.get(0).getInsuredName();

						TextView insuredNameView = new TextView(context);
						ThemeManager.styleSectionTitleHd1(insuredNameView);

						insuredNameView.setText(insuredName);
						layout.addView(insuredNameView);

						for (UserIDCard userCard : userCards) {

							View itemView = inflater.inflate(R.layout.benefits_idcard_list_item, layout, false);

							Icon chevron = (Icon)itemView.findViewById(R.id.chevron_iconView);
							ThemeManager.setIcon(chevron, Theme.CHEVRON_ICON);
							
							ImageView cardLogo = (ImageView) itemView.findViewById(R.id.idcarditem_cardLogoView);
							Drawable logo = userCard.getSmallLogo();

							cardLogo.setImageDrawable(logo);

							TextView cardName = (TextView) itemView.findViewById(R.id.idcarditem_nameView);
							ThemeManager.makeBodyEmphasis(cardName);

							String typeStr = userCard.getType().toString();
							// Example: type MEDICAL with carrier X displays as "Medical - X".
							cardName.setText(typeStr.substring(0, 1) + typeStr.substring(1).toLowerCase() + " - " + userCard.getCarrierName());

							TextView lblmemberID = (TextView) itemView.findViewById(R.id.idcarditem_memberIDLblView);
							ThemeManager.makeBodyBold(lblmemberID);

							TextView memberID = (TextView) itemView.findViewById(R.id.idcarditem_memberIDView);
							ThemeManager.makeBody(memberID);

							// Member ID precedence: show the value if present, otherwise a
							// link-account link if the ID can be scraped, otherwise hide both the
							// label and the value.
							if(!userCard.getMemberID().isEmpty())
								memberID.setText(userCard.getMemberID());
							else if(userCard.isCanScrapeMemberID()){
								memberID.setText(context.getResources().getString(R.string.link_account));
								memberID.setTextColor(context.getResources().getColor(R.color.linkColor));
								memberID.setOnClickListener(new OnClickListener() {
									@Override
									public void onClick(View v) {
										UIHelper.navigateLink(getActivity(), "HSACarrier", mTwoPane);
									}
								});
							}else {
								memberID.setVisibility(View.GONE);
								lblmemberID.setVisibility(View.GONE);
							}

							TextView lblgroup = (TextView) itemView.findViewById(R.id.idcarditem_groupLblView);
							ThemeManager.makeBodyBold(lblgroup);

							TextView group = (TextView) itemView.findViewById(R.id.idcarditem_groupView);
							ThemeManager.makeBody(group);

							// When there is no group label, row 2 shows the second left-column
							// field in the group's place.
							boolean hideGroup = false;

							if (!userCard.getGroupNumberLabel().isEmpty()) {
								lblgroup.setText(userCard.getGroupNumberLabel());
								group.setText(userCard.getGroupNumber());
							} else {
								lblgroup.setVisibility(View.GONE);
								group.setVisibility(View.GONE);
								hideGroup = true;
							}

							LinearLayout row1Layout = (LinearLayout) itemView.findViewById(R.id.idcarditem_row1Layout);
							LinearLayout row2Layout = (LinearLayout) itemView.findViewById(R.id.idcarditem_row2Layout);

							TextView row1Lbl = (TextView) itemView.findViewById(R.id.idcarditem_row1LblView);
							ThemeManager.makeBodyBold(row1Lbl);

							TextView row1Value = (TextView) itemView.findViewById(R.id.idcarditem_row1ValueView);
							ThemeManager.makeBody(row1Value);

							TextView row2Lbl = (TextView) itemView.findViewById(R.id.idcarditem_row2LblView);
							ThemeManager.makeBodyBold(row2Lbl);

							TextView row2Value = (TextView) itemView.findViewById(R.id.idcarditem_row2ValueView);
							ThemeManager.makeBody(row2Value);

							// Example: left fields [A, B, C] with a group label give row 1 = A and
							// row 2 hidden. Without a group label they give row 1 = A and row 2 =
							// B. Any JSON error hides both rows.
							if (userCard.getLeftColumnFields() != null) {

								try {

									JSONArray colFields = userCard.getLeftColumnFields();
									for (int ctr1 = 0; ctr1 < colFields.length(); ctr1++) {

										JSONObject colTexts = colFields.getJSONObject(ctr1);

										if (ctr1 == 0) {
											row1Lbl.setText(colTexts.getString("label"));
											row1Value.setText(colTexts.getString("text"));
										} else if (ctr1 == 1 && hideGroup) {
											row2Lbl.setText(colTexts.getString("label"));
											row2Value.setText(colTexts.getString("text"));
										}
									}

									if(!hideGroup){
										row2Lbl.setVisibility(View.GONE);
										row2Value.setVisibility(View.GONE);
									}

								} catch (JSONException ex) {
									row1Layout.setVisibility(View.GONE);
									row2Layout.setVisibility(View.GONE);
								}
							} else {
								row1Layout.setVisibility(View.GONE);
								row2Layout.setVisibility(View.GONE);
							}

							View item = itemView.findViewById(R.id.idcard_item);
							UIHelper.addTouchFeedback(item);

							// Packs the user id, plan id and type so the click handler can split
							// them back at indexes 0, 1 and 2. A null id becomes the text "null".
							item.setTag(userCard.getUserId() + ":" + userCard.getPlanId() + ":" + userCard.getType());

							item.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {

									String tag = v.getTag().toString();

									Bundle arguments = new Bundle();
									arguments.putString("detail_type", "BenefitIDCardDetails");
									arguments.putString("user_id", tag.split(":")[0]);
									arguments.putString("plan_id", tag.split(":")[1]);
									arguments.putString("param1", tag.split(":")[2]);

									UIHelper.startNewActivity(getActivity(), arguments, mTwoPane);
								}
							});

							// Final locals, so each row's link keeps its own card's values. This
							// link calls createAndSaveDocument directly rather than going through
							// requestPermissionAndDownload.
							final String downloadFilename = userCard.getDownloadFilename();
							final String downloadURL = userCard.getDownloadURL();

							TextView downlodLinkView = (TextView) itemView.findViewById(R.id.download_linkView);
							ThemeManager.makeLink(downlodLinkView);
							downlodLinkView.setTag(downloadFilename);
							downlodLinkView.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									createAndSaveDocument(downloadURL, downloadFilename);
								}
							});

							layout.addView(itemView);

							ThemeManager.addListDivider(context, layout);
						}
					}
				}

			}else{
				// Inflated without a parent, then added to the layout by hand.
				View idCardLayout = inflater.inflate(R.layout.no_items_mesg_layout, null, false);

				ThemeManager.styleNoItemsBlock(idCardLayout, context.getResources().getString(R.string.no_idcards));
				layout.addView(idCardLayout);
			}

			// Styles the whole list once, after every row is in place.
			ThemeManager.styleListBlock(rootView.findViewById(R.id.benefititems_linearLayoutView));
		}
	}

	/**
	 * On API 23 and later this asks for both storage permissions and only saves the arguments; the
	 * download happens in onRequestPermissionsResult. Older versions start the download at once.
	 */
	protected void requestPermissionAndDownload(String downloadURL, String downloadFilename, int notificationId){

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

			getActivity().requestPermissions(new String[]{READ_STORAGE_PERMISSION, WRITE_STORAGE_PERMISSION}, PDF_DOWNLOAD_PERMISSION_REQUEST_CODE);

			//Save these in case permission was not already granted
			this.downloadURL = downloadURL;
			this.downloadFilename = downloadFilename;
			this.notificationId = notificationId;

		}else{
			createAndSaveDocument(downloadURL, downloadFilename);
		}

	}

	@TargetApi(23)
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

		// For each denied permission: if no rationale would be shown, it counts as a permanent
		// refusal and triggers the message. Otherwise it only blocks the download. Example: read
		// granted, write denied with rationale true gives permsGranted false, no message and no
		// download.
		boolean showPermissionNotGrantedMsg = false;
		boolean permsGranted = true;

		for (int ctr = 0; ctr < permissions.length; ctr++) {

			String permission = permissions[ctr];
			boolean permissionRejected = getActivity().shouldShowRequestPermissionRationale(permission);

			int grantResult = grantResults[ctr];

			if (!permissionRejected && grantResult != PackageManager.PERMISSION_GRANTED) {
				if (requestCode == PDF_DOWNLOAD_PERMISSION_REQUEST_CODE) {
					//The user has selected Never ask again option
					showPermissionNotGrantedMsg = true;
				}
				continue;
			}
			if (grantResult != PackageManager.PERMISSION_GRANTED && requestCode == PDF_DOWNLOAD_PERMISSION_REQUEST_CODE) {
				//A permission was denied, so the download is not started
				permsGranted = false;
			}
		}

		// The refusal message takes precedence over the download.
		if(showPermissionNotGrantedMsg){
			UIHelper.showMessageDialog(getActivity(), getResources().getString(R.string.insufficient_perm), getResources().getString(R.string.storage_perm_dna));
		}
		else if(permsGranted){
			// Uses the URL and filename saved by requestPermissionAndDownload. notificationId is
			// not passed on.
			createAndSaveDocument(downloadURL, downloadFilename);
		}
	}
}
