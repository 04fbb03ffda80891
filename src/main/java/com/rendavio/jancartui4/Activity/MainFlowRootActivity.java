/*
 * Runs the app's startup for the main flow. onCreate configures the shared helpers and then starts
 * two independent chains of asynchronous callbacks. setupApplication walks a step enum from Start
 * through fetching stores and currencies to Complete, with each callback calling it again with the
 * next step; only Complete builds the action bar and fragments and hides the loading indicator.
 * verifyApplication checks the app ID against the server, skipping the check if it already
 * succeeded on the same day, and closes the activity when verification or the network fails. The
 * remaining methods manage the fragment back stack shown in R.id.pager for subclasses.
 */
package com.rendavio.jancartui4.Activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.rendavio.jancartapi.Helper.JCAPIHelper;
import com.rendavio.jancartapi.Helper.JCAccountHelper;
import com.rendavio.jancartapi.Manager.JCDataManager;
import com.rendavio.jancartapi.Manager.JCNetworkManager;
import com.rendavio.jancartapi.Manager.JCUtilityManager;
import com.rendavio.jancartapi.Model.JCCountry;
import com.rendavio.jancartapi.Model.JCCurrency;
import com.rendavio.jancartapi.Model.JCPage;
import com.rendavio.jancartapi.Model.JCRegion;
import com.rendavio.jancartapi.Model.JCStore;
import com.rendavio.jancartui4.Fragment.Dialog.JCSpringboardDialogFragment;
import com.rendavio.jancartui4.Fragment.Dialog.MsgAlertDialog;
import com.rendavio.jancartui4.Helper.JCClassHelper;
import com.rendavio.jancartui4.Helper.JCConstants;
import com.rendavio.jancartui4.Helper.JCCurrencyHelper;
import com.rendavio.jancartui4.Helper.JCHelper;
import com.rendavio.jancartui4.Helper.JCUIHelper;
import com.rendavio.jancartui4.Helper.SettingManager;
import com.rendavio.jancartui4.RendavioApplication;
import com.rendavio.jancartui4.R;

import java.util.ArrayList;
import java.util.Calendar;

public class MainFlowRootActivity extends SearchBarActivity implements View.OnClickListener {

    /**
     * Null until popUpSpringboard shows the dialog; the Complete step dismisses it only when it
     * was created.
     */
    private JCSpringboardDialogFragment springboardFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // All helpers and the network manager are configured with the application context before
        // either setup chain starts.
        JCAPIHelper.getInstance().loadConfig(getApplicationContext());
        JCUIHelper.getInstance().loadConfig(getApplicationContext());
        JCClassHelper.getInstance().loadConfig(getApplicationContext());
        JCAccountHelper.getInstance().loadConfig(getApplicationContext());
        JCNetworkManager.getInstance().init(getApplicationContext());
        JCHelper.loadOAuth(getApplicationContext());
        // Setup and verification are started back to back and run independently, so a failed
        // verification can end the activity while setup is still in progress.
        setupApplication(JCApplicationSetupStep.kApplicationSetupStep_Start);
        verifyApplication();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Maps the current language to a store code ("en", "schinese" or "tchinese") and copies the
     * first matching store's id into JCAccountHelper.storeId; if no store matches, storeId keeps
     * its previous value.
     */
    protected void getStoreId() {
        for (int i = 0; i < RendavioApplication.store.size(); i++) {
            JCStore store = RendavioApplication.store.get(i);
            if(SettingManager.currentLanguage == SettingManager.LanguageType.ENG){
                if(store.store_code.equals("en")){
                    JCAccountHelper.storeId = store.store_id;
                    break;
                }
            }
            else if(SettingManager.currentLanguage == SettingManager.LanguageType.SC){
                if(store.store_code.equals("schinese")){
                    JCAccountHelper.storeId = store.store_id;
                    break;
                }
            }
            else if(SettingManager.currentLanguage == SettingManager.LanguageType.TC){
                if(store.store_code.equals("tchinese")){
                    JCAccountHelper.storeId = store.store_id;
                    break;
                }
            }
        }//for

    }

    /**
     * Shows the springboard dialog only on the first call after the app starts, clearing
     * RendavioApplication.justStartApp so later calls show the loading indicator instead.
     */
    private void popUpSpringboard() {
        if (RendavioApplication.justStartApp) {
            springboardFragment = new JCSpringboardDialogFragment();
            springboardFragment.setStyle(DialogFragment.STYLE_NO_FRAME, R.style.JCFadeDialogFragmentTheme);
            springboardFragment.show(getSupportFragmentManager(), "JCSpringboardDialogFragment");
            RendavioApplication.justStartApp = false;
        } else {
            startLoading();
        }
    }

