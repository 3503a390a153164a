/*
 * Checks the search screens reached from the side menu after signing in: doctors by specialty and
 * by place, hospitals by procedure, by service or by rating, and urgent care. Each search places
 * only what lies in the current camera view. Tests therefore assert which names appear and which
 * do not. They then tap a marker or a list entry, and its header, to read the detail views. Costs
 * are checked at two camera positions, to show that prices scale with the region the view is in.
 */
package com.obberex.mhc;

import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Find and compare: doctor, hospital and urgent-care searches on the map (the maps stand-in shows
 * each marker in view with its title), group lists, provider and hospital details, costs.
 */
public class BenefitsSearchTest extends PortalSession {
    @Test
    public void doctorSearchBySpecialtyShowsMatchingDoctorsAndTheirDetails() throws Exception {
        signIn("jdoe", "Walk2Health1");
        String screen = show("menu Doctors");
        // The specialty list must show both the combined heading and the single specialties.
        assertTrue(screen, screen.contains("General, Family & Internal Medicine") && screen.contains("Family Medicine")
                && screen.contains("Cardiology") && screen.contains("Orthopedic Surgery"));

        run("tap General, Family & Internal Medicine");
        String out = run("tap action_search") + run("wait");
        // The first search asks for fine location, which the session grants. The prompt shows up
        // in run's output, not in the screen listing.
        assertTrue(out, out.contains("[permission dialog: allowed android.permission.ACCESS_FINE_LOCATION]"));
        screen = show();
        // the camera opens on the default place; the doctors of the specialty in view are placed
        assertTrue(screen, screen.contains("Dr. Maria Lopez") && screen.contains("Dr. Aisha Grant"));
        // Both absent names are found by other searches in this class, so their absence here shows
        // the filter by specialty and view.
        assertFalse(screen, screen.contains("Dr. Kevin Chen") || screen.contains("Dr. Omar Haddad"));

        // Tapping a marker opens its info window. Tapping that window's header then opens the full
        // profile.
        screen = show("tap Dr. Aisha Grant");
        assertTrue(screen, screen.contains("[header_text] Dr. Aisha Grant") && screen.contains("[line1_text] Family Medicine"));
        screen = show("tap header_text");
        assertTrue(screen, screen.contains("[phy_address1View] 55 Oak Ave") && screen.contains("[phy_phoneView] (213) 555-0103")
                && screen.contains("[phy_medicalSchoolView] State Medical School") && screen.contains("[phy_genderView] Female"));
    }

    @Test
    public void aGroupOfDoctorsListsThemAndCostsFollowTheRegion() throws Exception {
        signIn("jdoe", "Walk2Health1");
        run("menu Doctors", "wait");
        String screen = show("tap action_search");
        // two doctors share a block: one group marker
        assertTrue(screen, screen.contains("group") && !screen.contains("Dr. Maria Lopez"));
        screen = show("tap group");
        assertTrue(screen, screen.contains("[nameView] Dr. Maria Lopez") && screen.contains("[nameView] Dr. Kevin Chen"));
        screen = show("tap Dr. Kevin Chen");
        assertTrue(screen, screen.contains("[phy_specialtyView] Cardiology") && screen.contains("[phy_gradYearView] 1998"));

        // Close dismisses the profile and back returns to the map, before costs are opened.
        run("tap Close", "back", "wait");
        // With base prices of $110.00 and $35.50, the factor 1.18 gives 110.00 × 1.18 = 129.80 and
        // 35.50 × 1.18 = 41.89, the two figures checked next.
        screen = show("tap action_costs");
        // the camera's ZIP (90013) is in region 900, which costs 1.18 times the base
        assertTrue(screen, screen.contains("[titleView] Costs") && screen.contains("Office visit, new patient")
                && screen.contains("$129.80") && screen.contains("$41.89"));

        // a place search moves the map to Pasadena (ZIP 91101), whose region 911 costs 1.12 times the base
        run("back", "wait", "type search_zipcodeView Pasadena");
        // Submitting the field moves the camera. A doctor from the earlier view drops out and one
        // near the new place appears.
        screen = show("submit search_zipcodeView");
        assertTrue(screen, screen.contains("Dr. Omar Haddad") && !screen.contains("Dr. Aisha Grant"));
        screen = show("tap action_costs");
        // The same base prices at 1.12 give 110.00 × 1.12 = 123.20 and 35.50 × 1.12 = 39.76.
        assertTrue(screen, screen.contains("$123.20") && screen.contains("$39.76"));
    }

