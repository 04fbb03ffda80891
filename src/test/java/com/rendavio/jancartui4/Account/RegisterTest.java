/*
 * Drives the registration form on the mine screen under Robolectric against the stub shop server,
 * and checks both the messages shown and the customer record the server stores. openForm reaches
 * the form and register fills and submits it, so a test picks gender, nationality or check boxes
 * between those two calls. register waits for whatever message the submit produces and closes it,
 * which leaves the screen ready for the next submit in the same test. tearDown hands clean-up to
 * AccountSteps.reset after every test.
 */
package com.rendavio.jancartui4.Account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;

import com.rendavio.jancartui4.Activity.MineActivity;
import com.rendavio.jancartui4.Fragment.MineLoginFragment;
import com.rendavio.jancartui4.Fragment.MineRegisterFragment;
import com.rendavio.jancartui4.R;
import com.rendavio.jancartui4.ShopScreens;
import com.rendavio.stubserver.ShopServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

/** Registration from the mine screen: the form, its rules, an e-mail already registered. */
@RunWith(RobolectricTestRunner.class)
public class RegisterTest {
    /**
     * Kept as a field rather than a local because openForm assigns it and the waitFor lambdas read
     * it, and a lambda can only capture locals that are never reassigned.
     */
    private MineActivity mine;

    @After
    public void tearDown() {
        // Runs after each test, including failed ones, so one test's sign-in or server state does
        // not reach the next.
        AccountSteps.reset();
    }

    /**
     * Opens the signed-out mine menu from a fresh app start, then uses its bottom button to open
     * the register form.
     */
    private void openForm() {
        mine = AccountSteps.openMine(AccountSteps.startApp());
        AccountSteps.click(mine, R.id.btn_bottom);
        // Waiting only for the register button is not enough; the form must also have finished
        // loading before typing into it.
        ShopScreens.waitFor(() -> mine.findViewById(R.id.btn_register) != null && !ShopScreens.loading(mine));
    }

    /**
     * Always types all five fields, so earlier values never carry over between calls, and returns
     * the text of the message that the submit brought up.
     */
    private String register(String email, String password, String confirm, String lastName, String firstName) {
        AccountSteps.type(mine, R.id.ed_email, email);
        AccountSteps.type(mine, R.id.ed_pwd, password);
        AccountSteps.type(mine, R.id.ed_pwd_confirm, confirm);
        AccountSteps.type(mine, R.id.ed_lastname, lastName);
        AccountSteps.type(mine, R.id.ed_firstname, firstName);
        mine.findViewById(R.id.btn_register).performClick();
        // Any message counts, so a local rule refusal and a server answer are both caught by the
        // same wait.
        ShopScreens.waitFor(() -> AccountSteps.message(mine) != null);
        assertFalse(ShopScreens.loading(mine)); // the answer, whatever it is, ends the loading
        // The message is closed before returning so that the next register call cannot mistake it
        // for its own answer.
        return AccountSteps.closeMessage(mine);
    }

    @Test
    public void registerWithGenderNationalityAndOptionsThenSignIn() throws Exception {
        openForm();
        AccountSteps.type(mine, R.id.ed_contact, "61234567");
        AccountSteps.click(mine, R.id.lo_gender);
        AccountSteps.pick(mine, "Female");
        AccountSteps.click(mine, R.id.lo_nationality);
        AccountSteps.pick(mine, "Macau");
        ((CheckBox) mine.findViewById(R.id.checkbox_terms)).setChecked(true);
        ((CheckBox) mine.findViewById(R.id.checkbox_buy_organic)).setChecked(true);
        // The picked gender and nationality must show on their rows before submit; the list itself
        // is the failure message.
        List<String> form = ShopScreens.screenTexts(mine);
        assertTrue(form.toString(), form.contains("Female") && form.contains("Macau"));

        // A successful registration answers with email_activate, and the screen then moves to the
        // login form.
        assertEquals(mine.getString(R.string.email_activate), register("mia@example.com", "Green2024", "Green2024", "Wong", "Mia"));
        ShopScreens.waitFor(() -> mine.getSupportFragmentManager().findFragmentById(R.id.menu_container) instanceof MineLoginFragment);
        AccountSteps.submitLogin(mine, "mia@example.com", "Green2024");
        assertTrue(ShopScreens.screenTexts(mine).contains("Hi, Mia Wong"));

        // The customer id comes from the OAuth that the sign-in just set and is used to read the
        // stored record from the server.
        int id = com.rendavio.jancartapi.Manager.JCAuthorizationManager.getInstance().getOAuth().customerId;
        JSONObject saved = AccountSteps.serverJson("customers/" + id);
        assertEquals("61234567", saved.getString("phone"));
        // The test expects the picked Female row to be stored as gender 2.
        assertEquals(2, saved.getInt("gender"));
        assertEquals("Macau", saved.getString("nationality"));
        // terms and buy_organic were ticked while receive_message was left alone, so only it must
        // be false.
        assertTrue(saved.getBoolean("terms") && saved.getBoolean("buy_organic") && !saved.getBoolean("receive_message"));

        // signed out, a second registration that chooses nothing sends no gender and no nationality
        AccountSteps.click(mine, R.id.btn_bottom);
        // While signed in, the bottom button signs out; the wait covers both the flag and the
        // loading that sign-out brings.
        ShopScreens.waitFor(() -> !mine.logined && !ShopScreens.loading(mine));
        // Signed out again, the same bottom button reopens the register form.
        AccountSteps.click(mine, R.id.btn_bottom);
        assertEquals(mine.getString(R.string.email_activate), register("leo@example.com", "Green2024", "Green2024", "Chan", "Leo"));
        AccountSteps.submitLogin(mine, "leo@example.com", "Green2024");
        JSONObject second = AccountSteps.serverJson("customers/" + com.rendavio.jancartapi.Manager.JCAuthorizationManager.getInstance().getOAuth().customerId);
        // With nothing picked, the test expects gender 0 and a JSON null for nationality, not an
        // empty string.
        assertEquals(0, second.getInt("gender"));
        assertTrue(second.isNull("nationality"));
    }

