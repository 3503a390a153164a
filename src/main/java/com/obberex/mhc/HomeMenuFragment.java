/*
 * Builds the home screen from one API call. UserHomeTask asks for the user's home view on a
 * background thread. It keeps the tiles, banner items, unread count and optional activity card in
 * fields, and stores parsed messages on the MhcUser singleton; its onPostExecute then applies the
 * theme and builds the screen on the UI thread. loadTiles fills the banner flipper and up to four
 * or eight tile slots, and hands remote images not yet cached to FetchTileImage, which downloads
 * them, saves them and then draws them. The fields are written by the background step and read by
 * the UI step, so they only hold usable data after a successful load.
 */
package com.obberex.mhc;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.obberex.bscmobilehealth.R;
import com.obberex.mhc.adapters.HomeMessagesAdapter;
import com.obberex.mhc.data.MhcUser;
import com.obberex.mhc.data.Theme;
import com.obberex.mhc.data.UserMessage;
import com.obberex.mhc.helpers.Constants;
import com.obberex.mhc.helpers.NameValuePair;
import com.obberex.mhc.helpers.ThemeManager;
import com.obberex.mhc.helpers.UIHelper;
import com.obberex.mhc.helpers.Utils;
import com.obberex.mhc.widgets.MessageCountView;
import com.obberex.mhc.widgets.Tile;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeMenuFragment extends MhcFragment {
	
	private static final String TAG = "HomeMenuFragment";
	/**
	 * False until the first onResume finishes. onResume reloads only when this is true, so the
	 * resume that follows onActivityCreated doesn't start a second load.
	 */
	private boolean reloadUI = false;
	private View rootView = null;
	/**
	 * Empty means no unread count to show; a server count of "0" is also turned into an empty
	 * string.
	 */
	String unreadCount = "";
	/**
	 * Built on the background thread by loadActivityCard and shown later by showActivityCard. It
	 * stays null when the response has no overlay or the user has already seen the card.
	 */
	PopupCard card;
	Animation animFadeIn;
	Animation animFadeOut;
	/**
	 * Raw arrays from the most recent successful response. loadTiles returns early when tiles is
	 * null, and hides the flipper when bannerItems is null or empty.
	 */
	JSONArray tiles;
	JSONArray bannerItems;

	public HomeMenuFragment() {
		super();
		screenName = "Home";
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		setTitle(getResources().getString(R.string.home));
		setPageId(Constants.HOME);
		rootView = inflater.inflate(R.layout.tiled_home_layout, container, false);
		UIHelper.catLog(getActivity());
		animFadeIn = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
		animFadeOut = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);
		infoURL = Utils.getInfoURL("Profile");
		// Keeps this instance, and so its loaded fields, across configuration changes.
		setRetainInstance(true);
		return rootView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// A load starts each time the activity is created; the flag is cleared afterwards so the
		// resume that follows doesn't repeat it.
		task = new UserHomeTask(context);
		task.execute((Void) null);
		
		reloadUI = false;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Reloads only when the user comes back to this fragment, only in single-pane mode, and
		// only with a live, non-finishing activity.
		if (reloadUI == true && !mTwoPane && this.getActivity() != null && (! this.getActivity().isFinishing())) {
			task = new UserHomeTask(context);
			task.execute((Void) null);
		}
		reloadUI = true;
	}
	
	private class UserHomeTask extends MHCAsyncTask {
		public UserHomeTask(Context context) {
			super(context);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				MhcUser user = MhcUser.getInstance();
				List<NameValuePair> apiParams = new ArrayList<NameValuePair>();
				if (UIHelper.isTablet(HomeMenuFragment.this.context)) {
					apiParams.add(new NameValuePair("screenSize", "large"));
				} else {
					apiParams.add(new NameValuePair("screenSize", "small"));
				}
				
				// Tablets request themes for two pages in the same call; phones request only the
				// home page.
				if (UIHelper.isTablet(getActivity())) {
					pageIds = new String[] {Constants.HOME, Constants.NOTIFICATIONS_DETAIL};
				} else {
					pageIds = new String[] {Constants.HOME};
				}
				
				JSONObject apiResponse = Utils.makeAPIAndMultipleThemeCalls("getUserHomeView", apiParams, pageIds);
				
				// Any status other than "success" stores the error for showError and returns
				// before the fields are touched, so earlier tiles and banners stay as they were.
				if (!apiResponse.getString("status").equals("success")) {
					setError(apiResponse);
					return false;
				} else {
					if (apiResponse.has("extraData")) {
						setUnReportedPoints(apiResponse.getJSONObject("extraData"));
					}
					
					JSONObject data = apiResponse.getJSONObject("data");
					
					if (data.has("tiles")) {
						tiles = data.getJSONArray("tiles");
					}
					
					//Recommended Items
					if (data.has("bannerItems")) {
						bannerItems = data.getJSONArray("bannerItems");
					}
					
					//User Messages
					if (data.has("unreadMessageCount")) {
						unreadCount = data.getString("unreadMessageCount");
						if (unreadCount.equals("0")) {
							unreadCount = "";
						}
					}
					
					if (data.has("userMessages")) {
						JSONArray list = data.getJSONArray("userMessages");
						ArrayList<UserMessage> arr = new ArrayList<UserMessage>();
						// Every message needs id, body, subject, excerpt, opened and
						// deliveredDate; one missing key throws and fails the whole load. The
						// delivered date is rewritten from yyyy-MM-dd into MM/dd/yyyy.
						for (int i = 0; i < list.length(); i++) {
							JSONObject item = list.getJSONObject(i);
							UserMessage um = new UserMessage();
							um.setId(item.getString("id"));
							um.setBody(item.getString("body"));
							um.setSubject(item.getString("subject"));
							um.setExcerpt(item.getString("excerpt"));
							um.setOpened(item.getBoolean("opened"));
							um.setDateSent(Utils.formatDateString(item.getString("deliveredDate"),
									"yyyy-MM-dd", "MM/dd/yyyy"));
							arr.add(um);
						}
						// The singleton's list is replaced only when the response carries
						// userMessages; otherwise the earlier list is kept.
						user.setMessageList(arr);
					}
					
					//Activity Card
					if (data.has("overlayView")) {
						 // The card image is downloaded here, on the background thread, and only
						 // for users who haven't seen the card yet.
						 if (!user.hasSeenActivityCard()) {
							 JSONObject overlayView = data.getJSONObject("overlayView");
							 loadActivityCard(overlayView);
						 }
					}
				}
			} catch (Exception e) {
				Log.e(TAG, "Exception" + e.getMessage());
				return false;
			}
			
			return true;
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			super.onPostExecute(success);
				// On failure the error is shown and the app-wide page theme is loaded in place of
				// the home theme.
				if (!success) {
					showError();
					loadTheme(Constants.APP_PAGEID);
					return;
				}
				rootView.setVisibility(View.VISIBLE);
				MhcUser user = MhcUser.getInstance();
				// With no userMessages in this or any earlier response the list is null, and the
				// whole screen build below is skipped, tiles included.
				if (user.getMessageList() == null) {
					return;
				}
					
				// The fragment may be detached, or its activity closing, by the time the download
				// finishes.
				if (getActivity() != null && (! getActivity().isFinishing())) {
					loadTheme(Constants.HOME);
					displayEarnedPoints();
					loadTiles();
					ThemeManager.makeTileBlock(rootView.findViewById(R.id.tiles_container));
					showActivityCard();
					if (user.isModuleEnabled(MhcUser.Menu.MESSAGE_CENTER)) {
						HomeMessagesAdapter listAdapter = null;
						ListView lv = (ListView) rootView.findViewById(R.id.home_messageList);
						// Tablets show the full list under a themed header whose left padding
						// matches the list block's; phones show at most three messages.
						if (UIHelper.isTablet(getActivity())) {
							ThemeManager.styleListBlock(lv);
							View view = rootView.findViewById(R.id.notificationsHdrView);
							ThemeManager.makeSectionBlock(view, false);
							view.setPadding(ThemeManager.getElementAttribute(Theme.LIST_BLOCK, null, Theme.LEFT_PADDING),	
									view.getPaddingTop(), view.getPaddingRight(), view.getPaddingBottom());
							view.setVisibility(View.VISIBLE);
							ThemeManager.makeHeading1((TextView) rootView.findViewById(R.id.notificationsLblView));
							ThemeManager.styleListViewDivider(lv);
							listAdapter = new HomeMessagesAdapter(getActivity(), user.getMessageList());
						} else {
							//Show 3 items in list
							ArrayList<UserMessage> messageList = new ArrayList<UserMessage>();
							// For example, five messages give a new list holding the first three,
							// while three or fewer reuse the user's list object itself.
							if (user.getMessageList().size() > 3) {
								for (int i = 0; i < 3; i++)	{
									messageList.add(user.getMessageList().get(i));
								}
							} else {
								messageList = user.getMessageList();
							}
							listAdapter = new HomeMessagesAdapter(getActivity(), messageList, false);
						}
						lv.setAdapter(listAdapter);
						
						// Checked before the placeholder below is added, so an empty list gets no
						// item click handler and no unread badge.
						if (user.getMessageList().size() > 0) {
							lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
								@Override
								public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
									UIHelper.navigateLink(getActivity(), 
											"MessageCenter", mTwoPane);
									if (UIHelper.isTablet(getActivity())) {
										Bundle bundle = new Bundle();
					 					bundle.putString("detail_type", "MessageDetail");
					 					// The clicked row's position, not the message id, is sent
					 					// as the detail id.
					 					bundle.putString("detail_id", position + "");
					 					UIHelper.startNewActivity(getActivity(), bundle, mTwoPane);
									}
								}
							});
							MessageCountView mcv = (MessageCountView) rootView.findViewById(R.id.messageCount);
							if (mcv != null) {
								ThemeManager.styleMessageCount(mcv, mTwoPane);
								mcv.init(unreadCount);
							}
						} 
						// The message tile is optional in the layout; when it is present it always
						// opens the message center.
						View messageTile = rootView.findViewById(R.id.messageTile);
						if (messageTile != null) {
							ThemeManager.setMessageTileBlock(messageTile);
							messageTile.setVisibility(View.VISIBLE);
							messageTile.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									UIHelper.navigateLink(getActivity(), 
											"MessageCenter", mTwoPane);
								}
							});
						}
						
						// An empty list gets one opened placeholder carrying the no-notifications
						// text. It is added to the singleton's list, the same list object that was
						// passed to the adapter above.
						if (user.getMessageList().size() == 0) {
							UserMessage um = new UserMessage();
							um.setExcerpt(HomeMenuFragment.this.context.getResources().getString(R.string.no_notifications));
							um.setId("0");
							um.setOpened(true);
							user.getMessageList().add(um);
						}
					}
				}
		}
	}
	
	/**
	 * Runs on the background thread. Densities of 1.5 and up use imageLargeURL and lower ones
	 * imageSmallURL: for example, 2.0 picks the large image and 1.0 the small one. The image is
	 * decoded into a drawable for a new PopupCard. buttonDestination and descriptionString are
	 * required and throw to the caller when missing; reward, units and phone values are set only
	 * when their keys exist.
	 */
	private void loadActivityCard(JSONObject overlayView) throws JSONException, IOException {
		Drawable d;
		
		MhcUser user = MhcUser.getInstance();
		java.io.InputStream in;
		if (user.getDeviceDensity() >= 1.5f) {
			in = (java.io.InputStream)new URL(overlayView.getString("imageLargeURL")).getContent();
		} else {
			in = (java.io.InputStream)new URL(overlayView.getString("imageSmallURL")).getContent();
		}
		try {
			// The finally block closes the stream even if decoding throws.
			d = Drawable.createFromStream(in, null);
		} finally {
			in.close();
		}
		
		card = new PopupCard(getActivity(), mTwoPane);
		card.setNavigationLink(overlayView.getString("buttonDestination"));
		card.setDescription(overlayView.getString("descriptionString"));
		if (overlayView.has("rewardAmount")) {
			card.setValue(overlayView.getString("rewardAmount"));
		}
		if (overlayView.has("rewardType")) {
			card.setUnits(overlayView.getString("rewardType"));
		}
		if (overlayView.has("telephoneString")) {
			card.setPhone(overlayView.getString("telephoneString"));
		}
		if (overlayView.has("telephoneURL")) {
			card.setPhoneUrl(overlayView.getString("telephoneURL"));
		}
		card.setDrawable(d);
	}
	
	private void showActivityCard() {
		MhcUser user = MhcUser.getInstance();
		// The card shows only when the home menu item is the current selection and the seen flag
		// is unset. Setting the flag afterwards stops later loads from downloading or showing the
		// card again.
		if (card != null && !user.hasSeenActivityCard() && user.getLastSelected().equals(MhcUser.Menu.HOME)) {
			int width = UIHelper.getPadding(getActivity(), 317);
			int height = UIHelper.getPadding(getActivity(), 367);
			card.setHeight(height);
			card.setWidth(width);
			card.show(rootView, 0, 0);
			user.setSeenActivityCard(true);
		}
	}
	
	/**
	 * Inflates one banner page: line1 on top, then the reward string, then line2 with line3 added
	 * on a new line when present. line1, rewardString, line2 and inAppLink are required, and a
	 * missing one throws JSONException.
	 */
	private View getBannerView(JSONObject item) throws JSONException {
		LayoutInflater inflater = (LayoutInflater) 
                getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with no parent because loadTiles adds the page to the flipper.
		View rootView = inflater.inflate(R.layout.recommended_item_layout, null);
		ThemeManager.styleRecommendedItem(rootView);
				
		TextView topView = (TextView)rootView.findViewById(R.id.recView);
		topView.setText(item.getString("line1"));
		
		TextView rewardView = (TextView)rootView.findViewById(R.id.recRewardView);
		rewardView.setText(item.getString("rewardString"));
			
		TextView bottomView = (TextView)rootView.findViewById(R.id.recDescView);
		String temp = item.getString("line2");
		if (item.has("line3")) {
			temp += "\n" + item.getString("line3");
		}
		bottomView.setText(temp);
		
		// The link scheme prefix is stripped so navigateLink gets only the destination name.
		final String link = item.getString("inAppLink").replace("com.obberex://", "");
		rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	UIHelper.navigateLink(getActivity(), link, UIHelper.isTablet(context), true);
            }
        });
		
		return rootView;
	}
	
	/**
	 * Sets up banners first, then sizes and fills the tile slots. Slot count and tile width depend
	 * on mTwoPane. Each slot's content comes from the tile object at the same index, and a
	 * JSONException stops the remaining slots.
	 */
	private void loadTiles() {
		try {
			int tileCount = 4;
			double percentage = 1.0;
			int margin = 0;
			int blockMarginWidth = 0;
			
			ViewFlipper vf = (ViewFlipper) rootView.findViewById(R.id.flipper);
			if (bannerItems != null && bannerItems.length() > 0) {			
				// Old pages are removed first so that a reload doesn't add a second set.
				vf.removeAllViews();
				for (int i = 0; i < bannerItems.length(); i++) {
					View view = getBannerView(bannerItems.getJSONObject(i));
					vf.addView(view);
				}
				
				// A single banner only fades in after one second; two or more flip every five
				// seconds, fading in and out.
				if (bannerItems.length() == 1) {
					animFadeIn.setStartOffset(1000);
					vf.startAnimation(animFadeIn);
				} else if (bannerItems.length() > 1) {
					animFadeIn.setStartOffset(1000);
					vf.setInAnimation(animFadeIn);
					vf.setOutAnimation(animFadeOut);
					vf.setFlipInterval(5000);
					vf.startFlipping();
				}
				ThemeManager.styleRecommendedBlock(vf);
			} else {
				vf.setVisibility(View.GONE);
			}
			
			Theme theme = MhcUser.getInstance().theme;
			
			int screenWidth = UIHelper.getDeviceWidth(getActivity());
			// Two-pane mode uses 80% of the screen width, eight slots in rows of four and 14dp
			// gaps. Single-pane mode uses the full width, four slots in rows of two and 4dp gaps.
			if (mTwoPane) {
				tileCount = 8;
				percentage = 0.80;
				margin = 14;
				blockMarginWidth = (int) (screenWidth * percentage);
			} else {
				margin = 4;
				blockMarginWidth = screenWidth;	
			}
			
			//Calculate size of tile
			//Device width * percentage
			//Subtract margin between tiles
			int tempMargin = (int) UIHelper.convertDpToPixel(margin, getActivity());
			int tempWidth = blockMarginWidth;
			
			// The tile width is the block width, less the theme's tile block boundary, less one
			// margin, then split into columns. For example, a 2000px tablet gives 1600; with a
			// boundary of 20 and a 42px margin that leaves 1538, and 1538 / 4 = 384.
			int calculatedBlockWidth = tempWidth - theme.getBlockBoundaryWidth(Theme.TILE_BLOCK);
			int tileSize = (calculatedBlockWidth - tempMargin);
			
			if (mTwoPane) {
				tileSize = tileSize / 4;
			} else {
				tileSize = tileSize / 2;
			}
	
			// Banners are already set up at this point; a response without tiles leaves the tile
			// slots untouched.
			if (tiles == null) {
				return;
			}
			
			if (mTwoPane) {
				tileCount = 8;
			}
			
			int len = tiles.length();
			boolean hasRow1 = false;
			boolean hasRow2 = false;
			if (len > 0) {
				hasRow1 = true;
			}
			// The second row shows only when there are more tiles than half the slots: a phone
			// with three tiles shows both rows, and with two tiles only the first.
			if (len > (tileCount / 2)) {
				hasRow2 = true;
			}
			
			if (!hasRow1) {
				rootView.findViewById(R.id.tile_row1).setVisibility(View.GONE);
			}
			
			if (!hasRow2) {
				rootView.findViewById(R.id.tile_row2).setVisibility(View.GONE);
			}
		
			int currTile = 0;
			// Walks every slot, not only the tiles received; currTile numbers them 1 to tileCount
			// to pick tile1 to tile8. Slots missing from the layout are skipped. Slots past the
			// end of the data are made visible and sized, but left empty.
			for (int i = 0; i < tileCount; i++) {
				JSONObject tileObj = null;
				if (i < len) {
					tileObj = tiles.getJSONObject(i);
				}
				currTile++;
				View tileView = rootView.findViewById(R.id.tile1);
				switch (currTile) {
				case 2: tileView = rootView.findViewById(R.id.tile2); break;
				case 3: tileView = rootView.findViewById(R.id.tile3); break;
				case 4: tileView = rootView.findViewById(R.id.tile4); break;
				case 5: tileView = rootView.findViewById(R.id.tile5); break;
				case 6: tileView = rootView.findViewById(R.id.tile6); break;
				case 7: tileView = rootView.findViewById(R.id.tile7); break;
				case 8: tileView = rootView.findViewById(R.id.tile8); break;
				}
				if (tileView == null) {
					continue;
				}
				
				tileView.setVisibility(View.VISIBLE);
				Tile tile = (Tile) tileView;
				tile.setSize(tileSize);
				
				if (tileObj == null) {
					continue;
				}

				String link = tileObj.getString("inAppLink");
				link = link.replace("com.obberex://", "");
				final String inAppLink = link;
				
				JSONArray labelPairs = tileObj.getJSONArray("labelPairs");
				// Only the first label pair is read. Absent or null labels stay empty and are
				// never set on the tile.
				JSONObject labels = labelPairs.getJSONObject(0);
				String centerText = "";
				String bottomText = "";
				String topText = "";
				String iconText = "";
				
				if (labels.has("centerText") && !labels.isNull("centerText")) {
					centerText = labels.getString("centerText");
				}
				
				if (labels.has("bottomText") && !labels.isNull("bottomText")) {
					bottomText = labels.getString("bottomText");
				}
				
				if (labels.has("iconText") && !labels.isNull("iconText")) {
					iconText = labels.getString("iconText");
				}
				
				if (labels.has("topText") && !labels.isNull("topText")) {
					topText = labels.getString("topText");
				}
				
		    	tile.setOnClickListener(new View.OnClickListener() {
		    		@Override
		    		public void onClick(View view) {		    			
		    			UIHelper.navigateLink(getActivity(), inAppLink, UIHelper.isTablet(context));
		    		}
		    	});
				
				if (!topText.isEmpty()) {
					tile.setTopText(topText);
					tile.styleLabel(tileObj, Tile.TOP_LABEL);
				}
				
				if (!centerText.isEmpty()) {
					tile.setCenterText(centerText);
					tile.styleLabel(tileObj, Tile.CENTER_LABEL);
				}
		
				if (!bottomText.isEmpty()) {
					tile.setBottomText(bottomText);
					tile.styleLabel(tileObj, Tile.BOTTOM_LABEL);
				}

				//Background
		    	String bgColor = Utils.parseJSON(tileObj, "backgroundColor", "#FFFFFF");
    			tile.setBgColor(bgColor.isEmpty() ? 
    					Color.TRANSPARENT : ThemeManager.getColor(bgColor, Color.WHITE));
    			
    	    	//Border
    			String borderColor = Utils.parseJSON(tileObj, "borderColor", "");
    			tile.setBorderColor(borderColor.isEmpty() ? 
    					Color.TRANSPARENT : ThemeManager.getColor(borderColor, Color.TRANSPARENT));

    	    	//Opacity
    			String opacity = Utils.parseJSON(tileObj, "opacity", "");
    			// Opacity arrives as a fraction and is scaled to a percentage: "0.5" gives 50, and
    			// a missing value gives 100.
    			tile.setOpacity(opacity.isEmpty() ? 100 : (int) (Float.valueOf(opacity) * 100));

    	    	//Corner Radius
    			tile.setCornerRadius(Utils.parseJSONGetInt(tileObj, "cornerRadius", 0));

    			//Background Image
    			String bgImageURL = Utils.parseJSON(tileObj, "backgroundImage", "");

    			tile.setBgImageURL(bgImageURL);
    			tile.styleBackground();
    			
    			// type is required. "chart" tiles draw an arc; for other types a bundled image
    			// name wins over a remote URL, and with neither the tile keeps only its labels and
    			// background.
    			String type = tileObj.getString("type");

    	    	String imageName = null;
				String imageURL = null;
				String imageType = type;
    			if (tileObj.has("imageName") && !tileObj.isNull("imageName")) {
					imageName = tileObj.getString("imageName");
				}
				
				if (tileObj.has("imageURL") && !tileObj.isNull("imageURL")) {
					imageURL = tileObj.getString("imageURL");
				}
				
	    	    if (type.equals("chart")) {
	    	    	int completeColor = ThemeManager.getColor(Utils.parseJSON(tileObj, "completeColor", 
		    	    		"#FFFFFF"), Color.WHITE);
		    	    int incompleteColor = ThemeManager.getColor(Utils.parseJSON(tileObj, "incompleteColor", 
		    	    		"#FFFFFF"), Color.WHITE);
		    	    int interiorBorderColor = ThemeManager.getColor(Utils.parseJSON(tileObj, "interiorBorderColor", 
		    	    		"#FFFFFF"), Color.WHITE);
	    	    	float minValue = Float.parseFloat(Utils.parseJSON(tileObj, "minValue", "0"));
	    	    	float maxValue = Float.parseFloat(Utils.parseJSON(tileObj, "maxValue", "100"));
					float arcValue = Float.parseFloat(Utils.parseJSON(tileObj, "arcValue", "0"));
					// The arc value is mapped onto 0 to 100 within the min to max range: min 0,
					// max 200 and arc 50 give 50 * 100 / 200 = 25.
					int percentValue = (int)(((arcValue - minValue) * 100) / (maxValue - minValue));
					float centerXOffset = Float.valueOf(Utils.parseJSON(tileObj, Theme.CENTER_X_OFFSET, "0"));
					float centerYOffset = Float.valueOf(Utils.parseJSON(tileObj, Theme.CENTER_Y_OFFSET, "0"));
					float chartRatio = Float.valueOf(Utils.parseJSON(tileObj, Theme.CHART_SIZE, "0.7"));
					float arcSize = Float.valueOf(Utils.parseJSON(tileObj, Theme.ARC_THICKNESS, "0.10"));

					tile.initChartTile(percentValue, completeColor, 
						incompleteColor, interiorBorderColor, 
						chartRatio, arcSize, centerXOffset, centerYOffset);
	    	    } else if (imageName != null && !imageName.isEmpty()) {
	    	    	// The name is looked up among the app's bundled drawables without its .png
	    	    	// suffix. If the lookup throws, an empty bitmap drawable is used so the tile
	    	    	// is still set up.
	    	    	imageName = imageName.replace(".png", "");
	    	    	Drawable d;
	    	    	try {
	    	    		d = getResources().getDrawable(getResources().getIdentifier("drawable/" + imageName, "drawable", context.getPackageName()));
	    	    	} catch (Exception e) {
	    	    		d = new BitmapDrawable(getResources());
	    	    	}
	    	    	_loadTileImage(tile, d, imageType);
	    	    } else if (imageURL != null && !imageURL.isEmpty()) {
					Drawable d;
					// The stored copy is tried first, and a download starts only when it is
					// missing; that task draws the tile later. The task field is overwritten for
					// each such tile, so it ends up holding only the last download started.
					Bitmap bm = Utils.loadImageFromStorage(context, imageURL);
					
					if (bm != null) {
						d = new BitmapDrawable(context.getResources(), bm);
						_loadTileImage(tile, d, imageType);
					} else {
						task = new FetchTileImage(context, imageURL, tileSize, tile, bottomText, imageType);
			    		task.execute((Void) null);
					}
				} 
				
				if (!iconText.isEmpty()) {
					String iconChars = "";
		    		try {
		    			// iconText is a hexadecimal code point, so "41" becomes "A". Text that
		    			// doesn't parse leaves an empty string, which is still passed on.
		    			iconChars = new String(Character.toChars(Integer.parseInt(iconText, 16)));
		    		} catch (Exception e) {}
		    		
		    	    tile.styleIcon(tileObj, iconChars);
    	    	}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Downloads one tile image off the UI thread. It reads only the image bounds first, chooses a
	 * sample size from them, then fetches and decodes the image again at that reduced scale. The
	 * result is saved to internal storage before the tile is drawn.
	 */
	private class FetchTileImage extends MHCAsyncTask {
		Bitmap bm;
		String imageURL;
		int size;
		Tile tile;
		String tileText;
		String imageType;
		
		public FetchTileImage(Context context, String url, int size, Tile tile, String tileText, String imageType) {
			super(context);
			imageURL = url;
			this.size = size;
			this.tile = tile;
			this.tileText = tileText;
			this.imageType = imageType;
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			try {
	    		BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				java.io.InputStream in = (java.io.InputStream)new URL(imageURL).getContent();
				try {
					BitmapFactory.decodeStream(in, null, options);
				} finally {
					in.close();
				}
				//Get aspect ratio
				int inputHeight = (int)((float)options.outHeight / ((float)options.outWidth / (float)size));
				options.inSampleSize = UIHelper.calculateInSampleSize(options, size, inputHeight);
				options.inJustDecodeBounds = false;	    
		    	in = (java.io.InputStream)new URL(imageURL).getContent();
		    	try {
		    		bm = BitmapFactory.decodeStream(in, null, options);
		    	} finally {
		    		in.close();
		    	}
		    	
		    	if (bm != null) {
		    		// Saved with the URL as key, the same argument loadTiles passes to
		    		// loadImageFromStorage before it starts a download.
		    		Utils.saveToInternalStorage(HomeMenuFragment.this.context, imageURL, bm);
		    	}
			} catch (Exception e) {
				Log.e(TAG, "Exception", e);
				return false;
			}
			
			return true;
		}
		
		@Override
		protected void onPostExecute(final Boolean taskResult) {
			super.onPostExecute(taskResult);
			// Uses the tile and image type captured when the task was created.
			Drawable d = new BitmapDrawable(HomeMenuFragment.this.context.getResources(), bm);
			_loadTileImage(tile, d, imageType);
		}
	}
	
	/**
	 * Type "image" gives a plain image tile; any other type, such as the chart-less tile types
	 * passed from loadTiles, gives a circular image tile.
	 */
	private void _loadTileImage(Tile tile, Drawable d, String type) {
		if (type.equals("image")) {
			tile.initImageTile(d);
		} else {
			tile.initCircularImageTile(d);
		}
	}
}
