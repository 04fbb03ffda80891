/*
 * Drives the my-info screen as a signed-in user. The app is started, signed in through the mine
 * screen, and my info is opened, which waits until the points field is filled. Saving ends the
 * action mode through the framework's close button and waits for the load to finish or a message
 * to appear. Results are read from the screen's texts and, for edits, straight from the server.
 * AccountSteps.reset after each test clears the sign-in, settings and server.
 */
package com.rendavio.jancartui4.Account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.rendavio.jancartui4.Activity.MineActivity;
import com.rendavio.jancartui4.Activity.MyInfoActivity;
import com.rendavio.jancartui4.R;
import com.rendavio.jancartui4.ShopScreens;
import com.rendavio.stubserver.ShopServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** My info from the mine menu: the customer's data from the server, editing it, changing the password. */
@RunWith(RobolectricTestRunner.class)
public class MyInfoTest {
    private MyInfoActivity info;

    @After
    public void tearDown() {
        AccountSteps.reset();
    }

    private void open(String email, String password) {
        MineActivity mine = AccountSteps.startSignedIn(email, password);
        AccountSteps.click(mine, R.id.lo_my_info);
        info = ShopScreens.follow(mine, MyInfoActivity.class);
        // The points field is filled only once the customer's data has loaded, so its length shows
        // the screen is ready.
        ShopScreens.waitFor(() -> !ShopScreens.loading(info) && ((EditText) info.findViewById(R.id.ed_point)).length() > 0);
    }

    /** Ends the action mode with its done button, as a user saves. */
    private void save() {
        // The close button's id belongs to the Android framework package, so it is looked up by
        // name.
        info.getWindow().getDecorView().findViewById(info.getResources().getIdentifier("action_mode_close_button", "id", "android")).performClick();
        // A rejected save may show a message without the load state changing, so either one ends
        // the wait.
        ShopScreens.waitFor(() -> !ShopScreens.loading(info) || AccountSteps.message(info) != null);
    }

    /**
     * Fills the three password fields, saves, reads the message and closes it, then saves again to
     * leave the editor.
     */
    private String changePassword(String old, String fresh, String confirm) {
        AccountSteps.click(info, R.id.edit);
        AccountSteps.type(info, R.id.ed_pwd_old, old);
        AccountSteps.type(info, R.id.ed_pwd_new, fresh);
        AccountSteps.type(info, R.id.ed_pwd_confirm, confirm);
        save();
        String message = AccountSteps.closeMessage(info);
        save(); // closing the message reopened the editor
        return message;
    }

    @Test
    public void showsTheCustomersDataAndSavesEdits() throws Exception {
        open("kai@example.com", "Fresh2015");
        List<String> shown = ShopScreens.screenTexts(info);
        for (String s : new String[] {"kai@example.com", "Chow", "Kai", "98765432", "Male", "1985-12-24", "80", "Silver"})
            assertTrue(s + " in " + shown, shown.contains(s));

        AccountSteps.click(info, R.id.edit);
        // Edit mode unlocks the name fields, but the e-mail stays locked.
        assertTrue(info.findViewById(R.id.ed_firstname).isEnabled() && !info.findViewById(R.id.ed_email).isEnabled());
        AccountSteps.type(info, R.id.ed_firstname, "Kaito");
        AccountSteps.type(info, R.id.ed_contact, "98760000");
        AccountSteps.type(info, R.id.ed_day, "25");
        AccountSteps.click(info, R.id.lo_gender);
        AccountSteps.pick(info, "Female");
        save();
        ShopScreens.waitFor(() -> !ShopScreens.loading(info) && ShopScreens.screenTexts(info).contains("Kaito"));

        List<String> after = ShopScreens.screenTexts(info);
        assertTrue(after.toString(), after.contains("98760000") && after.contains("Female") && after.contains("1985-12-25"));
        // The GET is signed with the app's current sign-in, so it reads back what the save sent.
        // Female is stored as gender 2, and day 25 becomes the dob 1985-12-25 00:00:00.
        JSONObject saved = AccountSteps.serverJson("customers/21");
        assertEquals("Kaito", saved.getString("firstname"));
        assertEquals("98760000", saved.getString("phone"));
        assertEquals(2, saved.getInt("gender"));
        assertEquals("1985-12-25 00:00:00", saved.getString("dob"));

        // the server restarted, so this sign-in is unknown to it: the refused save is reported
        ShopServer.stop();
        // A restart loads fresh data, so the token from the earlier sign-in is no longer accepted.
        ShopServer.start();
        AccountSteps.click(info, R.id.edit);
        AccountSteps.type(info, R.id.ed_firstname, "Kai");
        save();
        assertEquals(info.getString(R.string.error_unknown), AccountSteps.closeMessage(info));
    }

    @Test
    public void passwordChangeIsCheckedByTheRulesAndTheServer() throws Exception {
        open("kai@example.com", "Fresh2015");
        // An empty current password is rejected first. Green16 (shorter) and green2016 (all
        // lowercase) both fail the password check, mismatched fields give pwd_not_match, and only
        // the server can reject a wrong old password.
        assertEquals(info.getString(R.string.empty_current_pwd), changePassword("", "Green2016", "Green2016"));
        assertEquals(info.getString(R.string.password_checking), changePassword("Fresh2015", "Green16", "Green16"));
        assertEquals(info.getString(R.string.password_checking), changePassword("Fresh2015", "green2016", "green2016"));
        assertEquals(info.getString(R.string.pwd_not_match), changePassword("Fresh2015", "Green2016", "Green2017"));
        assertEquals(info.getString(R.string.pwd_wrong), changePassword("Wrong2015", "Green2016", "Green2016"));

        AccountSteps.click(info, R.id.edit);
        AccountSteps.type(info, R.id.ed_pwd_old, "Fresh2015");
        AccountSteps.type(info, R.id.ed_pwd_new, "Green2016");
        AccountSteps.type(info, R.id.ed_pwd_confirm, "Green2016");
        save();
        // A valid change shows no message at all.
        assertEquals(null, AccountSteps.message(info));
        MineActivity mine = AccountSteps.openMine(info);
        ShopScreens.waitFor(() -> mine.logined);
        // The bottom button signs out, which the wait confirms through logined turning false.
        mine.findViewById(R.id.btn_bottom).performClick();
        ShopScreens.waitFor(() -> !mine.logined && !ShopScreens.loading(mine));
        mine.findViewById(R.id.btn_head_bar).performClick();
        // Signing in again with the new password proves the server stored it.
        AccountSteps.submitLogin(mine, "kai@example.com", "Green2016");
        assertTrue(mine.logined);
    }
}