    @Test
    public void formRulesGiveTheirMessagesBeforeAnythingIsSent() {
        openForm();
        // Each row breaks one rule and keeps the other fields valid, and column 5 holds the
        // expected message. The three password rows each differ from Green2024 in one respect
        // (shorter, no capital, no lowercase), and all of them expect password_checking.
        String[][] cases = {
                {"", "Green2024", "Green2024", "Wong", "Mia", mine.getString(R.string.email_empty)},
                {"mia.example.com", "Green2024", "Green2024", "Wong", "Mia", mine.getString(R.string.error_invalid_sign_in)},
                {"mia@example.com", "", "", "Wong", "Mia", mine.getString(R.string.pwd_empty)},
                {"mia@example.com", "Green24", "Green24", "Wong", "Mia", mine.getString(R.string.password_checking)},
                {"mia@example.com", "green2024", "green2024", "Wong", "Mia", mine.getString(R.string.password_checking)},
                {"mia@example.com", "GREEN2024", "GREEN2024", "Wong", "Mia", mine.getString(R.string.password_checking)},
                {"mia@example.com", "Green2024", "", "Wong", "Mia", mine.getString(R.string.empty_confirm_pwd_register)},
                {"mia@example.com", "Green2024", "Green2025", "Wong", "Mia", mine.getString(R.string.pwd_not_match)},
                {"mia@example.com", "Green2024", "Green2024", "", "Mia", mine.getString(R.string.empty_last_name)},
                {"mia@example.com", "Green2024", "Green2024", "Wong", "", mine.getString(R.string.empty_first_name)},
        };
        for (String[] c : cases) {
            // The joined row is the assertion label, so a failure names the case that broke.
            assertEquals(String.join(",", c), c[5], register(c[0], c[1], c[2], c[3], c[4]));
        }
        // After ten refusals the form is still shown, which means none of them reached the
        // server's success path.
        assertTrue(mine.getSupportFragmentManager().findFragmentById(R.id.menu_container) instanceof MineRegisterFragment);
    }

    @Test
    public void formWithNoNetworkSaysSoAndSurvivesTheScreenBeingMadeAgain() {
        AccountSteps.startApp();
        // Built directly rather than through openMine, so that the controller is kept for recreate
        // below.
        ActivityController<MineActivity> screen = Robolectric.buildActivity(MineActivity.class).setup();
        mine = screen.get();
        // The server is stopped before the form is opened, so the form's own loading fails and
        // error_network is shown.
        ShopServer.stop();
        AccountSteps.click(mine, R.id.btn_bottom);
        ShopScreens.waitFor(() -> !ShopScreens.loading(mine) && AccountSteps.message(mine) != null);
        assertEquals(mine.getString(R.string.error_network), AccountSteps.closeMessage(mine));
        // The dialog must be gone before recreate; otherwise the recreated screen could show it
        // again.
        ShopScreens.waitFor(() -> AccountSteps.message(mine) == null);

        screen.recreate(); // as on turning the phone: the system makes the screen and its fragments again
        // An always-true condition just lets pending main-thread work run once.
        ShopScreens.waitFor(() -> true);
        // The recreated screen must come back intact and show the signed-out menu's register row.
        assertTrue(ShopScreens.screenTexts(screen.get()).contains("Register for Free"));
    }

    @Test
    public void registeredOrNotActivatedEmailIsRefused() throws Exception {
        openForm();
        // An e-mail the stub server already holds is refused with acc_exist.
        assertEquals(mine.getString(R.string.acc_exist), register("ada@example.com", "Green2024", "Green2024", "Lee", "Ada"));
        assertEquals(mine.getString(R.string.email_activate), register("new@example.com", "Green2024", "Green2024", "Ho", "Nina"));
        // Unlike the first test, this one asserts that the register form is still shown right
        // after the email_activate answer.
        assertTrue(mine.getSupportFragmentManager().findFragmentById(R.id.menu_container) instanceof MineRegisterFragment);
        // Registering never signs anyone in.
        assertFalse(mine.logined);
    }
}
