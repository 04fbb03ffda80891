/*
 * A lazily created singleton that loads a property list from the app's assets and uses it as a
 * table of class names. getClassObject looks up a key, instantiates the named class through its
 * public no-argument constructor, and falls back to a caller-given default class name. Until
 * loadConfig succeeds, getConfig returns null, so every lookup falls back to the default class.
 */
package com.rendavio.jancartui4.Helper;

import android.content.Context;
import android.content.res.AssetManager;

import com.opensource.XMLPropertyListConfiguration;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

public class JCClassHelper {
    private XMLPropertyListConfiguration configuration;
    private static JCClassHelper instance = null;

    public static synchronized JCClassHelper getInstance() {
        if (instance == null)
            instance = new JCClassHelper();
        return instance;
    }

    public static synchronized void releaseInstance() {
        instance.configuration = null;
        instance = null;
    }

    /**
     * Returns true only when the asset opened and parsed without an IOException. The stream is
     * closed in the finally block even if parsing throws. When loading fails, any configuration
     * loaded earlier is kept.
     */
    public boolean loadConfig(Context context) {
        boolean ret = false;
        try {
            AssetManager assetManager = context.getAssets();
            InputStream in = assetManager.open("config/jcclass.plist");
            try {
                configuration = new XMLPropertyListConfiguration(in);
            } finally {
                in.close();
            }
            ret = true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Returns null when no configuration has been loaded or the key is null. Otherwise it returns
     * whatever the configuration holds for that key.
     */
    public String getConfig(String key) {
        return (configuration != null && key != null ? configuration.getConfiguration(key) : null);
    }

    public Object getClassObject(String key, String defaultClass) {
        Object ret = null;
        String classString = getConfig(key);
        try {
            // An absent or empty configured name falls back to defaultClass. The chosen class
            // needs a public no-argument constructor; otherwise one of the reflection exceptions
            // below is caught and ret stays null.
            Class<?> c = Class.forName((classString != null && classString.length() > 0 ? classString : defaultClass));
            Constructor<?> cons = c.getConstructor();
            ret = cons.newInstance();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            // Retries once with a null key, which forces defaultClass; a missing defaultClass
            // gives null.
            if (key != null)
                ret = getClassObject(null, defaultClass);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        }

        return ret;
    }
}
