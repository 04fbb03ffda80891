/*
 * Values given to optionalDataPut stay in the one shared instance and are added by the
 * addmoreDataForCustomerObject override when the customer object is built. They must therefore be
 * put before sign-up, and they carry over to any later sign-up until replaced. Before any put, the
 * fields hold Java defaults: gender 0, strings null and flags false.
 */
package com.rendavio.jancartui4.extendapi;

import com.rendavio.jancartapi.Manager.JCAuthorizationManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sign-up with the shop's extra registration fields: optionalDataPut keeps them and signUp sends
 * them in the customer object (keys gender, dob, nationality, phone, terms, buy_organic,
 * receive_message; a null value is left out).
 */
public class GDDAuthManager extends JCAuthorizationManager {
    private static GDDAuthManager instance;

    private int gender;
    private String birthday;
    private String nationality;
    private String contact;
    private boolean terms;
    private boolean buyOrganic;
    private boolean receiveMsg;

    /**
     * Created lazily; synchronized so that two threads calling at once cannot create two
     * instances.
     */
    public static synchronized GDDAuthManager getInstance() {
        if (instance == null) {
            instance = new GDDAuthManager();
        }
        return instance;
    }

    public void optionalDataPut(int gender, String birthday, String nationality, String contact, boolean terms, boolean buyOrganic, boolean receiveMsg) {
        this.gender = gender;
        this.birthday = birthday;
        this.nationality = nationality;
        this.contact = contact;
        this.terms = terms;
        this.buyOrganic = buyOrganic;
        this.receiveMsg = receiveMsg;
    }

    @Override
    protected JSONObject addmoreDataForCustomerObject(JSONObject customerObject) {
        try {
            customerObject.put("gender", gender);
            customerObject.put("dob", birthday);
            customerObject.put("nationality", nationality);
            customerObject.put("phone", contact);
            customerObject.put("terms", terms);
            customerObject.put("buy_organic", buyOrganic);
            customerObject.put("receive_message", receiveMsg);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return customerObject;
    }
}
