/*
 * Gives URI-bearing objects an id view of the URI: setId("abc") stores "entities/abc", and getId
 * returns the second slash-separated segment.
 */
package com.brisavio.api;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public interface HasUri {

    Logger LOGGER = LoggerFactory.getLogger(HasUri.class);
    static final String ID_URI_PREFIX = "entities";

    public String getUri();

    void setUri(String uri);

    default String getId() {
        return getUri().split("/")[1];
    }

    default void setId(String id) {
        setUri(ID_URI_PREFIX + "/" + id);
    }

}
