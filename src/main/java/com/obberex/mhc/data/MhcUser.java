package com.obberex.mhc.data;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ListView;

import com.obberex.mhc.adapters.MenuAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.json.JSONObject;

/**
 * The signed-in user and the app state shared by all screens: names and EULA state from the
 * login, the menu built from the server (with the selected and landing positions), messages,
 * external accounts, ID cards, the client logo, cached server-side images and page themes, and
 * points not yet shown to the user.
 *
 * The menu list is one list for the whole app: the menu adapters are built on it, so
 * setMenuItemList refills it in place instead of replacing it. Row 0 is the header and the last
 * row the footer of the menu.
 */
public class MhcUser {

    /**
     * The app modules a menu row can open.
     */
    public enum Menu {
        HOME,
        MESSAGE_CENTER,
        ASSESSMENT,
        ACTIVITY_TRACKER,
        HEALTH_COACH,
        INCENTIVES,
        POINTS,
        REIMBURSEMENTS,
        RAFFLES,
        STORE,
        EARNED_REWARDS,
        CHALLENGES,
        HSA_DEDUCTIBLES,
        ID_CARDS,
        SUMMARY,
        DOCTORS,
        HOSPITALS,
        URGENT_CARE,
        SETTINGS_PROFILE,
        SETTINGS_DEPENDENTS,
        SETTINGS_HSA_CARRIERS,
        SETTINGS_TRACKER_APPS,
        HELP_CENTER,
        LOGOUT
    }

    /**
     * A menu older than this is refreshed in the background (see isUserMenuStale).
     */
    private static final long MENU_STALE_AFTER_MS = 15 * 60 * 1000;

    private static MhcUser instance;

    public Theme theme = new Theme();

    /**
     * Page ids of the themes fetched while each menu was selected. MhcFragment keeps only the
     * cached themes of the last selected menu's pages.
     */
    public Map<Menu, HashSet<String>> menuPages = new HashMap<Menu, HashSet<String>>();

    private Context context;
    private float deviceDensity = 0;
    private boolean mTwoPane = false;

    private String username;
    private String firstName;
    private String lastName;
    private String dob;
    private String gender;
    // set by each sign-in's answer; a session kept from an earlier start (testSession/) brings none,
    // as the portal keeps a session only for a member who acknowledged the EULA
    private boolean eulaAccepted = true;
    private String eulaURL = "";
    private String externalLogoutURL = "";
    private boolean preserveCookies = false;
    private String appLinkToNavigate = "";

    private final ArrayList<UserMenuItem> menuItemList = new ArrayList<UserMenuItem>();
    private long menuLoadedTime = 0;
    private MenuAdapter menuAdapter;
    private ListView menuListView;
    private View selectedMenuView;
    private int selectedMenuPosition = 0;
    private Menu lastSelected = Menu.HOME;
    private int landingPagePosition = -1;
    private String landingPageInAppLink = "";
    private String helpCenterLink = "";

    private ArrayList<UserMessage> messageList;
    private int unreadMessageCount = 0;
    private ArrayList<UserExternalAccount> externalAccountList = new ArrayList<UserExternalAccount>();
    private ArrayList<UserIDCard> cards = new ArrayList<UserIDCard>();

    private Drawable logo;
    private String logoURL = "";
    private final HashMap<String, Bitmap> serverSideImages = new HashMap<String, Bitmap>();
    private final HashMap<String, JSONObject> serverSideThemes = new HashMap<String, JSONObject>();

    private int unreportedPointChange = 0;
    private boolean seenActivityCard = false;
    private boolean backFromLinkingActivityTracker = false;
    private String quizIdToStart = "";
    private int scrollTo = 0;

    private MhcUser() {

    }

