/*
 * Decodes the current user's onboarding status and hands it to handleSuccess. Jackson builds
 * OnboardingStatusResponse from okay and data. Data's status field becomes the OnboardingStatus
 * held by OnboardingStatusData.
 */
package com.eldevan.genesis.app.api.handlers.user;

import com.eldevan.genesis.app.api.handlers.BasicHandler;
import com.eldevan.genesis.app.api.handlers.LoggedInHandler;
import com.eldevan.genesis.app.api.handlers.Response;
import com.eldevan.genesis.app.api.models.OnboardingStatus;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;

public abstract class OnboardingStatusHandler extends BasicHandler implements LoggedInHandler
{
	public abstract void handleSuccess(OnboardingStatus onboardingStatus);

	public static final class OnboardingStatusResponse extends Response<OnboardingStatusData>
	{
		@JsonCreator
		private OnboardingStatusResponse(@JsonProperty("okay") boolean okay,
				@JsonProperty("data") OnboardingStatusData data)
		{
			super(okay, data);
		}
	}
	
	public static class OnboardingStatusData
	{
		private final OnboardingStatus onboardingStatus;
		
		/**
		 * Bound to the status key of the data object. There is no default here, so a missing
		 * status reaches getOnboardingStatus as null.
		 */
		@JsonCreator
		public OnboardingStatusData(@JsonProperty("status") OnboardingStatus onboardingStatus)
		{
			this.onboardingStatus = onboardingStatus;
		}

		public OnboardingStatus getOnboardingStatus()
		{
			return onboardingStatus;
		}

		@Override
		public String toString()
		{
			return "OnboardingStatusData [onboardingStatus=" + onboardingStatus + "]";
		}
	}
}
