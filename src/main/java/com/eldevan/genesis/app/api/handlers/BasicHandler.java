package com.eldevan.genesis.app.api.handlers;

import android.content.Context;
import android.widget.Toast;

import com.eldevan.genesis.app.R;
import com.eldevan.genesis.app.utils.Utils;

import org.apache.http.client.HttpResponseException;

/**
 * This is the base class for all response handlers used with the API.
 * 
 */
public abstract class BasicHandler {

    /**
     * Not-found responses go down the generic exception path unless a subclass overrides this.
     */
    public void handleNotFound(final HttpResponseException exception) {
        handleUnknownException(exception);
    }

    public void handleConnectionFailure(final Context context) {
        Utils.showTextCenteredToast(context, R.string.cant_connect, Toast.LENGTH_SHORT);
    }

    /**
     * Every concrete handler must supply this. It also receives not-found exceptions by default.
     */
    public abstract void handleUnknownException(final Throwable t);
    
}
