/*
 * Central server and app settings. It holds a list of known portal URLs, fixed API, support,
 * download and branding values, and lookups for the active server and the login server. getServer
 * and getLoginServer read overrides through UIHelper.getStoredValue, using the context held by the
 * MhcUser singleton. They fall back to URLS[2] when no context is set or the stored value is null
 * or empty. isKnownServer decides which URLs may be used as the login server.
 */
package com.obberex.mhc.helpers;

import android.content.Context;

import com.obberex.bscmobilehealth.R;
import com.obberex.mhc.data.MhcUser;

import java.util.Arrays;

public class Config {

    public static final String server = "https://devtest.health-portal.example";

    public static final String[] URLS = {
            "https://devtest3.health-portal.example",
            "https://prodtest.health-portal.example",
            "https://www.health-portal.example",
            "https://qa.health-portal.example",
            "https://qa.wellness-platform.example",
            "https://qb.wellness-platform.example",
            "https://lf3.health-portal.example",
            "https://da.health-portal.example",
            "https://qb.health-portal.example"
    };

    /**
     * Whether the login server may be switched to url: one of URLS, or an https host of the app
     * vendor's domain.
     */
    public static boolean isKnownServer(String url) {
        return Arrays.asList(URLS).contains(url) || url.matches("https://[\\w-]+\\.app-vendor\\.example");
    }

    public static String getServer() {
        // Without a context on MhcUser no stored value can be read, so the default below is used.
        Context context = MhcUser.getInstance().getContext();
        if (context != null) {
            String storedServerName = UIHelper.getStoredValue(context, "server_name_key");
            if (storedServerName != null && !storedServerName.isEmpty()) {
                return storedServerName;
            }
        }
        // The default is chosen by position, so reordering URLS changes which server is used;
        // getLoginServer shares the same default.
        return URLS[2]; // default server
    }
    public static String getLoginServer() {
        Context context = MhcUser.getInstance().getContext();
        if (context != null) {
            // Uses its own key, so the login server can differ from the server returned by
            // getServer.
            String loginServer = UIHelper.getStoredValue(context, "login_server");
            if (loginServer != null && !loginServer.isEmpty()) {
                return loginServer;
            }
        }
        return URLS[2]; // default server
    }

    public static final String apiVersion = "/api/v3/";

    //support link
    public static final String supportLinkEmailType = "EMAIL";
    public static final String supportLinkLabel = "Support";
    public static final String supportLinkURL = "https://www.wellness-platform.example/supportPage.html";

    public static final String downloadDir = "mhc-downloads";
    public static final String defaultDownloadFilename = "mhcDocument.pdf";

    /**
     * Equals Constants.CUSTOM_URL_SCHEME followed by Constants.SETTINGS_DEVICES_LINK and a slash.
     */
    public static final String callbackURI = "com.obberex://ActivityDevicesApps/";

    //types of user IDs
    public static final String USER_IDENTIFIER = "MEMBERID";
    public static final String APP_IDENTIFIER = "EP";

    public static final String newHostnameUser = "mhc.newhostname.user";

    //urls
    public static final String supportEmail      = "support@health-portal.example";
    public static final String privacyURL        = "https://www.health-portal.example/privacy.html";
    public static final String tosURL            = "https://www.health-portal.example/tos.html";

    public static final int BUILD_TYPE = 2;

    public static final String hSizeHint = "440";//width
    public static final String vSizeHint="300";//height

    public static final String noTextSuggestions="";

    public static final int    NOTIFICATION_ICON = R.drawable.app_badge_bsc;
    public static final int    NOTIFICATION_COLOR = R.color.gray;

    //whether to show the client selector when launching
    public static final int     launchWithClientSelector = 0; // 1 = true, 0 = false

    /**
     * With launchWithClientSelector at 0 this returns false; only the value 1 turns it on.
     */
    public static boolean usesClientSelector() {
        return launchWithClientSelector == 1;
    }
}
