package com.brisavio.api;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * A relationship's "refEntity": the referenced entity's uri, read from "objectUri" or "uri".
 * Taken as it is, not deduced.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NONE)
public class EntityReference extends AttributeBase {

}