    public static synchronized MhcUser getInstance() {
        if (instance == null) {
            instance = new MhcUser();
        }
        return instance;
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * The display density set at start-up, or the system's when none was set yet.
     */
    public float getDeviceDensity() {
        if (deviceDensity > 0) {
            return deviceDensity;
        }
        return Resources.getSystem().getDisplayMetrics().density;
    }

    public void setDeviceDensity(float deviceDensity) {
        this.deviceDensity = deviceDensity;
    }

    public void setmTwoPane(boolean mTwoPane) {
        this.mTwoPane = mTwoPane;
    }

    /**
     * Sent to the server as "formFactor": "tablet" in the two-pane layout, else "phone".
     */
    public String getFormFactor() {
        return mTwoPane ? "tablet" : "phone";
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    /**
     * First and last name with a blank between. A name not set shows as "null", which the login
     * uses to tell that the names still have to be restored.
     */
    public String getFullName() {
        return firstName + " " + lastName;
    }

    public void setDob(String dob) {
        this.dob = dob;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public boolean isEulaAccepted() {
        return eulaAccepted;
    }

    public void setEulaAccepted(boolean eulaAccepted) {
        this.eulaAccepted = eulaAccepted;
    }

    public String getEulaURL() {
        return eulaURL;
    }

    public void setEulaURL(String eulaURL) {
        this.eulaURL = eulaURL;
    }

    public void setExternalLogoutURL(String externalLogoutURL) {
        this.externalLogoutURL = externalLogoutURL;
    }

    public boolean isPreserveCookies() {
        return preserveCookies;
    }

    public void setPreserveCookies(boolean preserveCookies) {
        this.preserveCookies = preserveCookies;
    }

    public void setAppLinkToNavigate(String appLinkToNavigate) {
        this.appLinkToNavigate = appLinkToNavigate;
    }

    /**
     * The app-wide menu list; never null, empty until a menu was loaded.
     */
    public ArrayList<UserMenuItem> getMenuItemList() {
        return menuItemList;
    }

    /**
     * Refills the menu list with items (keeping the list object the adapters hold) and marks the
     * menu as fresh. Call notifyDataSetChanged on the menu adapter afterwards.
     */
    public void setMenuItemList(ArrayList<UserMenuItem> items) {
        if (items != menuItemList) {
            menuItemList.clear();
            if (items != null) {
                menuItemList.addAll(items);
            }
        }
        menuLoadedTime = System.currentTimeMillis();
    }

    /**
     * True when a menu is loaded and was loaded longer ago than the refresh interval.
     */
    public boolean isUserMenuStale() {
        if (menuItemList.isEmpty()) {
            return false;
        }
        return System.currentTimeMillis() - menuLoadedTime > MENU_STALE_AFTER_MS;
    }

    /**
     * The menu row at position, or null when there is no such row.
     */
    public UserMenuItem getUserMenuItem(int position) {
        if (position < 0 || position >= menuItemList.size()) {
            return null;
        }
        return menuItemList.get(position);
    }

    /**
     * The module of the menu row at position, or null for a row without module or no such row.
     */
    public Menu getMenuAtPosition(int position) {
        UserMenuItem item = getUserMenuItem(position);
        return (item == null) ? null : item.getUiMenuName();
    }

    /**
     * Position of the first menu row opening the module, or -1 when the menu has none.
     */
    public int getMenuPosition(Menu menu) {
        if (menu == null) {
            return -1;
        }
        for (int i = 0; i < menuItemList.size(); i++) {
            if (menu == menuItemList.get(i).getUiMenuName()) {
                return i;
            }
        }
        return -1;
    }

    /**
     * A module is enabled for the user when the menu has a row for it.
     */
    public boolean isModuleEnabled(Menu menu) {
        return getMenuPosition(menu) != -1;
    }

    /**
     * Position of the first menu row whose in-app link (as given or as resolved) is navLink,
     * compared without regard to case or to leading and trailing slashes; -1 when none is.
     */
    public int getNavLinkPositionInMenu(String navLink) {
        if (navLink == null) {
            return -1;
        }
        String link = _trimSlashes(navLink);
        for (int i = 0; i < menuItemList.size(); i++) {
            UserMenuItem item = menuItemList.get(i);
            if ((item.getInAppLink() != null && link.equalsIgnoreCase(_trimSlashes(item.getInAppLink())))
                    || (item.getResolvedInAppLink() != null && link.equalsIgnoreCase(_trimSlashes(item.getResolvedInAppLink())))) {
                return i;
            }
        }
        return -1;
    }

    private static String _trimSlashes(String link) {
        String trimmed = link.trim();
        while (trimmed.startsWith("/")) {
            trimmed = trimmed.substring(1);
        }
        while (trimmed.endsWith("/")) {
            trimmed = trimmed.substring(0, trimmed.length() - 1);
        }
        return trimmed;
    }

    /**
     * The landing row set with setLandingPagePosition; without one, the HOME row, else the first
     * menu row after the header that is not a plain section name.
     */
    public int getLandingPagePosition() {
        if (landingPagePosition >= 0 && landingPagePosition < menuItemList.size()) {
            return landingPagePosition;
        }
        int home = getMenuPosition(Menu.HOME);
        if (home != -1) {
            return home;
        }
        for (int i = 1; i < menuItemList.size() - 1; i++) {
            UserMenuItem item = menuItemList.get(i);
            if (!Boolean.TRUE.equals(item.getIsSectionName()) || item.isClickableSectionName()) {
                return i;
            }
        }
        return 0;
    }

    public void setLandingPagePosition(int landingPagePosition) {
        this.landingPagePosition = landingPagePosition;
    }

    /**
     * The landing menu row, or null when the menu is empty.
     */
    public UserMenuItem getLandingPage() {
        return getUserMenuItem(getLandingPagePosition());
    }

    /**
     * An in-app link to open instead of the landing row; "" when there is none.
     */
    public String getLandingPageInAppLink() {
        return landingPageInAppLink;
    }

    public void setLandingPageInAppLink(String landingPageInAppLink) {
        this.landingPageInAppLink = (landingPageInAppLink == null) ? "" : landingPageInAppLink;
    }

    /**
     * The link the help center row opens; "" when the row opens the help center screen.
     */
    public String getHelpCenterLink() {
        return helpCenterLink;
    }

    public void setHelpCenterLink(String helpCenterLink) {
        this.helpCenterLink = (helpCenterLink == null) ? "" : helpCenterLink;
    }

    public MenuAdapter getMenuAdapter() {
        return menuAdapter;
    }

    public void setMenuAdapter(MenuAdapter menuAdapter) {
        this.menuAdapter = menuAdapter;
    }

    public ListView getMenuListView() {
        return menuListView;
    }

    public void setMenuListView(ListView menuListView) {
        this.menuListView = menuListView;
    }

    public View getSelectedMenuView() {
        return selectedMenuView;
    }

    public void setSelectedMenuView(View selectedMenuView) {
        this.selectedMenuView = selectedMenuView;
    }

    public int getSelectedMenuPosition() {
        return selectedMenuPosition;
    }

    public void setSelectedMenuPosition(int selectedMenuPosition) {
        this.selectedMenuPosition = selectedMenuPosition;
    }

    /**
     * The module last opened from the menu (HOME at start); null after selecting a row without
     * module.
     */
    public Menu getLastSelected() {
        return lastSelected;
    }

    public void setLastSelected(Menu lastSelected) {
        this.lastSelected = lastSelected;
    }

    /**
     * The messages last loaded, or null when they were not loaded yet.
     */
    public ArrayList<UserMessage> getMessageList() {
        return messageList;
    }

    public void setMessageList(ArrayList<UserMessage> messageList) {
        this.messageList = messageList;
    }

    public int getUnreadMessageCount() {
        return unreadMessageCount;
    }

    public void setUnreadMessageCount(int unreadMessageCount) {
        this.unreadMessageCount = unreadMessageCount;
    }

    public ArrayList<UserExternalAccount> getExternalAccountList() {
        return externalAccountList;
    }

    public void setExternalAccountList(ArrayList<UserExternalAccount> externalAccountList) {
        this.externalAccountList = (externalAccountList == null) ? new ArrayList<UserExternalAccount>() : externalAccountList;
    }

    public void setCards(ArrayList<UserIDCard> cards) {
        this.cards = cards;
    }

    public Drawable getLogo() {
        return logo;
    }

    public void setLogo(Drawable logo) {
        this.logo = logo;
    }

    /**
     * URL of the client logo; "" when there is none.
     */
    public String getLogoURL() {
        return logoURL;
    }

    public void setLogoURL(String logoURL) {
        this.logoURL = (logoURL == null) ? "" : logoURL;
    }

    /**
     * Images fetched from the server, by URL. The live map.
     */
    public HashMap<String, Bitmap> getServerSideImages() {
        return serverSideImages;
    }

    /**
     * Theme elements of the server's pages, by page id. The live map.
     */
    public HashMap<String, JSONObject> getServerSideThemes() {
        return serverSideThemes;
    }

    /**
     * Points earned but not yet shown to the user.
     */
    public int getUnreportedPointChange() {
        return unreportedPointChange;
    }

    public void setUnreportedPointChange(int unreportedPointChange) {
        this.unreportedPointChange = unreportedPointChange;
    }

    public boolean hasSeenActivityCard() {
        return seenActivityCard;
    }

    public void setSeenActivityCard(boolean seenActivityCard) {
        this.seenActivityCard = seenActivityCard;
    }

    public boolean isBackFromLinkingActivityTracker() {
        return backFromLinkingActivityTracker;
    }

    public void setBackFromLinkingActivityTracker(boolean backFromLinkingActivityTracker) {
        this.backFromLinkingActivityTracker = backFromLinkingActivityTracker;
    }

    /**
     * Id of a quiz to open when the health coach detail shows next; "" when none.
     */
    public String getQuizIdToStart() {
        return quizIdToStart;
    }

    public void setQuizIdToStart(String quizIdToStart) {
        this.quizIdToStart = (quizIdToStart == null) ? "" : quizIdToStart;
    }

    /**
     * Scroll offset for the next questionnaire shown; 0 for none.
     */
    public int getScrollTo() {
        return scrollTo;
    }

    public void setScrollTo(int scrollTo) {
        this.scrollTo = scrollTo;
    }
}
