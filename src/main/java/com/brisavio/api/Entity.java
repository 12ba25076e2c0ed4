package com.brisavio.api;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.List;
import java.util.Map;

/**
 * An entity: its type and its attributes, each list resolved by deduction through AttributeBase.
 * Read as Entity, a body is taken as it is, so an entity cut down by select still reads.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NONE)
public class Entity extends AttributeBase implements HasType {

	@JsonProperty
	protected String type;

	@JsonProperty
	protected Map<String, List<AttributeBase>> attributes;

	@Override
	public String getType() {
		return type;
	}

	public Map<String, List<AttributeBase>> getAttributes() {
		return attributes;
	}

	@Override
	@JsonProperty
	public void setType(String type) {
		this.type = type;
	}

	@JsonProperty
	public void setAttributes(Map<String, List<AttributeBase>> attributes) {
		this.attributes = attributes;
	}

}
