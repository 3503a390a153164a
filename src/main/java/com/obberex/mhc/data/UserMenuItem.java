/*
 * Models one navigation menu entry: its display name, its section and its in-app link.
 * updateUIMenuName maps the entry to a MhcUser.Menu value, but no setter triggers it, so callers
 * set name, inAppLink and sectionName first and then call updateUIMenuName. Until then
 * getUiMenuName returns null unless setUiMenuName was used. A non-empty in-app link takes priority
 * over the display name; otherwise the name is compared against a fixed set of labels.
 */
package com.obberex.mhc.data;

import com.obberex.mhc.helpers.UIHelper;

public class UserMenuItem {

    /**
     * Its value equals one of the two names that updateUIMenuName maps to MESSAGE_CENTER.
     */
    public static String MESSAGE_CENTER_NAME = "Notifications";

    /**
     * Defaults to false, so a section header is not clickable unless setClickableSectionName(true)
     * is called.
     */
    private boolean isClickableSectionName = false;
    private String name;
    /**
     * Stays null, or keeps its previous value, when updateUIMenuName matches nothing or returns
     * early.
     */
    private MhcUser.Menu uiMenuName;
    /**
     * Boxed, so it is null after the no-argument constructor until setIsSectionName is called.
     */
    private Boolean isSectionName;
    private String sectionName;
    private String inAppLink;
    /**
     * Only stored and returned here; updateUIMenuName reads inAppLink and never this field.
     */
    private String resolvedInAppLink;

    public UserMenuItem(){

    }

    public UserMenuItem(String name, Boolean isSectionName){
        this.name = name;
        this.isSectionName = isSectionName;
    }

    public void updateUIMenuName(){
        // A null or empty name returns before the link is checked, so such an item keeps whatever
        // uiMenuName it had even when inAppLink is set.
        if(name == null || name.equals("")){
            return;
        }

        // The link wins over the name. An item named "Points" with a non-empty link gets the
        // module UIHelper derives from that link, or HOME when none is derived, and never reaches
        // the name checks below.
        if (inAppLink != null && !inAppLink.isEmpty()){
            uiMenuName = UIHelper.getModuleFromLink(inAppLink);

            // If the module cannot be obtained from the in app link default to
            // the home module.
            if (uiMenuName == null){
                uiMenuName = MhcUser.Menu.HOME;
            }

            return;
        }

        // Matches are exact and case-sensitive, except the activity tracker branch, which uses
        // contains, so a name such as "My Activity Tracker" also matches it.
        if(name.equals("Home")){
            uiMenuName = MhcUser.Menu.HOME;
        }else if(name.equals("Message Center") || name.equals("Notifications")){
            uiMenuName = MhcUser.Menu.MESSAGE_CENTER;
        }else if(name.equals("Health Assessment")){
            uiMenuName = MhcUser.Menu.ASSESSMENT;
        }else if(name.contains("Activity Tracker")){
            uiMenuName = MhcUser.Menu.ACTIVITY_TRACKER;
        }else if(name.equals("Health Coach") || name.equals("My Action Plan")){
            uiMenuName = MhcUser.Menu.HEALTH_COACH;
        }else if(name.equals("Incentives")){
            uiMenuName = MhcUser.Menu.INCENTIVES;
        }else if(name.equals("Points")){
            uiMenuName = MhcUser.Menu.POINTS;
        }else if(name.equals("Reimbursement")){
            uiMenuName = MhcUser.Menu.REIMBURSEMENTS;
        }else if(name.equals("Raffles")){
            uiMenuName = MhcUser.Menu.RAFFLES;
        }else if(name.equals("Store")){
            uiMenuName = MhcUser.Menu.STORE;
        }else if(name.equals("Earned Rewards")){
            uiMenuName = MhcUser.Menu.EARNED_REWARDS;
        }else if(name.equals("Challenges")){
            uiMenuName = MhcUser.Menu.CHALLENGES;
        }else if(name.equals("HSA & Deductibles")
                || (name.equals("Deductibles and Balances") && sectionName.equals("Balances"))){
            // "Deductibles and Balances" is split by section: under "Balances" it maps here, under
            // "Settings" it maps to SETTINGS_HSA_CARRIERS below, and any other section leaves
            // uiMenuName unchanged. For this name sectionName must be non-null, because equals is
            // called on it.
            uiMenuName = MhcUser.Menu.HSA_DEDUCTIBLES;
        }else if(name.equals("ID Cards")){
            uiMenuName = MhcUser.Menu.ID_CARDS;
        }else if(name.equals("Summary") || name.equals("Descriptions")){
            uiMenuName = MhcUser.Menu.SUMMARY;
        }else if(name.equals("Doctors")){
            uiMenuName = MhcUser.Menu.DOCTORS;
        }else if(name.equals("Hospitals")){
            uiMenuName = MhcUser.Menu.HOSPITALS;
        }else if(name.equals("Urgent Care")){
            uiMenuName = MhcUser.Menu.URGENT_CARE;
        }else if(name.equals("Profile")){
            uiMenuName = MhcUser.Menu.SETTINGS_PROFILE;
        }else if(name.equals("Dependents")){
            uiMenuName = MhcUser.Menu.SETTINGS_DEPENDENTS;
        }else if(name.equals("HSA & Carrier")
                || (name.equals("Deductibles and Balances") && sectionName.equals("Settings"))){
            uiMenuName = MhcUser.Menu.SETTINGS_HSA_CARRIERS;
        }else if(name.equals("Activity Devices & Apps")){
            uiMenuName = MhcUser.Menu.SETTINGS_TRACKER_APPS;
        }else if(name.equals("Help Center")){
            uiMenuName = MhcUser.Menu.HELP_CENTER;
        }else if(name.equals("Logout")){
            uiMenuName = MhcUser.Menu.LOGOUT;
        }
    }

    /**
     * Substring test, so any link containing "Resources", including Constants.RESOURCES_LINK
     * itself, counts; a null link gives false.
     */
    public boolean isResourceMenuItem(){
        return inAppLink != null && inAppLink.contains("Resources");
    }

    public Boolean getIsSectionName() {
        return isSectionName;
    }

    public void setIsSectionName(Boolean sectionName) {
        isSectionName = sectionName;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public MhcUser.Menu getUiMenuName() {
        return uiMenuName;
    }

    public void setUiMenuName(MhcUser.Menu uiMenuName) {
        this.uiMenuName = uiMenuName;
    }

    public String getSectionName() {
        return sectionName;
    }

    public void setSectionName(String sectionName) {
        this.sectionName = sectionName;
    }

    public boolean isClickableSectionName() {
        return isClickableSectionName;
    }

    public void setClickableSectionName(boolean clickableSectionName) {
        isClickableSectionName = clickableSectionName;
    }

    public String getInAppLink() {
        return inAppLink;
    }

    public void setInAppLink(String inAppLink) {
        this.inAppLink = inAppLink;
    }

    public String getResolvedInAppLink() {
        return resolvedInAppLink;
    }

    public void setResolvedInAppLink(String resolvedInAppLink) {
        this.resolvedInAppLink = resolvedInAppLink;
    }
}
