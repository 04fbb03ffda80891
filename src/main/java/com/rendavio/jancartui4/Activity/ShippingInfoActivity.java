/*
 * Collects one checkout address, either billing or shipping, in a form, fills it from the
 * customer's saved addresses when it can, and sends it to the cart. On start it loads countries,
 * then the saved addresses, then the regions of the chosen country; each reply arrives in a
 * callback that starts the next request and refreshes the form. Pressing next builds an address
 * from the form fields and from the region state left by the pickers, may offer to save it to the
 * customer's address book, and then stores it in the shared RendavioApplication.checkoutData. A
 * billing address kept separate from shipping opens a second instance of this activity for the
 * shipping step. Otherwise the cart request is sent, and its reply leads to
 * ConfirmPaymentActivity.
 */
package com.rendavio.jancartui4.Activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.rendavio.jancartapi.Manager.JCCartManager;
import com.rendavio.jancartapi.Manager.JCCustomerManager;
import com.rendavio.jancartapi.Manager.JCDataManager;
import com.rendavio.jancartapi.Model.JCAddress;
import com.rendavio.jancartapi.Model.JCCountry;
import com.rendavio.jancartapi.Model.JCCurrency;
import com.rendavio.jancartapi.Model.JCCustomer;
import com.rendavio.jancartapi.Model.JCPage;
import com.rendavio.jancartapi.Model.JCRegion;
import com.rendavio.jancartui4.Fragment.Dialog.AddressDialog;
import com.rendavio.jancartui4.Fragment.Dialog.SelectPopUpDialog;
import com.rendavio.jancartui4.Fragment.Dialog.UseDialog;
import com.rendavio.jancartui4.RendavioApplication;
import com.rendavio.jancartui4.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * The same class runs both steps: an "address_type" extra of true means the shipping step, and a
 * missing or false extra means the billing step. Country and region replies come back through the
 * JCDataManager listener methods below.
 */
public class ShippingInfoActivity extends CheckoutActivity implements JCDataManager.JCDataManagerListener {

    /**
     * Set in onCreate and also read in didSetAddress, which compares it with the shipping title
     * string to tell which step is running.
     */
    private String actionBarTitle = null;
    private ViewHolder viewHolder;
    /**
     * Mirrors the toggle checkbox and starts as true. On the billing step it decides whether one
     * address fills both billing and shipping.
     */
    private boolean isAddressSame = true;
    private AddressDialog addressDialog;
    private UseDialog saveAddressDialog;
    private ArrayList<JCCountry> countries;
    private ArrayList<JCRegion> cities;
    /**
     * Region lists keyed by country id. didGetRegions replaces the whole map each time, so it
     * holds at most one country. getRegions skips the request when the country is cached, and
     * setupAddressData uses an empty cached list to spot a country that has no regions.
     */
    private HashMap<String, ArrayList<JCRegion>> regionsInCountries;
    private SelectPopUpDialog countryDialog, districtDialog, cityDialog;
    private ArrayList<String> districtSelections, citySelections;
    String country, city, countryId;
    /**
     * Region text remembered from a loaded address. It starts as an empty string and is only
     * replaced by a non-null value, so getRegionId and getRegion can call equals on it.
     * didGetRegions writes it into the district fields and looks it up in the new list.
     */
    String region = "";
    private boolean isCountrySelected = false, isCitySelected = false;
    /**
     * Filled either by a pick in showCityPopUp or by a match in didGetRegions. regionId goes into
     * the submitted address, and regionCode is passed on to ConfirmPaymentActivity.
     */
    String regionId,regionName,regionDefaultName,regionCode;
    /**
     * Becomes true only after the saved addresses arrive; until then addressButtonAction does
     * nothing.
     */
    private boolean isAddressReady = false;
    /**
     * The signed-in customer's saved addresses. It stays null until fetched and grows when a new
     * address is saved from the save prompt.
     */
    private ArrayList<JCAddress> addresses;
    private boolean isUsingAddressBook = false;
    private JCRegion mRegion;


