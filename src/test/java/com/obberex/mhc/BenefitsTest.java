/*
 * Checks the benefits screens against the portal's fixture data: ID card list and detail, card
 * images, PDF downloads, plan documents, and the HSA and deductible views on phone and tablet.
 * Tests sign in through the shared session, drive the app with run and show, and assert on the
 * dumped screen text, on widgets found on the device, or on files written by the save dialog. The
 * saved helper turns a download's command output into the saved file's content so that PDF checks
 * can read it.
 */
package com.obberex.mhc;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import org.json.JSONArray;
import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Benefits jobs: ID cards, benefit summaries, HSA and deductibles (phone and tablet). */
public class BenefitsTest extends PortalSession {

    /**
     * A card built from plan data shows its fields, and swap shows the back; a card without a
     * member ID becomes a link to the account settings.
     */
    @Test
    public void idCardListAndGeneratedCardShowThePortalsCards() throws Exception {
        signIn("jdoe", "Walk2Health1");
        String screen = show("menu ID Cards");
        assertTrue(screen, screen.contains("[titleView] ID Cards") && screen.contains("Jane Doe") && screen.contains("Tom Doe"));
        assertTrue(screen, screen.contains("Medical - Acme Health") && screen.contains("ACM123456789") && screen.contains("GRP-4455"));
        assertTrue(screen, screen.contains("Vision - ClearView") && screen.contains("CV998877"));

        screen = show("tap Medical - Acme Health");
        assertTrue(screen, screen.contains("[idcard_planView] Acme PPO 500") && screen.contains("[idcard_memberIDView] ACM123456789"));
        assertTrue(screen, screen.contains("[idcard_lcf2View] $20") && screen.contains("[idcard_upperRtCol2View] Rx BIN 610014"));
        // The back face lists the payer address, phone and the card's note.
        screen = show("tap idcard_swapView");
        assertTrue(screen, screen.contains("[idcardbk_address2View] PO Box 100") && screen.contains("[idcardbk_ph1View] 800-555-0101")
                && screen.contains("Show this card at every visit."));

        // a card without a member ID links to the accounts settings
        screen = show("back");
        assertTrue(screen, screen.contains("Dental - BrightSmile") && screen.contains("[idcarditem_memberIDView] Link Account"));
        screen = show("tap Link Account");
        assertTrue(screen, screen.contains("[titleView] Add or Edit Accounts") && screen.contains("Summit HSA"));
    }

    @Test
    public void idCardImagesComeFromThePortalAndFlip() throws Exception {
        signIn("jdoe", "Walk2Health1");
        run("menu ID Cards", "wait");
        String screen = show("tap Vision - ClearView");
        assertTrue(screen, screen.contains("[cardFrontFace_View]") && !screen.contains("[idcard_planView]"));
        Drawable front = ((ImageView) device.find("cardFrontFace_View")).getDrawable();
        assertNotNull(front);
        assertEquals(64, front.getIntrinsicWidth()); // the portal's generated face image
        screen = show("tap idcard_flipView");
        assertTrue(screen, screen.contains("[cardBackFace_View]") && !screen.contains("[cardFrontFace_View]"));
    }

    @Test
    public void idCardPdfDownloadsFromTheListAndTheDetail() throws Exception {
        signIn("jdoe", "Walk2Health1");
        run("menu ID Cards", "wait");
        String out = run("tap Download card") + run("wait");
        String pdf = saved(out);
        // The %PDF header and the embedded ids tell the two cards' files apart.
        assertTrue(pdf, pdf.startsWith("%PDF") && pdf.contains("ID card u1/pm1"));
        // After saving, the app opens the file outside with a VIEW intent; the file name joins
        // card type and member name with underscores.
        assertTrue(out, out.contains("[outside the app: android.intent.action.VIEW file:") && out.contains("medical_id_card_Jane_Doe.pdf"));

        run("tap Vision - ClearView", "wait");
        out = run("menu Download") + run("wait");
        pdf = saved(out);
        assertTrue(pdf, pdf.contains("ID card u2/pv1"));
    }

    /**
     * Each plan is listed with its documents; a document opens in the app's web view from the
     * member's portal path and downloads as a PDF named after its title.
     */
    @Test
    public void benefitSummariesListPlansAndOpenADocument() throws Exception {
        signIn("jdoe", "Walk2Health1");
        String screen = show("menu Descriptions");
        assertTrue(screen, screen.contains("Medical Summary") && screen.contains("Acme Health PPO 500 Plan")
                && screen.contains("Your medical plan for this plan year."));
        assertTrue(screen, screen.contains("Dental Summary") && screen.contains("BrightSmile Dental Plus")
                && screen.contains("Dental Benefits Summary"));

        screen = show("tap Prescription Drug List");
        assertTrue(screen, screen.contains("[titleView] Prescription Drug List")
                && screen.contains("[app_webView] web page " + portal.baseUrl() + "/files/doc/jdoe/doc-pm1-rx.html"));
        String out = run("menu Download") + run("wait");
        // The spaces in the title become underscores in the file name.
        assertTrue(out, out.contains("Prescription_Drug_List.pdf"));
        assertTrue(saved(out).contains("Prescription Drug List"));
    }

