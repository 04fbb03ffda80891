/*
 * Country entry with static helpers. Two helpers map between display names and ids by a linear
 * search over a list, and a third sorts a list by name.
 */
package com.rendavio.jancartapi.Model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class JCCountry {
    public String countryId;
    public String code;
    public String name;

    /**
     * Returns the id of the first country whose name equals name exactly, case included. Returns
     * null when the list is null or nothing matches.
     */
    public static String nameToCountryId(String name, ArrayList<JCCountry> countries) {
        String countryId = null;

        if (countries != null) {
            for (JCCountry country : countries) {
                if (country.name.equals(name)) {
                    countryId = country.countryId;
                    break;
                }
            }
        }

        return countryId;
    }

    /**
     * Reverse lookup by exact id. Returns null when the list is null or no id matches.
     */
    public static String countryIdToName(String countryId, ArrayList<JCCountry> countries) {
        String name = null;

        if (countries != null) {
            for (JCCountry country : countries) {
                if (country.countryId.equals(countryId)) {
                    name = country.name;
                    break;
                }
            }
        }

        return name;
    }

    /**
     * Sorts the list in place by name, ignoring case, so "france" comes before "Germany". The sort
     * is stable, so names that are equal keep their order.
     */
    public static void sortCountry(ArrayList<JCCountry> countries) {
        Collections.sort(countries, new SortCountry());
    }

    private static class SortCountry implements Comparator<JCCountry> {

        @Override
        public int compare(JCCountry itemA, JCCountry itemB) {
            return itemA.name.compareToIgnoreCase(itemB.name);
        }
    }
}
