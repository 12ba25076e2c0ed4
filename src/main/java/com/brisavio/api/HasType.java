/*
 * Adds a readable and writable type string to a URI-bearing object.
 */
package com.brisavio.api;

public interface HasType extends HasUri {

    public String getType();

    public void setType(String type);
}