    @Test
    public void aDocumentThePortalNoLongerHasShowsItsMessage() throws Exception {
        signIn("jdoe", "Walk2Health1");
        run("menu Descriptions", "wait");
        // Plan index 1 holds the document tapped below, and removing entry 0 takes it away.
        JSONArray documents = portal.member("jdoe").getJSONArray("plans").getJSONObject(1).getJSONArray("documents");
        documents.remove(0);
        String screen = show("tap Dental Benefits Summary");
        assertTrue(screen, screen.contains("The document was not found."));
    }

    @Test
    public void phoneShowsBalancesChartAndDeductibleDetailsByNetwork() throws Exception {
        signIn("jdoe", "Walk2Health1");
        String screen = show("menu HSA & Deductibles");
        assertTrue(screen, screen.contains("[hsa_nameTextView] Summit HSA") && screen.contains("[hsa_amountTextView] $2,450.18"));
        assertTrue(screen, screen.contains("[balanceView] Balance for Jane") && screen.contains("[networkTypeView] In Network"));
        assertTrue(screen, screen.contains("/files/chart/deductible-uaacc1-inNetwork/v/"));

        screen = show("tap View details");
        // Worked example: a $500 member maximum less $320 spent gives the $180 remaining.
        assertTrue(screen, screen.contains("[titleView] Details") && screen.contains("(Max: $500 Member/$1,000 Family)"));
        // remaining = per-member maximum less spent
        assertTrue(screen, screen.contains("[ded_spent] $320.00") && screen.contains("[ded_remaining] $180.00")
                && screen.contains("you pay 20%") && screen.contains("[carrier] Acme Health"));
        // Switching to the out-of-network tab reloads the maximum, coinsurance and chart for that
        // network.
        screen = show("tap Out of Network");
        assertTrue(screen, screen.contains("(Max: $1,000 Member/$2,000 Family)") && screen.contains("you pay 40%")
                && screen.contains("/deductible-uaacc1-outNetwork/h/"));
    }

    @Test
    public void tabletShowsFamilyOrAggregateDeductiblesInNetworkTabs() throws Exception {
        start(true);
        signInAgain("jdoe", "Walk2Health1");
        String screen = show("tap HSA & Deductibles");
        assertTrue(screen, screen.contains("[hsa_amountTextView] $2,450.18") && screen.contains("[balanceView] Balance for Jane"));
        // The $380 remaining differs from the phone's per-member $180 for the same member, so this
        // layout shows another figure.
        assertTrue(screen, screen.contains("(Max: $500 Member/$1,000 Family)") && screen.contains("[ded_remaining] $380.00"));
        assertFalse(screen, screen.contains("[detailsLinkView]"));
        screen = show("tap Out of Network");
        assertTrue(screen, screen.contains("(Max: $1,000 Member/$2,000 Family)") && screen.contains("you pay 40%"));

        // an aggregate family plan shows the aggregate layout, filled; its carrier's link in error, the alert
        run("tap Logout", "tap Log Out", "wait");
        signInAgain("mpatel", "Family2Plan1");
        screen = show("tap HSA & Deductibles");
        assertTrue(screen, screen.contains("[balanceView] Balance for Family") && screen.contains("[ded_max] (Max: $3,000)"));
        // Worked example: a $3,000 maximum less $1,250 spent gives $1,750 remaining.
        assertTrue(screen, screen.contains("[ded_spent] $1,250.00") && screen.contains("[ded_remaining] $1,750.00")
                && screen.contains("[carrier] Harbor Health"));
        screen = show("tap ded_alertImageView");
        assertTrue(screen, screen.contains("Harbor Health no longer accepts the saved password."));
    }

    @Test
    public void withoutLinkedAccountsTheScreenAsksToLinkOne() throws Exception {
        start(false);
        JSONArray accounts = portal.member("jdoe").getJSONArray("externalAccounts");
        for (int i = 0; i < accounts.length(); i++) {
            accounts.getJSONObject(i).put("linkStatus", "unlinked");
        }
        signInAgain("jdoe", "Walk2Health1");
        String screen = show("menu HSA & Deductibles");
        assertTrue(screen, screen.contains("[configTextView]") && !screen.contains("Summit HSA") && !screen.contains("[detailsLinkView]"));
        screen = show("tap hsacarrier_configLblView");
        assertTrue(screen, screen.contains("[titleView] Add or Edit Accounts") && screen.contains("Link Account"));
    }

    /** The content of the file the device's save dialog reported. */
    static String saved(String out) throws Exception {
        // The greedy group takes everything after "saved as" up to the last closing bracket on
        // that line; ISO-8859-1 maps each byte to one char, so binary PDF bytes survive the string
        // checks.
        Matcher m = Pattern.compile("\\[save dialog: saved as (.+)\\]").matcher(out);
        assertTrue(out, m.find());
        return new String(Files.readAllBytes(Paths.get(m.group(1))), StandardCharsets.ISO_8859_1);
    }
}
