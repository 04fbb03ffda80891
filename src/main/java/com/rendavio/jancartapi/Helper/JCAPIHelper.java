/*
 * Keeps one lazily created holder for the API settings read from the asset config/jcapi.plist.
 * loadConfig must run and return true before getConfig yields anything but null, and the managers
 * build their request addresses and headers from these lookups.
 */
package com.rendavio.jancartapi.Helper;

import android.content.Context;
import android.content.res.AssetManager;

import com.opensource.XMLPropertyListConfiguration;

import java.io.IOException;
import java.io.InputStream;

public class JCAPIHelper {
    private static JCAPIHelper instance;
    private XMLPropertyListConfiguration configuration;

    public static synchronized JCAPIHelper getInstance() {
        if (instance == null) {
            instance = new JCAPIHelper();
        }
        return instance;
    }

    public static synchronized void releaseInstance() {
        // Drops the parsed settings along with the singleton, so the next getInstance starts empty
        // until loadConfig succeeds again.
        instance.configuration = null;
        instance = null;
    }

    public boolean loadConfig(Context context) {
        boolean isSuccess = false;

        AssetManager assetManager = context.getAssets();
        try (InputStream inputStream = assetManager.open("config/jcapi.plist")) {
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
