/*
 * Attribute with a label, an ov flag and a value that maps keys to lists of nested attributes.
 * Each nested attribute is read through AttributeBase's subtype deduction, so it can be any
 * attribute kind.
 */
package com.brisavio.api;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Map;

public class MappedAttribute extends AttributeBase {

	public String getLabel() {
		return label;
	}

	public Map<String, List<AttributeBase>> getValue() {
		return value;
	}

	public Boolean getOv() {
		return ov;
	}

	@JsonProperty
	protected String label;
	@JsonProperty
	protected Map<String, List<AttributeBase>> value;
	@JsonProperty
	protected Boolean ov;

	@JsonProperty
	public void setLabel(String label) {
		this.label = label;
	}

	@JsonProperty
	public void setValue(Map<String, List<AttributeBase>> value) {
		this.value = value;
	}

	@JsonProperty
	public void setOv(Boolean ov) {
		this.ov = ov;
	}

	public String toString() {
		// super.toString() here is Object's default, since AttributeBase does not override it.
		return "MappedAttribute(super=" + super.toString() + ", label=" + this.getLabel() + ")";
	}

}
