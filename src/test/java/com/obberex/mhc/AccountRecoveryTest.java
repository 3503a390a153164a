/*
 * Walks the account flows that start from the login screen: registering a member, resetting a
 * forgotten password, setting a required new one and recovering a username. Tests type and tap
 * through show and run, then check both the screen text and the portal's stored state.
 * portal.member gives a member's record and portal.state gives the mail outbox. The helpers
 * identify and credentials fill the two registration steps. backToLogin returns to the login
 * screen, so one test can try several flows in turn.
 */
package com.obberex.mhc;

import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Registration, forgotten password, new password and username recovery, from the login screen. */
public class AccountRecoveryTest extends PortalSession {
    @Test
    public void registrationChoosesCredentialsThatThenSignIn() throws Exception {
        start(false);
        // Step one identifies the member by name, member ID and date of birth. The next screen
        // offers the email already on file and shows the password policy.
        String screen = identify("register_now_textView", "Sam", "Newman", "M300400", "03/14/1985");
        assertTrue(screen, screen.startsWith("[RegisterCredentialsActivity]") && screen.contains("sam.newman@example.com")
                && screen.contains("At least 8 characters, with a letter and a digit."));

        screen = credentials("samn", "sam@example.com", "Pass2Word9", "Pass2Word9");
        assertTrue(screen, screen.contains("You are registered. You can now log in."));
        // The stored record links the new username to the member ID from step one. It keeps the
        // email typed in step two, not the one offered.
        JSONObject sam = portal.member("samn");
        assertEquals("M300400", sam.getString("memberId"));
        assertEquals("sam@example.com", sam.getString("email"));

        screen = show("tap OK");
        assertTrue(screen, screen.startsWith("[LoginActivity]") && screen.contains("[login_username] samn"));
        // The first sign-in shows the agreement screen, which must be accepted before the home
        // screen opens.
        run("type login_password Pass2Word9", "tap sign_in_button", "wait");
        screen = show("tap eula_agreeButton");
        assertTrue(screen, screen.startsWith("[PhoneNavigationActivity]") && screen.contains("[titleView] Home"));
    }

    @Test
    public void forgottenPasswordIsReplacedAfterSigningInWithTheMailedOne() throws Exception {
        start(false);
        String screen = show("tap forgot_password_textView", "type resetpassword_editText jane.doe@example.com", "tap action_submit");
        assertTrue(screen, screen.contains("Please check your email for instructions to reset your password."));
        // The reset mail is the newest outbox entry. It carries the username and the temporary
        // password the test signs in with next.
        JSONArray outbox = portal.state().getJSONArray("outbox");
        JSONObject mail = outbox.getJSONObject(outbox.length() - 1);
        assertEquals("jdoe", mail.getString("username"));
        // The portal flags the member, so the next sign-in goes to the set-password screen instead
        // of home.
        assertTrue(portal.member("jdoe").getBoolean("passwordResetRequired"));

        screen = show("tap OK");
        assertTrue(screen, screen.startsWith("[LoginActivity]"));
        screen = signInAgain("jdoe", mail.getString("temporaryPassword"));
        assertTrue(screen, screen.startsWith("[SetPasswordActivity]"));

        // The current password typed here is the mailed temporary one. Saving stores the new
        // password, clears the flag and returns to login with a message.
        screen = show("type curr_passwordView " + mail.getString("temporaryPassword"), "type new_passwordView Fresh2Walk9",
                "type new_confirmPasswordView Fresh2Walk9", "tap saveButton");
        assertTrue(screen, screen.startsWith("[LoginActivity]") && screen.contains("Password reset. Please Login."));
        assertEquals("Fresh2Walk9", portal.member("jdoe").getString("password"));
        assertFalse(portal.member("jdoe").getBoolean("passwordResetRequired"));

        screen = signInAgain("jdoe", "Fresh2Walk9");
        assertTrue(screen, screen.startsWith("[PhoneNavigationActivity]") && screen.contains("Get your flu shot"));
    }

    @Test
    public void usernameRecoveryFillsInTheMembersUsername() throws Exception {
        start(false);
        // Username recovery uses the same step-one fields as registration. On a match it fills the
        // username in on the login screen.
        String screen = identify("forgot_username_textView", "Jane", "Doe", "M100200", "05/17/1980");
        assertTrue(screen, screen.startsWith("[LoginActivity]") && screen.contains("Username recovered. Please Login.")
                && screen.contains("[login_username] jdoe"));
        screen = signInAgain("jdoe", "Walk2Health1");
        assertTrue(screen, screen.startsWith("[PhoneNavigationActivity]"));
    }

