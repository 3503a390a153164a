/*
 * Stand-in for the Android device. The app's host is an Android device; here Robolectric is that
 * host. This class starts the stubs/ portal server, points the app's "login_server" setting at it,
 * launches LoginActivity (the launcher) and then reads commands from standard input, acting as the
 * user's hand and eyes: it creates the app's real classes through Robolectric, starts the
 * activities the app asks for, and shows what the windows hold. It has no screen or logic of the
 * app's own. Commands:
 *   screen                      the visible texts of the current window, dialogs and popups
 *   tap <id-name or text>       clicks the view (a list row gets an item click)
 *   type <id-name> <text>       sets the text of an input field
 *   back                        the back key
 *   menu <item text>            an action bar or drawer item
 *   wait                        runs the main looper and pending background tasks until idle
 *   wait <seconds>              the device's clock moves on that far, running what falls due
 *   submit <id-name>            the keyboard's action key on that field (a search view submits its query)
 *   swipe left|right            the visible pager turns to its next (left) or previous (right) page
 *   restart                     the app's process ends (its task swiped away); the launcher starts it
 *   open <uri>                  a link opened from outside the app, handed to the activity that takes it
 *   link <url>                  a tap on that link of the web page on screen
 *   push <title>|<text>         a push message (with a notification part; --data-only: without)
 *   fingerprint                 a recognised finger on the sensor, for the biometric prompt that is open
 *   quit
 * The system's dialogs answer as a user would: a permission request is allowed, a save dialog
 * (ACTION_CREATE_DOCUMENT) keeps the offered name in a Documents folder of the app's cache, a
 * file picker (ACTION_GET_CONTENT) or the gallery (ACTION_PICK) picks a small picture, photo.png,
 * from a Pictures folder there. The system's apps: a camera (ACTION_IMAGE_CAPTURE) writes a small
 * photo to EXTRA_OUTPUT; a crop app (com.android.camera.action.CROP) returns the picture, cropped
 * to the outputX:outputY shape and scaled to it, as the "data" bitmap; the media player loads a
 * shown video view's address and, once the view is started, plays it to its end at once; the
 * geocoder (Geocoding) answers from the places table stubs/device/places.txt.
 * An intent without a component goes to the app's activity whose manifest filter takes it. Posted
 * notifications show on the screen, and tap fires the one of that title or text.
 * Started by stubs/device/start [--tablet] [--port=N] [--log] [--biometric] [--client-selector];
 * not run by the test command. --biometric: the device has an enrolled biometric sensor;
 * --client-selector: the app runs as a build with Config's client selector on.
 */
package device;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.obberex.mhc.LoginActivity;
import com.obberex.mhc.helpers.Config;
import com.obberex.mhc.helpers.UIHelper;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowLog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;

