/*
 * Holds one user's authentication data (request and access tokens, secret, Teams member id and
 * verification token) as a plugin entity of type USER_AUTH_CONFIGURATION. Jackson leaves out tag,
 * enabled and key when mapping.
 */
package com.velnezo.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.velnezo.ao.entity.EntityType;
import com.velnezo.ao.entity.PluginEntity;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@EqualsAndHashCode(callSuper = true)
@Data
@ToString(doNotUseGetters = true)
@JsonAutoDetect
@JsonIgnoreProperties(value = { "tag", "enabled", "key" })
@EntityType(value = "USER_AUTH_CONFIGURATION")
public class UserAuthConfiguration extends AbstractPluginEntity implements PluginEntity {
	private String userKey;
	private String userDisplayName;
	private String requestToken;
	private String accessToken;
	private String secret;
	private String microsoftMemberId;
	private String teamsVerificationToken;

	// The entity key is the user key, so configurations with the same userKey have the same key.
	@Override
	public String getKey() {
		return userKey;
	}
}
