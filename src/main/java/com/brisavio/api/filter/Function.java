/*
 * Renders a one-argument filter call as name(parameter), using the parameter's own toString, so
 * nested filters print recursively.
 */
package com.brisavio.api.filter;

public class Function extends Filter {
    protected String name;
    protected Object parameter;

    public Function(String name, Object parameter) {
        this.name = name;
        this.parameter = parameter;
    }

    @Override
    public String toString() {
        return name + "(" + parameter + ")";
    }

}
