/*
 * Drives the store, raffle and earned-reward screens by text commands as the signed-in member
 * jdoe. Each test reads the tagged view text on the returned screens, then checks the portal's
 * JSON to confirm that orders, stock and typed input were stored. The helpers chain commands, find
 * a JSON object by one field, and look up a store item in the portal's state. One test changes
 * portal data between two taps to make the portal refuse an order that the app has already
 * accepted.
 */
package com.obberex.mhc;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Store, Raffles and Earned rewards (jobs 24-26): the tabs, an item's detail and order, an order's
 * detail, a raffle's detail with its countdown, a reward's status and the input it asks for.
 */
public class RewardsStoreTest extends PortalSession {
    /**
     * Runs the commands in order through show and keeps only the screen from the last one, so
     * callers check just where the sequence ends. With no commands it returns "".
     */
    private String steps(String... commands) throws Exception {
        String screen = "";
        for (String command : commands) {
            screen = show(command);
        }
        return screen;
    }

    /**
     * Scans the array and returns the first object whose string field matches, so later duplicates
     * are ignored. A miss throws AssertionError, which fails the test and names the key and value,
     * instead of returning null.
     */
    private JSONObject byKey(JSONArray list, String key, String value) throws Exception {
        for (int i = 0; i < list.length(); i++) {
            if (list.getJSONObject(i).getString(key).equals(value)) {
                return list.getJSONObject(i);
            }
        }
        throw new AssertionError("no " + key + " " + value);
    }

    /**
     * The stock-refusal test puts a new inventoryCount on the object returned here and expects the
     * portal to act on it, so this object is the one the portal checks.
     */
    private JSONObject storeItem(String id) throws Exception {
        return byKey(portal.state().getJSONObject("store").getJSONArray("items"), "storeItemID", id);
    }

    @Test
    public void storeTabsShowItemsBalanceAndOrders() throws Exception {
        signIn("jdoe", "Walk2Health1");
        String items = show("menu Store");
        assertTrue(items, items.contains("[storeDescView] Spend your points on rewards."));
        // 350 points earned less 100 spent
        assertTrue(items, items.contains("[userBalanceView] Balance: 250 points"));
        assertTrue(items, items.contains("[tile_topLabel] Water bottle"));
        assertTrue(items, items.contains("[tile_bottomLabel] Any amount"));

        // The Orders tab splits the balance: 350 earned less 100 spent gives the 250 shown on the
        // Items tab.
        String orders = show("tap Orders");
        assertTrue(orders, orders.contains("[earnedView] Total earned: 350 points"));
        assertTrue(orders, orders.contains("[spentView] Spent: 100 points"));
        assertTrue(orders, orders.contains("[fulfillmentItem_View] Water bottle"));
        assertTrue(orders, orders.contains("[status_View] Shipped"));

        // Tapping the order row opens its detail, and that detail's item link then reopens the
        // store item.
        String order = show("tap Water bottle");
        assertTrue(order, order.contains("[orderView] Order reference: ORD-1001"));
        assertTrue(order, order.contains("[statusView] Status: Shipped"));
        // the item name links back to the item
        String item = show("tap itemView");
        assertTrue(item, item.contains("[priceView] Price: 100 points"));
        assertTrue(item, item.contains("[inStockView] In stock: 5"));
    }

    @Test
    public void orderingAnItemPlacesTheOrderAndShowsIt() throws Exception {
        signIn("jdoe", "Walk2Health1");
        String item = steps("menu Store", "tap Water bottle");
        assertTrue(item, item.contains("[balanceView] Your balance: 250 points"));
        String confirm = show("tap orderLinkView");
        assertTrue(confirm, confirm.contains("[itemNameView] Item: Water bottle"));
        // 250 balance less the bottle's 100-point price leaves 150.
        assertTrue(confirm, confirm.contains("[remainingBalanceView] Balance after this order: 150"));

        String order = show("tap confirmLink");
        assertTrue(order, order.contains("[titleView] Order Details"));
        // The new order takes the next reference after the member's existing ORD-1001.
        assertTrue(order, order.contains("[orderView] Order reference: ORD-1002"));
        assertTrue(order, order.contains("[totalCostView] Total cost: 100 points"));
        assertTrue(order, order.contains("[statusView] Status: Pending"));

        // The portal stores the bare id 1002 for the order shown as ORD-1002.
        JSONObject placed = byKey(portal.member("jdoe").getJSONArray("storeOrders"), "id", "1002");
        assertEquals("s2", placed.getString("storeItemID"));
        // One order takes the stock from the 5 shown in the first test to 4.
        assertEquals(4, storeItem("s2").getInt("inventoryCount"));
        String status = show("tap rewardStatusLinkView");
        assertTrue(status, status.contains("[fromView] Store order ORD-1002"));
    }

    @Test
    public void anAmountTheMemberTypesIsOrdered() throws Exception {
        signIn("jdoe", "Walk2Health1");
        steps("menu Store", "tap Charity donation");
        // no amount: the form asks again and sends nothing
        String zero = show("tap orderLinkView");
        assertTrue(zero, zero.contains("Please enter an amount greater than zero."));
        run("tap OK");

        run("type amount_inputView 30");
        String confirm = show("tap orderLinkView");
        // The typed 30 becomes both the amount and the total cost.
        assertTrue(confirm, confirm.contains("[quantityView] Amount: 30"));
        assertTrue(confirm, confirm.contains("[totalCostView] Total cost: 30"));
        String order = show("tap confirmLink");
        assertTrue(order, order.contains("[amountView] Amount: 30"));
        JSONObject placed = byKey(portal.member("jdoe").getJSONArray("storeOrders"), "id", "1002");
        // totalCost is read as a double, so it is compared within 0.001.
        assertEquals(30, placed.getDouble("totalCost"), 0.001);
    }

