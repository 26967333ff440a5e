/*
 * Picasso downloader that adds timeouts and the login cookie to image requests. openConnection
 * lets the parent class open the HttpURLConnection, sets a 15-second connect and 20-second read
 * timeout, then asks HootApiClient for the stored login cookie. The cookie is attached as the
 * Cookie header only when the URI's host matches the configured API host, ignoring case.
 */
package com.eldevan.genesis.app.utils.picasso;

import android.content.Context;
import android.net.Uri;

import com.google.common.base.Optional;
import com.eldevan.genesis.app.api.HootApiClient;
import com.eldevan.genesis.app.api.HootEnvironment;
import com.squareup.picasso.UrlConnectionDownloader;

import java.io.IOException;
import java.net.HttpURLConnection;

public final class HootPicassoDownloader extends UrlConnectionDownloader {

    private static final int READ_TIMEOUT = 20000;
    private static final int CONNECT_TIMEOUT = 15000;
    /**
     * Kept so the cookie can be read on each request, which lets a login made after construction
     * apply to later downloads.
     */
    private final Context authenticatedContext;

    public HootPicassoDownloader(Context context){
        super(context);
        this.authenticatedContext = context;
    }

    @Override protected HttpURLConnection openConnection(Uri uri) throws IOException {
        HttpURLConnection connection = super.openConnection(uri);
        connection.setConnectTimeout(CONNECT_TIMEOUT);
        connection.setReadTimeout(READ_TIMEOUT);
        Optional<String> authCookie = HootApiClient.fetchLoginCookieValue(authenticatedContext);
        // The session cookie goes only to the app's own API host.
        if(authCookie.isPresent() && HootEnvironment.getEnvironment().getHost().equalsIgnoreCase(uri.getHost())){
            // A URI with no host makes equalsIgnoreCase return false, so such requests get no
            // cookie.
            connection.setRequestProperty("Cookie", authCookie.get());
        }
        return connection;
    }
}
