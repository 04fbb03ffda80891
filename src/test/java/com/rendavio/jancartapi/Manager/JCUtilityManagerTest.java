/*
 * Checks the utility manager's two calls against the shop server. The server time must fall within
 * the wall-clock span of the call, and app verification must come back as refused.
 */
package com.rendavio.jancartapi.Manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.rendavio.jancartapi.Manager.JCUtilityManager.JCUtilityManagerListener;
import com.rendavio.jancartapi.ServerCalls;

import org.junit.Test;

public class JCUtilityManagerTest extends ServerCalls {

    @Test
    public void serverTimeComesFromTheLicenceServer() {
        long before = System.currentTimeMillis();
        // The bounds taken before and after the call require the server time in milliseconds,
        // within the call's duration.
        long time = ok("didGetTime", call(JCUtilityManagerListener.class, l -> JCUtilityManager.getInstance().getTime(l))).arg(0);
        assertTrue(time >= before && time <= System.currentTimeMillis());
    }

    @Test
    public void appVerificationIsRefused() {
        // Only the callback name and its first argument are checked here; ok is not used, so an
        // error argument would not fail the test.
        Answer answer = call(JCUtilityManagerListener.class, l -> JCUtilityManager.getInstance().verifyApp("00000000", l));
        assertEquals("didVerifyApp", answer.name);
        assertEquals(Boolean.FALSE, answer.arg(0));
    }
}