    @Test
    public void ordersTheAppOrThePortalRefuse() throws Exception {
        signIn("jdoe", "Walk2Health1");
        // more than the balance: caught before any call
        String mat = steps("menu Store", "tap Yoga mat", "tap orderLinkView");
        assertTrue(mat, mat.contains("You do not have enough in your balance for this order."));
        run("tap OK");

        // the last bottles go while the member confirms: the portal refuses, its message shows
        // and the item is shown again
        steps("menu Store", "tap Water bottle", "tap orderLinkView");
        // Stock goes to 0 after the confirm screen has been built but before confirm is tapped, so
        // the app's earlier check has passed and only the portal refuses.
        storeItem("s2").put("inventoryCount", 0);
        String refused = show("tap confirmLink");
        assertTrue(refused, refused.contains("Not enough of this item is in stock."));
        assertTrue(refused, refused.contains("[inStockView] In stock: 0"));
        // Only the member's earlier order remains, since the refused one was never stored.
        assertEquals(1, portal.member("jdoe").getJSONArray("storeOrders").length());
    }

    @Test
    public void rafflesByStatusAndACurrentRafflesCountdown() throws Exception {
        signIn("jdoe", "Walk2Health1");
        String current = show("menu Raffles");
        assertTrue(current, current.contains("[raffleNameView] Spring fitness raffle"));
        // The expected deadline is computed from today's date in MMM-dd-yyyy, so the check holds
        // on whatever day the test runs.
        assertTrue(current, current.contains(LocalDate.now().plusDays(5).format(DateTimeFormatter.ofPattern("MMM-dd-yyyy"))));
        assertFalse(current, current.contains("Summer getaway raffle"));
        String upcoming = show("tap Upcoming");
        assertTrue(upcoming, upcoming.contains("[raffleNameView] Summer getaway raffle"));
        String history = show("tap History");
        assertTrue(history, history.contains("[itemName_View] Winter wellness raffle"));
        assertTrue(history, history.contains("[itemName_View] Autumn step raffle"));

        // Current is tapped first because the History tab is still showing.
        String detail = steps("tap Current", "tap Spring fitness raffle");
        assertTrue(detail, detail.contains("[yourEntriesView] Your entries: 3"));
        // the member's 3 and the others' 120
        assertTrue(detail, detail.contains("[totalEntriesView] Total entries: 123"));
        // the entry deadline is 5 days away and the count runs to its end: 5 days and some hours
        assertTrue(detail, detail.contains("[days_View] 05"));
        // Hours, minutes and seconds change while the countdown runs, so only the days and a label
        // are checked.
        assertTrue(detail, detail.contains("[secondsLbl_View] Seconds"));

        String lost = steps("menu Raffles", "tap History", "tap Autumn step raffle");
        assertTrue(lost, lost.contains("[wonView] You did not win this time."));
        String later = steps("menu Raffles", "tap Upcoming", "tap Summer getaway raffle");
        assertTrue(later, later.contains("This raffle has not started yet."));
    }

    @Test
    public void aWonRafflesPrizeAsksForAShippingAddress() throws Exception {
        signIn("jdoe", "Walk2Health1");
        String won = steps("menu Raffles", "tap History", "tap Winter wellness raffle");
        assertTrue(won, won.contains("[wonView] You won!"));
        String status = show("tap rewardStatusLinkView");
        assertTrue(status, status.contains("[nameView] Smart scale"));
        assertTrue(status, status.contains("[userPromptView] Shipping address"));

        // The typed shipping address is submitted and should land in the prize's fulfillment
        // record.
        run("type userInputEditView 12 Main St");
        String saved = show("tap submitLinkView");
        assertTrue(saved, saved.contains("Your changes have been saved."));
        // The prize is found by reward name, and the typed text is stored in its userInput.
        JSONObject prize = byKey(portal.member("jdoe").getJSONArray("fulfillments"), "fulfilledRewardName", "Smart scale");
        assertEquals("12 Main St", prize.getString("userInput"));
    }

    @Test
    public void earnedRewardsListTheirStatusAndTakeTheInputTheyAskFor() throws Exception {
        signIn("jdoe", "Walk2Health1");
        String list = show("menu Earned Rewards");
        assertTrue(list, list.contains("[fulfillmentItem_View] Annual physical reward"));
        assertTrue(list, list.contains("[earnedFrom_View] From: Silver level"));
        assertTrue(list, list.contains("[status_View] Pending"));

        // The gift card is pending and asks for input, unlike the processed annual-physical reward
        // below.
        String detail = show("tap $25 gift card");
        assertTrue(detail, detail.contains("[userPromptView] E-mail address for the gift card"));
        // nothing typed: the portal's message is shown and nothing is stored
        String refused = show("tap submitLinkView");
        assertTrue(refused, refused.contains("Enter the requested information."));
        run("tap OK");
        run("type userInputEditView jane.doe@example.com");
        String saved = show("tap submitLinkView");
        assertTrue(saved, saved.contains("Your changes have been saved."));
        // The gift card is the fulfillment with id 2.
        JSONObject card = byKey(portal.member("jdoe").getJSONArray("fulfillments"), "userRewardFulfillmentID", "2");
        assertEquals("jane.doe@example.com", card.getString("userInput"));

        // a processed reward offers no input and links back to what earned it
        String paid = steps("menu Earned Rewards", "tap Annual physical reward");
        assertTrue(paid, paid.contains("[fromView] Annual physical"));
        // The processed reward's screen has no submit link id at all.
        assertFalse(paid, paid.contains("submitLinkView"));
        // The From line links to the incentive that earned the reward.
        String source = show("tap fromView");
        assertTrue(source, source.contains("[detail_nameView] Annual physical"));
    }
}
