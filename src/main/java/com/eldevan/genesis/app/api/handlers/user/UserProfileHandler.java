/*
 * Decodes a user profile reply and hands the profile to handleSuccess. Jackson builds
 * UserProfileResponse from okay and data. Data's profile field becomes the UserProfile held by
 * UserProfileData.
 */
package com.eldevan.genesis.app.api.handlers.user;

import com.eldevan.genesis.app.api.handlers.BasicHandler;
import com.eldevan.genesis.app.api.handlers.LoggedInHandler;
import com.eldevan.genesis.app.api.handlers.Response;
import com.eldevan.genesis.app.api.models.UserProfile;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;

public abstract class UserProfileHandler extends BasicHandler implements LoggedInHandler
{
	public abstract void handleSuccess(UserProfile userProfile);

	public static final class UserProfileResponse extends Response<UserProfileData>
	{
		@JsonCreator
		private UserProfileResponse(@JsonProperty("okay") boolean okay,
				@JsonProperty("data") UserProfileData data)
		{
			super(okay, data);
		}
	}
	
	public static class UserProfileData
	{
		private final UserProfile userProfile;
		
		/**
		 * Bound to the profile key of the data object. An absent key leaves userProfile null, and
		 * nothing here substitutes a default.
		 */
		@JsonCreator
		public UserProfileData(@JsonProperty("profile") UserProfile userProfile)
		{
			this.userProfile = userProfile;
		}

		public UserProfile getUserProfile()
		{
			return userProfile;
		}

		@Override
		public String toString()
		{
			return "UserProfileData [userProfile=" + userProfile + "]";
		}
	}
}
