/*
 * Base for the attribute types read from JSON. Jackson picks the concrete subtype by deduction
 * from which properties the object carries, ignores unknown properties, and accepts the URI under
 * either "uri" or "objectUri".
 */
package com.brisavio.api;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

@JsonTypeInfo(use = JsonTypeInfo.Id.DEDUCTION)
@JsonSubTypes({@JsonSubTypes.Type(Relationship.class), @JsonSubTypes.Type(HasType.class),
        @JsonSubTypes.Type(Entity.class), @JsonSubTypes.Type(SimpleAttribute.class),
        @JsonSubTypes.Type(MappedAttribute.class)})
@JsonIgnoreProperties(ignoreUnknown = true)
public abstract class AttributeBase implements HasUri {

    @JsonProperty
    @JsonAlias("objectUri")
    protected String uri;

    // Copies only the URI; subclasses copy their own fields after calling this.
    public AttributeBase(AttributeBase copy) {
        uri = copy.uri;
    }

    public AttributeBase() {
    }

    @Override
    public String getUri() {
        return uri;
    }

    @Override
    @JsonProperty
    @JsonAlias("objectUri")
    public void setUri(String uri) {
        this.uri = uri;
    }
}
