/*
 * Exercises sign-up, sign-in, verification, sign-out and password reset of the shared
 * authorization manager against the shop server. Each step hands a listener of the manager's type
 * to call, and the returned Answer carries the callback's name, arguments and error. ok is given
 * the callback name a step must end in. The token the singleton holds after one call is what the
 * next call in the same test uses, which the token tests rely on by swapping tokens with setOAuth.
 */
package com.rendavio.jancartapi.Manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.rendavio.jancartapi.Manager.JCAuthorizationManager.JCAuthorizationManagerListener;
import com.rendavio.jancartapi.ServerCalls;

import org.json.JSONObject;
import org.junit.Test;

public class JCAuthorizationManagerTest extends ServerCalls {
    private static final JCAuthorizationManager auth = JCAuthorizationManager.getInstance();

    /**
     * Parses the error message as JSON and reads error.code, so a message of {"error":{"code":2}}
     * yields 2. A message that is not JSON throws, which is why callers declare throws Exception.
     */
    private static int errorCode(Answer answer) throws Exception {
        return new JSONObject(answer.error().getMessage()).getJSONObject("error").getInt("code");
    }

    @Test
    public void signInWithTheEncryptedPasswordGivesTheCustomersToken() {
        signIn("ada@example.com", "Secret123");
        assertEquals(7, auth.getOAuth().customerId);
        assertTrue(auth.isValidOAuth());
    }

    @Test
    public void signUpMakesAnAccountThatSignsIn() {
        // Signing in afterwards with the same password shows the new account was stored.
        ok("didSignUp", call(JCAuthorizationManagerListener.class, l -> auth.signUp("carol@example.com", "Carol2015", "Carol", "Wong", l)));
        signIn("carol@example.com", "Carol2015");
    }

    @Test
    public void signUpWithARegisteredEmailIsRefused() throws Exception {
        Answer answer = call(JCAuthorizationManagerListener.class, l -> auth.signUp("ada@example.com", "Other123", "Ada", "Lee", l));
        assertEquals(2, errorCode(answer));
    }

    @Test
    public void wrongPasswordIsRefusedWithCode2() throws Exception {
        Answer answer = call(JCAuthorizationManagerListener.class, l -> auth.signIn("ada@example.com", "Secret124", l));
        // A refused sign-in still ends in didSignIn; the failure shows only in the error, and no
        // valid token is left behind.
        assertEquals("didSignIn", answer.name);
        assertEquals(2, errorCode(answer));
        assertFalse(auth.isValidOAuth());
    }

    @Test
    public void registrationProbeTellsUnknownInactiveAndKnownEmailsApart() throws Exception {
        // Three outcomes for three addresses: an empty message, which is not JSON so errorCode
        // would throw on it, then code 1, then code 2.
        assertEquals("", call(JCAuthorizationManagerListener.class, l -> auth.checkUserNameIfRegistered("nobody@example.com", l)).error().getMessage());
        assertEquals(1, errorCode(call(JCAuthorizationManagerListener.class, l -> auth.checkUserNameIfRegistered("new@example.com", l))));
        assertEquals(2, errorCode(call(JCAuthorizationManagerListener.class, l -> auth.checkUserNameIfRegistered("ada@example.com", l))));
    }

    @Test
    public void verifyAcceptsOnlyTheLatestToken() {
        signIn("ada@example.com", "Secret123");
        JCAuthorizationManager.JCOAuth first = auth.getOAuth();
        assertEquals(Boolean.TRUE, ok("didVerify", call(JCAuthorizationManagerListener.class, auth::verify)).arg(0));

        // A second sign-in gets a newer token; putting the first one back makes verify answer
        // false and leaves the manager without a valid token.
        signIn("ada@example.com", "Secret123");
        auth.setOAuth(first);
        Answer answer = call(JCAuthorizationManagerListener.class, auth::verify);
        assertEquals(Boolean.FALSE, answer.arg(0));
        assertFalse(auth.isValidOAuth());
    }

    @Test
    public void signOutEndsTheTokenOnTheServer() {
        signIn("ada@example.com", "Secret123");
        JCAuthorizationManager.JCOAuth token = auth.getOAuth();
        ok("didSignOut", call(JCAuthorizationManagerListener.class, auth::signOut));
        assertFalse(auth.isValidOAuth());

        // The token ended by sign-out is restored locally, yet verify still leaves the manager
        // invalid, so the server no longer accepts it.
        auth.setOAuth(token);
        assertEquals("didVerify", call(JCAuthorizationManagerListener.class, auth::verify).name);
        assertFalse(auth.isValidOAuth());
    }

    @Test
    public void forgotPasswordKnowsOnlyRegisteredEmails() {
        ok("didForgetPassword", call(JCAuthorizationManagerListener.class, l -> auth.forgetPassword("ada@example.com", l)));
        Answer unknown = call(JCAuthorizationManagerListener.class, l -> auth.forgetPassword("nobody@example.com", l));
        assertEquals("didForgetPassword", unknown.name);
        // An unknown address also ends in didForgetPassword and is told apart only by the error
        // text.
        assertTrue(unknown.error().getMessage().contains("No account"));
    }
}
