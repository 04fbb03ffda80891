/*
 * Drives the utility screens reached through the demo menu. One test checks the server-time toast.
 * The other checks that generating a token changes the shown texts and that the verify answer
 * arrives as a toast.
 */
package com.rendavio.jancartapi.Demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import com.rendavio.jancartapi.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

public class DemoUtilityTest extends DemoScreens {
    @Test
    public void serverTimeShowsTodaysDate() {
        Activity utility = open(menu(), 10);
        String time = toast(utility, 0);
        // Only the trailing year is compared, taken from the test machine's calendar.
        assertTrue(time, time.endsWith(String.valueOf(Calendar.getInstance().get(Calendar.YEAR))));
    }

    @Test
    public void verifyScreenGeneratesATokenAndTheLicenceServerRefuses() {
        Activity verify = open(open(menu(), 10), 1);
        TextView appId = (TextView) verify.findViewById(R.id.app_id_text_view);
        TextView request = (TextView) verify.findViewById(R.id.request_text_view);
        // Joining both texts lets one inequality catch a change in either view.
        String first = appId.getText().toString() + request.getText();
        assertEquals(8, appId.getText().length());
        verify.findViewById(R.id.generate_button).performClick();
        assertNotEquals(first, appId.getText().toString() + request.getText());

        // The count is taken before the click, so the wait ends on a new toast, not an earlier
        // one.
        int shown = ShadowToast.shownToastCount();
        verify.findViewById(R.id.verify_button).performClick();
        waitFor(() -> ShadowToast.shownToastCount() > shown);
        // The verify result is shown as the bare text of a boolean.
        assertEquals("false", ShadowToast.getTextOfLatestToast());
    }
}
