/*
 * Covers sign-in from the mine screen: the menu rows before and after, the refusal messages,
 * forgot-password, sign-out, and a sign-in taken over by another device. Besides the screen, each
 * test reads the token straight from the app's preferences through saved(), so it checks what was
 * stored and not just the in-memory OAuth of JCAuthorizationManager. Where the server's view
 * matters, records are read back with AccountSteps.serverJson or serverGet.
 */
package com.rendavio.jancartui4.Account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;

import com.rendavio.jancartapi.Manager.JCAuthorizationManager;
import com.rendavio.jancartapi.ServerCalls;
import com.rendavio.jancartui4.Activity.MineActivity;
import com.rendavio.jancartui4.Fragment.MineLoginFragment;
import com.rendavio.jancartui4.Helper.JCConstants;
import com.rendavio.jancartui4.R;
import com.rendavio.jancartui4.ShopScreens;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** Sign in, its messages, forgot password and sign out, from the mine screen. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    @After
    public void tearDown() {
        // Runs after each test so that saved tokens and server state do not carry over.
        AccountSteps.reset();
    }

    private static SharedPreferences saved(MineActivity mine) {
        // Mode 0 is Context.MODE_PRIVATE; this is the same preferences file under
        // JCConstants.USER_DEFAULT that the app writes its sign-in to.
        return mine.getSharedPreferences(JCConstants.USER_DEFAULT, 0);
    }

    @Test
    public void signInGreetsTheCustomerAndShowsTheSignedInRows() throws Exception {
        MineActivity mine = AccountSteps.openMine(AccountSteps.startApp());
        List<String> out = ShopScreens.screenTexts(mine);
        // Before sign-in the menu offers the member and register rows, and the signed-in rows are
        // absent.
        assertTrue(out.toString(), out.contains("Already a member?") && out.contains("Register for Free") && !out.contains("My Info"));

        // The head bar opens the login form.
        mine.findViewById(R.id.btn_head_bar).performClick();
        AccountSteps.submitLogin(mine, "ada@example.com", "Secret123");

        List<String> in = ShopScreens.screenTexts(mine);
        assertTrue(in.toString(), in.contains("Hi, Ada Lee") && in.contains("My Info") && in.contains("Favourites")
                && in.contains("My Orders") && in.contains("Log Out"));
        // The head bar is hidden once signed in.
        assertEquals(View.GONE, mine.findViewById(R.id.btn_head_bar).getVisibility());
        // The saved token must equal the token of the live session, and the saved customer id is
        // the stub server's id 7 for this account.
        assertEquals(JCAuthorizationManager.getInstance().getOAuth().accessToken, saved(mine).getString(JCConstants.ACCESS_TOKEN, null));
        assertEquals(7, saved(mine).getInt(JCConstants.CUSTOMER_ID, 0));
        assertEquals("ada@example.com", AccountSteps.serverJson("customers/7").getString("email"));
    }

    @Test
    public void wrongPasswordUnregisteredEmailAndEmptyFieldsGiveTheirMessages() {
        MineActivity mine = AccountSteps.openMine(AccountSteps.startApp());
        mine.findViewById(R.id.btn_head_bar).performClick();
        // Each bad submit shows one message, which is closed before the next try; a wrong password
        // and an unknown e-mail both get invalid_login.
        AccountSteps.submitLogin(mine, "", "Secret123");
        assertEquals(mine.getString(R.string.email_empty), AccountSteps.closeMessage(mine));
        AccountSteps.submitLogin(mine, "ada@example.com", "");
        assertEquals(mine.getString(R.string.pwd_empty), AccountSteps.closeMessage(mine));
        AccountSteps.submitLogin(mine, "ada@example.com", "Secret999");
        assertEquals(mine.getString(R.string.invalid_login), AccountSteps.closeMessage(mine));
        AccountSteps.submitLogin(mine, "nobody@example.com", "Secret123");
        assertEquals(mine.getString(R.string.invalid_login), AccountSteps.closeMessage(mine));
        assertFalse(mine.logined);
        // No failed attempt may leave a token behind.
        assertNull(saved(mine).getString(JCConstants.ACCESS_TOKEN, null));
    }

    @Test
    public void leavingTheLoginFormBeforeTheAnswerStillSavesTheSignIn() {
        MineActivity mine = AccountSteps.openMine(AccountSteps.startApp());
        mine.findViewById(R.id.btn_head_bar).performClick();
        // The login button only exists once the form fragment is attached.
        ShopScreens.waitFor(() -> mine.findViewById(R.id.btn_login) != null);
        AccountSteps.type(mine, R.id.ed_email, "ada@example.com");
        AccountSteps.type(mine, R.id.ed_pwd, "Secret123");
        mine.findViewById(R.id.btn_login).performClick();
        mine.onBackPressed(); // back on the menu before the server answers
        // Pops the form now, so it is already detached when the sign-in answer arrives.
        mine.getSupportFragmentManager().executePendingTransactions();
        // The sign-in still completes and its token is still saved.
        ShopScreens.waitFor(() -> mine.logined);
        assertEquals(JCAuthorizationManager.getInstance().getOAuth().accessToken, saved(mine).getString(JCConstants.ACCESS_TOKEN, null));
    }

    @Test
    public void forgotPasswordSendsTheEmailToTheServer() throws Exception {
        MineActivity mine = AccountSteps.openMine(AccountSteps.startApp());
        mine.findViewById(R.id.btn_head_bar).performClick();
        ShopScreens.waitFor(() -> mine.findViewById(R.id.lo_btn_forget_pwd) != null);
        // The forgot-password dialog belongs to the login fragment, so it is looked up in that
        // fragment's child manager by tag.
        MineLoginFragment login = (MineLoginFragment) mine.getSupportFragmentManager().findFragmentById(R.id.menu_container);
        String[] emails = {"ben@example.com", "nobody@example.com"};
        // Paired with emails by index: the known address expects forget_pwd and the unknown one
        // expects error_network.
        String[] answers = {mine.getString(R.string.forget_pwd), mine.getString(R.string.error_network)};
        for (int i = 0; i < emails.length; i++) {
            AccountSteps.click(mine, R.id.lo_btn_forget_pwd);
            DialogFragment ask = (DialogFragment) login.getChildFragmentManager().findFragmentByTag("forgetPwdDialog");
            assertTrue(ShopScreens.texts(ask.getDialog().getWindow().getDecorView()).contains(mine.getString(R.string.send_forget_pwd)));
            ((EditText) ask.getDialog().findViewById(R.id.ed_dialog_content)).setText(emails[i]);
            ask.getDialog().findViewById(R.id.btn_use).performClick();
            // Closing the message in every loop leaves no stale dialog for the next e-mail.
            assertEquals(answers[i], AccountSteps.closeMessage(mine));
        }
        // Signing in as customer 8 gives access to its record, which must now carry
        // password_reset_requested_at.
        AccountSteps.submitLogin(mine, "ben@example.com", "Passw0rd");
        assertTrue(AccountSteps.serverJson("customers/8").has("password_reset_requested_at"));
    }

    @Test
    public void signOutReturnsTheMenuToTheSignedOutRowsAndDropsTheToken() throws Exception {
        MineActivity mine = AccountSteps.startSignedIn("ada@example.com", "Secret123");
        // The session is kept before sign-out so its token can be tried again afterwards.
        JCAuthorizationManager.JCOAuth oAuth = JCAuthorizationManager.getInstance().getOAuth();
        mine.findViewById(R.id.btn_bottom).performClick();
        ShopScreens.waitFor(() -> !mine.logined && !ShopScreens.loading(mine));

        List<String> out = ShopScreens.screenTexts(mine);
        assertTrue(out.toString(), out.contains("Already a member?") && out.contains("Log In") && out.contains("Register for Free")
                && !out.contains("My Info") && !out.contains("Log Out"));
        assertNull(saved(mine).getString(JCConstants.ACCESS_TOKEN, null));
        // Puts the old credentials back into the manager to show the server now refuses them with
        // 401.
        assertFalse(JCAuthorizationManager.getInstance().isValidOAuth());
        JCAuthorizationManager.getInstance().setOAuth(oAuth.customerId, oAuth.accessToken, oAuth.accessTokenSecret);
        assertTrue(AccountSteps.serverGet("customers/7").startsWith("401 "));
    }

    @Test
    public void anAccountSignedInOnAnotherDeviceIsSignedOutHere() {
        MineActivity mine = AccountSteps.startSignedIn("ada@example.com", "Secret123");
        JCAuthorizationManager.JCOAuth here = JCAuthorizationManager.getInstance().getOAuth();
        ServerCalls.signIn("ada@example.com", "Secret123"); // another device: the server keeps one sign-in per account
        // Restores this device's session, which the server no longer accepts after the second
        // sign-in.
        JCAuthorizationManager.getInstance().setOAuth(here.customerId, here.accessToken, here.accessTokenSecret);

        // A freshly created mine screen checks the saved session, shows acc_is_using and falls
        // back to the signed-out menu with the token removed.
        MineActivity again = Robolectric.buildActivity(MineActivity.class).setup().get();
        assertEquals(mine.getString(R.string.acc_is_using), AccountSteps.closeMessage(again));
        assertTrue(ShopScreens.screenTexts(again).contains("Already a member?") && !ShopScreens.screenTexts(again).contains("My Info"));
        assertNull(saved(again).getString(JCConstants.ACCESS_TOKEN, null));
    }
}
