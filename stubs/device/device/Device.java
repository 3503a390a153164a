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
 *   quit
 * Started by stubs/device/start [--tablet] [--port=N] [--log]; not run by the test command.
 */
package device;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManagerGlobal;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.obberex.mhc.LoginActivity;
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
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowLog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import portal.PortalServer;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Device
{
    public static void main(String[] args)
    {
        for (String arg : args)
        {
            if (arg.equals("--tablet")) System.setProperty("device.tablet", "true");
            else if (arg.equals("--log")) System.setProperty("device.log", "true");
            else if (arg.startsWith("--port=")) System.setProperty("device.port", arg.substring(7));
        }
        Result result = new JUnitCore().run(Device.class);
        for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    private Application app;
    private PortalServer server;
    private StringBuilder out;

    @Test
    public void session() throws Exception
    {
        if (Boolean.getBoolean("device.log")) ShadowLog.stream = System.err;
        boot(Boolean.getBoolean("device.tablet"), Integer.getInteger("device.port", 0));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null)
        {
            line = line.trim();
            if (line.isEmpty()) continue;
            System.out.println("> " + line);
            if (line.equals("quit")) break;
            try
            {
                System.out.print(command(line));
            }
            catch (RuntimeException | Error e)
            {
                System.out.println("error: " + e);
                e.printStackTrace();
            }
        }
        server.stop();
    }

    /**
     * Starts the portal server on the port (0: a free one), points "login_server" at it and
     * launches LoginActivity as the launcher does.
     */
    public PortalServer boot(boolean tablet, int port) throws Exception
    {
        if (tablet) RuntimeEnvironment.setQualifiers("w1280dp-h800dp-xlarge-land");
        androidUrlContent();
        server = PortalServer.start(port);
        app = RuntimeEnvironment.getApplication();
        UIHelper.storeValue(app, "login_server", server.baseUrl());
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        launcher.setClass(app, LoginActivity.class);
        out = new StringBuilder();
        launch(launcher);
        settle();
        return server;
    }

    /** Stops the portal server. */
    public void shutdown()
    {
        if (server != null) server.stop();
    }

    /** Runs one command line and returns what it printed. */
    public String command(String line) throws InterruptedException
    {
        out = new StringBuilder();
        String[] parts = line.trim().split(" ", 3);
        switch (parts[0])
        {
            case "screen": screen(); break;
            case "tap": tap(line.trim().substring(4).trim()); break;
            case "type": type(parts[1], parts.length > 2 ? parts[2] : ""); break;
            case "back": back(); break;
            case "menu": menu(line.trim().substring(5).trim()); break;
            case "wait": settle(); break;
            default: out.append("unknown command: ").append(parts[0]).append('\n');
        }
        step();
        return out.toString();
    }

    /**
     * On Android, URLConnection.getContent() hands back the response's InputStream whatever its
     * type, and the app's image code casts it so; the desktop JVM makes image objects instead.
     */
    private static void androidUrlContent()
    {
        try
        {
            java.net.URLConnection.setContentHandlerFactory(mimeType -> new java.net.ContentHandler()
            {
                @Override
                public Object getContent(java.net.URLConnection connection) throws java.io.IOException
                {
                    return connection.getInputStream();
                }
            });
        }
        catch (Error alreadySet)
        {
            // set by an earlier boot in this JVM
        }
    }

    public Activity top()
    {
        return stack.isEmpty() ? null : stack.peek().get();
    }

    // ------------------------------------------------------------------ the OS side

    @SuppressWarnings("unchecked")
    private void launch(Intent intent)
    {
        ComponentName component = intent.getComponent();
        Class<? extends Activity> type;
        try
        {
            type = (Class<? extends Activity>) Class.forName(component.getClassName());
        }
        catch (ClassNotFoundException e)
        {
            out.append("[no such activity " + component.getClassName() + "]\n");
            return;
        }
        boolean clearTask = (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0;
        boolean clearTop = (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0
                || type == LoginActivity.class; // singleTask in the manifest
        for (ActivityController<? extends Activity> c : stack)
        {
            if (c.get().getClass() == type && clearTop && !clearTask)
            {
                while (stack.peek() != c) destroy(stack.pop());
                c.newIntent(intent);
                c.restart().resume();
                return;
            }
        }
        if (clearTask) while (!stack.isEmpty()) destroy(stack.pop());
        if (!stack.isEmpty()) stack.peek().pause().stop();
        stack.push(Robolectric.buildActivity(type, intent).setup());
    }

    private void destroy(ActivityController<? extends Activity> c)
    {
        try
        {
            if (!c.get().isDestroyed()) c.pause().stop().destroy();
        }
        catch (RuntimeException e)
        {
            // an activity that was already paused or stopped
            c.destroy();
        }
    }

    /** Starts the activities the app asked for, and drops the ones that finished. */
    private void step()
    {
        shadowOf(Looper.getMainLooper()).idle();
        boolean changed = true;
        while (changed)
        {
            changed = false;
            Intent next;
            while ((next = shadowOf(app).getNextStartedActivity()) != null)
            {
                changed = true;
                if (next.getComponent() != null && next.getComponent().getPackageName().equals(app.getPackageName())
                        || next.getComponent() != null && next.getComponent().getClassName().startsWith("com.obberex."))
                {
                    launch(next);
                }
                else
                {
                    out.append("[outside the app: " + next.getAction() + " " + next.getDataString()
                            + (next.getExtras() != null ? " " + next.getExtras() : "") + "]\n");
                }
            }
            while (!stack.isEmpty() && stack.peek().get().isFinishing())
            {
                changed = true;
                destroy(stack.pop());
                if (!stack.isEmpty()) stack.peek().restart().resume();
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        if (stack.isEmpty()) out.append("[the app closed]\n");
    }

    /** Runs the main looper and the background tasks until nothing is left to do for a while. */
    public void settle() throws InterruptedException
    {
        long quietSince = System.currentTimeMillis();
        long start = quietSince;
        java.util.concurrent.ThreadPoolExecutor tasks = (java.util.concurrent.ThreadPoolExecutor) android.os.AsyncTask.THREAD_POOL_EXECUTOR;
        while (System.currentTimeMillis() - quietSince < 600 && System.currentTimeMillis() - start < 60000)
        {
            boolean busy = !shadowOf(Looper.getMainLooper()).isIdle()
                    || tasks.getActiveCount() > 0 || !tasks.getQueue().isEmpty();
            step();
            if (busy) quietSince = System.currentTimeMillis();
            Thread.sleep(40);
        }
    }

    // ------------------------------------------------------------------ the user side

    /** The visible windows, the current activity's first, then dialogs and popups over it. */
    private List<View> windows()
    {
        List<View> roots = new ArrayList<>();
        Activity top = top();
        if (top != null) roots.add(top.getWindow().getDecorView());
        WindowManagerGlobal global = WindowManagerGlobal.getInstance();
        for (String name : global.getViewRootNames())
        {
            View root = global.getRootView(name);
            if (root == null || root.getVisibility() != View.VISIBLE || roots.contains(root)) continue;
            boolean otherActivity = false;
            for (ActivityController<? extends Activity> c : stack)
            {
                if (c.get().getWindow().getDecorView() == root) otherActivity = true;
            }
            if (!otherActivity) roots.add(root);
        }
        return roots;
    }

    public void screen()
    {
        Activity top = top();
        if (top != null)
        {
            out.append("[" + top.getClass().getSimpleName() + "] " + (top.getTitle() != null ? top.getTitle() : "") + "\n");
        }
        List<View> roots = windows();
        for (int i = 0; i < roots.size(); i++)
        {
            if (i > 0) out.append("--- window " + i + "\n");
            print(roots.get(i));
        }
    }

    private String idName(View view)
    {
        if (view.getId() == View.NO_ID || view.getId() <= 0) return null;
        try
        {
            return view.getResources().getResourceEntryName(view.getId());
        }
        catch (RuntimeException e)
        {
            return null;
        }
    }

    private void print(View view)
    {
        if (!view.isShown()) return;
        String id = idName(view);
        String label = id != null ? "[" + id + "] " : "";
        if (view instanceof TextView)
        {
            TextView text = (TextView) view;
            String value = text.getText() == null ? "" : text.getText().toString().trim();
            if (view instanceof CompoundButton) label += ((CompoundButton) view).isChecked() ? "(on) " : "(off) ";
            if (value.isEmpty() && view instanceof EditText && text.getHint() != null) value = "(" + text.getHint() + ")";
            if (!value.isEmpty() || id != null) out.append(label + value.replace('\n', ' ') + "\n");
        }
        else if (view instanceof WebView)
        {
            out.append(label + "web page " + ((WebView) view).getUrl() + "\n");
        }
        else if (id != null && !(view instanceof ViewGroup))
        {
            out.append(label.trim() + "\n");
        }
        if (view instanceof ViewGroup)
        {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i));
        }
    }

    public View find(String what)
    {
        int id = app.getResources().getIdentifier(what, "id", app.getPackageName());
        List<View> roots = windows();
        for (int i = roots.size() - 1; i >= 0; i--)
        {
            View found = id != 0 ? shown(roots.get(i).findViewById(id)) : null;
            if (found == null) found = byText(roots.get(i), what, true);
            if (found == null) found = byText(roots.get(i), what, false);
            if (found != null) return found;
        }
        throw new IllegalArgumentException("nothing shown as " + what);
    }

    private View shown(View view)
    {
        return view != null && view.isShown() ? view : null;
    }

    private View byText(View view, String text, boolean exact)
    {
        if (!view.isShown()) return null;
        if (view instanceof TextView)
        {
            String value = String.valueOf(((TextView) view).getText()).trim();
            if (exact ? value.equalsIgnoreCase(text) : value.toLowerCase().contains(text.toLowerCase())) return view;
        }
        if (view instanceof ViewGroup)
        {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
            {
                View found = byText(group.getChildAt(i), text, exact);
                if (found != null) return found;
            }
        }
        return null;
    }

    public void tap(String what)
    {
        View view = find(what);
        View target = view;
        while (target != null && !target.isClickable())
        {
            ViewParent parent = target.getParent();
            if (parent instanceof AdapterView)
            {
                AdapterView<?> list = (AdapterView<?>) parent;
                int position = list.getPositionForView(target);
                list.performItemClick(target, position, list.getItemIdAtPosition(position));
                return;
            }
            target = parent instanceof View ? (View) parent : null;
        }
        (target != null ? target : view).performClick();
    }

    public void type(String idName, String text)
    {
        View view = find(idName);
        if (!(view instanceof TextView)) throw new IllegalArgumentException(idName + " takes no text");
        view.requestFocus();
        ((TextView) view).setText(text);
    }

    public void back()
    {
        List<View> roots = windows();
        View topWindow = roots.get(roots.size() - 1);
        if (roots.size() > 1)
        {
            topWindow.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
            topWindow.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_BACK));
            return;
        }
        top().onBackPressed();
    }

    public void menu(String title)
    {
        Activity activity = top();
        Menu menu = new RoboMenu(activity);
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        for (int i = 0; i < menu.size(); i++)
        {
            MenuItem item = menu.getItem(i);
            if (item.isVisible() && String.valueOf(item.getTitle()).equalsIgnoreCase(title))
            {
                activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
                return;
            }
        }
        if (title.equalsIgnoreCase("home") || title.equalsIgnoreCase("up"))
        {
            activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new org.robolectric.fakes.RoboMenuItem(android.R.id.home));
            return;
        }
        tap(title);
    }
}
