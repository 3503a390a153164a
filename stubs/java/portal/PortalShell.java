// Stands in for the member portal the app talks to: menu, themes, home, messages, help and
// resources. Not part of the app.
package portal;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Shell API names: getUserModules (menu; also answered as getUserMenu), getThemeElements,
 * getGlobalApplicationData, getUserHomeView, getUserMessages, setUserMessagesRead,
 * deleteUserMessages, getHelpCenterURL, getResource, getOptOutTopic, setUserTopicOptOut.
 */
final class PortalShell {

    private PortalShell() {
    }

    static void register(final PortalServer s) {
        s.route("getUserModules", PortalServer.Access.MEMBER, r -> modules(s, r));
        s.route("getUserMenu", PortalServer.Access.MEMBER, r -> modules(s, r));
        s.route("getThemeElements", PortalServer.Access.OPEN, r -> theme(s, r));
        s.route("getGlobalApplicationData", PortalServer.Access.MEMBER, r -> globalData(s, r));
        s.route("getUserHomeView", PortalServer.Access.MEMBER, r -> home(s, r));
        s.route("getUserMessages", PortalServer.Access.MEMBER, r -> PortalServer.success(visibleMessages(r.member)));
        s.route("setUserMessagesRead", PortalServer.Access.MEMBER, r -> setRead(s, r));
        s.route("deleteUserMessages", PortalServer.Access.MEMBER, r -> deleteMessages(s, r));
        s.route("getHelpCenterURL", PortalServer.Access.MEMBER, r -> helpCenter(s, r));
        s.route("getResource", PortalServer.Access.MEMBER, r -> resource(s, r));
        s.route("getOptOutTopic", PortalServer.Access.MEMBER, r -> optOutTopic(s, r));
        s.route("setUserTopicOptOut", PortalServer.Access.MEMBER, r -> setOptOut(s, r));
    }

    /**
     * data.sections[]: {sectionName, isClickable, inAppLink, items[]{name, inAppLink}} in menu
     * order; data.menuItems[]: the same flattened, each row {name, inAppLink, sectionName,
     * isSectionName, isClickableSectionName}; data.modules[]: the in-app links of all rows;
     * data.landingPageInAppLink, data.helpCenterLink, data.unreadMessageCount.
     */
    private static JSONObject modules(PortalServer s, PortalServer.Request r) throws Exception {
        JSONArray sections = r.member.optJSONArray("menu");
        JSONArray outSections = new JSONArray();
        JSONArray flat = new JSONArray();
        JSONArray links = new JSONArray();
        for (int i = 0; sections != null && i < sections.length(); i++) {
            JSONObject sec = sections.getJSONObject(i);
            String sectionName = sec.optString("sectionName", "");
            JSONObject outSec = new JSONObject();
            outSec.put("sectionName", sectionName);
            outSec.put("isClickable", sec.optBoolean("isClickable", false));
            outSec.put("inAppLink", sec.optString("inAppLink", ""));
            JSONArray items = new JSONArray();
            if (!sectionName.isEmpty()) {
                JSONObject row = new JSONObject();
                row.put("name", sectionName);
                row.put("inAppLink", sec.optString("inAppLink", ""));
                row.put("sectionName", sectionName);
                row.put("isSectionName", true);
                row.put("isClickableSectionName", sec.optBoolean("isClickable", false));
                flat.put(row);
            }
            JSONArray srcItems = sec.optJSONArray("items");
            for (int j = 0; srcItems != null && j < srcItems.length(); j++) {
                JSONObject it = srcItems.getJSONObject(j);
                JSONObject item = new JSONObject();
                item.put("name", it.getString("name"));
                item.put("inAppLink", it.optString("inAppLink", ""));
                items.put(item);
                JSONObject row = new JSONObject(item.toString());
                row.put("sectionName", sectionName);
                row.put("isSectionName", false);
                row.put("isClickableSectionName", false);
                flat.put(row);
                links.put(it.optString("inAppLink", ""));
            }
            outSec.put("items", items);
            outSections.put(outSec);
        }
        JSONObject data = new JSONObject();
        data.put("sections", outSections);
        data.put("menuItems", flat);
        data.put("modules", links);
        data.put("landingPageInAppLink", r.member.optString("landingPage", "Home"));
        data.put("helpCenterLink", r.member.optString("helpCenterLink", "HelpCenter"));
        data.put("unreadMessageCount", unreadCount(r.member));
        return PortalServer.success(data);
    }

