package com.brisavio.api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The token endpoint's answer. expiresIn is in seconds; expiresAt, in milliseconds, is set by
 * BrisavioClient.getAccessToken.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AccessToken {

	@JsonProperty("access_token")
	protected String accessToken;

	@JsonProperty("refresh_token")
	protected String refreshToken;

	@JsonProperty("expires_in")
	protected Long expiresIn;

	protected Long expiresAt;

	public String getAuthorizationHeader() {
		return "Bearer " + accessToken;
	}

	public boolean isExpired() {
		return System.currentTimeMillis() > expiresAt;
	}

}