    @Test
    public void memberLookupNeedsAllDetailsAndTellsRegisteredFromUnregistered() throws Exception {
        start(false);
        String screen = identify("register_now_textView", "", "Newman", "M300400", "03/14/1985");
        assertTrue(screen, screen.startsWith("[RegisterNameActivity]"));
        // The empty first name is refused on the device with a field error before any lookup, so
        // the screen stays on step one.
        assertEquals("This field is required", String.valueOf(((TextView) device.find("reg_firstname")).getError()));

        // Only the first name and member ID are retyped; the other fields keep their values. The
        // unknown ID then gets the portal's not-found message.
        screen = show("type reg_firstname Sam", "type reg_ssn M999999", "tap reg_step1_button");
        assertTrue(screen, screen.contains("[reg_step1_errorView] Active user not found."));

        // an already registered member is sent to the login screen with the username
        screen = show("type reg_firstname Jane", "type reg_lastname Doe", "type reg_ssn M100200", "type reg_dob 05/17/1980",
                "tap reg_step1_button");
        // Identifying a member who already has an account ends registration and fills in their
        // username instead.
        assertTrue(screen, screen.startsWith("[LoginActivity]") && screen.contains("User Account Found. Please Login.")
                && screen.contains("[login_username] jdoe"));

        // recovery for a member who never registered
        screen = identify("forgot_username_textView", "Sam", "Newman", "M300400", "03/14/1985");
        // The same details that just failed registration lookup are not found by recovery either,
        // because no username exists for them.
        assertTrue(screen, screen.startsWith("[LoginActivity]") && screen.contains("You are not registered. Please Register."));
    }

    @Test
    public void newCredentialsMustMatchBeFreeAndMeetThePolicy() throws Exception {
        start(false);
        identify("register_now_textView", "Sam", "Newman", "M300400", "03/14/1985");
        // A mismatched confirmation is caught on the device, as an error on the confirm field.
        String screen = credentials("samn", "sam@example.com", "Pass2Word9", "Pass2Word8");
        assertEquals("Passwords must match", String.valueOf(((TextView) device.find("reg_confirm_password")).getError()));
        screen = credentials("jdoe", "sam@example.com", "Pass2Word9", "Pass2Word9");
        // A taken username, and then a password that breaks the policy, are refused by the portal
        // and shown in the step's error view.
        assertTrue(screen, screen.contains("[reg_step2_errorView] That username is already in use."));
        screen = credentials("samn", "sam@example.com", "password", "password");
        assertTrue(screen, screen.contains("[reg_step2_errorView] At least 8 characters, with a letter and a digit."));
        // None of the three attempts created a record for the new username.
        assertEquals(null, portal.member("samn"));
        // Field-error pop-ups may sit over the form, so backToLogin keeps pressing back until
        // login shows.
        backToLogin();

        // a reset for nobody keeps the screen open with the portal's message
        screen = show("tap forgot_password_textView", "type resetpassword_editText nobody", "tap action_submit");
        assertTrue(screen, screen.contains("No active user was found for that username or e-mail."));
        screen = show("tap OK");
        // After OK the reset screen stays open, so the address can be corrected.
        assertTrue(screen, screen.startsWith("[ResetPasswordActivity]"));
        backToLogin();

        // a required new password: the current one is checked, then the policy
        signInAgain("resetrita", "Temp2Reset1");
        screen = show("type curr_passwordView Wrong2Guess1", "type new_passwordView New2Pass77",
                "type new_confirmPasswordView New2Pass77", "tap saveButton");
        // A wrong current password keeps the set-password screen open. The policy is checked only
        // once the current password matches.
        assertTrue(screen, screen.startsWith("[SetPasswordActivity]") && screen.contains("The username or current password is incorrect."));
        screen = show("type curr_passwordView Temp2Reset1", "type new_passwordView weak", "type new_confirmPasswordView weak",
                "tap saveButton");
        assertTrue(screen, screen.contains("[errorView] At least 8 characters, with a letter and a digit."));
        // Neither failed save changed the stored password.
        assertEquals("Temp2Reset1", portal.member("resetrita").getString("password"));
    }

    /** Opens registration or username recovery from the login screen and sends the member's details. */
    private String identify(String link, String first, String last, String memberId, String dob) throws Exception {
        // The wait after the link lets the step-one screen open before its fields are typed into.
        run("tap " + link, "wait");
        return show("type reg_firstname " + first, "type reg_lastname " + last, "type reg_ssn " + memberId,
                "type reg_dob " + dob, "tap reg_step1_button");
    }

    /** Back (closing field-error pop-ups first) until the login screen shows. */
    private void backToLogin() throws Exception {
        // Stops as soon as login shows, and after at most five presses whether or not it did. Each
        // press waits for the screen to settle.
        for (int i = 0; i < 5 && !run("screen").startsWith("[LoginActivity]"); i++) {
            run("back", "wait");
        }
    }

    private String credentials(String username, String email, String password, String confirm) throws Exception {
        // Fills the four step-two fields in order and submits them, returning the screen that
        // results.
        return show("type reg_username " + username, "type reg_email_address " + email, "type reg_password " + password,
                "type reg_confirm_password " + confirm, "tap reg_step2_button");
    }
}
