package com.obberex.mhc;

import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Sign-in and account jobs, from LoginActivity against the in-JVM portal server. */
public class SignInTest extends PortalSession
{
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
