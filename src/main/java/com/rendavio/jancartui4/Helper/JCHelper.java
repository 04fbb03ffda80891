/*
 * Static utilities for screen size and density, email checks, and keeping the customer's OAuth
 * login in the USER_DEFAULT preferences file. saveOAuth writes the customer id, token and secret;
 * loadOAuth reads them back into JCAuthorizationManager and starts an asynchronous customer fetch;
 * clearOAuth removes them and clears the manager. The display helpers need a Context with valid
 * resources and a window service.
 */
package com.rendavio.jancartui4.Helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.view.Display;
import android.view.WindowManager;

import com.rendavio.jancartapi.Manager.JCAuthorizationManager;
import com.rendavio.jancartapi.Manager.JCCustomerManager;
import com.rendavio.jancartapi.Model.JCAddress;
import com.rendavio.jancartapi.Model.JCCustomer;
import com.rendavio.jancartui4.RendavioApplication;

import java.util.ArrayList;

public class JCHelper {
    public static Point getDisplaySize(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size;
        // getSize exists from API 13 onward. Older releases fall back to the deprecated per-axis
        // getters.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            size = new Point();
            display.getSize(size);
        } else {
            int width = display.getWidth();
            int height = display.getHeight();
            size = new Point(width, height);
        }
        return size;
    }

    public static int dpToPx(Context context, int dp) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // Scales by the logical density (densityDpi against the 160 baseline), e.g. 10 dp at
        // xhdpi (density 2) gives 20 px.
        int px = Math.round(dp * displayMetrics.density);
        return px;
    }

    public static String getDeviceType(Context context)
    {
        // Masks screenLayout down to its size bits, then maps small to "ldpi", normal to "mdpi",
        // large to "hdpi" and xlarge to "xhdpi". Any other size, such as undefined, returns the
        // empty string.
        int screenSize = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;

        String ret = "";
        switch (screenSize) {
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                ret = "hdpi";
                break;
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
                ret = "ldpi";
                break;
            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                ret = "mdpi";
                break;
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                ret = "xhdpi";
                break;
        }
        return ret;
    }

    public static boolean isValidEmail(CharSequence target) {
        // Null or empty input is rejected before matching. Otherwise the whole sequence must match
        // Android's EMAIL_ADDRESS pattern, because matches() checks the full input, so a value
        // with surrounding spaces fails.
        if (target == null || TextUtils.isEmpty(target)) {
            return false;
        } else {
            return Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
    }

    public static void loadOAuth(final Context context)
    {
        SharedPreferences prefs = context.getSharedPreferences(JCConstants.USER_DEFAULT, Context.MODE_PRIVATE);
        int customerId = prefs.getInt(JCConstants.CUSTOMER_ID, 0);
        String accessToken = prefs.getString(JCConstants.ACCESS_TOKEN, null);
        String accessTokenSecret = prefs.getString(JCConstants.ACCESS_TOKEN_SECRET, null);
        // All three stored values must be present and customerId must be positive. A missing id
        // reads as the default 0, and in that case, or when a token is missing, null is passed to
        // setOAuth instead.
        if (customerId > 0 && accessToken != null && accessTokenSecret != null)
        {
            JCAuthorizationManager.getInstance().setOAuth(customerId, accessToken, accessTokenSecret);

            // Fetches the customer asynchronously, so RendavioApplication.customer stays unset
            // until the callback arrives, and is set even when error is non-null.
            JCCustomerManager.getInstance().getCustomer(JCAuthorizationManager.getInstance().getOAuth().customerId, new JCCustomerManager.JCCustomerManagerListener() {
                @Override
                public void didGetCustomer(JCCustomer customer, Error error) {
                    RendavioApplication.customer = customer;
                }

                @Override
                public void didGetAddresses(ArrayList<JCAddress> addresses, Error error) {

                }

                @Override
                public void didFailedToConnect(Error error) {

                }

                @Override
                public void didUpdateCustomer(Error error) {

                }

                @Override
                public void didSetAddress(Error error) {

                }
            });
        }
        else
            JCAuthorizationManager.getInstance().setOAuth(null);
    }

    /**
     * Writes the three values that loadOAuth reads, and commit writes them synchronously. A null
     * token or secret removes its key, so loadOAuth then treats the login as absent.
     */
    public static void saveOAuth(Context context, JCAuthorizationManager.JCOAuth auth)
    {
        SharedPreferences prefs = context.getSharedPreferences(JCConstants.USER_DEFAULT, Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putInt(JCConstants.CUSTOMER_ID, auth.customerId);
        ed.putString(JCConstants.ACCESS_TOKEN, auth.accessToken);
        ed.putString(JCConstants.ACCESS_TOKEN_SECRET, auth.accessTokenSecret);
        ed.commit();
    }

    /**
     * Removes the keys before clearing the manager, so a later loadOAuth finds no id and passes
     * null to setOAuth.
     */
    public static void clearOAuth(Context context)
    {
        SharedPreferences prefs = context.getSharedPreferences(JCConstants.USER_DEFAULT, Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = prefs.edit();
        ed.remove(JCConstants.CUSTOMER_ID);
        ed.remove(JCConstants.ACCESS_TOKEN);
        ed.remove(JCConstants.ACCESS_TOKEN_SECRET);
        ed.commit();

        // update oauth instance
        JCAuthorizationManager.getInstance().clearOAuth();
    }
}
