/*
 * Decodes the server's list of all users and hands it to handleSuccess. Jackson builds
 * AllUsersResponse from okay and data, and data's users field becomes the AllUser list held by
 * AllUsersData.
 */
package com.eldevan.genesis.app.api.handlers.user;

import com.eldevan.genesis.app.api.handlers.BasicHandler;
import com.eldevan.genesis.app.api.handlers.LoggedInHandler;
import com.eldevan.genesis.app.api.handlers.Response;
import com.eldevan.genesis.app.api.models.AllUser;

import java.util.List;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;

public abstract class AllUsersHandler extends BasicHandler implements LoggedInHandler
{
	public abstract void handleSuccess(List<AllUser> allUsers);

	public static final class AllUsersResponse extends Response<AllUsersData>
	{
		@JsonCreator
		private AllUsersResponse(@JsonProperty("okay") boolean okay,
				@JsonProperty("data") AllUsersData data)
		{
			super(okay, data);
		}
	}
	
	public static class AllUsersData
	{
		private final List<AllUser> allUsers;
		
		/**
		 * Reads the list from the users key, not allUsers. An absent key leaves the field null,
		 * and the list is kept as given.
		 */
		@JsonCreator
		public AllUsersData(@JsonProperty("users") List<AllUser> allUsers)
		{
			this.allUsers = allUsers;
		}

		public List<AllUser> getAllUsers()
		{
			return allUsers;
		}

		@Override
		public String toString()
		{
			return "AllUsersData [allUsers=" + allUsers + "]";
		}
	}
}
