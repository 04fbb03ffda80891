package com.rendavio.jancartui4.Helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;

import com.rendavio.jancartapi.Helper.JCAccountHelper;
import com.rendavio.jancartapi.Model.JCCurrency;
import com.rendavio.jancartui4.RendavioApplication;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Language and currency settings, kept in the USER_DEFAULT preferences. Applying a language sets
 * the locale of the app's resources; applying a currency sets JCAccountHelper.currency and the
 * ratio of JCCurrencyHelper (which copies it into JCAccountHelper.ratio).
 */
public class SettingManager {
    private static final String LANGUAGE = "LANGUAGE";
    private static final String CURRENCY = "CURRENCY";
    private static SettingManager instance = null;

    public enum LanguageType {
        ENG,
        TC,
        SC
    }

    /**
     * Null until getSetting or changeLanguage runs.
     */
    public static LanguageType currentLanguage;

    public boolean changedLang = false;
    public boolean changedCurrency = false;

    public static synchronized SettingManager sharedManager() {
        if (instance == null)
            instance = new SettingManager();
        return instance;
    }

    private SharedPreferences getPreferences() {
        return RendavioApplication.appContext.getSharedPreferences(JCConstants.USER_DEFAULT, Context.MODE_PRIVATE);
    }

    /**
     * Loads the saved language; with none saved, the device's language picks it (Chinese of
     * China or Singapore gives SC, other Chinese TC, anything else ENG).
     */
    public void getSetting() {
        String saved = getPreferences().getString(LANGUAGE, null);
        LanguageType type;
        if (saved != null) {
            // valueOf throws IllegalArgumentException for a name that is not in LanguageType.
            // changeLanguage saves type.name(), which always matches.
            type = LanguageType.valueOf(saved);
        } else {
            Locale locale = Locale.getDefault();
            // The device locale is read before applyLanguage replaces the default locale.
            if (!locale.getLanguage().equals("zh"))
                type = LanguageType.ENG;
            else if (locale.getCountry().equals("CN") || locale.getCountry().equals("SG"))
                type = LanguageType.SC;
            else
                type = LanguageType.TC;
        }
        applyLanguage(type);
    }

    public LanguageType getCurrentLanguageType() {
        return currentLanguage;
    }

    public void changeLanguage(LanguageType type) {
        // commit writes synchronously, so the choice is saved before it is applied.
        getPreferences().edit().putString(LANGUAGE, type.name()).commit();
        applyLanguage(type);
    }

    private void applyLanguage(LanguageType type) {
        currentLanguage = type;
        Locale locale;
        if (type == LanguageType.TC)
            locale = Locale.TRADITIONAL_CHINESE;
        else if (type == LanguageType.SC)
            locale = Locale.SIMPLIFIED_CHINESE;
        else
            locale = Locale.ENGLISH;
        // The default locale also drives locale-less String.format calls, such as the cart's price
        // text.
        Locale.setDefault(locale);
        Resources resources = RendavioApplication.appContext.getResources();
        Configuration config = resources.getConfiguration();
        config.locale = locale;
        // Only the application context's resources are updated, so only text looked up after this
        // call uses the new language.
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }

    /**
     * Applies the saved currency (JCAccountHelper.currency until one is chosen) from the loaded
     * currency list.
     */
    public void getCurrencySetting() {
        // With nothing saved, the current code is applied again so its rate is picked up from the
        // list.
        applyCurrency(getPreferences().getString(CURRENCY, JCAccountHelper.currency));
    }

    public void changeCurrency(String toCurrency) {
        getPreferences().edit().putString(CURRENCY, toCurrency).commit();
        applyCurrency(toCurrency);
    }

    /**
     * A code missing from the list (or no list) leaves the current currency and ratio.
     */
    private void applyCurrency(String toCurrency) {
        // Needs JCCurrencyHelper's currency list to be loaded already, otherwise nothing changes.
        ArrayList<JCCurrency> currencies = JCCurrencyHelper.getInstance().getCurrencies();
        if (currencies == null)
            return;
        for (JCCurrency currency : currencies) {
            // Exact, case-sensitive match on toCurrency. The first match wins.
            if (currency.toCurrency.equals(toCurrency)) {
                JCAccountHelper.currency = currency.toCurrency;
                JCCurrencyHelper.getInstance().setRatio(currency.rate);
                break;
            }
        }
    }
}
