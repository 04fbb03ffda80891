package com.rendavio.jancartui4;

import android.app.Application;
import android.content.Context;

import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.rendavio.jancartapi.Model.JCCategory;
import com.rendavio.jancartapi.Model.JCCustomer;
import com.rendavio.jancartapi.Model.JCHome;
import com.rendavio.jancartapi.Model.JCStore;
import com.rendavio.jancartui4.Helper.JCCheckoutHelper;
import com.rendavio.jancartui4.extendapi.NewsObject;
import com.rendavio.jancartui4.extendapi.YoutubeObject;

import java.util.ArrayList;

/**
 * The application: state shared by the screens, and the set-up of the image loader and the
 * tracker they use.
 */
public class RendavioApplication extends Application {

    /**
     * Set in onCreate; SettingManager reads its preferences through it.
     */
    public static Context appContext;

    public static JCCustomer customer;
    public static JCCheckoutHelper.JCCheckoutData checkoutData;
    public static ArrayList<JCStore> store;
    public static boolean justStartApp = true;
    public static Tracker tracker;

    // caches, cleared by setAllCacheToNull when the language or currency changes
    public static JCHome homeCache;
    public static ArrayList<JCCategory> categoryCache;
    public static int rootClickIndex;
    public static ArrayList<NewsObject> newsCacheData;
    public static ArrayList<Integer> newsCacheDataId;
    public static ArrayList<YoutubeObject> youtubeCacheData;
    public static ArrayList<String> youtubeCacheDataId;

    @Override
    public void onCreate() {
        super.onCreate();
        // Static, so it is null until the process's Application has run onCreate; it is only ever
        // replaced by the same application context.
        appContext = getApplicationContext();
        // The default configuration is set up once, here, before any screen can use the shared
        // ImageLoader.
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
        tracker = new Tracker();
    }

    /**
     * Only the caches are reset; customer, checkoutData, store, justStartApp and tracker keep
     * their values.
     */
    public static void setAllCacheToNull() {
        homeCache = null;
        categoryCache = null;
        // the index points into categoryCache, so it starts again with the new tree
        rootClickIndex = 0;
        newsCacheData = null;
        newsCacheDataId = null;
        youtubeCacheData = null;
        youtubeCacheDataId = null;
    }
}
