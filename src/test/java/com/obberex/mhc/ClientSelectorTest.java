/*
 * Covers sign-in when the app starts at the client selector: the typed organisation name is looked
 * up and opens either the standard form or the client's own web sign-in page. The SSO test plays
 * the browser's part by posting the form straight to the portal page and passing the redirect back
 * to the app as a link. The stored cguid value ties later launches and logouts to the chosen
 * client, and the change link clears it.
 */
package com.obberex.mhc;

import com.obberex.mhc.helpers.UIHelper;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The sign-in jobs of a build with the client selector (the device's --client-selector):
 * the organisation code chooses between the standard form and the client's own (SSO) page.
 */
public class ClientSelectorTest extends PortalSession {
    @Test
    public void clientWithItsOwnPageSignsInThereAndReturnsThroughTheAppLink() throws Exception {
        String screen = start("--client-selector", "--biometric");
        assertTrue(screen, screen.contains("[client_name]") && !screen.contains("[sign_in_button]"));
        screen = show("type client_name nosuch", "tap clientselector_button");
        assertTrue(screen, screen.contains("[clientselection_error] No sponsor was found for that name."));

        screen = show("type client_name globex", "tap clientselector_button");
        String page = portal.baseUrl() + "/files/sso?client=globex";
        assertTrue(screen, screen.startsWith("[ExternalAuthenticationFragment]") && screen.contains("web page " + page)
                && !screen.contains("[bioauth_loginView]"));
        assertEquals("client-0002", UIHelper.getStoredValue(RuntimeEnvironment.getApplication(), "cguid"));

        // the member signs in on the client's page, which sends the web view on to the app's link
        assertEquals(200, post(page, "username=jdoe&password=wrong").getResponseCode());
        HttpURLConnection signedIn = post(page, "username=jdoe&password=Walk2Health1");
        assertEquals(302, signedIn.getResponseCode());
        String link = signedIn.getHeaderField("Location");
        assertTrue(link, link.startsWith("com.obberex://Home/?auth=code-"));
        screen = show("link " + link);
        assertTrue(screen, screen.startsWith("[RecommendBiometricAuthActivity]"));
        // The auth code is single-use: once the app redeems it, authCodes no longer has it; the
        // offset of 5 skips the characters of "auth=".
        assertFalse(portal.state().getJSONObject("authCodes").has(link.substring(link.indexOf("auth=") + 5)));
        screen = show("tap enable_fp_link", "wait", "tap Done");
        assertTrue(screen, screen.startsWith("[PhoneNavigationActivity]") && screen.contains("Get your flu shot"));

        // after logout the stored client (its GUID) leads back to its page, where the scan signs in
        run("menu Logout");
        screen = show("tap confirmdialog_posButtonView");
        assertTrue(screen, screen.startsWith("[ExternalAuthenticationFragment]") && screen.contains("web page " + page)
                && screen.contains("[bioauth_loginView]"));
        screen = show("fingerprint");
        assertTrue(screen, screen.startsWith("[PhoneNavigationActivity]") && screen.contains("Get your flu shot"));
    }

    @Test
    public void clientWithoutAPageGetsTheFormAndTheChoiceCanBeChanged() throws Exception {
        start("--client-selector");
        String screen = show("type client_name mhc.newhostname-evil.example.com", "tap clientselector_button");
        assertTrue(screen, screen.contains("Unknown server https://evil.example.com"));
        run("tap OK");
        screen = show("type client_name acme", "tap clientselector_button");
        assertTrue(screen, screen.contains("[sign_in_button]") && screen.contains("[changeclient_view]"));
        screen = show("tap changeclient_view");
        assertTrue(screen, screen.contains("[client_name]") && !screen.contains("[sign_in_button]"));

        // the SSO screen's own "change" forgets the stored client and returns to the selector
        screen = show("type client_name globex", "tap clientselector_button", "wait", "tap changeclient_view");
        assertTrue(screen, screen.startsWith("[LoginActivity]") && screen.contains("[client_name]"));
        // An empty stored value shows the change link cleared the saved client GUID.
        assertEquals("", UIHelper.getStoredValue(RuntimeEnvironment.getApplication(), "cguid"));
    }

    /**
     * Writes the form as UTF-8 with redirects off and returns the open connection, so the caller
     * reads the status and the Location header of the 302.
     */
    private static HttpURLConnection post(String url, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setInstanceFollowRedirects(false);
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        return c;
    }
}
