package com.eldevan.genesis.app.host;

import com.loopj.android.http.AsyncHttpResponseHandler;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A device's main thread handles the reply loopj posts to it within milliseconds. Robolectric's
 * paused main looper handles it only when the test idles, and loopj 1.4.4 reaches the response
 * handler through a WeakReference, so a garbage collection in between drops the reply (a screen
 * then waits forever). The host keeps the test's response handlers reachable until it ends.
 */
@Implements(value = AsyncHttpResponseHandler.class, isInAndroidSdk = false)
public class DeviceReplies {
    private static final List<Object> handlers = Collections.synchronizedList(new ArrayList<Object>());

    @RealObject
    private AsyncHttpResponseHandler realHandler;

    @Implementation
    protected void __constructor__() {
        handlers.add(realHandler);
        Shadow.invokeConstructor(AsyncHttpResponseHandler.class, realHandler);
    }

    @Resetter
    public static void reset() {
        handlers.clear();
    }
}
