package com.obberex.mhc;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import device.Device;
import portal.PortalServer;

/**
 * Base of the job tests: the app on the Robolectric device (the device stand-in), started from
 * LoginActivity against the in-JVM portal server, driven through the same commands a user gives.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PortalSession {
    protected final Device device = new Device();
    protected PortalServer portal;

    @After
    public void stopPortal() {
        device.shutdown();
    }

    /** Starts the app (phone, or two-pane when tablet is true) on a fresh portal server. */
    protected String start(boolean tablet) throws Exception {
        portal = device.boot(tablet, 0);
        return run("screen");
    }

    /** Starts the app on a fresh portal server, on a device with the start command's flags (--biometric, ...). */
    protected String start(String... flags) throws Exception {
        portal = device.boot(flags);
        return run("screen");
    }

    /** Starts the app as a phone and signs in; returns the screen after the sign-in. */
    protected String signIn(String username, String password) throws Exception {
        start(false);
        return signInAgain(username, password);
    }

    /** Signs in on the login screen that is showing. */
    protected String signInAgain(String username, String password) throws Exception {
        run("type login_username " + username);
        run("type login_password " + password);
        run("tap sign_in_button");
        run("wait");
        return run("screen");
    }

    /** Runs device commands in turn (screen, tap, type, back, menu, wait, ...) and returns the last one's output. */
    protected String run(String... commands) throws Exception {
        String out = "";
        for (String command : commands) {
            out = device.command(command);
        }
        return out;
    }

    /** Runs the commands, waits until the app is idle, and returns the screen. */
    protected String show(String... commands) throws Exception {
        run(commands);
        run("wait");
        return run("screen");
    }
}
