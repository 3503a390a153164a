/*
 * Drives the settings screens through the shared portal session and checks both what the screens
 * show and what the portal's member record holds afterwards. Each test signs in, or restarts the
 * device and edits the fixture first. It then issues scripted commands through run and show and
 * asserts on the returned screen text or on JSON read back from the portal state. The private
 * helpers app, dependent and account each look up one entry of the member's arrays by its id key
 * through byId. They re-read the member record on every call, so an assertion made after a tap
 * reflects what the tap sent to the portal.
 */
package com.obberex.mhc;

import android.app.Application;
import android.widget.TextView;

import com.obberex.mhc.helpers.UIHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Settings jobs: activity devices and apps, dependents, profile, HSA and carrier accounts. */
public class BenefitsSettingsTest extends PortalSession {
    /**
     * Robolectric's application context, needed to read the value the app stored encrypted under
     * access_token.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Covers list order around the instructions row, the rule that only one account may be linked
     * at a time, unlinking from the detail screen, and linking through the consent page opened in
     * an outside browser.
     */
    @Test
    public void appsAreListedUnlinkedAndLinkedThroughTheConsentPage() throws Exception {
        signIn("jdoe", "Walk2Health1");
        String screen = show("menu Activity Devices & Apps");
        assertTrue(screen, screen.contains("Link a tracker app to send your steps automatically."));
        // unlinked apps come before the instructions, linked ones (a user device by its name) after
        int instructions = screen.indexOf("[activitytracker_unlinkInstructionsView]");
        assertTrue(screen, screen.indexOf("StepCloud") < instructions && screen.indexOf("FitBand") > instructions
                && screen.indexOf("My phone") > instructions);

        // only one account may be linked
        screen = show("tap StepCloud");
        // With an account already linked, tapping an unlinked app shows this alert instead of
        // starting authorization, so OK must close it before the next tap.
        assertTrue(screen, screen.contains("Please unlink your current account before you link another one."));
        run("tap OK");

        // A linked tracker app offers both unlink and relink, while the user's own device (shown
        // by its name) offers only unlink, which is checked two steps later.
        screen = show("tap FitBand");
        assertTrue(screen, screen.contains("[unlinkApp] Unlink this account") && screen.contains("[relinkApp] Link again"));
        screen = show("tap unlinkApp");
        // The unlink reaches the portal: the app's linked flag is now false, and the list moves it
        // above the instructions row.
        assertFalse(app("fitband").getBoolean("linked"));
        assertTrue(screen, screen.indexOf("FitBand") < screen.indexOf("[activitytracker_unlinkInstructionsView]"));
        screen = show("tap My phone");
        assertTrue(screen, screen.contains("[unlinkApp]") && !screen.contains("[relinkApp]"));
        // The screen is not read after this unlink, so wait is run before the portal record is
        // checked.
        run("tap unlinkApp", "wait");
        assertFalse(app("phone-steps").getBoolean("linked"));

        // With nothing linked, the tap starts authorization; run reports the outside VIEW intent,
        // and the regex captures its URL up to the first whitespace or closing bracket.
        String out = run("tap StepCloud") + run("wait");
        Matcher m = Pattern.compile("\\[outside the app: android.intent.action.VIEW ([^\\s\\]]+)").matcher(out);
        assertTrue(out, m.find() && m.group(1).startsWith(portal.baseUrl() + "/files/authorize?state="));
        // the browser opens the portal's consent page, which links the app and returns to the app
        HttpURLConnection c = (HttpURLConnection) new URL(m.group(1)).openConnection();
        // Redirects are not followed, so the 302 status and its Location header, the app's own
        // link with success=true, can be read directly.
        c.setInstanceFollowRedirects(false);
        assertEquals(302, c.getResponseCode());
        assertEquals("com.obberex://ActivityDevicesApps/?success=true", c.getHeaderField("Location"));
        // Requesting the consent page is the step that sets the app to linked in the portal's
        // state.
        assertTrue(app("stepcloud").getBoolean("linked"));
    }