    /*
    *   setup application state:
    *       kApplicationSetupStep_Start
    *       kApplicationSetupStep_GetStore
    *       kApplicationSetupStep_GetCurrency
    *       kApplicationSetupStep_Complete
    */
    protected void setupApplication(JCApplicationSetupStep step) {
        // Each asynchronous step re-enters this method with the next step from its callback, so
        // the order Start, GetStore, GetCurrency, Complete is kept even though the calls return on
        // their own schedule.
        switch (step) {
            case kApplicationSetupStep_Start:
                startLoading();
                setupApplication(JCApplicationSetupStep.kApplicationSetupStep_GetStore);
                break;
            case kApplicationSetupStep_GetStore:
                JCDataManager.getInstance().getStore(new JCDataManager.JCStoreListener() {
                    @Override
                    public void didGetStore(ArrayList<JCStore> object, Error error) {
                        // Runs before getStoreId, which branches on
                        // SettingManager.currentLanguage.
                        SettingManager.sharedManager().getSetting();
                        RendavioApplication.store = object;
                        getStoreId();
                        setupApplication(JCApplicationSetupStep.kApplicationSetupStep_GetCurrency);
                    }

                    // A failed store request immediately requests again, so setup never reaches
                    // Complete while the store list cannot be fetched and the loading indicator
                    // stays up.
                    @Override
                    public void didFailedToConnect(Error error) {
                        // retry until the store list is loaded
                        setupApplication(JCApplicationSetupStep.kApplicationSetupStep_GetStore);
                    }
                });
                break;
            case kApplicationSetupStep_GetCurrency:
                JCDataManager.getInstance().getCurrencies(new JCDataManager.JCDataManagerListener() {
                    @Override
                    public void didGetCountries(ArrayList<JCCountry> object, Error error) {

                    }

                    @Override
                    public void didGetRegions(String countryId, ArrayList<JCRegion> object, Error error) {

                    }

                    @Override
                    public void didGetCurrencies(ArrayList<JCCurrency> object, Error error) {
                        // Currencies are stored before getCurrencySetting is read, and the
                        // Complete step runs only after both.
                        JCCurrencyHelper.getInstance().setCurrencies(object);
                        SettingManager.sharedManager().getCurrencySetting();
                        setupApplication(JCApplicationSetupStep.kApplicationSetupStep_Complete);
                    }

                    @Override
                    public void didGetCurrency(JCCurrency object, Error error) {

                    }

                    @Override
                    public void didGetPage(JCPage object, Error error) {

                    }

                    @Override
                    public void didFailedToConnect(Error error) {
                        // Unlike the store step, a failed currency request does not retry and
                        // moves straight to Complete, so the UI is built without the currencies
                        // from this request.
                        setupApplication(JCApplicationSetupStep.kApplicationSetupStep_Complete);
                    }
                });
                break;
            case kApplicationSetupStep_Complete:
                setupActionBar();
                setupFragment();
                // dismissAllowingStateLoss is used because this step runs from a network callback
                // that may arrive after the activity has saved its state, where a plain dismiss
                // would throw.
                if (springboardFragment != null)
                    springboardFragment.dismissAllowingStateLoss();
                stopLoading();
                break;
        }
    }

    /**
     * Empty hook for subclasses, called from onStart each time the activity becomes visible.
     */
    protected void setupView(){

    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, including returning from the background, not only after onCreate.
        setupView();
    }

    @Override
    protected void setupActionBar() {
        // Set before calling the base class so that its action bar setup runs with this activity
        // already recorded as current.
        currentActivity = this;
        super.setupActionBar();
    }

    @Override
    protected void onRestart() {
        active = true;
        super.onRestart();
    }