import portal.PortalServer;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Device {
    public static void main(String[] args) {
        System.setProperty("device.flags", String.join(" ", args));
        Result result = new JUnitCore().run(Device.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Whether the app runs as a build with the client selector on (--client-selector). */
    private static boolean clientSelector;

    /**
     * Config.usesClientSelector() on the device (src/test/resources/robolectric.properties names
     * this shadow): true on a device started with --client-selector, else the build's own answer.
     */
    @Implements(value = Config.class, isInAndroidSdk = false)
    public static class ClientSelectorBuild {
        @Implementation
        protected static boolean usesClientSelector() {
            return clientSelector || Shadow.<Boolean, Config>directlyOn(Config.class, "usesClientSelector");
        }
    }

    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    private Application app;
    private PortalServer server;
    private StringBuilder out;

    @Test
    public void session() throws Exception {
        String[] flags = System.getProperty("device.flags", "").split(" ");
        if (Arrays.asList(flags).contains("--log")) {
            ShadowLog.stream = System.err;
        }
        boot(flags);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty()) {
                continue;
            }
            System.out.println("> " + line);
            if (line.equals("quit")) {
                break;
            }
            try {
                System.out.print(command(line));
            } catch (RuntimeException | Error e) {
                System.out.println("error: " + e);
                e.printStackTrace();
            }
        }
        server.stop();
    }

    /** Starts the device as boot(String...) does, with --tablet when tablet is true. */
    public PortalServer boot(boolean tablet, int port) throws Exception {
        return boot(tablet ? "--tablet" : "", "--port=" + port);
    }

    /**
     * Starts the portal server on the port (0: a free one), points "login_server" at it (and
     * "server_name_key", the API host, which like the login host defaults to the same portal
     * before the first sign-in) and launches LoginActivity as the launcher does. Flags as the
     * start command's: --tablet, --port=N, --biometric, --client-selector.
     */
    public PortalServer boot(String... flags) throws Exception {
        List<String> given = Arrays.asList(flags);
        int port = 0;
        for (String flag : flags) {
            if (flag.startsWith("--port=")) {
                port = Integer.parseInt(flag.substring(7));
            }
        }
        clientSelector = given.contains("--client-selector");
        RuntimeEnvironment.setQualifiers(given.contains("--tablet") ? "w1280dp-h800dp-xlarge-land" : "w411dp-h891dp-normal-port");
        androidUrlContent();
        server = PortalServer.start(port);
        app = RuntimeEnvironment.getApplication();
        freshProcess();
        // no app store on the device: its in-app review service cannot be bound
        shadowOf(app).declareActionUnbindable("com.google.android.finsky.BIND_IN_APP_REVIEW_SERVICE");
        UIHelper.storeValue(app, "login_server", server.baseUrl());
        UIHelper.storeValue(app, "server_name_key", server.baseUrl());
        installCamera();
        // an enrolled biometric sensor with --biometric, else none enrolled
        ((ShadowBiometricManager) Shadow.extract(app.getSystemService(android.hardware.biometrics.BiometricManager.class)))
                .setCanAuthenticate(given.contains("--biometric"));
        out = new StringBuilder();
        launch(launcher());
        settle();
        return server;
    }

    /** The launcher's intent. */
    private Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, LoginActivity.class);
    }

    /**
     * A new app process: the app's user singleton (menu, themes, lists cached by an earlier boot
     * in this JVM) starts empty, as it does when Android starts the app.
     */
    private static void freshProcess() {
        try {
            java.lang.reflect.Field instance = com.obberex.mhc.data.MhcUser.class.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Stops the portal server. */
    public void shutdown() {
        if (server != null) {
            server.stop();
        }
    }

    /** Runs one command line and returns what it printed. */
    public String command(String line) throws InterruptedException {
        out = new StringBuilder();
        String[] parts = line.trim().split(" ", 3);
        String rest = line.trim().substring(parts[0].length()).trim();
        switch (parts[0]) {
            case "screen": screen(); break;
            case "tap": tap(line.trim().substring(4).trim()); break;
            case "type": type(parts[1], parts.length > 2 ? parts[2] : ""); break;
            case "back": back(); break;
            case "menu": menu(line.trim().substring(5).trim()); break;
            case "wait": pass(rest.isEmpty() ? 0 : Integer.parseInt(rest)); break;
            case "restart": restart(); break;
            case "open": open(rest); break;
            case "link": link(rest); break;
            case "push": push(rest); break;
            case "fingerprint": fingerprint(); break;
            case "submit": submit(parts[1]); break;
            case "swipe": swipe(parts[1]); break;
            default: out.append("unknown command: ").append(parts[0]).append('\n');
        }
        step();
        return out.toString();
    }

    /**
     * On Android, URLConnection.getContent() hands back the response's InputStream whatever its
     * type, and the app's image code casts it so; the desktop JVM makes image objects instead.
     */
    private static void androidUrlContent() {
        try {
            java.net.URLConnection.setContentHandlerFactory(mimeType -> new java.net.ContentHandler() {
                @Override
                public Object getContent(java.net.URLConnection connection) throws java.io.IOException {
                    return connection.getInputStream();
                }
            });
        } catch (Error alreadySet) {
            // set by an earlier boot in this JVM
        }
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.peek().get();
    }

    @SuppressWarnings("unchecked")
    private void launch(Intent intent) {
        ComponentName component = intent.getComponent();
        Class<? extends Activity> type;
        try {
            type = (Class<? extends Activity>) Class.forName(component.getClassName());
        } catch (ClassNotFoundException e) {
            out.append("[no such activity " + component.getClassName() + "]\n");
            return;
        }
        boolean clearTask = (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0;
        boolean clearTop = (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0
                || type == LoginActivity.class; // singleTask in the manifest
        for (ActivityController<? extends Activity> c : stack) {
            if (c.get().getClass() == type && clearTop && !clearTask) {
                while (stack.peek() != c) {
                    destroy(stack.pop());
                }
                c.newIntent(intent);
                c.restart().resume();
                return;
            }
        }
        if (clearTask) {
            while (!stack.isEmpty()) {
                destroy(stack.pop());
            }
        }
        if (!stack.isEmpty()) {
            stack.peek().pause().stop();
        }
        stack.push(Robolectric.buildActivity(type, intent).setup());
    }

    private void destroy(ActivityController<? extends Activity> c) {
        try {
            if (!c.get().isDestroyed()) {
                c.pause().stop().destroy();
            }
        } catch (RuntimeException e) {
            // an activity that was already paused or stopped
            c.destroy();
        }
    }

    /** Starts the activities the app asked for, and drops the ones that finished. */
    private void step() {
        shadowOf(Looper.getMainLooper()).idle();
        boolean changed = true;
        while (changed) {
            changed = false;
            Intent next;
            // Robolectric hands back the most recent start first; the OS runs them in start order
            Deque<Intent> started = new ArrayDeque<>();
            while ((next = shadowOf(app).getNextStartedActivity()) != null) {
                started.push(next);
            }
            while ((next = started.poll()) != null) {
                changed = true;
                route(next);
                if (next.getComponent() != null && next.getComponent().getPackageName().equals(app.getPackageName())
                        || next.getComponent() != null && next.getComponent().getClassName().startsWith("com.obberex.")) {
                    launch(next);
                } else if ("android.content.pm.action.REQUEST_PERMISSIONS".equals(next.getAction()) && !stack.isEmpty()) {
                    // the system's permission dialog: the user allows
                    String[] names = next.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
                    if (names == null) {
                        names = new String[0];
                    }
                    shadowOf(app).grantPermissions(names);
                    out.append("[permission dialog: allowed " + String.join(", ", names) + "]\n");
                    shadowOf(stack.peek().get()).receiveResult(next, Activity.RESULT_OK, new Intent()
                            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[names.length]));
                } else if (Intent.ACTION_CREATE_DOCUMENT.equals(next.getAction()) && !stack.isEmpty()) {
                    // the system's save dialog: the user keeps the offered name, in a Documents folder
                    java.io.File folder = new java.io.File(app.getCacheDir(), "Documents");
                    folder.mkdirs();
                    String name = next.getStringExtra(Intent.EXTRA_TITLE);
                    java.io.File file = new java.io.File(folder, name == null || name.isEmpty() ? "document" : name);
                    out.append("[save dialog: saved as " + file + "]\n");
                    shadowOf(stack.peek().get()).receiveResult(next, Activity.RESULT_OK,
                            new Intent().setData(android.net.Uri.fromFile(file)));
                } else if ((Intent.ACTION_GET_CONTENT.equals(next.getAction()) || Intent.ACTION_PICK.equals(next.getAction()))
                        && !stack.isEmpty()) {
                    // the system's file picker or gallery: the user picks a picture
                    java.io.File folder = new java.io.File(app.getCacheDir(), "Pictures");
                    folder.mkdirs();
                    java.io.File file = new java.io.File(folder, "photo.png");
                    try (java.io.FileOutputStream picture = new java.io.FileOutputStream(file)) {
                        android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888)
                                .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, picture);
                    } catch (java.io.IOException e) {
                        throw new IllegalStateException(e);
                    }
                    out.append("[" + (Intent.ACTION_PICK.equals(next.getAction()) ? "gallery" : "file picker")
                            + ": picked " + file + "]\n");
                    shadowOf(stack.peek().get()).receiveResult(next, Activity.RESULT_OK,
                            new Intent().setData(android.net.Uri.fromFile(file)));
                } else if ((android.provider.MediaStore.ACTION_IMAGE_CAPTURE.equals(next.getAction()) || CROP.equals(next.getAction()))
                        && !stack.isEmpty()) {
                    photoApp(next);
                } else {
                    out.append("[outside the app: " + next.getAction() + " " + next.getDataString()
                            + (next.getExtras() != null ? " " + next.getExtras() : "") + "]\n");
                }
            }
            while (!stack.isEmpty() && stack.peek().get().isFinishing()) {
                changed = true;
                destroy(stack.pop());
                if (!stack.isEmpty()) {
                    stack.peek().restart().resume();
                }
            }
            changed |= playVideos();
            shadowOf(Looper.getMainLooper()).idle();
        }
        if (stack.isEmpty()) {
            out.append("[the app closed]\n");
        }
    }

    /** Runs the main looper and the background tasks until nothing is left to do for a while. */
    public void settle() throws InterruptedException {
        long quietSince = System.currentTimeMillis();
        long start = quietSince;
        while (System.currentTimeMillis() - start < 60000) {
            // the wait ends only on a look taken 40 ms after the last step, so that work this step
            // started (an activity's task on its way to a worker thread) is seen
            boolean busy = busy();
            if (!busy && System.currentTimeMillis() - quietSince >= 600) {
                break;
            }
            step();
            if (busy || busy()) {
                quietSince = System.currentTimeMillis();
            }
            Thread.sleep(40);
        }
    }

    private static boolean busy() {
        java.util.concurrent.ThreadPoolExecutor tasks = (java.util.concurrent.ThreadPoolExecutor) android.os.AsyncTask.THREAD_POOL_EXECUTOR;
        return !shadowOf(Looper.getMainLooper()).isIdle() || tasks.getActiveCount() > 0 || !tasks.getQueue().isEmpty();
    }

    /**
     * The visible windows, the current activity's first, then the dialogs and popups it opened
     * over it: windows of activities below it, finished or gone with the process are not seen.
     */
    private List<View> windows() {
        List<View> roots = new ArrayList<>();
        Activity top = top();
        if (top == null) {
            return roots;
        }
        roots.add(top.getWindow().getDecorView());
        WindowManagerGlobal global = WindowManagerGlobal.getInstance();
        for (String name : global.getViewRootNames()) {
            View root = global.getRootView(name);
            if (root != null && root.getVisibility() == View.VISIBLE && !roots.contains(root) && openedBy(root, top)) {
                roots.add(root);
            }
        }
        return roots;
    }

    /** Whether the activity opened the window: a dialog holds the activity's token, a popup its window's. */
    private static boolean openedBy(View root, Activity activity) {
        if (!(root.getLayoutParams() instanceof WindowManager.LayoutParams) || activity.isDestroyed()) {
            return false;
        }
        IBinder token = ((WindowManager.LayoutParams) root.getLayoutParams()).token;
        return token != null && (token == activity.getWindow().getAttributes().token
                || token == activity.getWindow().getDecorView().getWindowToken());
    }

    public void screen() {
        Activity top = top();
        if (top != null) {
            out.append("[" + top.getClass().getSimpleName() + "] " + (top.getTitle() != null ? top.getTitle() : "") + "\n");
        }
        List<View> roots = windows();
        for (int i = 0; i < roots.size(); i++) {
            if (i > 0) {
                out.append("--- window " + i + "\n");
            }
            print(roots.get(i));
        }
        if (ShadowBiometricPrompt.getCurrentPrompt() != null) {
            out.append("[biometric prompt] " + ShadowBiometricPrompt.getCurrentPrompt().getTitle() + "\n");
        }
        for (StatusBarNotification posted : notifications().getActiveNotifications()) {
            Bundle extras = posted.getNotification().extras;
            out.append("[notification] " + extras.getCharSequence(Notification.EXTRA_TITLE) + ": "
                    + extras.getCharSequence(Notification.EXTRA_TEXT) + "\n");
        }
    }

    private String idName(View view) {
        if (view.getId() == View.NO_ID || view.getId() <= 0) {
            return null;
        }
        try {
            return view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            return null;
        }
    }

    private void print(View view) {
        if (!view.isShown()) {
            return;
        }
        String id = idName(view);
        String label = id != null ? "[" + id + "] " : "";
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            String value = text.getText() == null ? "" : text.getText().toString().trim();
            if (view instanceof CompoundButton) {
                label += ((CompoundButton) view).isChecked() ? "(on) " : "(off) ";
            }
            if (value.isEmpty() && view instanceof EditText && text.getHint() != null) {
                value = "(" + text.getHint() + ")";
            }
            if (!value.isEmpty() || id != null) {
                out.append(label + value.replace('\n', ' ') + "\n");
            }
        } else if (view instanceof WebView) {
            String url = ((WebView) view).getUrl();
            out.append(label + "web page " + (url != null ? url : webText((WebView) view)) + "\n");
        } else if (id != null && !(view instanceof ViewGroup)) {
            out.append(label.trim() + "\n");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i));
            }
        }
    }

    /** The page a web view was given as data (loadData...), or null. */
    private static String pageData(WebView view) {
        org.robolectric.shadows.ShadowWebView web = shadowOf(view);
        return web.getLastLoadDataWithBaseURL() != null ? web.getLastLoadDataWithBaseURL().data
                : web.getLastLoadData() != null ? web.getLastLoadData().data : null;
    }

    /** The text of a page a web view was given as data (loadData...), without its tags. */
    private static String webText(WebView view) {
        String html = pageData(view);
        return html == null ? null : "(text) " + html.replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim();
    }

    public View find(String what) {
        return find(what, true);
    }

    private View find(String what, boolean scroll) {
        int id = app.getResources().getIdentifier(what, "id", app.getPackageName());
        List<View> roots = windows();
        for (int i = roots.size() - 1; i >= 0; i--) {
            View found = id != 0 ? shownById(roots.get(i), id) : null;
            if (found == null) {
                found = byText(roots.get(i), what, true);
            }
            if (found == null) {
                found = byText(roots.get(i), what, false);
            }
            if (found != null) {
                return found;
            }
        }
        if (scroll && id == 0 && scrollTo(what)) {
            return find(what, false);
        }
        throw new IllegalArgumentException("nothing shown as " + what);
    }

    /** Scrolls a shown list to the first of its rows (drawn or not) that shows the text, as a swipe does. */
    private boolean scrollTo(String what) {
        List<View> roots = windows();
        for (int i = roots.size() - 1; i >= 0; i--) {
            List<View> lists = new ArrayList<>();
            shownOf(roots.get(i), AdapterView.class, lists);
            for (View shownList : lists) {
                AdapterView<?> list = (AdapterView<?>) shownList;
                if (list.getAdapter() == null) {
                    continue;
                }
                for (int position = 0; position < list.getAdapter().getCount(); position++) {
                    if (position >= list.getFirstVisiblePosition() && position <= list.getLastVisiblePosition()) {
                        continue;
                    }
                    View row = list.getAdapter().getView(position, null, list);
                    if (row != null && hasText(row, what)) {
                        list.setSelection(position);
                        shadowOf(Looper.getMainLooper()).idle();
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /** The shown views of the type in the window, in drawing order. */
    private static void shownOf(View view, Class<?> type, List<View> found) {
        if (!view.isShown()) {
            return;
        }
        if (type.isInstance(view)) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                shownOf(group.getChildAt(i), type, found);
            }
        }
    }

    /** The first shown view of the type in the topmost window that has one, or null. */
    private <T extends View> T topmost(Class<T> type) {
        List<View> roots = windows();
        for (int i = roots.size() - 1; i >= 0; i--) {
            List<View> found = new ArrayList<>();
            shownOf(roots.get(i), type, found);
            if (!found.isEmpty()) {
                return type.cast(found.get(0));
            }
        }
        return null;
    }

    private boolean hasText(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return false;
        }
        if (view instanceof TextView && String.valueOf(((TextView) view).getText()).trim().toLowerCase().contains(text.toLowerCase())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (hasText(group.getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The first shown view with the id (rows of a list repeat ids, and hidden ones come first). */
    private View shownById(View view, int id) {
        if (!view.isShown()) {
            return null;
        }
        if (view.getId() == id) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = shownById(group.getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private View byText(View view, String text, boolean exact) {
        if (!view.isShown()) {
            return null;
        }
        if (view instanceof TextView) {
            String value = String.valueOf(((TextView) view).getText()).trim();
            if (exact ? value.equalsIgnoreCase(text) : value.toLowerCase().contains(text.toLowerCase())) {
                return view;
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = byText(group.getChildAt(i), text, exact);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public void tap(String what) {
        if (!tapNotification(what)) {
            tap(find(what));
        }
    }

    private void tap(View view) {
        View target = view;
        while (target != null && !target.isClickable()) {
            ViewParent parent = target.getParent();
            if (parent instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) parent;
                int position = list.getPositionForView(target);
                list.performItemClick(target, position, list.getItemIdAtPosition(position));
                return;
            }
            target = parent instanceof View ? (View) parent : null;
        }
        (target != null ? target : view).performClick();
    }

    public void type(String idName, String text) {
        View view = find(idName);
        if (view instanceof android.widget.SearchView) {
            ((android.widget.SearchView) view).setQuery(text, false);
            return;
        }
        if (!(view instanceof TextView)) {
            throw new IllegalArgumentException(idName + " takes no text");
        }
        view.requestFocus();
        ((TextView) view).setText(text);
    }

    public void back() {
        List<View> roots = windows();
        View topWindow = roots.get(roots.size() - 1);
        if (roots.size() > 1) {
            topWindow.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
            topWindow.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_BACK));
            return;
        }
        top().onBackPressed();
    }

    public void menu(String title) {
        Activity activity = top();
        View decor = activity.getWindow().getDecorView();
        if (!title.equalsIgnoreCase("home") && !title.equalsIgnoreCase("up") && openDrawers(decor, true)) {
            // a drawer row first: the action bar shows its items' own views, not their titles
            // (its "Points" item is a points count)
            View row = drawerRow(decor, title);
            if (row != null) {
                tap(row);
            }
            openDrawers(decor, false);
            if (row != null) {
                return;
            }
        }
        Menu menu = new RoboMenu(activity);
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.isVisible() && String.valueOf(item.getTitle()).equalsIgnoreCase(title)) {
                activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
                return;
            }
        }
        if (title.equalsIgnoreCase("home") || title.equalsIgnoreCase("up")) {
            activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new org.robolectric.fakes.RoboMenuItem(android.R.id.home));
            return;
        }
        if (openDrawers(decor, true)) {
            tap(title);
            // the app closes the drawer in an animation that runs as frames are drawn: end it
            openDrawers(decor, false);
            return;
        }
        tap(title);
    }

    /** The text shown in an open drawer of the window, or null. */
    private View drawerRow(View view, String text) {
        if (view instanceof androidx.drawerlayout.widget.DrawerLayout) {
            ViewGroup drawers = (ViewGroup) view;
            for (int i = 0; i < drawers.getChildCount(); i++) {
                View child = drawers.getChildAt(i);
                ViewGroup.LayoutParams params = child.getLayoutParams();
                if (params instanceof androidx.drawerlayout.widget.DrawerLayout.LayoutParams
                        && ((androidx.drawerlayout.widget.DrawerLayout.LayoutParams) params).gravity != android.view.Gravity.NO_GRAVITY) {
                    View found = byText(child, text, true);
                    if (found == null && child instanceof AdapterView && ((AdapterView<?>) child).getAdapter() != null) {
                        // a row scrolled out of the drawer: swipe the list to it
                        AdapterView<?> list = (AdapterView<?>) child;
                        for (int position = 0; found == null && position < list.getAdapter().getCount(); position++) {
                            View row = list.getAdapter().getView(position, null, list);
                            if (row == null || !hasText(row, text)) {
                                continue;
                            }
                            list.setSelection(position);
                            shadowOf(Looper.getMainLooper()).idle();
                            found = byText(child, text, true);
                        }
                    }
                    if (found != null) {
                        return found;
                    }
                }
            }
            return null;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = drawerRow(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Opens (or closes) the navigation drawers of the window at once, as a swipe from the edge does. */
    private boolean openDrawers(View view, boolean open) {
        if (view instanceof androidx.drawerlayout.widget.DrawerLayout) {
            androidx.drawerlayout.widget.DrawerLayout drawers = (androidx.drawerlayout.widget.DrawerLayout) view;
            if (open) {
                drawers.openDrawer(android.view.Gravity.LEFT, false);
            } else {
                drawers.closeDrawer(android.view.Gravity.LEFT, false);
            }
            shadowOf(Looper.getMainLooper()).idle();
            return true;
        }
        boolean found = false;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                found |= openDrawers(group.getChildAt(i), open);
            }
        }
        return found;
    }

    /** The crop app's action. */
    private static final String CROP = "com.android.camera.action.CROP";

    /** Videos the media player has loaded (prepared) and played to their end. */
    private final java.util.Set<android.widget.VideoView> preparedVideos =
            java.util.Collections.newSetFromMap(new java.util.WeakHashMap<>());
    private final java.util.Set<android.widget.VideoView> playedVideos =
            java.util.Collections.newSetFromMap(new java.util.WeakHashMap<>());

    /** The device's camera app, found by ACTION_IMAGE_CAPTURE. */
    private void installCamera() {
        android.content.pm.ResolveInfo camera = new android.content.pm.ResolveInfo();
        camera.activityInfo = new android.content.pm.ActivityInfo();
        camera.activityInfo.packageName = "com.android.camera";
        camera.activityInfo.name = "com.android.camera.Camera";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE), camera);
    }

    /**
     * The camera takes a small photo into the EXTRA_OUTPUT uri; the crop app crops the picture at
     * the intent's data to the outputX:outputY shape (centred), scales it to outputX x outputY
     * and returns it as the "data" bitmap.
     */
    private void photoApp(Intent request) {
        android.content.ContentResolver files = app.getContentResolver();
        Intent result = new Intent();
        try {
            if (CROP.equals(request.getAction())) {
                android.graphics.Bitmap picture;
                try (java.io.InputStream in = files.openInputStream(request.getData())) {
                    picture = android.graphics.BitmapFactory.decodeStream(in);
                }
                int width = request.getIntExtra("outputX", picture.getWidth());
                int height = request.getIntExtra("outputY", picture.getHeight());
                int cropWidth = Math.min(picture.getWidth(), picture.getHeight() * width / height);
                int cropHeight = cropWidth * height / width;
                android.graphics.Bitmap cropped = android.graphics.Bitmap.createBitmap(picture,
                        (picture.getWidth() - cropWidth) / 2, (picture.getHeight() - cropHeight) / 2, cropWidth, cropHeight);
                result.putExtra("data", android.graphics.Bitmap.createScaledBitmap(cropped, width, height, true));
                out.append("[crop: " + request.getData() + " cropped to " + width + "x" + height + "]\n");
            } else {
                android.net.Uri output = request.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
                try (java.io.OutputStream photo = files.openOutputStream(output)) {
                    android.graphics.Bitmap.createBitmap(64, 48, android.graphics.Bitmap.Config.ARGB_8888)
                            .compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, photo);
                }
                out.append("[camera: took a photo into " + output + "]\n");
            }
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        shadowOf(stack.peek().get()).receiveResult(request, Activity.RESULT_OK, result);
    }

    /**
     * The media player: a shown video view with an address loads it (its prepared listener runs)
     * and, once started, plays to its end at once (its completion listener runs).
     */
    private boolean playVideos() {
        List<View> videos = new ArrayList<>();
        for (View root : windows()) {
            shownOf(root, android.widget.VideoView.class, videos);
        }
        boolean played = false;
        for (View shownVideo : videos) {
            android.widget.VideoView video = (android.widget.VideoView) shownVideo;
            org.robolectric.shadows.ShadowVideoView player = shadowOf(video);
            String address = player.getVideoURIString() != null ? player.getVideoURIString() : player.getVideoPath();
            if (address == null) {
                continue;
            }
            if (!preparedVideos.contains(video) && player.getOnPreparedListener() != null) {
                preparedVideos.add(video);
                played = true;
                String failure = loadVideo(address);
                if (failure != null) {
                    out.append("[media player: cannot load " + address + ": " + failure + "]\n");
                    continue;
                }
                out.append("[media player: loaded " + address + "]\n");
                player.getOnPreparedListener().onPrepared(null);
            }
            if (preparedVideos.contains(video) && !playedVideos.contains(video)
                    && player.getCurrentVideoState() == org.robolectric.shadows.ShadowVideoView.START) {
                playedVideos.add(video);
                played = true;
                out.append("[media player: played " + address + " to its end]\n");
                if (player.getOnCompletionListener() != null) {
                    player.getOnCompletionListener().onCompletion(null);
                }
            }
        }
        return played;
    }

    /** Reads the video at the address; null when it loaded, else what went wrong. */
    private String loadVideo(String address) {
        try {
            java.net.URLConnection connection = new java.net.URL(address).openConnection();
            if (connection instanceof java.net.HttpURLConnection
                    && ((java.net.HttpURLConnection) connection).getResponseCode() != 200) {
                return "HTTP " + ((java.net.HttpURLConnection) connection).getResponseCode();
            }
            try (java.io.InputStream in = connection.getInputStream()) {
                in.readAllBytes();
            }
            return null;
        } catch (java.io.IOException e) {
            return e.toString();
        }
    }

    /**
     * The keyboard's action key on the field: a search view submits its query; a text field gets
     * its editor action (its imeActionId when it has an action label, else its imeOptions action,
     * or for none, next when a field follows and done otherwise).
     */
    public void submit(String idName) {
        View view = find(idName);
        if (view instanceof android.widget.SearchView) {
            android.widget.SearchView search = (android.widget.SearchView) view;
            search.setQuery(search.getQuery(), true);
            return;
        }
        if (!(view instanceof TextView)) {
            throw new IllegalArgumentException(idName + " has no keyboard");
        }
        TextView field = (TextView) view;
        int action = field.getImeActionId();
        if (field.getImeActionLabel() == null) {
            action = field.getImeOptions() & android.view.inputmethod.EditorInfo.IME_MASK_ACTION;
            if (action == android.view.inputmethod.EditorInfo.IME_ACTION_UNSPECIFIED) {
                action = field.focusSearch(View.FOCUS_FORWARD) != null
                        ? android.view.inputmethod.EditorInfo.IME_ACTION_NEXT : android.view.inputmethod.EditorInfo.IME_ACTION_DONE;
            }
        }
        field.requestFocus();
        field.onEditorAction(action);
    }

    /** A swipe on the visible pager: left turns to its next page, right to its previous one. */
    public void swipe(String direction) {
        androidx.viewpager.widget.ViewPager pager = topmost(androidx.viewpager.widget.ViewPager.class);
        if (pager == null || pager.getAdapter() == null) {
            throw new IllegalArgumentException("no pager shown");
        }
        int page = pager.getCurrentItem() + (direction.equals("left") ? 1 : direction.equals("right") ? -1 : 0);
        if (page < 0 || page >= pager.getAdapter().getCount()) {
            out.append("[no page to the " + (direction.equals("left") ? "right" : "left") + "]\n");
            return;
        }
        pager.setCurrentItem(page, false);
    }

    /**
     * The device's geocoder (registered in src/test/resources/robolectric.properties, in place of
     * Robolectric's, which knows no places): it answers from the places table
     * stubs/device/places.txt, a ZIP code or city name to its places, a place to its nearest ZIP.
     */
    @org.robolectric.annotation.Implements(android.location.Geocoder.class)
    public static class Geocoding {
        private static final String PLACES = "stubs/device/places.txt";

        @org.robolectric.annotation.Implementation
        protected List<android.location.Address> getFromLocationName(String name, int maxResults)
                throws java.io.IOException {
            String wanted = name.split(",")[0].trim();
            List<android.location.Address> found = new ArrayList<>();
            for (android.location.Address place : places()) {
                if (found.size() < maxResults && (wanted.equals(place.getPostalCode())
                        || wanted.equalsIgnoreCase(place.getLocality()))) {
                    found.add(place);
                }
            }
            return found;
        }

        @org.robolectric.annotation.Implementation
        protected List<android.location.Address> getFromLocation(double latitude, double longitude, int maxResults)
                throws java.io.IOException {
            android.location.Address nearest = null;
            double best = Double.MAX_VALUE;
            double east = Math.cos(Math.toRadians(latitude));
            for (android.location.Address place : places()) {
                double north = place.getLatitude() - latitude;
                double west = (place.getLongitude() - longitude) * east;
                if (north * north + west * west < best) {
                    best = north * north + west * west;
                    nearest = place;
                }
            }
            List<android.location.Address> found = new ArrayList<>();
            if (nearest != null && maxResults > 0) {
                found.add(nearest);
            }
            return found;
        }

        /** The table's rows: ZIP code, city, latitude, longitude, split by tabs; # starts a comment. */
        private static List<android.location.Address> places() throws java.io.IOException {
            List<android.location.Address> places = new ArrayList<>();
            for (String line : java.nio.file.Files.readAllLines(java.nio.file.Paths.get(PLACES))) {
                if (line.trim().isEmpty() || line.startsWith("#")) {
                    continue;
                }
                String[] cells = line.split("\t+");
                android.location.Address place = new android.location.Address(java.util.Locale.US);
                place.setPostalCode(cells[0].trim());
                place.setLocality(cells[1].trim());
                place.setLatitude(Double.parseDouble(cells[2].trim()));
                place.setLongitude(Double.parseDouble(cells[3].trim()));
                place.setCountryCode("US");
                places.add(place);
            }
            return places;
        }
    }

    /** Gives the intent, if it names no component, the app's activity whose manifest filter takes it. */
    private void route(Intent intent) {
        if (intent.getComponent() != null) {
            return;
        }
        ResolveInfo taker = app.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (taker != null && taker.activityInfo != null && taker.activityInfo.packageName.equals(app.getPackageName())) {
            intent.setClassName(taker.activityInfo.packageName, taker.activityInfo.name);
        }
    }

    /** The device's clock moves on by the seconds, a second at a time, running what falls due; then until idle. */
    private void pass(int seconds) throws InterruptedException {
        for (int i = 0; i < seconds; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            if (busy()) {
                settle();
            } else {
                step();
            }
        }
        settle();
    }

    /**
     * The app's process ends as Android ends it when its task is swiped away: the shown activity
     * is paused and stopped, none is destroyed, static state goes with the process (stored
     * settings, files and the portal stay); then the launcher starts the app again.
     */
    private void restart() {
        if (!stack.isEmpty()) {
            stack.peek().pause().stop();
        }
        stack.clear();
        freshProcess();
        launch(launcher());
    }

    /** A link opened from outside the app (a mail, the browser), as Android hands it on. */
    private void open(String uri) {
        app.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri))
                .addCategory(Intent.CATEGORY_BROWSABLE).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /** A tap on a link of the web page on screen: its web view's client takes it, else the view loads it. */
    private void link(String url) {
        WebView web = topmost(WebView.class);
        if (web == null) {
            throw new IllegalArgumentException("no web page shown");
        }
        // a page given as data (no URL of its own) must hold the link
        String html = pageData(web);
        if (web.getUrl() == null && html != null && !html.contains(url)) {
            throw new IllegalArgumentException("the page has no link to " + url);
        }
        WebViewClient client = shadowOf(web).getWebViewClient();
        if (client == null || !client.shouldOverrideUrlLoading(web, url)) {
            web.loadUrl(url);
        }
    }

    /**
     * A push message "title|text" arrives: firebase-messaging's own entry (handleIntent) hands it to
     * the app's messaging service, with a notification part (none after --data-only) and the data
     * "title" and "mesg" (each left out when empty).
     */
    @SuppressWarnings("unchecked")
    private void push(String message) {
        boolean dataOnly = message.startsWith("--data-only");
        String[] fields = message.replaceFirst("^--data-only", "").trim().split("\\|", 2);
        String title = fields[0].trim();
        String text = fields.length > 1 ? fields[1].trim() : "";
        Bundle data = new Bundle();
        data.putString("google.message_id", "m" + System.nanoTime());
        if (!dataOnly) {
            data.putString("gcm.n.e", "1");
            data.putString("gcm.n.title", title);
            data.putString("gcm.n.body", text);
        }
        if (!title.isEmpty()) {
            data.putString("title", title);
        }
        if (!text.isEmpty()) {
            data.putString("mesg", text);
        }
        ResolveInfo taker = app.getPackageManager().resolveService(
                new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName()), 0);
        Class<? extends Service> type;
        try {
            type = (Class<? extends Service>) Class.forName(taker.serviceInfo.name);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        org.robolectric.android.controller.ServiceController<? extends Service> service = Robolectric.buildService(type).create();
        ((FirebaseMessagingService) service.get()).handleIntent(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtras(data));
        service.destroy();
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);
    }

    /** A tap on the posted notification of that title or text: its content intent is sent. */
    private boolean tapNotification(String what) {
        for (StatusBarNotification posted : notifications().getActiveNotifications()) {
            Notification n = posted.getNotification();
            if (what.equalsIgnoreCase(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))
                    || what.equalsIgnoreCase(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))) {
                if ((n.flags & Notification.FLAG_AUTO_CANCEL) != 0) {
                    notifications().cancel(posted.getTag(), posted.getId());
                }
                try {
                    n.contentIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    throw new IllegalStateException(e);
                }
                return true;
            }
        }
        return false;
    }

    /** A recognised finger on the sensor: the biometric prompt that is open accepts it. */
    private void fingerprint() {
        if (ShadowBiometricPrompt.getCurrentPrompt() == null) {
            out.append("[no biometric prompt open]\n");
            return;
        }
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
    }
}