    /**
     * The dependent's sent date is set in the fixture before signing in again, so the list shows
     * it; an invitation then fails on a malformed address and succeeds on a new one.
     */
    @Test
    public void dependentsListAndAnInvitationIsResent() throws Exception {
        // The session is restarted first, so the fixture edit below is in place before the next
        // sign-in loads the list.
        start(false);
        // Worked example: the fixture's hour 15 must appear as 15 on screen, not as a 12-hour
        // value, while the date part is reordered to month/day/year.
        dependent("d1").put("emailSentDate", "2026-03-04 15:30:00");
        signInAgain("jdoe", "Walk2Health1");
        String screen = show("menu Dependents");
        assertTrue(screen, screen.contains("[dependent_nameView] Tom Doe") && screen.contains("[dependent_emailView] tom.doe@example.com"));
        // the server's 24-hour time stays on the 24-hour clock
        assertTrue(screen, screen.contains("[dependent_emailSentView] 03/04/2026 15:30:00") && screen.contains("Not Registered"));
        assertTrue(screen, screen.contains("[dependent_nameView] Amy Doe") && screen.contains("[dependent_emailSentStatusView] Registered"));

        // a mistyped address: the portal's message
        run("type dependent_emailView tom.doe@");
        screen = show("tap Send invitation");
        // The dependent record still holds the old address, which shows that the refused request
        // saved nothing.
        assertTrue(screen, screen.contains("Enter a valid e-mail address."));
        assertEquals("tom.doe@example.com", dependent("d1").getString("emailAddress"));
        run("tap OK");

        run("type dependent_emailView tommy@example.com");
        screen = show("tap Send invitation");
        assertTrue(screen, screen.contains("The invitation has been sent."));
        assertEquals("tommy@example.com", dependent("d1").getString("emailAddress"));
        // The portal appends each sent mail to the state's outbox, so the last entry is this
        // invitation.
        JSONArray outbox = portal.state().getJSONArray("outbox");
        assertEquals("tommy@example.com", outbox.getJSONObject(outbox.length() - 1).getString("to"));
    }

    /**
     * Portal values fill the profile form; a wrong current password or a missing repeat blocks the
     * submit; other changes save without a current password.
     */
    @Test
    public void profileShowsThePortalsValuesAndSubmitsChanges() throws Exception {
        signIn("jdoe", "Walk2Health1");
        String screen = show("menu Profile");
        assertTrue(screen, screen.contains("[settings_usernameView] jdoe") && screen.contains("[settings_newEmailView] jane.doe@example.com"));
        assertTrue(screen, screen.contains("[settings_mobilephoneView] (213) 555-0100") && screen.contains("[settings_address1] 12 Elm Street"));
        assertTrue(screen, screen.contains("[topic_nameView] Weight management") && screen.contains("Monthly summary"));
        // Without biometric enrolment, the fingerprint shortcut for the current password is
        // absent.
        assertFalse(screen, screen.contains("[fp_passwordView]"));

        // a wrong current password changes nothing
        run("type settings_passwordView Wrong2Guess", "type settings_newPasswordView Stroll2Health2",
                "type settings_newPasswordRepeatView Stroll2Health2");
        screen = show("tap action_submit");
        assertTrue(screen, screen.contains("The current password is incorrect."));
        // The password stored by the portal is the proof that the refused submit changed nothing.
        assertEquals("Walk2Health1", portal.member("jdoe").getString("password"));
        run("tap OK");

        // a new password without its repeat is not sent
        run("type settings_passwordView Walk2Health1", "type settings_newPasswordRepeatView ");
        screen = show("tap action_submit");
        assertTrue(screen, screen.contains("The new passwords do not match."));
        assertEquals("Walk2Health1", portal.member("jdoe").getString("password"));
        run("tap OK");

        // the username sent unchanged with the other changes needs no current password
        run("type settings_passwordView ", "type settings_newPasswordView ", "type settings_newPasswordRepeatView ",
                "type settings_newEmailView jane@newmail.example", "type settings_mobilephoneView 213-555-0142");
        screen = show("tap action_submit");
        assertTrue(screen, screen.contains("Your changes have been saved."));
        JSONObject member = portal.member("jdoe");
        assertEquals("jane@newmail.example", member.getString("email"));
        assertEquals("Walk2Health1", member.getString("password"));
        // The phone is typed with dashes but stored as digits only, so 213-555-0142 must appear as
        // 2135550142.
        assertTrue(member.getJSONObject("profile").getJSONArray("phoneNumbers").toString().contains("2135550142"));
    }

