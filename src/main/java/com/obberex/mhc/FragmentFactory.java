/*
 * Builds the fragment for a detail screen from an arguments Bundle, chosen by its "detail_type"
 * string. Every call starts from a PlaceholderFragment, so unmatched types and types without a
 * dedicated screen fall back to it. For the "Menu" type the target is found through the
 * MhcUser.Menu enum, either by name from "module_name" or by index from the user's menu item list.
 * The same Bundle, possibly with added keys, is attached to whichever fragment is returned.
 */
package com.obberex.mhc;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.obberex.mhc.data.MhcUser;
import com.obberex.mhc.data.MhcUser.Menu;
import com.obberex.mhc.data.UserMenuItem;

public class FragmentFactory {

	/**
	 * Values compared against the "detail_type" argument in createFragment; each constant here has
	 * a branch there, though some share a fragment class.
	 */
	public static final String MENU_ITEM_TYPE = "Menu";
	public static final String INCENTIVE_DETAIL_ITEM_TYPE = "IncentiveDetail";
	public static final String MESG_DETAIL_ITEM_TYPE = "MessageDetail";
	public static final String EDIT_MESG_LIST_ITEM_TYPE = "EditMessageList";
	public static final String EXT_ACCOUNT_DETAIL_ITEM_TYPE = "ExternalAccountDetail";
	public static final String POINT_DETAIL_ITEM_TYPE = "PointDetail";
	public static final String NO_LINKED_ACCOUNTS_ITEM_TYPE = "NoLinkedTrackerAccounts";
	public static final String LINK_TRACKER_ACCOUNTS_ITEM_TYPE = "LinkTrackerAccounts";
	public static final String UPDATE_HSA_ACCOUNTS_ITEM_TYPE = "UpdateHSAandCarrierAccounts";
	public static final String LINK_HSA_ACCOUNTS_ITEM_TYPE = "LinkHSAandCarrierAccounts";
	public static final String PROVIDE_INFO_HSA_ACCOUNTS_ITEM_TYPE = "ProvideInfoHSAandCarrierAccounts";
	public static final String BENEFIT_SUMMARY_ITEM_TYPE = "BenefitSummaryDocument";
	public static final String BENEFIT_ID_CARD_ITEM_TYPE = "BenefitIDCardDetails";
	public static final String SURVEY_ITEM_TYPE = "Survey";
	public static final String CAREGAP_ITEM_TYPE = "CareGap";
	public static final String CAREGOAL_ITEM_TYPE = "CareGoal";
	public static final String ASSESSMENT_SUBMISSION = "AssessmentSubmission";
	public static final String PAGE_LAYOUT_ITEM_TYPE = "PageLayout";
	public static final String PAGE_GROUP_ITEM_TYPE = "PageLayoutGroup";
	public static final String FULFILLMENT_DETAIL_ITEM_TYPE = "FulfillmentDetail";
	public static final String STOREITEM_DETAIL_ITEM_TYPE = "StoreItemDetail";
	public static final String STOREORDER_DETAIL_ITEM_TYPE = "StoreOrderDetail";
	public static final String ASSESSMENT_DETAIL = "Assessment";
	public static final String DISPLAY_HOSPITAL_DETAILS = "HospitalDetails";
	public static final String DISPLAY_COSTS = "Costs";
	public static final String SEARCH_RESULTS = "SearchResults";

	/**
	 * Health coach, media and history types, matched the same way as the types above.
	 */
	public static final String HEALTH_RISK_DETAIL_ITEM_TYPE = "HealthRiskDetail";
	public static final String BIOMETRIC_VAL_DETAIL_ITEM_TYPE = "BiometricValueDetail";
	public static final String HEALTHRISK_HISTORY_ITEM_TYPE = "HealthRiskHistory";
	public static final String VIDEO_PLAYER_ITEM_TYPE = "VideoPlayer";
	public static final String QUIZ_ITEM_TYPE = "Quiz";
	public static final String STEP_HISTORY_ITEM_TYPE = "StepHistory";
	public static final String RAFFLE_DETAIL_ITEM_TYPE = "RaffleDetail";

	public static final String RESOURCE = "Resource";


