/*
 * Builds a two-argument filter call as text, printing the name and then both arguments inside
 * parentheses, joined by a caller-chosen separator.
 */
package com.brisavio.api.filter;

public class BiFunction extends Function {

    protected Object parameterTwo;
    protected String separator;

    public BiFunction(String name, Object parameter, Object parameterTwo, String separator) {
        super(name, parameter);
        this.parameterTwo = parameterTwo;
        this.separator = separator;
    }

    @Override
    public String toString() {
        // With an empty name and " and ", And(a, b) prints as (a and b).
        return name + "(" + parameter + separator + parameterTwo + ")";
    }
}