    /**
     * After biometric enrolment at sign-in, a fingerprint fills the current-password field with
     * the decrypted stored access token, and the portal accepts that for a password change.
     */
    @Test
    public void biometricsFillTheCurrentPasswordForAPasswordChange() throws Exception {
        start("--biometric");
        signInAgain("jdoe", "Walk2Health1");
        // Accepting the enrolment offer shown after sign-in is what turns on the checkbox and the
        // fingerprint field seen on the profile.
        run("tap enable_fp_link", "wait", "tap Done", "wait");
        String screen = show("menu Profile");
        assertTrue(screen, screen.contains("[fp_passwordView] Use your fingerprint instead") && screen.contains("[settings_bioauthCkView] (on)"));

        run("tap fp_passwordView", "fingerprint", "wait");
        String token = UIHelper.getDecryptedValue(app, "access_token", "");
        assertFalse(token.isEmpty());
        // The field holds the token, not the typed password, which is why the submit below needs
        // nothing else to authorize the change.
        assertEquals(token, ((TextView) device.find("settings_passwordView")).getText().toString());

        run("type settings_newPasswordView Stroll2Health2", "type settings_newPasswordRepeatView Stroll2Health2");
        screen = show("tap action_submit");
        assertTrue(screen, screen.contains("Your changes have been saved."));
        assertEquals("Stroll2Health2", portal.member("jdoe").getString("password"));
    }

    /**
     * The licence opens in the app's web view from the portal, privacy and terms open fixed
     * outside pages, and support opens a chooser over a mailto SENDTO intent.
     */
    @Test
    public void profileLinksOpenTheLicenceTheTermsAndTheSupportMail() throws Exception {
        signIn("jdoe", "Walk2Health1");
        run("menu Profile", "wait");
        String screen = show("tap eula_linkView");
        assertTrue(screen, screen.contains("[eulaWebView] web page " + portal.baseUrl() + "/files/eula.html"));
        // Agreeing closes the licence and returns to the profile, so the next link can be tapped.
        run("tap eula_agreeLink", "wait");
        screen = show("tap privacy_textView");
        assertTrue(screen, screen.contains("web page https://www.vendor.example/privacy.html"));
        run("tap Close", "wait");
        screen = show("tap termsofuse_textView");
        assertTrue(screen, screen.contains("web page https://www.vendor.example/tos.html"));
        run("tap Close", "wait");
        String out = run("tap support_textView");
        assertTrue(out, out.contains("android.intent.action.CHOOSER") && out.contains("act=android.intent.action.SENDTO dat=mailto:"));
    }

    /**
     * The link list offers only unlinked carriers, accepting the terms is required, and the portal
     * may ask one extra question before the link completes.
     */
    @Test
    public void linkingAnAccountAsksTheTermsAndMoreInformation() throws Exception {
        signIn("jdoe", "Walk2Health1");
        String screen = show("menu HSA & Carrier");
        // Only linked accounts are listed here; the dental carrier is absent until it is linked
        // below.
        assertTrue(screen, screen.contains("[settings_hsaNameView] Acme Health") && screen.contains("[settings_hsaNameView] Summit HSA")
                && !screen.contains("BrightSmile"));
        screen = show("tap Link Account");
        assertTrue(screen, screen.contains("(off) BrightSmile Dental") && screen.contains("(off) ClearView Vision")
                && screen.contains("By linking an account you let the portal read your balances."));

        run("tap BrightSmile Dental", "type settings_usernameView jane.smile", "type settings_hsaAccountPasswordView smile-pass");
        screen = show("tap action_submit");
        assertTrue(screen, screen.contains("Please accept the terms to continue."));
        // Without the terms accepted nothing reaches the portal, so the account stays unlinked.
        assertEquals("unlinked", account("acc3").getString("linkStatus"));

        run("tap OK", "tap settings_hsaTermsView");
        screen = show("tap action_submit");
        assertTrue(screen, screen.contains("[settings_hsaAccountPromptView] What is your favourite colour?"));
        // The portal accepted the credentials but wants an answer, so the account is pending and
        // the screen shows the portal's prompt.
        assertEquals("pending", account("acc3").getString("linkStatus"));
        run("type settings_hsaAdditionalInfoView red");
        screen = show("tap action_submit");
        // A refused answer keeps the prompt open for another try and does not change the pending
        // status.
        assertTrue(screen, screen.contains("That answer was not accepted. Try again."));
        run("type settings_hsaAdditionalInfoView blue");
        screen = show("tap action_submit");
        assertTrue(screen, screen.contains("Your account has been linked.") && screen.contains("[settings_hsaNameView] BrightSmile Dental"));
        assertEquals("linked", account("acc3").getString("linkStatus"));
    }