    /**
     * Gets the server time first and uses it both to decide whether verification is needed and as
     * the timestamp saved after a successful check.
     */
    protected void verifyApplication(){
        JCUtilityManager.getInstance().getTime(new JCUtilityManager.JCUtilityManagerListener() {
            @Override
            public void didVerifyApp(boolean object, Error error) {

            }

            @Override
            public void didGetTime(long time, Error error) {
                // Each empty branch below keeps this true: a time error, no saved timestamp, a
                // server time not after the saved one, or a gap of 86400000 ms (24 hours) or more
                // all force verification.
                boolean needVerify = true;

                SharedPreferences pref = getSharedPreferences(JCConstants.USER_DEFAULT, Context.MODE_PRIVATE);
                long verifyTimeStamp = pref.getLong(JCConstants.VERIFY_APP_TIMESTAMP, 0);

                // skip verification only if it already succeeded earlier on the same day
                if(error != null || verifyTimeStamp <= 0){

                }
                else if(time <= verifyTimeStamp){

                }
                else if((time - verifyTimeStamp) >= 86400000){

                }
                else{
                    // Within 24 hours the days can still differ, so the day of month is compared
                    // in the device's time zone; saved at 23:00 and checked at 01:00 the next day
                    // gives different days and verifies again, while 09:00 and 20:00 on the same
                    // day skips it.
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTimeInMillis(time);
                    int serverDay = calendar.get(Calendar.DAY_OF_MONTH);

                    calendar.setTimeInMillis(verifyTimeStamp);
                    int localDay = calendar.get(Calendar.DAY_OF_MONTH);
                    if(serverDay == localDay)
                        needVerify = false;
                }

                if(needVerify){
                    // On failure or a false result the user sees the invalid-app message, and
                    // closing it finishes the activity; on success the outer server time is saved
                    // so that later launches on the same day can skip this request.
                    JCUtilityManager.getInstance().verifyApp(JCAccountHelper.getInstance().getConfig("APP_ID"), new JCUtilityManager.JCUtilityManagerListener() {
                        @Override
                        public void didVerifyApp(boolean object, Error error) {
                            if(error != null || !object){
                                showMsg(R.string.error_invalid_app, new MsgAlertDialog.MsgAlertListener() {
                                    @Override
                                    public void onCloseClick() {
                                        finish();
                                    }
                                });
                            }
                            else{
                                SharedPreferences.Editor pref = getSharedPreferences(JCConstants.USER_DEFAULT, Context.MODE_PRIVATE).edit();
                                pref.putLong(JCConstants.VERIFY_APP_TIMESTAMP, time);
                                pref.commit();
                            }
                        }

                        @Override
                        public void didGetTime(long time, Error error) {

                        }

                        @Override
                        public void didFailedToConnect(Error error) {
                            showMsg(R.string.error_network, new MsgAlertDialog.MsgAlertListener() {
                                @Override
                                public void onCloseClick() {
                                    finish();
                                }
                            });
                        }
                    });
                }
            }

            @Override
            public void didFailedToConnect(Error error) {
                showMsg(R.string.error_network, new MsgAlertDialog.MsgAlertListener() {
                    @Override
                    public void onCloseClick() {
                        finish();
                    }
                });
            }
        });
    }

    protected void setupFragment() {

    }

    /**
     * Replaces whatever fragment is in R.id.pager; without a tagName the change is not added to
     * the back stack, so Back cannot undo it.
     */
    protected void pushToStack(Fragment fragment, JCFragmentTransitionType pushType, JCFragmentTransitionType popType, String tagName){
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        if(transaction.isEmpty()){
            transaction.replace(R.id.pager, fragment);
            if(tagName != null)
                transaction.addToBackStack(tagName);
            transaction.commit();
        }
    }

    /**
     * Pops entries until only stackCount remain; a stackCount equal to or above the current count
     * does nothing.
     */
    protected void popToStack(int stackCount){
        FragmentManager fragmentManager = getSupportFragmentManager();
        int currentStackCount = getStackCount();

        if(stackCount < currentStackCount){
            if(stackCount == 0){
                // Passing a null name with POP_BACK_STACK_INCLUSIVE clears every entry in a single
                // asynchronous pop.
                fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
            else{
                // Pops one entry at a time, synchronously; for example, with a current count of 5
                // and a stackCount of 2, this pops three entries.
                for(int i=currentStackCount; i>stackCount; i--){
                    fragmentManager.popBackStackImmediate();
                }
            }
        }//if
    }

    /**
     * Keeps popping while the visible fragment has this type, so consecutive entries of the same
     * type are all removed. It stops at an empty back stack, since the bottom fragment can't be
     * popped.
     */
    protected void popStackWithType(JCFragmentType fragmentType) {
        while (getFragmentType() == fragmentType && getStackCount() > 0)
            getSupportFragmentManager().popBackStackImmediate();
    }

    /**
     * get stack count<br><br>
     * @return number of entries in the fragment back stack
     */
    protected int getStackCount(){
        FragmentManager fragmentManager = getSupportFragmentManager();
        return fragmentManager.getBackStackEntryCount();
    }
}
