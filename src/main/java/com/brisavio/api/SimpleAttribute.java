/*
 * Scalar attribute read from JSON: a string value with its type, an ov flag, and an optional
 * lookup code with its raw value. type is the one property here marked required.
 */
package com.brisavio.api;

import com.fasterxml.jackson.annotation.JsonProperty;

public class SimpleAttribute extends AttributeBase {

	@JsonProperty
	protected Boolean ov;

	@JsonProperty
	protected String value;

	@JsonProperty(required = true)
	protected String type;

	@JsonProperty
	protected String lookupCode;

	@JsonProperty
	protected String lookupRawValue;

	public SimpleAttribute() {
		super();
	}

	public Boolean getOv() {
		return ov;
	}

	public String getValue() {
		return value;
	}

	public String getType() {
		return type;
	}

	public String getLookupCode() {
		return lookupCode;
	}

	public String getLookupRawValue() {
		return lookupRawValue;
	}

	@JsonProperty
	public void setOv(Boolean ov) {
		this.ov = ov;
	}

	@JsonProperty
	public void setValue(String value) {
		this.value = value;
	}

	@JsonProperty(required = true)
	public void setType(String type) {
		this.type = type;
	}

	@JsonProperty
	public void setLookupCode(String lookupCode) {
		this.lookupCode = lookupCode;
	}

	@JsonProperty
	public void setLookupRawValue(String lookupRawValue) {
		this.lookupRawValue = lookupRawValue;
	}

	public String toString() {
		// super.toString() is Object's default since AttributeBase has none, so the output shows
		// class name and hash followed by value and type.
		return "SimpleAttribute(super=" + super.toString() + ", value=" + this.getValue() + ", type=" + this.getType() + ")";
	}


}
