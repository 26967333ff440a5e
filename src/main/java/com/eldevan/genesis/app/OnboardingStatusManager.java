/*
 * Keeps one cached onboarding status in a shared manager and refreshes it from the API on a single
 * background thread whenever no fetch has succeeded in the last 30 minutes. Results reach the
 * caller on the activity's UI thread. fetchOnboardingStatus answers at once from the cache when it
 * can; otherwise it waits for the fetch and gets a default status if the fetch fails. The mark
 * methods replace the cache with a status stamped with the current time, and callers that refresh
 * at the same time share one running future.
 */
package com.eldevan.genesis.app;

import android.app.Activity;
import android.content.Context;

import com.google.common.base.Function;
import com.google.common.util.concurrent.CheckedFuture;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.eldevan.genesis.app.api.HootApiClient;
import com.eldevan.genesis.app.api.handlers.user.OnboardingStatusHandler;
import com.eldevan.genesis.app.api.models.OnboardingStatus;
import com.eldevan.genesis.app.utils.log.HootLogger;

import java.io.IOException;
import java.util.Date;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

public final class OnboardingStatusManager {
    private static final HootLogger Log = HootLogger.forClass(OnboardingStatusManager.class);
    /**
     * 30 minutes converted to milliseconds, that is 1,800,000.
     */
    private static long ONBOARDING_FETCH_INTERVAL_MILLIS = TimeUnit.MILLISECONDS.convert(30, TimeUnit.MINUTES);
    private static volatile OnboardingStatusManager INSTANCE = null;
    /**
     * Written only after a successful fetch, so a failed fetch leaves it unchanged and the next
     * call tries again.
     */
    private volatile Date lastOnboardingStatusFetch;
    private volatile OnboardingStatus onboardingStatus;
    /**
     * Non-null while a fetch is in flight; read and written under the instance lock.
     */
    private volatile CheckedFuture<OnboardingStatusHandler.OnboardingStatusResponse, IOException> runningOnboardingStatusFetchTask;
    /**
     * A single worker thread, so fetches submitted here never run in parallel.
     */
    private final ListeningExecutorService onboardingStatusFetchExecutor = MoreExecutors.listeningDecorator(Executors.newSingleThreadExecutor());

    public interface OnboardingStatusCallback {
        void handleResult(OnboardingStatus onboardingStatus);
    }

    private OnboardingStatusManager() {
    }

