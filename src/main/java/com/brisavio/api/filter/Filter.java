/*
 * Static factories build filter expressions as nested Function and BiFunction objects whose
 * toString yields the query text, so And can combine other filters recursively.
 */
package com.brisavio.api.filter;

@SuppressWarnings("unused")
public class Filter {

    public static final String WILDCARD = "*";


    public static BiFunction And(Filter first, Filter second) {
        return new BiFunction("", first, second, " and ");
    }


    public static BiFunction Equals(String prop, String value) {
        // For example, Equals("name", "O'Neil") prints equals(name,'ONeil').
        value = "'" + escape(value) + "'";
        return new BiFunction("equals", prop, value, ",");
    }


    public static BiFunction Contains(String prop, String value) {
        value = "'" + WILDCARD + escape(value) + WILDCARD + "'";
        return new BiFunction("contains", prop, value, ",");
    }

    /**
     * Quotes are removed rather than escaped; a null value throws NullPointerException.
     */
    public static String escape(String value) {
        return value.replaceAll("['\"]", "");
    }

}