    /** data.themeElements: the default theme with the page's own elements laid over it. */
    private static JSONObject theme(PortalServer s, PortalServer.Request r) throws Exception {
        String pageId = r.has("pageId") ? r.param("pageId")
                : (r.has("pageID") ? r.param("pageID") : (r.pathArgs.isEmpty() ? "0" : r.pathArgs.get(0)));
        String formFactor = r.param("formFactor", "");
        JSONObject themes = s.state().optJSONObject("themes");
        JSONObject merged = new JSONObject();
        if (themes != null) {
            overlay(merged, themes.optJSONObject("default"));
            overlay(merged, themes.optJSONObject(pageId));
            if (!formFactor.isEmpty()) {
                overlay(merged, themes.optJSONObject(pageId + "/" + formFactor));
            }
        }
        JSONObject data = new JSONObject();
        data.put("pageId", pageId);
        data.put("themeElements", s.expand(merged));
        return PortalServer.success(data);
    }

    /** Deep-merges the keys of add into base (objects merge, other values replace). */
    static void overlay(JSONObject base, JSONObject add) throws JSONException {
        if (add == null) {
            return;
        }
        for (String k : add.keySet()) {
            Object v = add.get(k);
            if (v instanceof JSONObject && base.optJSONObject(k) != null) {
                JSONObject copy = new JSONObject(base.getJSONObject(k).toString());
                overlay(copy, (JSONObject) v);
                base.put(k, copy);
            } else if (v instanceof JSONObject) {
                base.put(k, new JSONObject(v.toString()));
            } else {
                base.put(k, v);
            }
        }
    }

    private static JSONObject globalData(PortalServer s, PortalServer.Request r) throws Exception {
        JSONObject data = new JSONObject();
        data.put("unreadUserMessageCount", unreadCount(r.member));
        data.put("logoSmallURL", s.expand(s.settings().optString("logoSmallURL", "")));
        data.put("logoLargeURL", s.expand(s.settings().optString("logoLargeURL", "")));
        return PortalServer.success(data);
    }

    private static JSONObject home(PortalServer s, PortalServer.Request r) throws Exception {
        JSONObject home = PortalServer.area(r.member, "home");
        String size = r.param("screenSize", "small");
        JSONArray tiles = new JSONArray();
        JSONArray srcTiles = home.optJSONArray("tiles");
        for (int i = 0; srcTiles != null && i < srcTiles.length(); i++) {
            JSONObject tile = (JSONObject) s.expand(srcTiles.getJSONObject(i));
            fillTile(r.member, tile);
            if (tile.has("imageURL")) {
                tile.put("imageURL", tile.getString("imageURL").replace("{size}", size));
            }
            tiles.put(tile);
        }
        JSONObject data = new JSONObject();
        data.put("tiles", tiles);
        data.put("bannerItems", s.expand(home.optJSONArray("bannerItems") == null ? new JSONArray()
                : home.getJSONArray("bannerItems")));
        int unread = unreadCount(r.member);
        data.put("unreadMessageCount", String.valueOf(unread));
        JSONArray messages = visibleMessages(r.member);
        JSONArray latest = new JSONArray();
        for (int i = 0; i < messages.length() && i < home.optInt("messageCount", 3); i++) {
            latest.put(messages.get(i));
        }
        data.put("userMessages", latest);
        if (home.optJSONObject("overlayView") != null) {
            data.put("overlayView", s.expand(home.getJSONObject("overlayView")));
        }
        return PortalServer.success(data);
    }

    /** Replaces {points} (earned this year), {unread}, {stepsToday}, {earned} in a tile's label texts and arc value. */
    private static void fillTile(JSONObject member, JSONObject tile) throws JSONException {
        JSONArray pairs = tile.optJSONArray("labelPairs");
        for (int i = 0; pairs != null && i < pairs.length(); i++) {
            JSONObject p = pairs.getJSONObject(i);
            for (String k : new ArrayList<String>(p.keySet())) {
                p.put(k, fill(member, p.getString(k)));
            }
        }
        if (tile.has("arcValue")) {
            tile.put("arcValue", fill(member, tile.getString("arcValue")));
        }
    }