    public static synchronized OnboardingStatusManager getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new OnboardingStatusManager();
        }
        return INSTANCE;
    }

    public void clear() {
        // Only drops the static reference: the next getInstance() builds a manager with no cache
        // and no fetch time, while code still holding this object keeps its state.
        INSTANCE = null;
    }

    private static OnboardingStatus getFallbackOnboardingStatus() {
        Date date = new Date();
        // Every date argument is the current time and the last argument is false, so callers get a
        // usable status without a fetch.
        return new OnboardingStatus(date, date, date, date, date, false);
    }

    /**
     * Never returns null: a missing cache is logged and replaced by a fresh fallback, which is not
     * stored.
     */
    private synchronized OnboardingStatus getOnboardingStatus() {
        OnboardingStatus status;
        if (this.onboardingStatus == null) {
            Log.e("Onboarding status not loaded!");
            status = getFallbackOnboardingStatus();
        } else {
            status = this.onboardingStatus;
        }
        return status;
    }

    public void markActionCreated() {
        // Stores the status returned by withActionCreated(now), built on the fallback when nothing
        // was loaded; the other mark methods follow the same pattern with their own with-method.
        this.onboardingStatus = getOnboardingStatus().withActionCreated(new Date());
    }

    public void markWorldwideActionCreated() {
        this.onboardingStatus = getOnboardingStatus().withWorldwideActionCreated(new Date());
    }

    public void markActionViewed() {
        this.onboardingStatus = getOnboardingStatus().withActionViewed(new Date());
    }

    public void markWorldwideActionViewed() {
        this.onboardingStatus = getOnboardingStatus().withWorldwideActionViewed(new Date());
    }

    public void markNudgeResponded() {
        this.onboardingStatus = getOnboardingStatus().withNudgeResponded(new Date());
    }

    // Reuses the fetch that is already running, if any
    private synchronized CheckedFuture<OnboardingStatusHandler.OnboardingStatusResponse, IOException> getOnboardingStatusFuture(final Context context) {
        // The check and the assignment happen under the instance lock, so two callers arriving
        // together get the same future.
        if (this.runningOnboardingStatusFetchTask == null) {
            this.runningOnboardingStatusFetchTask = Futures.makeChecked(this.onboardingStatusFetchExecutor.submit(new Callable<OnboardingStatusHandler.OnboardingStatusResponse>() {
                @Override
                public OnboardingStatusHandler.OnboardingStatusResponse call() throws Exception {
                    try {
                        // Runs on the executor thread, using the activity passed in as the
                        // context.
                        return HootApiClient.fetchUserOnboardingStatusSync(context);
                    } finally {
                        // Cleared in finally so a failed fetch does not block later ones, and the
                        // next call after completion starts a new request. Taken once the
                        // submitting call (synchronized) has stored this task.
                        synchronized (OnboardingStatusManager.this) {
                            OnboardingStatusManager.this.runningOnboardingStatusFetchTask = null;
                        }
                    }
                }
            }), new Function<Exception, IOException>() {
                @Override
                public IOException apply(@Nullable Exception ex) {
                    return (IOException) ex;
                }
            });
        }
        return this.runningOnboardingStatusFetchTask;
    }

    public void fetchOnboardingStatus(final Activity activity, final OnboardingStatusCallback onboardingStatusCallback) {
        // True means the caller has not been answered yet and must hear from the fetch itself.
        boolean callbackAfterRefresh = true;
        if (this.onboardingStatus != null) {
            // With a cached status the caller is answered now, and any refresh below only updates
            // the cache silently.
            onboardingStatusCallback.handleResult(this.onboardingStatus);
            callbackAfterRefresh = false;
        }
        // Example: a last successful fetch 31 minutes ago exceeds 1,800,000 ms and triggers a
        // refresh, while after 20 minutes nothing is fetched; a null time means no fetch has
        // succeeded yet.
        if (this.lastOnboardingStatusFetch == null || new Date().getTime() - this.lastOnboardingStatusFetch.getTime() > ONBOARDING_FETCH_INTERVAL_MILLIS) {
            Log.d("triggering onboarding status refresh");
            FutureCallback<OnboardingStatusHandler.OnboardingStatusResponse> futureCallback = callbackAfterRefresh ? new FutureCallback<OnboardingStatusHandler.OnboardingStatusResponse>() {
                @Override
                public void onFailure(final Throwable throwable) {
                    // Posted to the UI thread, where the caller gets the fallback status in place
                    // of a fetched one.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Log.e("Failed to fetch onboarding status", throwable);
                            onboardingStatusCallback.handleResult(getFallbackOnboardingStatus());
                        }
                    });
                }

                @Override
                public void onSuccess(final OnboardingStatusHandler.OnboardingStatusResponse onboardingStatusResponse) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The cache and the fetch time are written on the UI thread, and both
                            // fields are volatile so other threads see the new values.
                            OnboardingStatusManager.this.onboardingStatus = onboardingStatusResponse.getData().getOnboardingStatus();
                            Log.d("fetched onboarding status: " + OnboardingStatusManager.this.onboardingStatus);
                            OnboardingStatusManager.this.lastOnboardingStatusFetch = new Date();
                            // The fetched status's sendLogs() value is passed on to
                            // HootLogger.configureLogSending.
                            HootLogger.configureLogSending(activity, OnboardingStatusManager.this.onboardingStatus.sendLogs());
                            onboardingStatusCallback.handleResult(OnboardingStatusManager.this.onboardingStatus);
                        }
                    });
                }
            } : new FutureCallback<OnboardingStatusHandler.OnboardingStatusResponse>() {
                // Here the caller already has the cached status, so a failure is only logged and
                // the cache is kept.
                @Override
                public void onFailure(Throwable throwable) {
                    Log.e("Failed to fetch onboarding status", throwable);
                }

                @Override
                public void onSuccess(final OnboardingStatusHandler.OnboardingStatusResponse onboardingStatusResponse) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            OnboardingStatusManager.this.lastOnboardingStatusFetch = new Date();
                            OnboardingStatusManager.this.onboardingStatus = onboardingStatusResponse.getData().getOnboardingStatus();
                            Log.d("fetched onboarding status: " + OnboardingStatusManager.this.onboardingStatus);
                            OnboardingStatusManager.this.lastOnboardingStatusFetch = new Date();
                            HootLogger.configureLogSending(activity, OnboardingStatusManager.this.onboardingStatus.sendLogs());
                        }
                    });
                }
            };
            // The callback may run on the thread that completes the future, so each branch posts
            // its cache updates and caller notification to the UI thread through runOnUiThread.
            Futures.addCallback(getOnboardingStatusFuture(activity), futureCallback);
        }
    }
}
