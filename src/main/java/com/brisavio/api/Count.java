package com.brisavio.api;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Holds the "total" field that BrisavioClient.countEntities returns.
 */
public class Count {

    @JsonProperty
    protected Long total;

}
