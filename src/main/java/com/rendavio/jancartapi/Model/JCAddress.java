/*
 * Holds a postal address as public fields and turns it into JSON request bodies. isValid decides
 * whether an address is usable: either it points to a stored address by a positive addressId, or
 * every required field is filled in. isIdentical relies on isValid before comparing fields. The
 * two JSON builders both send only address_id when the id is positive, and otherwise send the full
 * field set.
 */
package com.rendavio.jancartapi.Model;

import java.util.ArrayList;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JCAddress {
    public int addressId;
    public String firstName;
    public String lastName;
    public ArrayList<String> streets;
    public String city;
    public String region;
    public JCRegion regionData;
    public String regionId;
    public String countryId;
    public JCCountry countryData;
    public String telephone;
    public String postcode;
    public String company;
    public String fax;
    public boolean isDefaultShipping;
    public boolean isDefaultBilling;

    /**
     * Joins the street lines with "," and no space, so ["1 Main St", "Apt 2"] gives "1 Main St,Apt
     * 2". It returns null, not an empty string, when streets is null or empty.
     */
    public String getStreetInString() {
        String streetString = null;

        if (streets != null && streets.size() > 0) {
            StringBuilder sb = new StringBuilder();

            for (String street : streets) {
                if (sb.length() > 0) {
                    sb.append(",");
                }
                sb.append(street);
            }

            streetString = sb.toString();
        }

        return streetString;
    }

    /**
     * Returns false as soon as either side fails isValid. Two valid addresses with the same
     * positive addressId match without any other field being read. Otherwise names, the streets
     * list, city, country, telephone and postcode must be equal, where two nulls count as equal.
     * Region must be set on this address and equal the other's; regionId is not compared. For
     * company and fax, null and "" count as the same.
     */
    public boolean isIdentical(JCAddress addressB) {
        boolean isIdentical = true;

        if (!this.isValid() || !addressB.isValid()) {
            isIdentical = false;
        }
        else if (this.isValid() && this.addressId > 0 && this.addressId == addressB.addressId) {
            // Identical
        }
        else if (!Objects.equals(this.firstName, addressB.firstName)) {
            isIdentical = false;
        }
        else if (!Objects.equals(this.lastName, addressB.lastName)) {
            isIdentical = false;
        }
        else if (!Objects.equals(this.streets, addressB.streets)) {
            isIdentical = false;
        }
        else if (!Objects.equals(this.city, addressB.city)) {
            isIdentical = false;
        }
        else if (!Objects.equals(this.countryId, addressB.countryId)) {
            isIdentical = false;
        }
        else if (this.region == null || !this.region.equals(addressB.region)) {
            isIdentical = false;
        }
        else if (!Objects.equals(this.telephone, addressB.telephone)) {
            isIdentical = false;
        }
        else if (!Objects.equals(this.postcode, addressB.postcode)) {
            isIdentical = false;
        }
        // ------------
        // Company
        // ------------
        else if (((company != null && company.length() > 0 )|| (addressB.company != null && addressB.company.length() > 0))
                && (company == null || addressB.company == null || !company.equals(addressB.company))) {
            isIdentical = false;
        }
        // ------------
        // Fax
        // ------------
        else if (((fax != null && fax.length() > 0) || (addressB.fax != null && addressB.fax.length() > 0))
                && (fax == null || addressB.fax == null || !fax.equals(addressB.fax))) {
            isIdentical = false;
        }

        return isIdentical;
    }

    /**
     * A positive addressId alone is enough. Otherwise every required field must be non-null and
     * non-empty, and either region text or regionId meets the region rule. Example: id 0, all
     * fields filled, region "" and regionId "12" is valid. Company and fax are optional.
     */
    public boolean isValid() {
        return
                addressId > 0 ||
                (firstName != null && firstName.length() > 0 &&
                lastName != null && lastName.length() > 0 &&
                streets != null && streets.size() > 0 &&
                city != null && city.length() > 0 &&
                countryId != null && countryId.length() > 0 &&
                (region != null && region.length() > 0 || regionId != null && regionId.length() > 0) &&
                telephone != null && telephone.length() > 0 &&
                postcode != null && postcode.length() > 0)
        ;
    }

    /**
     * With a positive addressId, only address_id is written and the other fields are ignored.
     * Otherwise region_id is sent when it is non-empty, else region text. Company and fax are left
     * out when null or empty. A JSONException is printed, and the object built so far is still
     * returned.
     */
    public JSONObject getJsonObject() {
        JSONObject jsonObject = new JSONObject();

        try {

            if (addressId > 0) {
                jsonObject.put("address_id", addressId);
            }
            else {
                jsonObject.put("firstname", firstName);
                jsonObject.put("lastname", lastName);
                jsonObject.put("street", new JSONArray(streets));
                jsonObject.put("city", city);
                if (regionId != null && regionId.length() > 0) {
                    jsonObject.put("region_id", regionId);
                }
                else {
                    jsonObject.put("region", region);
                }
                jsonObject.put("country_id", countryId);
                jsonObject.put("telephone", telephone);
                jsonObject.put("postcode", postcode);
                if (company != null && company.length() > 0) {
                    jsonObject.put("company", company);
                }
                if (fax != null && fax.length() > 0) {
                    jsonObject.put("fax", fax);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }

    /**
     * Builds the same body as getJsonObject, except that region text is always sent and regionId
     * never is.
     */
    public JSONObject getJsonObjectForCustomer() {
        JSONObject jsonObject = new JSONObject();

        try {

            if (addressId > 0) {
                jsonObject.put("address_id", addressId);
            }
            else {
                jsonObject.put("firstname", firstName);
                jsonObject.put("lastname", lastName);
                jsonObject.put("street", new JSONArray(streets));
                jsonObject.put("city", city);
                jsonObject.put("region", region);
                jsonObject.put("country_id", countryId);
                jsonObject.put("telephone", telephone);
                jsonObject.put("postcode", postcode);
                if (company != null && company.length() > 0) {
                    jsonObject.put("company", company);
                }
                if (fax != null && fax.length() > 0) {
                    jsonObject.put("fax", fax);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }
}