	/**
	 * Requires "detail_type" to be present, since equals is called on it directly. Keys put into
	 * arguments below are written into the caller's own Bundle, not a copy.
	 */
	public static Fragment createFragment(Bundle arguments) {
		Fragment fragment = new PlaceholderFragment();
		String detailType  = arguments.getString("detail_type");
		boolean twoPane = arguments.getBoolean("two_pane");
		if (detailType.equals(MENU_ITEM_TYPE)) {
			// Only menu fragments in two-pane mode get "back_disabled" set to true; other types
			// leave the key untouched.
			if (twoPane)
				arguments.putBoolean("back_disabled", true);
			// Parsed for every menu request, even when "module_name" is given, so "detail_id" must
			// hold an integer string or parseInt throws.
			int item  = Integer.parseInt(arguments.getString("detail_id"));
			Menu moduleName = null;
			MhcUser mhcUser = MhcUser.getInstance();
			// The name must match an enum constant exactly, or valueOf throws; an explicit name
			// takes priority over the index.
			if (arguments.containsKey("module_name"))
				moduleName = MhcUser.Menu.valueOf(arguments.getString("module_name"));
			// A negative index means no menu row. For example, "detail_id" of "2" with no
			// "module_name" uses the third entry of the user's menu item list, and that index must
			// be below the list size.
			if (null == moduleName && item >= 0) {
				UserMenuItem menuItem = mhcUser.getMenuItemList().get(item);
				moduleName = menuItem.getUiMenuName();
			}
			// With neither a name nor a usable index, the placeholder is returned right away with
			// the arguments attached.
			if (null == moduleName) {
				fragment = new PlaceholderFragment();
				fragment.setArguments(arguments);
				return fragment;
			}
			if (moduleName == Menu.INCENTIVES) {
				fragment = new IncentivesTabbedFragment();
			} else if (moduleName == Menu.POINTS) {
				fragment = new PointsTabbedFragment();
			} else if (moduleName == Menu.REIMBURSEMENTS) {
				fragment = new ReimbursementsTabbedFragment();
			} else if (moduleName == Menu.EARNED_REWARDS) {
				fragment = new EarnedRewardsMenuFragment();
			} else if (moduleName == Menu.STORE){
				fragment = new StoreTabbedFragment();
			} else if (moduleName == Menu.RAFFLES){
				fragment = new RafflesTabbedFragment();
			} else if (moduleName == Menu.CHALLENGES) {
				fragment = new ChallengesTabbedFragment();
			} else if (moduleName == Menu.HOME) {
				fragment = new HomeMenuFragment();
			} else if (moduleName == Menu.MESSAGE_CENTER) {
				fragment = new MessageCenterMenuFragment();
			} else if (moduleName == Menu.HSA_DEDUCTIBLES) {
				// The only menu entry whose fragment depends on two-pane mode: tablets get a
				// separate menu variant.
				if (twoPane)
					fragment = new HSAandDeductiblesTabletMenuFragment();
				else
					fragment = new HSAandDeductiblesMenuFragment();
			} else if (moduleName == Menu.HEALTH_COACH) {
				fragment = new HealthCoachTabbedFragment();
			} else if (moduleName == Menu.ACTIVITY_TRACKER) {
				fragment = new ActivityTrackerTabbedFragment();
			} else if (moduleName == Menu.ASSESSMENT) {
				fragment = new AssessmentsTabbedFragment();
			} else if (moduleName == Menu.SETTINGS_TRACKER_APPS) {
				fragment = new SettingsActivityTrackerMenuFragment();
			} else if (moduleName == Menu.SETTINGS_DEPENDENTS) {
				fragment = new SettingsDependentsMenuFragment();
			} else if (moduleName == Menu.SETTINGS_PROFILE) {
				fragment = new SettingsProfileMenuFragment();
			} else if (moduleName == Menu.SETTINGS_HSA_CARRIERS) {
				fragment = new SettingsHSAandCarrierMenuFragment();
			} else if (moduleName == Menu.HELP_CENTER){
				fragment = new HelpCenterMenuFragment();
			} else if (moduleName == Menu.SUMMARY) {
				fragment = new BenefitsSummaryMenuFragment();
			} else if (moduleName == Menu.ID_CARDS) {
				fragment = new BenefitsIDCardsMenuFragment();
			} else if (moduleName == Menu.DOCTORS) {
				fragment = new SearchDoctorsMenu();
			} else if (moduleName == Menu.HOSPITALS) {
				fragment = new SearchHospitalsMenuFragment();
			} else if (moduleName == Menu.URGENT_CARE) {
				// Urgent care reuses the search map results screen, with "action" set to
				// "UrgentCare" in the shared arguments to select that search.
				arguments.putString("action", "UrgentCare");
				fragment = new SearchMapResults();
			} else {
				fragment = new PlaceholderFragment();
			}
		} else if (detailType.equals (INCENTIVE_DETAIL_ITEM_TYPE)) {
			// Incentive and point details share RewardDetailFragment; that fragment can tell them
			// apart only through the "detail_type" still present in its arguments.
			fragment = new RewardDetailFragment();
		} else if (detailType.equals(POINT_DETAIL_ITEM_TYPE)) {
			fragment = new RewardDetailFragment();
		} else if (detailType.equals(MESG_DETAIL_ITEM_TYPE)) {
			fragment = new MessageCenterDetailFragment();
		} else if (detailType.equals(EDIT_MESG_LIST_ITEM_TYPE)) {
			fragment = new MessageCenterEditFragment();
		} else if (detailType.equals(EXT_ACCOUNT_DETAIL_ITEM_TYPE)) {
			fragment = new DeductiblesDetailsFragment();
		} else if (detailType.equals(BIOMETRIC_VAL_DETAIL_ITEM_TYPE) || detailType.equals(HEALTH_RISK_DETAIL_ITEM_TYPE)) {
			fragment = new HealthCoachDetailFragment();
		} else if (detailType.equals(HEALTHRISK_HISTORY_ITEM_TYPE)) {
			fragment = new HealthCoachDetailHistoryFragment();
		} else if (detailType.equals(NO_LINKED_ACCOUNTS_ITEM_TYPE)) {
			fragment = new ActivityTrackerNoLinkedAccountsFragment();
		} else if (detailType.equals(LINK_TRACKER_ACCOUNTS_ITEM_TYPE)) {
			fragment = new ActivityTrackerLinkAccountFragment();
		} else if (detailType.equals(VIDEO_PLAYER_ITEM_TYPE)) {
			fragment = new VideoPlayer();
		} else if (detailType.equals(QUIZ_ITEM_TYPE)) {
			fragment = new Quiz();
		} else if (detailType.equals(STEP_HISTORY_ITEM_TYPE)) {
			// no dedicated fragment; the placeholder is used
		} else if (detailType.equals(UPDATE_HSA_ACCOUNTS_ITEM_TYPE)) {
			fragment = new SettingsHSAandCarrierUpdateAccount();
		} else if (detailType.equals(LINK_HSA_ACCOUNTS_ITEM_TYPE)){
			fragment = new SettingsHSAandCarrierLinkAccount();
		} else if (detailType.equals(PROVIDE_INFO_HSA_ACCOUNTS_ITEM_TYPE)){
			fragment = new SettingsHSAandCarrierLinkMoreInfo();
		} else if (detailType.equals(BENEFIT_SUMMARY_ITEM_TYPE)) {
			fragment = new BenefitsSummaryDocumentFragment();
		} else if (detailType.equals(BENEFIT_ID_CARD_ITEM_TYPE)) {
			fragment = new BenefitsIDCardDetailFragment();
		} else if (detailType.equals(SEARCH_RESULTS)){
			fragment = new SearchMapResults();
		} else if (detailType.equals(DISPLAY_HOSPITAL_DETAILS)) {
			fragment = new SearchHospitalDetailsFragment();
		} else if (detailType.equals(DISPLAY_COSTS)) {
			fragment = new SearchCostsResultsFragment();
		} else if (detailType.equals(ASSESSMENT_DETAIL)) {
			fragment = new AssessmentMenuFragment();
		} else if (detailType.equals(ASSESSMENT_SUBMISSION)){
			fragment = new AssessmentSubmissionDetailFragment();
		} else if (detailType.equals(RESOURCE)) {
			fragment = new ClientResourcesMenuFragment();
		} else if (detailType.equals(SURVEY_ITEM_TYPE)) {
			fragment = new Survey();
		} else if (detailType.equals(CAREGAP_ITEM_TYPE)) {
			fragment = new CareGapDetailFragment();
		} else if (detailType.equals(CAREGOAL_ITEM_TYPE)) {
			fragment = new CareGoalDetailFragment();
		} else if (detailType.equals(FULFILLMENT_DETAIL_ITEM_TYPE)) {
			fragment = new FulfillmentDetailFragment();
		} else if (detailType.equals(STOREITEM_DETAIL_ITEM_TYPE)) {
			fragment = new StoreItemDetailFragment();
		} else if (detailType.equals(STOREORDER_DETAIL_ITEM_TYPE)){
			fragment = new StoreOrderDetailFragment();
		} else if (detailType.equals(RAFFLE_DETAIL_ITEM_TYPE)){
			fragment = new RaffleItemDetailFragment();
		} else if (detailType.equals(PAGE_LAYOUT_ITEM_TYPE)) {
			fragment = new PageLayoutFragment();
		} else if (detailType.equals (PAGE_GROUP_ITEM_TYPE)){
			fragment = new PageLayoutGroupFragment();
		}
		// Every path that reaches here, including the placeholder for unmatched or unhandled
		// types, gets the full arguments, with any keys added above.
		fragment.setArguments(arguments);
		return fragment;
	}

}
