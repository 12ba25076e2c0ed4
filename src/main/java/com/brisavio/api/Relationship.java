/*
 * Attribute linking to another entity. JSON supplies labels, a map of nested attributes and a
 * refEntity reference, while a resolved Entity can be attached afterwards in code, because that
 * field is never read from or written to JSON.
 */
package com.brisavio.api;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Map;

public class Relationship extends AttributeBase {


    /**
     * Reads the id from the reference; with no refEntity in the data, getEntityReference returns
     * null and this throws NullPointerException.
     */
    public String getEntityId() {
        return getEntityReference().getId();
    }

    @JsonProperty
    protected String label;
    @JsonProperty(required = true)
    protected String relationshipLabel;
    @JsonProperty
    protected Map<String, List<AttributeBase>> value;
    @JsonProperty("refEntity")
    protected EntityReference entityReference;
    @JsonIgnore
    protected Entity entity;

    /*
     * copy constructor
     */
    public Relationship(Relationship copy) {
        // Copies field references, so the copy shares the value map and reference with the
        // original; the attached entity is not copied and stays null.
        super(copy);
        label = copy.label;
        relationshipLabel = copy.relationshipLabel;
        value = copy.value;
        entityReference = copy.entityReference;
    }

    public Relationship() {
    }

    /**
     * Unlike the copy constructor, this sets the entity too and leaves the URI unset.
     */
    public Relationship(String label, String relationshipLabel, Map<String, List<AttributeBase>> value, EntityReference entityReference, Entity entity) {
        this.label = label;
        this.relationshipLabel = relationshipLabel;
        this.value = value;
        this.entityReference = entityReference;
        this.entity = entity;
    }

    public String getLabel() {
        return label;
    }

    public String getRelationshipLabel() {
        return relationshipLabel;
    }

    public Map<String, List<AttributeBase>> getValue() {
        return value;
    }

    public EntityReference getEntityReference() {
        return entityReference;
    }

    public Entity getEntity() {
        return entity;
    }

    @JsonProperty
    public void setLabel(String label) {
        this.label = label;
    }

    @JsonProperty(required = true)
    public void setRelationshipLabel(String relationshipLabel) {
        this.relationshipLabel = relationshipLabel;
    }

    @JsonProperty
    public void setValue(Map<String, List<AttributeBase>> value) {
        this.value = value;
    }

    @JsonProperty("refEntity")
    public void setEntityReference(EntityReference entityReference) {
        this.entityReference = entityReference;
    }

    @JsonIgnore
    public void setEntity(Entity entity) {
        this.entity = entity;
    }

    @Override
    public String toString() {
        // Prints only label and reference, leaving out value and entity.
        return "Relationship(label=" + getLabel() + ", entityReference=" + getEntityReference() + ")";
    }

}
