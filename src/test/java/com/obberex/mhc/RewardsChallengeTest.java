package com.obberex.mhc;

import org.junit.Test;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Challenges (job 27): the race with its map, the member's progress and the leader boards. */
public class RewardsChallengeTest extends PortalSession {
    @Test
    public void raceProgressAndLeadersFollowTheMembersMiles() throws Exception {
        signIn("jdoe", "Walk2Health1");
        String race = show("menu Challenges");
        String start = LocalDate.now().minusDays(14).format(DateTimeFormatter.ofPattern("MM/dd/yyyy"));
        assertTrue(race, race.contains("The race started on " + start + "."));
        // the milestones in the list and, where they have a place, as markers on the map
        assertTrue(race, race.contains("River Crossing"));
        assertTrue(race, race.indexOf("Lake City") != race.lastIndexOf("Lake City"));

        // the member's miles come from the activity log: the next stop and the miles to it
        String progress = show("tap Progress");
        assertTrue(progress, progress.matches("(?s).*\\[challenges_milestoneView\\] (Hill Town|River Crossing|Lake City|Finish)\n.*"));
        assertTrue(progress, progress.matches("(?s).*\\[challenges_milesView\\] [0-9.]+ miles to the next stop\n.*"));
        assertTrue(progress, progress.matches("(?s).*\\[totalMiles_view\\] [0-9.]+ miles\n.*"));

        // the boards rank the other walkers and the member
        String week = show("tap Leaders");
        assertTrue(week, week.contains("[leaderHeader2View] Top contributors in the last 7 days"));
        assertTrue(week, week.contains("[nameView] Jane Doe"));
        assertTrue(week, week.contains("21.5 mi") && week.indexOf("25.3 mi") < week.indexOf("21.5 mi"));
        String today = show("tap todayButton");
        assertTrue(today, today.contains("3.2 mi") && today.indexOf("4.0 mi") < today.indexOf("3.2 mi"));
        String overall = show("tap overallButton");
        assertTrue(overall, overall.contains("40.1 mi") && overall.indexOf("48.9 mi") < overall.indexOf("40.1 mi"));
        assertFalse(overall, overall.contains("..."));
    }

    @Test
    public void aMemberWhoCannotTakePartSeesWhyAndNoProgressOrLeaders() throws Exception {
        signIn("jdoe", "Walk2Health1");
        portal.member("jdoe").getJSONObject("challenge").put("eligible", false)
                .put("ineligibilityMessage", "<p>Only members enrolled by May 1 can take part.</p>");
        String race = show("menu Challenges");
        assertTrue(race, race.contains("Only members enrolled by May 1 can take part."));
        assertFalse(race, race.contains("River Crossing"));
        // Progress and Leaders are switched off
        String progress = show("tap Progress");
        assertFalse(progress, progress.contains("miles to the next stop"));
        assertTrue(progress, progress.contains("Only members enrolled by May 1 can take part."));
    }
}
