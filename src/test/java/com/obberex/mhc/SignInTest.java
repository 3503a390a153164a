package com.obberex.mhc;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import device.Device;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Sign-in and account jobs, from LoginActivity against the in-JVM portal server. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest
{
    private final Device device = new Device();

    @After
    public void stopPortal()
    {
        device.shutdown();
    }

    private String signIn(String username, String password) throws Exception
    {
        device.boot(false, 0);
        device.command("type login_username " + username);
        device.command("type login_password " + password);
        device.command("tap sign_in_button");
        device.command("wait");
        return device.command("screen");
    }

    @Test
    public void passwordSignInOpensHomeBuiltFromThePortal() throws Exception
    {
        String screen = signIn("jdoe", "Walk2Health1");
        assertTrue(screen, screen.startsWith("[PhoneNavigationActivity]"));
        assertTrue(screen, screen.contains("Get your flu shot"));
    }

    @Test
    public void wrongPasswordStaysOnLoginWithThePortalsMessage() throws Exception
    {
        String screen = signIn("jdoe", "not-the-password");
        assertTrue(screen, screen.startsWith("[LoginActivity]"));
        assertTrue(screen, screen.contains("The username or password is incorrect."));
        assertFalse(screen, screen.contains("Get your flu shot"));
    }
}