    /**
     * Restyles the toggle from isAddressSame. It runs once at setup, so the first look matches the
     * default of true, and again on every check change.
     */
    @SuppressLint("NewApi")
    private void btnToggleAddressAction() {
        if(!isAddressSame) {
            viewHolder.lo_toggle_address.setBackground(getResources().getDrawable(R.drawable.shape_toggle_off));
            viewHolder.toggle_address.setTextColor(getResources().getColor(R.color.rendavio_light_green));
            viewHolder.toggle_address.setText(getStringFromRes(R.string.checkout_not_link_with_shipping_address));
        } else {
            viewHolder.lo_toggle_address.setBackground(getResources().getDrawable(R.drawable.shape_toggle_on));
            viewHolder.toggle_address.setTextColor(getResources().getColor(R.color.white));
            viewHolder.toggle_address.setText(getStringFromRes(R.string.checkout_link_with_shipping_address));
        }
    }

    @Override
    protected void setupActionBar() {
        // Assigned before the base class builds the action bar.
        currentActivity = this;
        super.setupActionBar();

        // Shows actionBarTitle, so this method must run after onCreate has chosen the title.
        mTitleTextView.setText(actionBarTitle);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shipping_info);
        setupViewForOnce();
        // The toggle is hidden on the shipping step because linking the two addresses is only
        // decided on the billing step.
        if(getIntent().getBooleanExtra("address_type", false)) {
            actionBarTitle = getStringFromRes(R.string.shipping_addr);
            viewHolder.lo_toggle_address.setVisibility(View.GONE);
        } else {
            //this is billing address
            actionBarTitle = getStringFromRes(R.string.billing_addr);
        }
        setupActionBar();


    }

    /**
     * Opens the address book once the saved addresses have loaded. The dialog is built only when
     * none is kept, and a pick drops it, so the next opening builds a new one.
     */
    @Override
    protected void addressButtonAction() {
        super.addressButtonAction();
        if(isAddressReady) {
        if(addressDialog == null && addresses != null) {
            addressDialog = new AddressDialog(this, addresses, new AddressDialog.AddressListener() {
                @Override
                public void onAddressClickListener(JCAddress address) {
                    // Dropping the region cache makes getRegions in setupValue send a request even
                    // for the current country, so didGetRegions runs and applies the picked
                    // address's region.
                    regionsInCountries = null;
                    clearValue();
                    setupValue(address);
                    addressDialog.dismissAllowingStateLoss();
                    addressDialog = null;
                }
            });
        }
        if(addressDialog != null) {
            addressDialog.setStyle(DialogFragment.STYLE_NO_FRAME, R.style.fullpagedialog);
            addressDialog.show(getSupportFragmentManager(), "addressDialog");
        }
        }
    }

    /**
     * Looks up every view once into the ViewHolder and wires the clicks. The district field's
     * click listener is removed or restored later by didGetRegions, depending on whether the
     * country has regions.
     */
    private void setupViewForOnce() {
        viewHolder = new ViewHolder();
        viewHolder.img_city_arrow = (ImageView) findViewById(R.id.img_city_arrow);
        viewHolder.img_district_arrow = (ImageView) findViewById(R.id.img_district_arrow);
        viewHolder.lo_toggle_address = (ViewGroup) findViewById(R.id.lo_toggle_address);
        viewHolder.toggle_address = (CheckBox) findViewById(R.id.toggle_address);
        viewHolder.lo_country = (ViewGroup) findViewById(R.id.lo_country);
        viewHolder.tv_country = (TextView) findViewById(R.id.tv_country);
        viewHolder.lo_city = (ViewGroup) findViewById(R.id.lo_city);
        viewHolder.lo_postal_code = (ViewGroup) findViewById(R.id.lo_postal_code);
        viewHolder.tv_city = (TextView) findViewById(R.id.tv_city);
        viewHolder.ed_city = (EditText) findViewById(R.id.ed_city);
        viewHolder.lo_district = (ViewGroup) findViewById((R.id.lo_district));
        viewHolder.tv_district = (TextView) findViewById(R.id.tv_district);
        viewHolder.ed_district = (EditText) findViewById(R.id.ed_district);
        viewHolder.ed_lastname = (EditText) findViewById(R.id.ed_lastname);
        viewHolder.ed_firstname = (EditText) findViewById(R.id.ed_firstname);
        viewHolder.ed_address = (EditText) findViewById(R.id.ed_address);
        viewHolder.ed_contact = (EditText) findViewById(R.id.ed_contact);
        viewHolder.ed_postal_code = (EditText) findViewById(R.id.ed_postal_code);
        Button btn_next_step = (Button)findViewById(R.id.btn_next_step);
        viewHolder.ed_district.setOnClickListener(this);
        viewHolder.lo_country.setOnClickListener(this);
        btn_next_step.setOnClickListener(this);
        viewHolder.toggle_address.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                isAddressSame = isChecked;
                btnToggleAddressAction();
            }
        });
        btn_next_step.setText(getStringFromRes(R.string.next_step));
        btnToggleAddressAction();
    }

    /**
     * Each click is handled here first and then also passed to the base class.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.lo_country:
                showCountryPopUp();
                break;
            case R.id.lo_city:
                break;
            case R.id.ed_district:
                // The region picker opens only when the current country has a non-empty region
                // list.
                if (cities!=null && cities.size()>0){
                    showCityPopUp(cities);
                }
                break;
            case R.id.btn_next_step:
                // setupAddressData returns false only when the address fails validation. A true
                // result also covers the paths that wait on the save prompt.
                if (!setupAddressData()) {
                    showMsg(getString(R.string.input_all_info));
                }
                break;
        }
        super.onClick(v);
    }


    /**
     * Picking a country stores its name and id and requests its regions. The list shown is the
     * sorted one stored by didGetCountries.
     */
    private void showCountryPopUp(){
        countryDialog = SelectPopUpDialog.createSelectPopUpDialogCountry(countries, new SelectPopUpDialog.SelectPopUpDialogItemClickListener() {
            @Override
            public void onItemClickListener(AdapterView<?> parent, View view, int position, long id) {
                country = countries.get(position).name;
                countryId = countries.get(position).countryId;
                viewHolder.tv_country.setText(country);
                getRegions(countryId);
                isCountrySelected = true;
                countryDialog.dismissAllowingStateLoss();
            }
        });
        countryDialog.setStyle(DialogFragment.STYLE_NO_FRAME, R.style.fullpagedialog);
        countryDialog.show(getSupportFragmentManager(), "SelectPopUpDialog");
    }

    /**
     * Copies the picked region's name, default name, id and code into the activity's fields.
     * Outside "HK", the name also becomes city, which setupAddressData submits as address.region.
     * For "HK" only the district text changes, and city keeps the country name set in
     * didGetRegions.
     */
    private void showCityPopUp(final ArrayList<JCRegion> regions){
        cityDialog = SelectPopUpDialog.createSelectPopUpDialogRegion(regions, new SelectPopUpDialog.SelectPopUpDialogItemClickListener() {
            @Override
            public void onItemClickListener(AdapterView<?> parent, View view, int position, long id) {
                regionName = regions.get(position).name;
                regionDefaultName = regions.get(position).defaultName;
                regionId = regions.get(position).regionId;
                regionCode = regions.get(position).code;
                if (!countryId.equals("HK")) {
                    city = regions.get(position).name;
                    viewHolder.ed_district.setText(city);
                    viewHolder.ed_district.clearFocus();
                    isCitySelected = true;
                } else {
                    viewHolder.ed_district.setText(regionName);
                    viewHolder.ed_district.clearFocus();
                }
                cityDialog.dismissAllowingStateLoss();
            }
        });
        cityDialog.setStyle(DialogFragment.STYLE_NO_FRAME, R.style.fullpagedialog);
        cityDialog.show(getSupportFragmentManager(), "SelectPopUpDialog");
    }

    /**
     * Routes the finished address along one of three paths. On the billing step with linked
     * addresses, both slots get the same address and a single cart request is sent. On the billing
     * step with separate addresses, only billing is stored and the shipping step opens with no
     * request yet. On the shipping step, the new address is paired with the stored billing
     * address. For the cart requests this activity is passed as the listener, and didSetAddress
     * handles the reply.
     */
    private void processToNextStep(JCAddress address) {
        if (!getIntent().getBooleanExtra("address_type", false)) {
            if (isAddressSame) {
                RendavioApplication.checkoutData.linkedAddress = true;
                RendavioApplication.checkoutData.billingAddress = address;
                RendavioApplication.checkoutData.shippingAddress = address;
                JCCartManager.getInstance().setAddress(RendavioApplication.checkoutData.cartId,address,address, RendavioApplication.checkoutData.email, RendavioApplication.checkoutData.password, this);
                startLoading();
            } else {
                RendavioApplication.checkoutData.linkedAddress = false;
                RendavioApplication.checkoutData.billingAddress = address;
                Intent getShippingAddressIntent = new Intent(this, ShippingInfoActivity.class);
                getShippingAddressIntent.putExtra("address_type", true);
                startActivity(getShippingAddressIntent);
            }

        } else {
            RendavioApplication.checkoutData.shippingAddress = address;
            JCCartManager.getInstance().setAddress(RendavioApplication.checkoutData.cartId,RendavioApplication.checkoutData.billingAddress,address, RendavioApplication.checkoutData.email, RendavioApplication.checkoutData.password, this);
            startLoading();

        }
    }

    /**
     * Builds a JCAddress from the form and the picker state, and returns whether it validated. For
     * "HK" the city is the country name. The region is the country name when that country's cached
     * region list is empty, and otherwise the picked region name held in city. The street field is
     * split on commas and the spaces around them: "12 Main St , Flat 3" becomes ["12 Main St",
     * "Flat 3"].
     */
    private boolean setupAddressData() {
        boolean checkData = false;
        final JCAddress address = new JCAddress();
        address.firstName = viewHolder.ed_firstname.getText().toString();
        address.lastName = viewHolder.ed_lastname.getText().toString();
        address.countryId = this.countryId;
        // Left unset when no region was picked or matched, since didGetRegions nulls regionId in
        // that case.
        if (regionId != null){
            address.regionId = regionId;
        }
        address.city = viewHolder.ed_city.getText().toString();
        if ("HK".equals(address.countryId)) {
            address.city = country;
        }
        if (this.regionsInCountries != null && this.regionsInCountries.get(this.countryId) != null && this.regionsInCountries.get(this.countryId).size() == 0) {
            address.region = country;
        } else {
            address.region = city;
        }
        address.telephone = viewHolder.ed_contact.getText().toString();
        address.postcode = viewHolder.ed_postal_code.getText().toString();
        address.streets = new ArrayList<>(Arrays.asList(viewHolder.ed_address.getText().toString().split("\\s*,\\s*")));
        if (address.isValid()) {
            checkData = true;
            address.addressId = 0;
            isUsingAddressBook = false;
            // A match with any saved address skips the save prompt. isUsingAddressBook is
            // recomputed on every submit.
            if (addresses != null) {
                for (int i = 0; i < addresses.size(); i++) {
                    if (address.isIdentical(addresses.get(i))) {
                        isUsingAddressBook = true;
                        break;
                    }
                }
            }

            if (isUsingAddressBook) {
                processToNextStep(address);
            } else if (RendavioApplication.checkoutData.customerId <= 0) {
                processToNextStep(address);
            } else if (RendavioApplication.checkoutData.customerId > 0) {
                showSaveAddressDialog(address);
            }
        }
        return checkData;
    }

    /**
     * Starts the loading chain on every start. getCountries only sends a request while the
     * countries are null, so later starts send nothing.
     */
    @Override
    protected void setupViewOnStart() {
        super.setupViewOnStart();
        getCountries();
    }

    /**
     * The dialog is built again for each call that finds it off screen, so it holds the address
     * from the latest form. isAdded stops a second show while it is already on screen. "No"
     * carries on without saving.
     */
    private void showSaveAddressDialog(final JCAddress address) {
        if (saveAddressDialog == null || !saveAddressDialog.isAdded()) {
            saveAddressDialog = new UseDialog(new UseDialog.UseDialogListener() {
                @Override
                public void useOnClick(String output) {
                    // The spinner stays up until didSetAddress or didFailedToConnect ends it.
                    startLoading();
                    JCCustomerManager.getInstance().setAddress(RendavioApplication.checkoutData.customerId, address, new JCCustomerManager.JCCustomerManagerListener() {
                        @Override
                        public void didGetCustomer(JCCustomer customer, Error error) {
                        }

                        @Override
                        public void didUpdateCustomer(Error error) {
                        }

                        @Override
                        public void didGetAddresses(ArrayList<JCAddress> addresses, Error error) {
                        }

                        @Override
                        public void didFailedToConnect(Error error) {
                            stopLoading();
                        }

                        @Override
                        public void didSetAddress(Error error) {
                            stopLoading();
                            // Adding the saved address to the local list means a later submit of
                            // the same address matches the book and skips this prompt.
                            if (error == null && addresses != null)
                                addresses.add(address);
                            if (error == null) {
                                processToNextStep(address);
                            } else {
                                // A failed save keeps the user on this form; the checkout
                                // continues only after a successful save.
                                showMsg(R.string.error_invalid_input);
                            }
                        }
                    });
                }

                @Override
                public void closeOnClick() {
                    processToNextStep(address);
                }
            }, getStringFromRes(R.string.save_address), getStringFromRes(R.string.yes), getStringFromRes(R.string.no));
        }
        saveAddressDialog.setStyle(DialogFragment.STYLE_NO_FRAME, R.style.fullpagedialog);
        if (!saveAddressDialog.isAdded()) {
            saveAddressDialog.show(getSupportFragmentManager(), "saveAddressDialog");
        }
    }

    /**
     * Requests the saved addresses only for a signed-in customer, and only while none are held. It
     * returns true when a request was sent; false makes didGetCountries hide the address book
     * button, and the else branch ends the spinner that getCountries started.
     */
    private boolean getAddresses() {
        boolean isRequested = false;
        if (addresses == null && RendavioApplication.checkoutData != null && RendavioApplication.checkoutData.customerId > 0) {
            JCCustomerManager.getInstance().getAddresses(RendavioApplication.checkoutData.customerId, new JCCustomerManager.JCCustomerManagerListener() {
                @Override
                public void didGetCustomer(JCCustomer customer, Error error) {
                }

                @Override
                public void didUpdateCustomer(Error error) {
                }

                @Override
                public void didGetAddresses(ArrayList<JCAddress> addresses, Error error) {
                    if (error == null) {
                        // Keeps a copy of the reply. An empty book hides the button, but
                        // isAddressReady is still set and setupValue still runs, falling back to
                        // the customer's name.
                        ShippingInfoActivity.this.addresses = new ArrayList<>(addresses);
                        if (addresses.isEmpty())
                        btn_address_book.setVisibility(View.GONE);
                        isAddressReady = true;
                        setupValue();
                    } else {
                        stopLoading();
                        showMsg(R.string.error_network);
                    }
                }

                @Override
                public void didFailedToConnect(Error error) {
                    stopLoading();
                }

                @Override
                public void didSetAddress(Error error) {
                }

            });
            isRequested = true;
            startLoading();
        } else {
            stopLoading();
        }
        return isRequested;
    }

    /**
     * Fills the form from one saved address. The country name is looked up in the loaded countries
     * list. The region is remembered so that the didGetRegions reply started by getRegions can
     * match it and refresh the district and city fields. A postcode stored as the text "null" is
     * treated as missing.
     */
    private void setupValue(JCAddress address) {
        country = JCCountry.countryIdToName(address.countryId, this.countries);
        this.countryId = address.countryId;
        viewHolder.ed_firstname.setText(address.firstName);
        viewHolder.ed_lastname.setText(address.lastName);
        viewHolder.ed_contact.setText(address.telephone);
        viewHolder.ed_address.setText(address.getStreetInString());
        viewHolder.tv_district.setText(address.region);
        if (address.postcode != null && !address.postcode.equals("null"))
        viewHolder.ed_postal_code.setText(address.postcode);
        // Calls equals on address.countryId, so the address must carry a country id.
        if (address.countryId.equals("HK")) {
            viewHolder.ed_district.setFocusable(false);
            viewHolder.lo_postal_code.setVisibility(View.GONE);
        }
        viewHolder.tv_country.setText(country);
        if (address.region != null)
            region = address.region;
        getRegions(address.countryId);
    }

    /**
     * Empties the text fields before a picked address is applied. The city and district edit
     * fields and the region state are left alone; didGetRegions resets them.
     */
    private void clearValue() {
        if(viewHolder != null) {
            viewHolder.ed_firstname.setText("");
            viewHolder.ed_lastname.setText("");
            viewHolder.ed_contact.setText("");
            viewHolder.ed_address.setText("");
            viewHolder.tv_city.setText("");
            viewHolder.tv_district.setText("");
            viewHolder.ed_postal_code.setText("");
            viewHolder.tv_country.setText("");
        }
    }

    /**
     * Countries are requested at most once per activity instance; the reply arrives in
     * didGetCountries.
     */
    private boolean getCountries() {
        boolean isRequested = false;
        if (this.countries == null) {
            JCDataManager.getInstance().getCountries(false, this);
            isRequested = true;
            startLoading();
        }
        return isRequested;
    }

    /**
     * Returns true when a request was sent. When the country's regions are already cached no
     * request goes out, didGetRegions does not run, and the district fields stay as they are.
     * Since the cache holds one country, switching back to an earlier country fetches its regions
     * again.
     */
    private boolean getRegions(String countryId) {
        boolean isRequested = false;
        if ((this.regionsInCountries == null) || (this.regionsInCountries.get(countryId) == null)) {
            JCDataManager.getInstance().getRegions(countryId, this);
            isRequested = true;
            startLoading();
        }
        return isRequested;
    }

    /**
     * Selects "HK" as if the user had picked it, which needs the countries list to be loaded;
     * otherwise nothing changes.
     */
    private void setupCountryDataToHongKong(){
        if (viewHolder!=null && viewHolder.tv_country!=null && this.countries!=null) {
            for (int i = 0; i < this.countries.size(); i++) {
                if (countries.get(i).countryId.equals("HK")) {
                    country = countries.get(i).name;
                    countryId = countries.get(i).countryId;
                    viewHolder.tv_country.setText(country);
                    getRegions(countryId);
                    isCountrySelected = true;
                    break;
                }
            }
        }
    }

    /**
     * Chooses which saved address prefills the form: the default shipping address on the shipping
     * step, the default billing address on the billing step, and otherwise the first saved one.
     * For example, with [A, B] where B is the default billing address, the billing step shows B.
     */
    private void setupValue() {
        JCAddress address = null;
        if (addresses != null && addresses.size() > 0) {
            if (getIntent().getBooleanExtra("address_type", false)) {
                for (JCAddress mAddress: addresses) {
                    if (mAddress.isDefaultShipping) {
                        address = mAddress;
                        break;
                    }
                }
            } else  {
                for (JCAddress mAddress: addresses) {
                    if (mAddress.isDefaultBilling) {
                        address = mAddress;
                        break;
                    }
                }
            }
            if (address == null) {
                address = addresses.get(0);
            }

            setupValue(address);
        } else {
            // Reached when the book is empty. Only the customer's first and last names are filled
            // in, and this runs only for signed-in customers, because getAddresses requests
            // addresses only when customerId is above zero.
            JCCustomerManager.getInstance().getCustomer(RendavioApplication.checkoutData.customerId, new JCCustomerManager.JCCustomerManagerListener() {
                @Override
                public void didGetCustomer(JCCustomer customer, Error error) {
                    stopLoading();
                    if (error == null && customer!=null) {
                        viewHolder.ed_firstname.setText(customer.firstName);
                        viewHolder.ed_lastname.setText(customer.lastName);
                    }
                }

                @Override
                public void didUpdateCustomer(Error error) {
                }

                @Override
                public void didGetAddresses(ArrayList<JCAddress> addresses, Error error) {

                }


                @Override
                public void didFailedToConnect(Error error) {
                    stopLoading();
                }

                @Override
                public void didSetAddress(Error error) {

                }
            });
        }
    }

    /**
     * Linear search for the first region whose defaultName equals the text exactly, case included;
     * returns null when none matches. getRegion below searches the same way but returns the whole
     * region.
     */
    private String getRegionId(ArrayList<JCRegion> regions, String city){
        String regionId = null;
        for (int i = 0; i < regions.size(); i++){
            if (city.equals(regions.get(i).defaultName)){
                regionId = regions.get(i).regionId;
                break;
            }
        }
        return regionId;
    }

    private JCRegion getRegion(ArrayList<JCRegion> regions, String city){
        JCRegion mRegion = null;
        for (int i = 0; i < regions.size(); i++){
            if (city.equals(regions.get(i).defaultName)){
                mRegion = regions.get(i);
                break;
            }
        }
        return mRegion;
    }


    @Override
    public void didGetCurrencies(ArrayList<JCCurrency> currencies, Error error) {
    }

    @Override
    public void didGetCurrency(JCCurrency currency, Error error) {
    }

    /**
     * An error stops the chain here and shows a network message. Otherwise the list is copied and
     * sorted for the country picker, and then the saved addresses are requested.
     */
    @Override
    public void didGetCountries(ArrayList<JCCountry> countries, Error error) {
        if (error != null) {
            stopLoading();
            showMsg(R.string.error_network);
            return;
        }
        this.countries = new ArrayList<>(countries);
        JCCountry.sortCountry(this.countries);
        if (!getAddresses()) {
            btn_address_book.setVisibility(View.GONE);
        }
    }

    @Override
    public void didGetRegions(String countryId, final ArrayList<JCRegion> regions, Error error) {
        // This runs after every country change and after an address is loaded. A refused request
        // leaves the form as it is; otherwise it clears the city fields and puts back the
        // remembered region text before trying to match it to the new region list.
        this.cities = regions;
        if (error != null) {
            stopLoading();
            showMsg(R.string.error_network);
            return;
        }
        // The remembered region text is written to both district views before the match; the
        // branch below clears them again when nothing matches.
        viewHolder.ed_city.clearFocus();
        viewHolder.ed_city.setText("");
        viewHolder.tv_city.setText("");
        viewHolder.ed_district.setText(region);
        viewHolder.tv_district.setText(region);

        regionId = getRegionId(regions,region);
        JCRegion mRegion = getRegion(regions,region);

        if (mRegion!=null){
            regionCode = mRegion.code;
            regionDefaultName = mRegion.defaultName;
        }else {
            // With no match, every region field is nulled, so a region id from the previous
            // country is never submitted with the new one.
            viewHolder.ed_district.setText("");
            viewHolder.tv_district.setText("");
            regionCode =  null;
            regionDefaultName = null;
            regionName = null;
            regionId = null;
        }

        if (error == null && countryId != null && regions != null) {
            // only the regions of the latest requested country are kept
            this.regionsInCountries = new HashMap<>();
            this.regionsInCountries.put(countryId, regions);
            // A country with no regions gets a free-text district field with no arrow and no
            // picker. A country with regions gets a picker only: the field is not focusable and a
            // click opens the list.
            if (regions.size() <= 0) {
                viewHolder.img_district_arrow.setVisibility(View.GONE);
                viewHolder.ed_district.setFocusable(true);
                viewHolder.ed_district.setOnClickListener(null);
            } else {
                viewHolder.img_district_arrow.setVisibility(View.VISIBLE);
                viewHolder.ed_district.setFocusable(false);
                viewHolder.ed_district.setOnClickListener(this);
            }
        }
        // countryId is the reply's parameter and must be non-null here. For "HK" the city becomes
        // the country name and overwrites the district text, the city and postcode rows are
        // hidden, and the hidden postcode is filled with "000000".
        if (countryId.equals("HK")) {
            city = this.country;
            viewHolder.lo_city.setVisibility(View.GONE);
            viewHolder.ed_district.setText(city);
            viewHolder.img_city_arrow.setVisibility(View.GONE);
            viewHolder.img_district_arrow.setVisibility(View.GONE);
            viewHolder.lo_postal_code.setVisibility(View.GONE);
            viewHolder.ed_postal_code.setText("000000");
        }else {
            viewHolder.lo_city.setVisibility(View.VISIBLE);
            viewHolder.lo_postal_code.setVisibility(View.VISIBLE);
            // Only Hong Kong's filler is cleared; a postcode typed or loaded from an address stays.
            if ("000000".equals(viewHolder.ed_postal_code.getText().toString()))
                viewHolder.ed_postal_code.setText("");
        }
        stopLoading();
    }

    @Override
    public void didGetPage(JCPage page, Error error) {
    }

    /**
     * Shows the error's own message and ends any spinner.
     */
    @Override
    public void didFailedToConnect(Error error) {
        stopLoading();
        showMsg(error.getMessage());
    }

    /**
     * Runs when the cart has accepted the address or addresses. It moves on to payment when the
     * addresses are linked or this is the shipping step, passing the last regionCode; otherwise it
     * opens the shipping step. The spinner stops whatever the outcome.
     */
    @Override
    public void didSetAddress(Error error) {
        super.didSetAddress(error);
        if (error == null) {
            if (isAddressSame || actionBarTitle.equals(getStringFromRes(R.string.shipping_addr))) {
                // Sends a Google Analytics event before opening the payment screen.
                RendavioApplication.tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Cart_billingAdress")
                        .setAction("Item Click")
                        .setLabel("Next")
                        .build());
                Intent confirmPayment = new Intent(this, ConfirmPaymentActivity.class);
                confirmPayment.putExtra("regionCode", regionCode);
                startActivity(confirmPayment);
            } else {
                // this is billing address
                Intent getShippingAddressIntent = new Intent(this, ShippingInfoActivity.class);
                getShippingAddressIntent.putExtra("address_type", true);
                startActivity(getShippingAddressIntent);
            }
        }
        stopLoading();
    }

    /**
     * Holds the views looked up once in setupViewForOnce. The fields have package access and are
     * read directly by the activity.
     */
    public class ViewHolder {
        EditText ed_address, ed_district, ed_lastname, ed_contact, ed_firstname, ed_city, ed_postal_code;
        TextView tv_district, tv_city, tv_country;
        ViewGroup lo_city, lo_district, lo_country, lo_postal_code, lo_toggle_address;
        CheckBox toggle_address;
        ImageView img_district_arrow, img_city_arrow;
    }

}
