/*
 * Builds the account menu inside MineActivity. It fills the language and currency rows from
 * current settings and links the member rows to their activities. updateHeadBar then shows either
 * the signed-in section with a greeting or the signed-out state. With a valid OAuth the customer
 * is fetched asynchronously. An error whose JSON holds code 401 clears the saved OAuth, and a
 * success stores the customer in RendavioApplication.customer. Picking a language changes
 * SettingManager, picks the matching store id and relaunches the activity. Picking a currency
 * changes only the setting and the label. Callbacks check the active flag or getActivity before
 * casting the activity to MineActivity.
 */
package com.rendavio.jancartui4.Fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.rendavio.jancartapi.Helper.JCAccountHelper;
import com.rendavio.jancartapi.Manager.JCAuthorizationManager;
import com.rendavio.jancartapi.Manager.JCCustomerManager;
import com.rendavio.jancartapi.Model.JCAddress;
import com.rendavio.jancartapi.Model.JCCustomer;
import com.rendavio.jancartapi.Model.JCStore;
import com.rendavio.jancartui4.Activity.ActionBarRootActivity;
import com.rendavio.jancartui4.Activity.MineActivity;
import com.rendavio.jancartui4.Activity.MyInfoActivity;
import com.rendavio.jancartui4.Activity.MyOrderActivity;
import com.rendavio.jancartui4.Activity.WebviewActivity;
import com.rendavio.jancartui4.Activity.WishlistActivity;
import com.rendavio.jancartui4.Fragment.Dialog.SelectPopUpDialog;
import com.rendavio.jancartui4.Helper.JCCurrencyHelper;
import com.rendavio.jancartui4.Helper.JCHelper;
import com.rendavio.jancartui4.Helper.SettingManager;
import com.rendavio.jancartui4.RendavioApplication;
import com.rendavio.jancartui4.R;
import com.rendavio.jancartui4.extendapi.GDDCustomerManager;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MineMenuFragment extends RootFragment implements View.OnClickListener,  SelectPopUpDialog.SelectPopUpDialogItemClickListener{

    /**
     * lo_menu_for_login wraps the member-only rows; updateHeadBar toggles its visibility.
     */
    public ViewGroup lo_menu_for_login,lo_about,lo_terms, lo_my_fav,lo_my_info,lo_my_order,lo_currency,lo_language;
    ArrayList<String> language_arr;
    ArrayList<String> currency_arr;
    SelectPopUpDialog languageDialog;
    SelectPopUpDialog currencyDialog;
    TextView tv_language,tv_currency;
    ToggleButton switch_notification;

    /**
     * Create a new instance of MineMenuFragment
     */
    public MineMenuFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View v = inflater.inflate(R.layout.fragment_mine_menu, container, false);
        setupView(v);
        return v;
    }
    private void setupCurrency(View v)
    {
        // Without an activity neither the currency row nor currency_arr is set up.
        if(getActivity() != null)
        {
            lo_currency = (ViewGroup)v.findViewById(R.id.lo_currency);
            tv_currency = (TextView)v.findViewById(R.id.tv_currency);
            lo_currency.setOnClickListener(this);

            // The label starts from JCAccountHelper.currency, the currency currently in use.
            tv_currency.setText(JCAccountHelper.currency);

            currency_arr = new ArrayList<>();
            // currency_arr is built from each currency's toCurrency in list order, so popup
            // position i maps to currency i; it stays empty when there are no currencies.
            if(JCCurrencyHelper.getInstance().getCurrencies() != null)
            {
                for (int i = 0; i < JCCurrencyHelper.getInstance().getCurrencies().size(); i++)
                {
                    currency_arr.add(JCCurrencyHelper.getInstance().getCurrencies().get(i).toCurrency);
                }
            }

        }
    }

    private void setupLanguage(View v)
    {
        if(getActivity() != null)
        {
            // Positions 0, 1 and 2 of language_arr stand for TC, SC and ENG both here and in
            // onItemClickListener, so reordering the resource array changes what both of them
            // select.
            language_arr = new ArrayList<>(Arrays.asList(getActivity().getResources().getStringArray(R.array.language_arr)));

            lo_language = (ViewGroup)v.findViewById(R.id.lo_language);
            tv_language = (TextView)v.findViewById(R.id.tv_language);
            lo_language.setOnClickListener(this);
            SettingManager.LanguageType type = SettingManager.sharedManager().getCurrentLanguageType();
            // For any other language type the label keeps its layout default.
            if (type == SettingManager.LanguageType.TC) {
                tv_language.setText(getActivity().getResources().getStringArray(R.array.language_arr)[0]);
            }
            else if(type == SettingManager.LanguageType.SC) {
                tv_language.setText(getActivity().getResources().getStringArray(R.array.language_arr)[1]);
            }else if(type == SettingManager.LanguageType.ENG) {
                tv_language.setText(getActivity().getResources().getStringArray(R.array.language_arr)[2]);
            }
        }
    }

    public void updateHeadBar()
    {
        if(JCAuthorizationManager.getInstance().isValidOAuth())
        {
            if(getActivity() != null)
                ((MineActivity)getActivity()).startLoading();

            // The request is for the customerId in the current OAuth, and the answer may arrive
            // after the user has left this screen.
            GDDCustomerManager.getGDDInstance().getCustomer(JCAuthorizationManager.getInstance().getOAuth().customerId, new JCCustomerManager.JCCustomerManagerListener() {
                @Override
                public void didGetCustomer(JCCustomer customer, Error error) {
                    // The whole answer is ignored when the fragment is not active.
                    if(active) {
                        if (error != null)
                        {
                            JSONObject errorObject = null;
                            try {
                                // The error message is parsed as JSON of the form
                                // {"messages":{"error":[{"code":...}]}}, and only the first
                                // entry's code is checked. A parse failure is printed and leaves
                                // the screen unchanged.
                                errorObject = new JSONObject(error.getMessage());
                                System.out.println(errorObject);

                                JSONArray array = errorObject.getJSONObject("messages").getJSONArray("error");
                                JSONObject object = (JSONObject)array.get(0);

                                // A 401 hides the member rows, shows the signed-out head text and
                                // acc_is_using, and removes the saved OAuth. Other codes change
                                // nothing on screen.
                                if(object.getInt("code") == 401)
                                {
                                    lo_menu_for_login.setVisibility(View.GONE);

                                    if(getActivity() != null && ((MineActivity)getActivity()).tv_head_bar != null)
                                        ((MineActivity)getActivity()).tv_head_bar.setText(getString(R.string.registered_state));

                                    ((MineActivity)getActivity()).showMsg(R.string.acc_is_using);
                                    JCHelper.clearOAuth(getActivity());
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }
                        // Checked separately after the error branch, so an error is also printed
                        // here before loading stops.
                        if (error == null) {
                            // Stored app-wide and the member rows shown even if customer is null;
                            // the greeting and changeView need a non-null customer.
                            RendavioApplication.customer = customer;
                            lo_menu_for_login.setVisibility(View.VISIBLE);
                            if(getActivity() != null && ((MineActivity)getActivity()).tv_head_bar != null && ((MineActivity) getActivity()).btn_head_bar != null) {
                                // The greeting joins the you_hi_customer string, the first name,
                                // one space and the last name, with no separator after the string
                                // resource.
                                if(customer != null) {
                                    ((MineActivity)getActivity()).tv_head_bar.setText(getString(R.string.you_hi_customer) + customer.firstName + " " + customer.lastName);

                                    ((MineActivity) getActivity()).btn_head_bar.setVisibility(View.GONE);
                                    ((MineActivity)getActivity()).logined = true;
                                    ((MineActivity)getActivity()).changeView(MineMenuFragment.this);
                                }

                            }
                        } else {
                            System.out.println(error);
                        }


                        // Loading stops on both success and error, as long as the activity is
                        // present.
                        if(getActivity() != null)
                            ((MineActivity) getActivity()).stopLoading();
                    }
                }

                @Override
                public void didUpdateCustomer(Error error) {

                }

                @Override
                public void didGetAddresses(ArrayList<JCAddress> addresses, Error error) {

                }

                @Override
                public void didSetAddress(Error error) {

                }

                @Override
                public void didFailedToConnect(Error error) {

                    // A connection failure shows the signed-out state but keeps the saved OAuth,
                    // so a later call can try again.
                    lo_menu_for_login.setVisibility(View.GONE);
                    if(getActivity() != null && ((MineActivity)getActivity()).tv_head_bar != null)
                        ((MineActivity)getActivity()).tv_head_bar.setText(getString(R.string.registered_state));

                    if(getActivity() != null)
                        ((MineActivity) getActivity()).stopLoading();
                }
            });
        }else
        {
            // Without a valid OAuth the member rows are hidden, the head button is shown and
            // logined is cleared.
            lo_menu_for_login.setVisibility(View.GONE);
            if(getActivity() != null && ((MineActivity)getActivity()).tv_head_bar != null && ((MineActivity) getActivity()).btn_head_bar != null) {
                ((MineActivity)getActivity()).tv_head_bar.setText(getResources().getString(R.string.registered_state));

                ((MineActivity) getActivity()).btn_head_bar.setVisibility(View.VISIBLE);

                ((MineActivity)getActivity()).logined = false;
            }
        }
    }
    protected void setupView(final View v)
    {
        // The language and currency rows are set up first. updateHeadBar runs last because it uses
        // lo_menu_for_login, which must be assigned by then.
        setupLanguage(v);
        setupCurrency(v);

        if(isAdded() && ((ActionBarRootActivity)getActivity()).mTitleTextView != null)
            ((ActionBarRootActivity)getActivity()).mTitleTextView.setText(getString(R.string.mine));

        lo_menu_for_login = (ViewGroup)v.findViewById(R.id.lo_menu_for_login);
        lo_my_info = (ViewGroup)v.findViewById(R.id.lo_my_info);
        lo_my_fav = (ViewGroup)v.findViewById(R.id.lo_my_fav);
        lo_my_order = (ViewGroup)v.findViewById(R.id.lo_my_order);
        lo_about = (ViewGroup)v.findViewById(R.id.lo_about);
        lo_terms = (ViewGroup)v.findViewById(R.id.lo_terms);

        lo_my_fav.setOnClickListener(this);
        lo_my_info.setOnClickListener(this);
        lo_my_order.setOnClickListener(this);
        lo_about.setOnClickListener(this);
        lo_terms.setOnClickListener(this);

        updateHeadBar();

    }

    protected void getStoreId()
    {
        // This picks the store whose store_code matches the current language, for example ENG
        // selects "en", as MainFlowRootActivity.getStoreId does. If nothing matches, storeId is
        // left as it was.
        for(int i=0 ;i < RendavioApplication.store.size(); i++)
        {
            JCStore store = RendavioApplication.store.get(i);
            if(SettingManager.currentLanguage == SettingManager.LanguageType.ENG && store.store_code.equals("en"))
            {
                JCAccountHelper.storeId = store.store_id;
                break;
            }else if(SettingManager.currentLanguage == SettingManager.LanguageType.SC && store.store_code.equals("schinese"))
            {
                JCAccountHelper.storeId = store.store_id;
                break;
            }else if(SettingManager.currentLanguage == SettingManager.LanguageType.TC && store.store_code.equals("tchinese"))
            {
                JCAccountHelper.storeId = store.store_id;
                break;
            }
        }
    }
    // ------------------------------------------------------------------------
    // SelectPopUpDialogItemClickListener
    // ------------------------------------------------------------------------

    @Override
    public void onItemClickListener(AdapterView<?> parent, View view, int position, long id) {
        // The label takes the tapped row's text, so view must be a TextView.
        if(tv_language != null)
            tv_language.setText(((TextView)view).getText().toString());

        // changedLang is set before the switch, so a position outside 0 to 2 sets the flag without
        // changing the language.
        SettingManager.sharedManager().changedLang = true;
        switch(position)
        {
            case 0:
                SettingManager.sharedManager().changeLanguage(SettingManager.LanguageType.TC);
                break;

            case 1:
                SettingManager.sharedManager().changeLanguage(SettingManager.LanguageType.SC);
                break;

            case 2:
                SettingManager.sharedManager().changeLanguage(SettingManager.LanguageType.ENG);
                break;
        }

        // The popup is dismissed with state loss allowed, since the activity is finished next.
        if(languageDialog != null)
            languageDialog.dismissAllowingStateLoss();

        if(getActivity() != null) {
            // getStoreId reads SettingManager.currentLanguage after changeLanguage. The activity
            // is then finished and restarted with its own intent, and overridePendingTransition(0,
            // 0) removes the animation.
            getStoreId();
            ((MineActivity) getActivity()).finish();
            ((MineActivity) getActivity()).startActivity(((MineActivity) getActivity()).getIntent());
            ((MineActivity) getActivity()).overridePendingTransition(0, 0);
        }
    }

    private void showLanguagePopUp() {
        // A new dialog is built on each open and shown through the activity's support fragment
        // manager, with this fragment as its item listener.
        languageDialog = new SelectPopUpDialog(language_arr, this);

        if(getActivity() != null) {
            languageDialog.setStyle(SelectPopUpDialog.STYLE_NO_FRAME, R.style.fullpagedialog);
            languageDialog.show(getActivity().getSupportFragmentManager(), "languagePopUpDialog");
        }
    }

    private void showCurrencyPopUp() {
        // The position indexes currency_arr, so the row order must match the list built in
        // setupCurrency. Unlike a language change, the activity is not relaunched.
        currencyDialog = new SelectPopUpDialog(currency_arr, new SelectPopUpDialog.SelectPopUpDialogItemClickListener() {
            @Override
            public void onItemClickListener(AdapterView<?> parent, View view, int position, long id) {
                SettingManager.sharedManager().changeCurrency(currency_arr.get(position));

                SettingManager.sharedManager().changedCurrency = true;

                tv_currency.setText(currency_arr.get(position));
                if(currencyDialog != null)
                    currencyDialog.dismissAllowingStateLoss();
            }
        });

        if(getActivity() != null) {
            currencyDialog.setStyle(SelectPopUpDialog.STYLE_NO_FRAME, R.style.fullpagedialog);
            currencyDialog.show(getActivity().getSupportFragmentManager(), "currencyPopUpDialog");
        }
    }

    // ------------------------------------------------------------------------
    // OnClickListener
    // ------------------------------------------------------------------------

    @Override
    public void onClick(View v) {
        // Every click is ignored while the fragment has no activity.
        if(getActivity() != null) {
            if(v.getId() == R.id.lo_language)
            {
                showLanguagePopUp();
            }else if(v.getId() == R.id.lo_currency)
            {
                showCurrencyPopUp();
            }
            else if(v.getId() == R.id.lo_my_fav)
            {
                Intent wishlistIntent = new Intent(getActivity(),WishlistActivity.class);
                getActivity().startActivity(wishlistIntent);
            }
            else if(v.getId() == R.id.lo_my_info)
            {
                Intent infoIntent = new Intent(getActivity(),MyInfoActivity.class);
                getActivity().startActivity(infoIntent);
            }
            else if(v.getId() == R.id.lo_my_order)
            {
                Intent orderIntent = new Intent(getActivity(),MyOrderActivity.class);
                getActivity().startActivity(orderIntent);
            }else if(v.getId() == R.id.lo_about)
            {
                // About and terms both open WebviewActivity and differ only in the "title" extra.
                Intent aboutIntent = new Intent(getActivity(),WebviewActivity.class);
                aboutIntent.putExtra("title",getString(R.string.about));
                getActivity().startActivity(aboutIntent);
            }else if(v.getId() == R.id.lo_terms)
            {
                Intent termsIntent = new Intent(getActivity(),WebviewActivity.class);
                termsIntent.putExtra("title",getString(R.string.terms));
                getActivity().startActivity(termsIntent);
            }
        }
    }
}