    /**
     * After a link, going back must rebuild the list without the newly linked account and without
     * duplicates; equal first and last indexes of a name show that it appears exactly once.
     */
    @Test
    public void theLinkListShowsEachAccountOnceOnReturn() throws Exception {
        signIn("jdoe", "Walk2Health1");
        run("menu HSA & Carrier", "wait", "tap Link Account", "wait");
        run("tap BrightSmile Dental", "type settings_usernameView jane.smile", "type settings_hsaAccountPasswordView smile-pass",
                "tap settings_hsaTermsView");
        // The screen after submit is not checked, because this test is only about the list shown
        // on return.
        show("tap action_submit");
        String screen = show("back");
        assertTrue(screen, screen.contains("(on) ClearView Vision") && !screen.contains("BrightSmile Dental"));
        assertEquals(screen.indexOf("ClearView Vision"), screen.lastIndexOf("ClearView Vision"));
    }

    /**
     * Bad credentials on update set the account to error and good ones set it back to linked;
     * removal asks for confirmation, then unlinks the account and drops it from the list.
     */
    @Test
    public void aLinkedAccountIsUpdatedOrRemoved() throws Exception {
        signIn("jdoe", "Walk2Health1");
        run("menu HSA & Carrier", "wait");
        String screen = show("tap Acme Health");
        assertTrue(screen, screen.contains("[settings_hsaAccountNameView] Acme Health") && screen.contains("[settings_hsaUpdateAccountButton]"));
        run("type settings_usernameView jane.acme", "type settings_hsaAccountPasswordView not-it");
        screen = show("tap settings_hsaUpdateAccountButton");
        assertTrue(screen, screen.contains("The account username or password was not accepted."));
        // A failed update is recorded by the portal as error, not as unlinked.
        assertEquals("error", account("acc1").getString("linkStatus"));
        run("tap OK", "type settings_hsaAccountPasswordView acme-pass");
        show("tap settings_hsaUpdateAccountButton");
        assertEquals("linked", account("acc1").getString("linkStatus"));

        run("tap OK", "wait", "tap Summit HSA", "wait");
        screen = show("tap settings_hsaRemoveAccountButton");
        assertTrue(screen, screen.contains("Are you sure you want to remove this linked account?"));
        screen = show("tap confirmdialog_posButtonView");
        assertEquals("unlinked", account("acc2").getString("linkStatus"));
        run("tap OK", "wait");
        // show with no command returns the current screen, read after the OK and wait have
        // finished.
        screen = show();
        assertTrue(screen, screen.contains("[titleView] Add or Edit Accounts") && !screen.contains("Summit HSA"));
    }

    private JSONObject app(String appID) throws Exception {
        return byId(portal.member("jdoe").getJSONArray("externalApps"), "appID", appID);
    }

    private JSONObject dependent(String id) throws Exception {
        return byId(portal.member("jdoe").getJSONArray("dependents"), "dependentID", id);
    }

    private JSONObject account(String id) throws Exception {
        return byId(portal.member("jdoe").getJSONArray("externalAccounts"), "accountID", id);
    }

    /**
     * Linear search for the first object whose string field named key equals id; no match fails
     * the test with the id as its message, and an entry without the key makes getString throw.
     */
    private static JSONObject byId(JSONArray list, String key, String id) throws Exception {
        for (int i = 0; i < list.length(); i++) {
            if (list.getJSONObject(i).getString(key).equals(id)) {
                return list.getJSONObject(i);
            }
        }
        throw new AssertionError(id);
    }
}
