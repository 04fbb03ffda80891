/*
 * Lazily created singleton that reads config/jcui.plist from assets once loadConfig has run and
 * answers string lookups from it. Until then, or if loading fails, getConfig returns null. It also
 * builds typefaces from font files in assets.
 */
package com.rendavio.jancartui4.Helper;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Typeface;

import com.opensource.XMLPropertyListConfiguration;

import java.io.IOException;

/**
 * UI settings from config/jcui.plist, and the app's own fonts, kept as assets/fonts/<name>.ttf.
 */
public class JCUIHelper {
    private XMLPropertyListConfiguration configuration;
    private static JCUIHelper instance = null;

    public static synchronized JCUIHelper getInstance() {
        if (instance == null)
            instance = new JCUIHelper();
        return instance;
    }

    public boolean loadConfig(Context context) {
        boolean ret = false;
        try {
            AssetManager assetManager = context.getAssets();
            // If open throws IOException, configuration keeps its old value (null before the first
            // successful load) and false is returned.
            configuration = new XMLPropertyListConfiguration(assetManager.open("config/jcui.plist"));
            ret = true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return ret;
    }

    public String getConfig(String key) {
        return (configuration != null && key != null ? configuration.getConfiguration(key) : null);
    }

    public Typeface getTypeface(Context context, String name) {
        // A new Typeface is built on each call, with no caching.
        return Typeface.createFromAsset(context.getAssets(), "fonts/" + name + ".ttf");
    }
}