    static String fill(JSONObject member, String text) throws JSONException {
        if (!text.contains("{")) {
            return text;
        }
        return text.replace("{points}", String.valueOf(PortalRewards.pointsEarned(member)))
                .replace("{unread}", String.valueOf(unreadCount(member)))
                .replace("{stepsToday}", String.valueOf(PortalHealth.stepsOn(member, PortalServer.today())))
                .replace("{earned}", PortalRewards.money(PortalRewards.earnedIncentives(member)));
    }

    static int unreadCount(JSONObject member) throws JSONException {
        JSONArray messages = member.optJSONArray("messages");
        int n = 0;
        for (int i = 0; messages != null && i < messages.length(); i++) {
            if (!messages.getJSONObject(i).optBoolean("opened", false)) {
                n++;
            }
        }
        return n;
    }

    /** The member's messages, newest first. */
    static JSONArray visibleMessages(JSONObject member) throws JSONException {
        JSONArray messages = member.optJSONArray("messages");
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (int i = 0; messages != null && i < messages.length(); i++) {
            list.add(messages.getJSONObject(i));
        }
        Collections.sort(list, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                return b.optString("deliveredDate").compareTo(a.optString("deliveredDate"));
            }
        });
        JSONArray out = new JSONArray();
        for (JSONObject m : list) {
            JSONObject copy = new JSONObject(m.toString());
            if (!copy.has("excerpt")) {
                copy.put("excerpt", excerpt(copy.optString("body")));
            }
            out.put(copy);
        }
        return out;
    }

    private static String excerpt(String html) {
        String text = html.replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim();
        return text.length() > 80 ? text.substring(0, 77) + "..." : text;
    }

    private static List<String> ids(PortalServer.Request r) throws JSONException {
        List<String> ids = new ArrayList<String>();
        String raw = r.param("ids", "").trim();
        if (raw.startsWith("[")) {
            JSONArray a = new JSONArray(raw);
            for (int i = 0; i < a.length(); i++) {
                ids.add(String.valueOf(a.get(i)));
            }
        } else if (!raw.isEmpty()) {
            for (String id : raw.split(",")) {
                ids.add(id.trim());
            }
        }
        return ids;
    }

    private static JSONObject setRead(PortalServer s, PortalServer.Request r) throws Exception {
        boolean read = !"false".equalsIgnoreCase(r.param("read", "true"));
        JSONArray messages = PortalServer.list(r.member, "messages");
        int changed = 0;
        int points = 0;
        JSONArray clientActions = new JSONArray();
        JSONObject modal = null;
        for (String id : ids(r)) {
            JSONObject m = PortalServer.byId(messages, "id", id);
            if (m == null) {
                return PortalServer.failure("messageNotFound", "The notification was not found.");
            }
            // A message's readReward is earned on its first reading: points, client actions and
            // a modal element for the app.
            JSONObject reward = m.optJSONObject("readReward");
            if (read && !m.optBoolean("opened", false) && reward != null && !m.optBoolean("rewarded", false)) {
                m.put("rewarded", true);
                points += reward.optInt("points", 0);
                JSONArray actions = reward.optJSONArray("clientActions");
                for (int i = 0; actions != null && i < actions.length(); i++) {
                    clientActions.put(s.expand(actions.get(i)));
                }
                if (reward.optJSONObject("modalDialogLayoutElement") != null) {
                    modal = (JSONObject) s.expand(reward.getJSONObject("modalDialogLayoutElement"));
                }
            }
            m.put("opened", read);
            changed++;
        }
        if (points != 0) {
            JSONObject p = PortalServer.area(r.member, "points");
            p.put("pointsAdjustment", p.optInt("pointsAdjustment", 0) + points);
        }
        JSONObject data = new JSONObject();
        data.put("updated", changed);
        data.put("unreadUserMessageCount", unreadCount(r.member));
        JSONObject answer = PortalServer.withPoints(PortalServer.success(data), points);
        if (clientActions.length() > 0 || modal != null) {
            JSONObject extra = answer.optJSONObject("extraData") == null ? new JSONObject() : answer.getJSONObject("extraData");
            if (clientActions.length() > 0) {
                extra.put("clientActions", clientActions);
            }
            if (modal != null) {
                extra.put("modalDialogLayoutElement", modal);
            }
            answer.put("extraData", extra);
        }
        return answer;
    }

    private static JSONObject deleteMessages(PortalServer s, PortalServer.Request r) throws Exception {
        JSONArray messages = PortalServer.list(r.member, "messages");
        List<String> ids = ids(r);
        JSONArray kept = new JSONArray();
        int deleted = 0;
        for (int i = 0; i < messages.length(); i++) {
            JSONObject m = messages.getJSONObject(i);
            if (ids.contains(String.valueOf(m.opt("id")))) {
                deleted++;
            } else {
                kept.put(m);
            }
        }
        r.member.put("messages", kept);
        JSONObject data = new JSONObject();
        data.put("deleted", deleted);
        data.put("unreadUserMessageCount", unreadCount(r.member));
        return PortalServer.success(data);
    }

    private static JSONObject helpCenter(PortalServer s, PortalServer.Request r) throws Exception {
        JSONObject data = new JSONObject();
        data.put("helpCenterURL", s.baseUrl() + "/files/help.html");
        return PortalServer.success(data);
    }

    private static JSONObject resource(PortalServer s, PortalServer.Request r) throws Exception {
        JSONObject resources = s.state().optJSONObject("resources");
        String id = r.param("resourceID", r.pathArgs.isEmpty() ? "" : r.pathArgs.get(0));
        if (resources == null || !resources.has(id)) {
            return PortalServer.failure("resourceNotFound", "The resource was not found.");
        }
        JSONObject res = (JSONObject) s.expand(resources.getJSONObject(id));
        String html = res.optString("contentHTML", "");
        html = html.replace("{pageParameters}", r.param("pageParameters", ""))
                .replace("{firstName}", r.member.optString("firstName"));
        JSONObject data = new JSONObject();
        data.put("name", res.optString("name"));
        data.put("contentHTML", html);
        return PortalServer.success(data);
    }

    private static JSONObject topic(PortalServer.Request r) throws JSONException {
        String id = r.param("id", r.pathArgs.isEmpty() ? "" : r.pathArgs.get(0));
        return PortalServer.byId(r.member.optJSONArray("optOutTopics"), "id", id);
    }

    private static JSONObject optOutTopic(PortalServer s, PortalServer.Request r) throws Exception {
        JSONObject t = topic(r);
        if (t == null) {
            return PortalServer.failure("topicNotFound", "The topic was not found.");
        }
        JSONObject data = new JSONObject();
        data.put("id", t.get("id"));
        data.put("name", t.optString("name"));
        data.put("optOutText", t.optString("optOutText"));
        data.put("optOutCommentRequired", t.optBoolean("optOutCommentRequired", false));
        data.put("isOptOut", t.optBoolean("isOptOut", false));
        data.put("dateOptedOut", t.optString("dateOptedOut", ""));
        data.put("notApplicableComments", t.optString("notApplicableComments", ""));
        return PortalServer.success(data);
    }

    private static JSONObject setOptOut(PortalServer s, PortalServer.Request r) throws Exception {
        JSONObject t = topic(r);
        if (t == null) {
            return PortalServer.failure("topicNotFound", "The topic was not found.");
        }
        String comments = r.param("notApplicableComments", "");
        if (t.optBoolean("optOutCommentRequired", false) && comments.trim().isEmpty()) {
            return PortalServer.failure("commentsRequired", "Comments are required.");
        }
        boolean optOut = !"false".equalsIgnoreCase(r.param("isOptOut", "true"));
        t.put("isOptOut", optOut);
        t.put("notApplicableComments", comments);
        t.put("dateOptedOut", optOut ? PortalServer.today() : "");
        return PortalServer.success(new JSONObject());
    }
}
