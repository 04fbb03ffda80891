/*
 * Holds the account settings parsed from the asset config/jcaccount.plist behind a lazily created
 * singleton, plus static store fields shared by the whole process. As with the API helper,
 * getConfig returns null until loadConfig has read the asset.
 */
package com.rendavio.jancartapi.Helper;

import android.content.Context;
import android.content.res.AssetManager;

import com.opensource.XMLPropertyListConfiguration;

import java.io.IOException;
import java.io.InputStream;

public class JCAccountHelper {
    /**
     * Read directly by sign-in as the store parameter and appended to category request addresses;
     * no code here assigns it, so it stays null until something else does.
     */
    public static String storeId;
    public static double ratio = 1.0;
    public static String currency = "HKD";
    private static JCAccountHelper instance;
    private XMLPropertyListConfiguration configuration;

    public static synchronized JCAccountHelper getInstance() {
        if (instance == null) {
            instance = new JCAccountHelper();
        }
        return instance;
    }

    public static synchronized void releaseInstance() {
        instance.configuration = null;
        instance = null;
    }

    public boolean loadConfig(Context context) {
        boolean isSuccess = false;

        AssetManager assetManager = context.getAssets();
        try (InputStream inputStream = assetManager.open("config/jcaccount.plist")) {
            configuration = new XMLPropertyListConfiguration(inputStream);

            isSuccess = true;
        } catch (IOException e) {
            e.printStackTrace();
        }

        return isSuccess;
    }

    public String getConfig(String key) {
        String value = null;

        if (configuration != null && key != null) {
            value = configuration.getConfiguration(key);
        }

        return value;
    }

}