    @Test
    public void hospitalSearchByProcedureShowsPriceAndCases() throws Exception {
        signIn("jdoe", "Walk2Health1");
        run("menu Hospitals", "wait");
        String screen = show("tap Surgical Procedures");
        assertTrue(screen, screen.contains("Major joint replacement") && screen.contains("Heart stent placement"));
        // Done with nothing picked is refused
        screen = show("tap Done");
        // The prompt's OK returns to the list, so a procedure can then be picked before Done is
        // tapped again.
        assertTrue(screen, screen.contains("Select a surgical procedure"));
        run("tap OK", "tap Major joint replacement");
        screen = show("tap Done");
        assertTrue(screen, screen.contains("[titleView] Surgical Procedures") && screen.contains("General Hospital"));

        run("tap General Hospital", "wait");
        screen = show("tap header_text");
        assertTrue(screen, screen.contains("[nameView] General Hospital") && screen.contains("[procedureView] Major joint replacement"));
        assertTrue(screen, screen.contains("[priceView] $14,500") && screen.contains("[numberOfCasesView] 120"));
        // The three shares for nurse communication add up to 100 percent: 5 + 17 + 78.
        assertTrue(screen, screen.contains("[nurseCommView] Sometimes:5%, Usually:17%, Always:78%"));
    }

    @Test
    public void hospitalSearchByKaiserServiceAndByRating() throws Exception {
        signIn("jdoe", "Walk2Health1");
        run("menu Hospitals", "wait");
        String screen = show("tap Kaiser Services");
        assertTrue(screen, screen.contains("Orthopedics") && screen.contains("Imaging"));
        screen = show("tap Orthopedics");
        assertTrue(screen, screen.contains("Knee arthroscopy") && screen.contains("Carpal tunnel release"));
        run("tap Knee arthroscopy");
        screen = show("tap Done");
        assertTrue(screen, screen.contains("[titleView] Services") && screen.contains("General Hospital"));
        run("tap General Hospital", "wait");
        screen = show("tap header_text");
        assertTrue(screen, screen.contains("[procedureView] Knee arthroscopy") && screen.contains("[priceView] $9,800"));

        // Two backs leave the detail and the result map, returning to the hospital search menu.
        run("back", "wait", "back", "wait");
        screen = show("tap Patient Ratings");
        // The one-star entry is matched together with its line end, so only that exact label
        // counts.
        assertTrue(screen, screen.contains("1 star\n") && screen.contains("4 stars"));
        // only 1-star hospitals: none in view; 4 stars: General Hospital (82)
        run("tap 2 stars", "tap 3 stars", "tap 4 stars");
        screen = show("tap Done");
        assertTrue(screen, screen.contains("[titleView] Patient Ratings") && !screen.contains("General Hospital"));
        run("back", "wait", "tap Patient Ratings", "wait", "tap 1 star", "tap 2 stars", "tap 3 stars");
        screen = show("tap Done");
        assertTrue(screen, screen.contains("General Hospital"));
        run("tap General Hospital", "wait");
        screen = show("tap header_text");
        // A hospital reached by rating carries no procedure, so its detail shows no price.
        assertTrue(screen, screen.contains("[nameView] General Hospital") && !screen.contains("[priceView]"));
    }

    @Test
    public void urgentCareShowsTheFacilityInViewAndItsDetails() throws Exception {
        signIn("jdoe", "Walk2Health1");
        run("menu Urgent Care", "wait");
        String screen = show();
        // Only the facility inside the default view is placed. The other one would need the camera
        // moved.
        assertTrue(screen, screen.contains("[titleView] Urgent Care") && screen.contains("QuickCare Downtown")
                && !screen.contains("QuickCare Pasadena"));
        screen = show("tap QuickCare Downtown");
        assertTrue(screen, screen.contains("[phy_nameView] QuickCare Downtown") && screen.contains("[phy_address1View] 200 Spring St")
                && screen.contains("[phy_phoneView] (213) 555-0201"));
    }
}
