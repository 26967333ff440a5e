/*
 * Talks to the versioned HTTP API of the app's backend. Each public static entry point builds a
 * fresh client whose connect and socket timeouts suit the call, then a private instance method
 * sends the request. Asynchronous calls go through the async HTTP library and are wrapped in
 * HootJsonResponseHandler or HootBinaryResponseHandler, which time the request, count stats, parse
 * JSON off the main thread and route status errors, connection failures and cached fallbacks to
 * the caller's handler. Blocking Sync methods share the same HttpClient and cookies and throw
 * IOException, while queue methods store work in QueuedApiCallDb and ask AsyncHootApiService to
 * flush it. Process-wide static state holds the GCM registration id and its wait condition, the
 * server clock offset, recently marked action ids, an in-memory contacts cache and a disk cache of
 * downloaded action data.
 */
package com.eldevan.genesis.app.api;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.ConditionVariable;
import android.text.TextUtils;

import com.crashlytics.android.Crashlytics;
import com.google.android.gcm.GCMRegistrar;
import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.io.ByteStreams;
import com.google.common.io.Closer;
import com.google.common.util.concurrent.CheckedFuture;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.eldevan.genesis.app.OnboardingStatusManager;
import com.eldevan.genesis.app.api.handlers.BasicHandler;
import com.eldevan.genesis.app.api.handlers.BinaryHandler;
import com.eldevan.genesis.app.api.handlers.LoggedInHandler;
import com.eldevan.genesis.app.api.handlers.Response;
import com.eldevan.genesis.app.api.handlers.account.AccountInfoHandler;
import com.eldevan.genesis.app.api.handlers.account.AccountInfoHandler.AccountInfoResponse;
import com.eldevan.genesis.app.api.handlers.account.CreateAccountHandler;
import com.eldevan.genesis.app.api.handlers.account.CreateAccountHandler.CreateAccountResponse;
import com.eldevan.genesis.app.api.handlers.account.EditAccountInfoHandler;
import com.eldevan.genesis.app.api.handlers.account.EditAccountInfoHandler.EditAccountInfoResponse;
import com.eldevan.genesis.app.api.handlers.account.LoginHandler;
import com.eldevan.genesis.app.api.handlers.account.LoginHandler.LoginData;
import com.eldevan.genesis.app.api.handlers.account.LoginHandler.LoginResponse;
import com.eldevan.genesis.app.api.handlers.account.PasswordChangeHandler;
import com.eldevan.genesis.app.api.handlers.account.PasswordChangeHandler.PasswordChangeResponse;
import com.eldevan.genesis.app.api.handlers.account.PasswordResetHandler;
import com.eldevan.genesis.app.api.handlers.account.PasswordResetHandler.PasswordResetResponse;
import com.eldevan.genesis.app.api.handlers.contact.ContactsHandler;
import com.eldevan.genesis.app.api.handlers.contact.ContactsHandler.ContactsResponse;
import com.eldevan.genesis.app.api.handlers.contact.FindContactsHandler;
import com.eldevan.genesis.app.api.handlers.contact.FindContactsHandler.FindContactsResponse;
import com.eldevan.genesis.app.api.handlers.contact.ModifyContactsHandler;
import com.eldevan.genesis.app.api.handlers.contact.ModifyContactsHandler.ModifyContactsResponse;
import com.eldevan.genesis.app.api.handlers.conversation.ActionableConversationsHandler;
import com.eldevan.genesis.app.api.handlers.conversation.ActionableConversationsHandler.ActionableConversationsData;
import com.eldevan.genesis.app.api.handlers.conversation.ActionableConversationsHandler.ActionableConversationsResponse;
import com.eldevan.genesis.app.api.handlers.conversation.CreateActionHandler.CreateActionResponse;
import com.eldevan.genesis.app.api.handlers.conversation.HideConversationsHandler;
import com.eldevan.genesis.app.api.handlers.conversation.HideConversationsHandler.HideConversationsResponse;
import com.eldevan.genesis.app.api.handlers.conversation.MarkActionViewedHandler.MarkActionResponse;
import com.eldevan.genesis.app.api.handlers.conversation.NudgeUsersHandler.NudgeUsersResponse;
import com.eldevan.genesis.app.api.handlers.conversation.ViewActionHandler;
import com.eldevan.genesis.app.api.handlers.logs.FlushLogEventsResponse;
import com.eldevan.genesis.app.api.handlers.stats.FlushStatsResponse;
import com.eldevan.genesis.app.api.handlers.user.AllUsersHandler;
import com.eldevan.genesis.app.api.handlers.user.AllUsersHandler.AllUsersResponse;
import com.eldevan.genesis.app.api.handlers.user.OnboardingStatusHandler;
import com.eldevan.genesis.app.api.handlers.user.UploadUserImageHandler;
import com.eldevan.genesis.app.api.handlers.user.UploadUserImageHandler.UploadUserImageResponse;
import com.eldevan.genesis.app.api.handlers.user.UserProfileHandler;
import com.eldevan.genesis.app.api.handlers.user.UserProfileHandler.UserProfileResponse;
import com.eldevan.genesis.app.api.models.ActionType;
import com.eldevan.genesis.app.api.models.Contact;
import com.eldevan.genesis.app.api.models.HootLogEvent;
import com.eldevan.genesis.app.api.models.PotentialContact;
import com.eldevan.genesis.app.api.models.SampleFrameContext;
import com.eldevan.genesis.app.db.NotificationsDb;
import com.eldevan.genesis.app.db.QueuedApiCallDb;
import com.eldevan.genesis.app.db.ResponseCacheDb;
import com.eldevan.genesis.app.db.queue.QueuedAction;
import com.eldevan.genesis.app.db.queue.QueuedActionMark;
import com.eldevan.genesis.app.db.queue.QueuedActionMark.MarkAction;
import com.eldevan.genesis.app.db.queue.QueuedLogEventsFlush;
import com.eldevan.genesis.app.db.queue.QueuedNudge;
import com.eldevan.genesis.app.db.queue.QueuedStatsFlush;
import com.eldevan.genesis.app.stats.Stats;
import com.eldevan.genesis.app.utils.Utils;
import com.eldevan.genesis.app.utils.log.HootLogger;
import com.jakewharton.disklrucache.DiskLruCache;
import com.jakewharton.disklrucache.DiskLruCache.Snapshot;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.BinaryHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.Deflater;

import javax.annotation.Nullable;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.StatusLine;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * An HTTP client geared specifically towards talking to the Hoot API.  Async for
 * the most part.
 */
public class HootApiClient {

  private static final HootLogger Log = HootLogger.forClass(HootApiClient.class);

  /**
   * Stores, per mark type, when each action was recently marked.
   */
  private static final Map<MarkAction, Map<String, Date>> recentlyMarkedActions =
      Maps.newConcurrentMap();
  static {
    // Creates one concurrent map per MarkAction value up front, so
    // recentlyMarkedActions.get(markAction) in queueMarkAction and in the two getters never
    // returns null. Nothing in this class adds outer keys later, and nothing removes inner
    // entries, so the inner maps only grow or update while the process lives.
    for (MarkAction markAction : MarkAction.values()) {
      Map<String, Date> recentlyMarked = Maps.newConcurrentMap();
      recentlyMarkedActions.put(markAction, recentlyMarked);
    }
  }

  /**
   * Store the difference between the current local timestamps and the last
   * retrieved timestamps in UTC from the server.
   */
  private static final AtomicLong lastFetchedServerTimedeltaMillis = new AtomicLong(0);
  /**
   * Holds the last username reported by a fresh actionable conversations response. It is written
   * from that response callback without locking and read only inside the same callback, where it
   * is compared with NotificationsDb and passed to Crashlytics.
   */
  private static String currentlyLoggedInUsername = null;

  /**
   * The SSL certificate we ship with our dev servers uses a self-signed
   * certificate that the system doesn't know how to verify.  This factory
   * disables certificate chain and hostname verification.
   */
  private static final SSLSocketFactory devSocketFactory;
  static {
    // Builds an empty KeyStore of the platform default type for the socket factory below. Every
    // checked exception is rethrown as RuntimeException, so a failure here aborts class
    // initialization and every later use of HootApiClient fails.
    KeyStore trustStore;
    try {
      trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
    } catch (KeyStoreException ex) {
      throw new RuntimeException(ex);
    }
    try {
      trustStore.load(null, null);
    } catch (NoSuchAlgorithmException ex) {
      throw new RuntimeException(ex);
    } catch (CertificateException ex) {
      throw new RuntimeException(ex);
    } catch (IOException ex) {
      throw new RuntimeException(ex);
    }
    try {
      devSocketFactory = new AcceptAllSSLSocketFactory(trustStore);
    } catch (KeyManagementException ex) {
      throw new RuntimeException(ex);
    } catch (UnrecoverableKeyException ex) {
      throw new RuntimeException(ex);
    } catch (NoSuchAlgorithmException ex) {
      throw new RuntimeException(ex);
    } catch (KeyStoreException ex) {
      throw new RuntimeException(ex);
    }
    devSocketFactory.setHostnameVerifier(SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);
  }

  private static final ObjectMapper objectMapper;
  static {
    // One shared mapper serves every serialization and parse in this class. Turning off
    // FAIL_ON_UNKNOWN_PROPERTIES lets the server add JSON fields that the response classes don't
    // declare without breaking parsing on older app builds.
    objectMapper = new ObjectMapper();
    objectMapper.configure(
        DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES,
        false);
  }

  /**
   * Starts closed. setRegistrationId opens it, and nothing in this class closes it again, so after
   * the first set, whether with a real id or with null, every getRegistrationIdBlocking call
   * returns without waiting.
   */
  private static ConditionVariable registrationIdSetCondition = new ConditionVariable();
  @Nullable
  private static volatile String registrationId = null;

  /**
   * Set by the first client constructed, so the GCM device and manifest checks and any
   * registration request run from the first constructor only; later constructors skip straight
   * past them.
   */
  private static volatile boolean gcmRegistrationTriggered = false;

  /**
   * Unbounded in-memory cache of the most recent contact list per endpoint path. getContacts fills
   * it from both fresh and cached responses, and allContactsCached reads it without any network
   * access.
   */
  private static Cache<String, List<Contact>> contactsCache = CacheBuilder.newBuilder().build();

  /**
   * Timeout profiles in milliseconds: default is 5,000 for both connect and read, login is 10,000
   * for both, media keeps the 5,000 connect but allows 30,000 to read image and action bytes, and
   * async allows 10,000 to connect and 300,000 (five minutes) to read for blocking background
   * uploads.
   */
  private static final int DEFAULT_CONNECT_TIMEOUT_MILLIS = 5000;
  private static final int DEFAULT_SOCKET_TIMEOUT_MILLIS = 5000;
  private static final int LOGIN_CONNECT_TIMEOUT_MILLIS = 10000;
  private static final int LOGIN_SOCKET_TIMEOUT_MILLIS = 10000;
  private static final int MEDIA_SOCKET_TIMEOUT_MILLIS = 30000;
  private static final int ASYNC_CONNECT_TIMEOUT_MILLIS = 10000;
  private static final int ASYNC_SOCKET_TIMEOUT_MILLIS = 300000;

  /**
   * Relative paths under /v1/ that also serve as keys for contactsCache and the response cache, so
   * allContactsCached looks up exactly the string getContacts stored for the all-contacts request.
   */
  private static final String BLOCKED_CONTACTS_ENDPOINT = "contacts/blocked";
  private static final String ALL_CONTACTS_ENDPOINT = "contacts";
  private static final String CONTACTORS_ENDPOINT = "contactors";
  private static final String ROULETTE_CONTACTS_ENDPOINT = "contacts/roulette";

  /**
   * context is the caller's context and may be an Activity, which viewAction and the 403 redirect
   * require. applicationContext is used for databases, stats, the package manager and the cookie
   * store, which must not hold on to an Activity.
   */
  private final Context context;
  private final Context applicationContext;
  private final AsyncHttpClient asyncHttpClient;
  private final CookieStore cookieStore;
  /**
   * Sent on every synchronous and asynchronous request made by this client. The array is built
   * once in the constructor and reused for each request.
   */
  private final Header[] globalRequestHeaders;

  /**
   * Every call builds a new AsyncHttpClient with its own timeouts. Login state still carries
   * across instances because each one opens a PersistentCookieStore on the application context,
   * which the async library backs with shared preferences.
   */
  private HootApiClient(
      Context theContext,
      int connectTimeoutMillis,
      int socketTimeoutMillis) {
    this.context = theContext;
    this.applicationContext = context.getApplicationContext();

    int versionCode;
    try {
      // Reads the installed versionCode for the fixed package name. If that lookup fails, the
      // constructor throws, so no API call can proceed without the app-version header.
      PackageInfo info = applicationContext.getPackageManager().getPackageInfo(
          "com.eldevan.genesis.app",
          0 /* flags */);
      versionCode = info.versionCode;
    } catch (PackageManager.NameNotFoundException nnf) {
      throw new RuntimeException("Couldn't get package versionCode!", nnf);
    }
    // Connection: close asks the server to drop the connection after each response, so no
    // keep-alive connection is reused between requests. The remaining headers report the device
    // model, OS release, SDK level and app version on every request.
    globalRequestHeaders = new Header[] {
        new BasicHeader("Connection", "close"),
        new BasicHeader("X-Hoot-Android-Model", Build.MODEL),
        new BasicHeader("X-Hoot-Android-Release", Build.VERSION.RELEASE),
        new BasicHeader("X-Hoot-Android-Sdk", Integer.toString(Build.VERSION.SDK_INT)),
        new BasicHeader("X-Hoot-Android-AppVersion", Integer.toString(versionCode))
    };

    // Needs only applicationContext, which is set above, and static GCM state. It does not touch
    // the HTTP client built below, so it can run before that client exists.
    this.maybeTriggerGcmRegistrationLoad();
    this.asyncHttpClient = new AsyncHttpClient();
    // The same store is attached to the async client, whose underlying HttpClient and HttpContext
    // the blocking getHttpResponse also uses. A session cookie set by an async login therefore
    // applies to sync calls too.
    this.cookieStore = new PersistentCookieStore(applicationContext);
    asyncHttpClient.setCookieStore(cookieStore);

    // Configure the underlying HTTP client shared by sync and async requests.
    HttpClient httpClient = asyncHttpClient.getHttpClient();
    // These params belong to the HttpClient shared by async calls and getHttpResponse, so the
    // redirect, timeout and protocol settings below apply to both paths.
    HttpParams httpParams = httpClient.getParams();
    // Redirects are followed automatically, including a chain that comes back to a URL it has
    // already visited; getHttpResponse then sees only the final response's status.
    httpParams.setBooleanParameter("http.protocol.handle-redirects", true);
    httpParams.setBooleanParameter("http.protocol.allow-circular-redirects", true);

    HttpConnectionParams.setConnectionTimeout(httpParams, connectTimeoutMillis);
    HttpConnectionParams.setSoTimeout(httpParams, socketTimeoutMillis);
    HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
    // Turns off Expect: 100-continue, so POST bodies, including large multipart uploads, are sent
    // straight away instead of waiting for an interim reply from the server.
    HttpProtocolParams.setUseExpectContinue(httpParams, false);

    // Only environments other than PRODUCTION install the socket factory built in the static
    // block; the production environment keeps the library's default SSL socket factory.
    if (!HootEnvironment.PRODUCTION.equals(HootEnvironment.getEnvironment())) {
      asyncHttpClient.setSSLSocketFactory(devSocketFactory);
    }
  }

  /////////////////////////////////////////////////////////////////////////////
  // STATIC FACTORIES
  /////////////////////////////////////////////////////////////////////////////

  private static HootApiClient getDefaultClient(Context context) {
    // The four factories differ only in the timeout pair they pass. Each call returns a new client
    // rather than a shared one, so per-client fields such as the header array are rebuilt each
    // time.
    return new HootApiClient(
        context,
        DEFAULT_CONNECT_TIMEOUT_MILLIS,
        DEFAULT_SOCKET_TIMEOUT_MILLIS);
  }

  private static HootApiClient getLoginClient(Context context) {
    return new HootApiClient(
        context,
        LOGIN_CONNECT_TIMEOUT_MILLIS,
        LOGIN_SOCKET_TIMEOUT_MILLIS);
  }

  private static HootApiClient getMediaClient(Context context) {
    return new HootApiClient(
        context,
        DEFAULT_CONNECT_TIMEOUT_MILLIS,
        MEDIA_SOCKET_TIMEOUT_MILLIS);
  }

  private static HootApiClient getAsyncClient(Context context) {
    return new HootApiClient(
        context,
        ASYNC_CONNECT_TIMEOUT_MILLIS,
        ASYNC_SOCKET_TIMEOUT_MILLIS);
  }

  /////////////////////////////////////////////////////////////////////////////
  // PERSISTENT COOKIES
  /////////////////////////////////////////////////////////////////////////////

  public static boolean isLoggedIn(Context context) {
    // Reports logged in only when both conditions hold: a cookie named session is in the
    // persistent store and NotificationsDb holds a lowered logged-in username. Either one missing
    // counts as logged out.
    HootApiClient client = getDefaultClient(context);
    return client.hasLoginCookie() &&
        NotificationsDb.getInstance(context).getLoweredLoggedInUsername().isPresent();
  }

  private boolean hasLoginCookie() {
    // Matches cookies by name alone; any expiry or domain checks are whatever the cookie store's
    // getCookies applies before returning the list.
    List<Cookie> cookies = cookieStore.getCookies();
    for (Cookie cookie : cookies) {
      if ("session".equals(cookie.getName())) {
        return true;
      }
    }
    return false;
  }

  public static Optional<String> fetchLoginCookieValue(Context context) {
    HootApiClient client = getDefaultClient(context);
    return client.fetchLoginCookieValue();
  }

  /**
   * Formats the first session cookie as a Cookie header value. For example, a stored value abc
   * gives session=abc. The result is absent when no session cookie is stored.
   */
  private Optional<String> fetchLoginCookieValue() {
    List<Cookie> cookies = cookieStore.getCookies();
    for (Cookie cookie : cookies) {
      if ("session".equals(cookie.getName())) {
        return Optional.of(
            String.format(Locale.US, "session=%s", cookie.getValue()));
      }
    }
    return Optional.absent();
  }

  public static void clearCookies(Context context) {
    HootApiClient client = HootApiClient.getDefaultClient(context);
    client.clearCookies();
  }

  /**
   * Removes every stored cookie, not just the session one. Because the store is persistent and
   * shared through the application context, every client created afterwards starts with no
   * cookies.
   */
  private void clearCookies() {
    this.cookieStore.clear();
  }

  /////////////////////////////////////////////////////////////////////////////
  // SERVER-ADJUSTED TIMES
  /////////////////////////////////////////////////////////////////////////////

  /**
   * Get the difference between the server's time and the local time in
   * milliseconds.
   */
  private static long getServerTimedeltaMillis() {
    return lastFetchedServerTimedeltaMillis.get();
  }

  /**
   * Get the current Date adjusted to the most recent server time.
   */
  public static Date getAdjustedCurrentTime() {
    // Adds the stored offset to the local clock. If the last fresh actionable conversations
    // response put the server at 1,000,500 ms while the local clock read 1,000,000 ms, the stored
    // delta is 500 and this returns local now plus 500 ms. Before any such response the delta is
    // 0, so this is plain local time.
    return new Date(new Date().getTime() + getServerTimedeltaMillis());
  }

  /////////////////////////////////////////////////////////////////////////////
  // GCM REGISTRATION
  /////////////////////////////////////////////////////////////////////////////

  private void maybeTriggerGcmRegistrationLoad() {
    // Only the first client to get here runs the GCM checks and registration; every later
    // constructor returns at once because the flag is already true.
    if (!gcmRegistrationTriggered) {
      gcmRegistrationTriggered = true;
      // Install GCM for background notifications.

      // Devices without GCM support throw here.
      try {
        // On devices without GCM support, the id is set to null. That still opens the wait
        // condition, so login and account creation go ahead at once without a registration_id
        // instead of waiting 5 seconds and timing out.
        GCMRegistrar.checkDevice(applicationContext);
      } catch (UnsupportedOperationException e) {
        Log.d("GCM not supported on this device.");
        setRegistrationId(null);
        return;
      }

      // checkManifest throws if the app manifest lacks the GCM setup, so a build missing it fails
      // when the first client is constructed.
      GCMRegistrar.checkManifest(applicationContext);

      final String registrationId = GCMRegistrar.getRegistrationId(applicationContext);
      // An empty string from getRegistrationId means no id is stored yet. Registration is then
      // started, and the id arrives later through setRegistrationId, which wakes any thread
      // blocked in getRegistrationIdBlocking. An id that is already stored is published
      // immediately.
      if ("".equals(registrationId)) {
        Log.d("Triggering GCM registration.");
        GCMRegistrar.register(applicationContext, "YOUR_GCM_SENDER_ID");
      } else {
        Log.d("Already registered with GCM.");
        setRegistrationId(registrationId);
      }
    }
  }

  /**
   * Set the current GCM registration id and wake up anyone waiting for it.
   *
   * @param id
   */
  public static synchronized void setRegistrationId(final String id) {
    // The id is written before the condition opens, so a thread woken from block reads the new
    // volatile value. Passing null still opens the condition and ends every current and future
    // wait.
    registrationId = id;
    registrationIdSetCondition.open();
  }

  /**
   * Fetch the registration id for GCM if it's available.  Blocks if it isn't
   * available at the moment (but a registration was triggered), so don't call
   * this from the main UI thread.
   *
   * @throws TimeoutException
   */
  @Nullable
  private String getRegistrationIdBlocking() throws TimeoutException {
    // Fast path when an id is already known. A null id means either that registration is still
    // pending or that it finished with null; the condition wait below returns at once in the
    // second case.
    if (registrationId != null) {
      return registrationId;
    } else {
      // Wait for up to five seconds for the registration id to come back.
      Log.d("Blocking waiting for registration id...");
      // Waits up to 5,000 ms, which is 5 seconds converted to milliseconds. If the condition was
      // opened with null, this returns null, and callers then leave registration_id out of the
      // request.
      boolean conditionSucceeded = registrationIdSetCondition.block(
          TimeUnit.MILLISECONDS.convert(5, TimeUnit.SECONDS));
      if (!conditionSucceeded) {
        Log.e("Couldn't fetch registration id for GCM!");
        throw new TimeoutException("Waited 5 seconds for the registration id and didn't get it!");
      }
      return registrationId;
    }
  }

  /////////////////////////////////////////////////////////////////////////////
  // ACCOUNT CREATION
  /////////////////////////////////////////////////////////////////////////////

  public static void createAccount(
      Context context,
      String username,
      String password,
      String email,
      CreateAccountHandler createAccountHandler) {
    HootApiClient client = getLoginClient(context);
    client.createAccount(username, password, email, createAccountHandler);
  }

  private void createAccount(
      String username,
      String password,
      String email,
      final CreateAccountHandler createAccountHandler) {
    // Runs getRegistrationIdBlocking on the caller's thread, so this call can stall for up to 5
    // seconds. A timeout is reported to the handler as a connection failure, and no request is
    // sent.
    String registrationId;
    try {
      registrationId = this.getRegistrationIdBlocking();
    } catch (TimeoutException e) {
      createAccountHandler.handleConnectionFailure(context);
      return;
    }

    Map<String, String> postData = Maps.newHashMap();
    // checkNotNull throws NullPointerException for any missing credential before anything is sent.
    // registration_id is included only when GCM produced an id.
    postData.put("username", Preconditions.checkNotNull(username));
    postData.put("password", Preconditions.checkNotNull(password));
    postData.put("email", Preconditions.checkNotNull(email));
    if (registrationId != null) {
      postData.put("registration_id", registrationId);
    }

    // Posted over HTTPS with the login client's 10-second timeouts. The inner handler maps an ok
    // response to handleSuccess and a response that is not ok to the server's error list through
    // handleErrors.
    jsonPostHttps(
        "account/create",
        Collections.unmodifiableMap(postData),
        new HootJsonResponseHandler<CreateAccountResponse>(
            applicationContext,
            context,
            CreateAccountResponse.class,
            createAccountHandler,
            new JsonResponseHandler<CreateAccountResponse>(createAccountHandler) {

              @Override
              public void handleSuccess(CreateAccountResponse response) {
                createAccountHandler.handleSuccess();
              }

              @Override
              public void handleFailure(CreateAccountResponse response) {
                createAccountHandler.handleErrors(response.getErrors());
              }
            }));
  }

  /////////////////////////////////////////////////////////////////////////////
  // ACCOUNT LOGIN
  /////////////////////////////////////////////////////////////////////////////

  public static void login(
      Context context,
      String usernameOrEmail,
      String password,
      LoginHandler loginHandler) {
    HootApiClient client = getLoginClient(context);
    client.login(usernameOrEmail, password, loginHandler);
  }

  private void login(
      String usernameOrEmail,
      String password,
      final LoginHandler loginHandler) {
    String registrationId;
    try {
      // Uses the same up-to-5-second GCM wait as createAccount. A timeout there becomes a
      // connection failure on the login handler, and the credentials are never sent.
      registrationId = this.getRegistrationIdBlocking();
    } catch (TimeoutException e) {
      loginHandler.handleConnectionFailure(context);
      return;
    }

    Map<String, String> postData = Maps.newHashMap();
    postData.put("username_or_email", Preconditions.checkNotNull(usernameOrEmail));
    postData.put("password", Preconditions.checkNotNull(password));
    if (registrationId != null) {
      postData.put("registration_id", registrationId);
    }

    jsonPostHttps(
        "account/login",
        Collections.unmodifiableMap(postData),
        new HootJsonResponseHandler<LoginResponse>(
            applicationContext,
            context,
            LoginResponse.class,
            loginHandler,
            new JsonResponseHandler<LoginResponse>(loginHandler) {

              @Override
              public void handleSuccess(LoginResponse response) {
                LoginData loginData = response.getData();
                // A reset token in the response data means the server accepted the credentials but
                // requires a new password. The token and the username from the response then go to
                // handleForcePasswordChange instead of handleSuccess. Missing data, or data
                // without a token, counts as a plain successful login.
                if (loginData != null) {
                  String resetToken = loginData.getResetToken();
                  if (resetToken != null) {
                    loginHandler.handleForcePasswordChange(
                        resetToken,
                        loginData.getUsername());
                  } else {
                    loginHandler.handleSuccess();
                  }
                } else {
                  loginHandler.handleSuccess();
                }
              }

              @Override
              public void handleFailure(LoginResponse response) {
                loginHandler.handleErrors(response.getErrors());
              }
            }));
  }

  /////////////////////////////////////////////////////////////////////////////
  // BLOCKING GET AND POST
  /////////////////////////////////////////////////////////////////////////////

  private static String toRequestString(Map<String, String> requestParameters) {
    // Joins entries as key=value with & in the map's iteration order, inserting keys and values as
    // given without URL-encoding. For example, a map holding size=64 and with_nudge_icon=true
    // gives size=64&with_nudge_icon=true, in either order. An empty map gives an empty string.
    return TextUtils.join("&", Lists.transform(
        // Dumb hack because transform() doesn't really work with Map types.
        Lists.newCopyOnWriteArrayList(requestParameters.entrySet()),
        new Function<Map.Entry<String, String>, String>() {
          @Override
          public String apply(Map.Entry<String, String> entry) {
            return String.format(Locale.US, "%s=%s", entry.getKey(), entry.getValue());
          }
        }));
  }

  /**
   * Performs a blocking request on the same HttpClient and HttpContext as the async calls, so
   * cookies from login are sent. Query parameters go into the URL for both GET and POST. The
   * returned entity may be null, and callers decide how to treat that.
   */
  private HttpEntity getHttpResponse(
      boolean isGet,
      boolean isHttps,
      String urlBase,
      Map<String, String> requestParams,
      HttpEntity postEntity,
      String contentType) throws IOException {
    StringBuilder path = new StringBuilder(urlBase);
    if (!requestParams.isEmpty()) {
      path.append("?").append(toRequestString(requestParams));
    }
    String url = getUrl(path.toString(), isHttps);

    Collection<Header> extraHeaders = Lists.newArrayList();
    HttpUriRequest request;
    if (isGet) {
      request = new HttpGet(url);
      // A GET must carry no body and no content type, while a POST must carry both. A violation
      // throws IllegalArgumentException or NullPointerException before any network traffic.
      Preconditions.checkArgument(postEntity == null);
      Preconditions.checkArgument(contentType == null);
    } else {
      HttpPost postRequest = new HttpPost(url);
      Preconditions.checkNotNull(postEntity);
      postRequest.setEntity(postEntity);
      Preconditions.checkNotNull(contentType);
      extraHeaders.add(new BasicHeader("Content-Type", contentType));
      request = postRequest;
    }

    // setHeaders replaces every header already on the request with the global set, which is why
    // the Content-Type header is added afterwards rather than before.
    request.setHeaders(globalRequestHeaders);
    for (Header header : extraHeaders) {
      request.addHeader(header);
    }
    HttpResponse response = this.asyncHttpClient.getHttpClient().execute(
        request,
        this.asyncHttpClient.getHttpContext());
    StatusLine statusLine = response.getStatusLine();
    // Only exactly 200 passes. Any other status, such as 201, 204, or a redirect the client did
    // not follow, becomes HttpResponseException carrying the status code and reason phrase.
    if (statusLine.getStatusCode() != HttpStatus.SC_OK) {
      throw new HttpResponseException(statusLine.getStatusCode(), statusLine.getReasonPhrase());
    }

    return response.getEntity();
  }

  /**
   * A Callable variant limited to IOException, so logSynchronousRequest can catch and rethrow the
   * failure without wrapping it in another exception type.
   */
  private static abstract class SynchronousCallable<V> {
    public abstract V call() throws IOException;
  }

  /**
   * Times the call and records a timing stat under apiclient.handlers.<key>.success or .failure;
   * for example, the key UserImage gives apiclient.handlers.UserImage.success. Only IOException is
   * caught, recorded as a failure and rethrown unchanged.
   */
  private static <V> V logSynchronousRequest(
      Context applicationContext,
      SynchronousCallable<V> callable,
      String handlerKey) throws IOException {
    Stopwatch stopwatch = Utils.createStartedStopwatch();
    try {
      V result = callable.call();
      logHandlerTiming(applicationContext, stopwatch, handlerKey, "success");
      return result;
    } catch (IOException ex) {
      logHandlerTiming(applicationContext, stopwatch, handlerKey, "failure");
      throw ex;
    }
  }

  /**
   * Instance form that supplies this client's applicationContext. The static overload above exists
   * for DownloadedActionCache, a static nested class that passes its own context.
   */
  private <V> V logSynchronousRequest(
      SynchronousCallable<V> callable,
      String handlerKey) throws IOException {
    return logSynchronousRequest(applicationContext, callable, handlerKey);
  }

  /**
   * Always uses HTTPS and buffers the whole body in memory. It returns null when the response has
   * no entity, so callers receive null rather than an empty array in that case.
   */
  private byte[] synchronousGetBytes(
      String urlBase,
      Map<String, String> requestParams) throws IOException {
    HttpEntity responseEntity = getHttpResponse(
        /* isGet */ true,
        /* isHttps */ true,
        urlBase,
        requestParams,
        /* postEntity */ null,
        /* contentType */ null);
    return (responseEntity != null) ? EntityUtils.toByteArray(responseEntity) : null;
  }

  private void synchronousReadBytes(
      String urlBase,
      OutputStream outputStream) throws IOException {
    synchronousReadBytes(
        urlBase,
        Collections.<String, String>emptyMap(),
        outputStream);
  }

  /**
   * Streams the body straight into the caller's stream instead of buffering it. A missing entity
   * throws IOException before anything is written.
   */
  private void synchronousReadBytes(
      String urlBase,
      Map<String, String> requestParams,
      OutputStream outputStream) throws IOException {
    HttpEntity responseEntity = getHttpResponse(
        /* isGet */ true,
        /* isHttps */ true,
        urlBase,
        requestParams,
        /* postEntity */ null,
        /* contentType */ null);
    if (responseEntity == null) {
      throw new IOException("Response entity was null!");
    }

    // Stream all of the bytes from the server into the output stream, closing
    // both streams afterwards.
    final Closer closer = Closer.create();
    final long bytesCopied;
    try {
      // Both streams are registered with the Closer, so the caller's output stream is closed here
      // on success as well as on failure; callers must not write to it afterwards.
      InputStream in = closer.register(responseEntity.getContent());
      OutputStream out = closer.register(outputStream);
      bytesCopied = ByteStreams.copy(in, out);
    } catch (Throwable ex) {
      // closer.rethrow keeps the first failure as the one thrown, so an exception raised while
      // closing the streams cannot replace it. IOException and unchecked exceptions propagate as
      // they are.
      throw closer.rethrow(ex);
    } finally {
      closer.close();
    }

    Log.d("Received " + bytesCopied + " bytes.");
    // Checked only after both streams are closed. A zero-byte body is an IOException, so an empty
    // download never counts as success; for DownloadedActionCache this means the entry is aborted.
    if (bytesCopied == 0) {
      throw new IOException("No data recieved.");
    }
  }

  /////////////////////////////////////////////////////////////////////////////
  // GET USER IMAGE
  /////////////////////////////////////////////////////////////////////////////

  public static String getUserImageUrl(
      String username,
      int size) {
    return getUserImageUrl(username, size, false);
  }

  /**
   * Builds an absolute HTTPS URL without sending any request. For example, username a b with size
   * 64 and no nudge icon gives the environment host followed by /v1/user/a+b/image?size=64,
   * because URLEncoder turns the space into +.
   */
  public static String getUserImageUrl(
      String username,
      int size,
      boolean withNudgeIcon) {
    StringBuilder path = new StringBuilder(getUserImageUrlBase(username));
    Map<String, String> requestParams = getUserImageRequestMap(size, withNudgeIcon);
    if (!requestParams.isEmpty()) {
      path.append("?").append(toRequestString(requestParams));
    }

    return getUrl(path.toString());
  }

  private static String getUserImageUrlBase(String username) {
    String urlEncodedUsername;
    try {
      urlEncodedUsername = URLEncoder.encode(username, "UTF-8");
    } catch (UnsupportedEncodingException ex) {
      throw new RuntimeException(ex);
    }

    return String.format(Locale.US, "user/%s/image", urlEncodedUsername);
  }

  /**
   * size is sent only when positive; 0 or a negative value is logged as an error and no size
   * parameter is sent. with_nudge_icon is sent only as true, and false is simply left out.
   */
  private static Map<String, String> getUserImageRequestMap(int size, boolean withNudgeIcon) {
    Map<String, String> requestMap = Maps.newHashMap();
    if (size > 0) {
      requestMap.put("size", Integer.toString(size));
    } else {
      Log.e("Requesting invalid image size: " + size);
    }
    if (withNudgeIcon) {
      requestMap.put("with_nudge_icon", Boolean.toString(withNudgeIcon));
    }

    return Collections.unmodifiableMap(requestMap);
  }

  /**
   * Wraps the same map in the async library's RequestParams, which encodes it into the query
   * string when the GET is sent.
   */
  private static RequestParams getUserImageRequestParams(
      int size,
      boolean withNudgeIcon) {
    return new RequestParams(getUserImageRequestMap(size, withNudgeIcon));
  }

  public static void fetchUserImage(
      Context context,
      String username,
      int size,
      BinaryHandler binaryHandler) {
    fetchUserImage(context, username, size, false, binaryHandler);
  }

  public static void fetchUserImage(
      Context context,
      String username,
      int size,
      boolean withNudgeIcon,
      BinaryHandler binaryHandler) {
    HootApiClient client = getMediaClient(context);
    client.fetchUserImage(username, size, withNudgeIcon, binaryHandler);
  }

  private void fetchUserImage(
      String username,
      int size,
      boolean withNudgeIcon,
      final BinaryHandler binaryHandler) {
    // Uses the media client, with a 30-second read timeout, and a binary handler whose stats key
    // is UserImage. Null or empty bodies are reported as connection failures and never reach
    // handleSuccess.
    Preconditions.checkNotNull(username);
    get(
        getUserImageUrlBase(username),
        getUserImageRequestParams(size, withNudgeIcon),
        new HootBinaryResponseHandler(
            applicationContext,
            context,
            "UserImage",
            binaryHandler,
            new BinaryResponseHandler(binaryHandler) {
              @Override
              public void handleSuccess(byte[] binaryData) {
                binaryHandler.handleSuccess(binaryData);
              }
            }));
  }

  public static byte[] fetchUserImageSync(
      Context context,
      final String username,
      final int size) throws IOException {
    return HootApiClient.fetchUserImageSync(context, username, size, false);
  }

  public static byte[] fetchUserImageSync(
      Context context,
      final String username,
      final int size,
      final boolean withNudgeIcon) throws IOException {
    HootApiClient client = HootApiClient.getMediaClient(context);
    return client.fetchUserImageSync(username, size, withNudgeIcon);
  }

  /**
   * Blocking variant that sends the same path and query as the async fetch. It returns null when
   * the response has no entity and throws IOException, through HttpResponseException, for any
   * status other than 200.
   */
  private byte[] fetchUserImageSync(
      final String username,
      final int size,
      final boolean withNudgeIcon) throws IOException {

    return logSynchronousRequest(
        new SynchronousCallable<byte[]>() {
          @Override
          public byte[] call() throws IOException {
            return synchronousGetBytes(
                getUserImageUrlBase(username),
                getUserImageRequestMap(size, withNudgeIcon));
          }},
        "UserImage");
  }

  /////////////////////////////////////////////////////////////////////////////
  // UPLOAD USER IMAGE
  /////////////////////////////////////////////////////////////////////////////

  public static void uploadUserImage(
      Context context,
      byte[] imageData,
      String imageMimeType,
      UploadUserImageHandler uploadUserImageHandler) {
    HootApiClient client = getMediaClient(context);
    client.uploadUserImage(imageData, imageMimeType, uploadUserImageHandler);
  }

  private void uploadUserImage(
      byte[] imageData,
      String imageMimeType,
      final UploadUserImageHandler uploadUserImageHandler) {
    Preconditions.checkNotNull(imageData);
    Preconditions.checkNotNull(imageMimeType);

    // jsonData is null and bytes are present, so the body is multipart with only a media part
    // whose content type is imageMimeType; no JSON part is sent.
    jsonPost(
        "user/image/upload",
        imageData,
        imageMimeType,
        new HootJsonResponseHandler<UploadUserImageResponse>(
            applicationContext,
            context,
            UploadUserImageResponse.class,
            uploadUserImageHandler,
            new JsonResponseHandler<UploadUserImageResponse>(uploadUserImageHandler) {

          @Override
          public void handleSuccess(UploadUserImageResponse response) {
            uploadUserImageHandler.handleSuccess();
          }

          @Override
          public void handleFailure(UploadUserImageResponse response) {
            uploadUserImageHandler.handleErrors(response.getErrors());
          }
        }));
  }

  /////////////////////////////////////////////////////////////////////////////
  // VIEW ACCOUNT INFO
  /////////////////////////////////////////////////////////////////////////////

  public static void viewAccountInfo(
      Context context,
      AccountInfoHandler accountInfoHandler) {
    HootApiClient client = getDefaultClient(context);
    client.viewAccountInfo(accountInfoHandler);
  }

  /**
   * A plain GET with no cache fallback. A parsed response that is not ok is treated as impossible
   * and raises RuntimeException from the callback.
   */
  private void viewAccountInfo(
      final AccountInfoHandler accountInfoHandler) {
    get(
        "account/view",
        new HootJsonResponseHandler<AccountInfoResponse>(
            applicationContext,
            context,
            AccountInfoResponse.class,
            accountInfoHandler,
            new JsonResponseHandler<AccountInfoResponse>(accountInfoHandler) {

          @Override
          public void handleSuccess(AccountInfoResponse response) {
            accountInfoHandler.handleSuccess(response.getData().getAccountInfo());
          }

          @Override
          public void handleFailure(AccountInfoResponse response) {
            // This shouldn't happen.
            throw new RuntimeException("Unexpectedly failed with correctly deserialized response: " + response);
          }
        }));
  }

  /////////////////////////////////////////////////////////////////////////////
  // EDIT ACCOUNT INFO
  /////////////////////////////////////////////////////////////////////////////

  public static void editAccountInfo(
      Context context,
      String email,
      Optional<String> maybeDisplayName,
      Optional<String> maybePhone,
      EditAccountInfoHandler editAccountInfoHandler) {
    HootApiClient client = getDefaultClient(context);
    client.editAccountInfo(email, maybeDisplayName, maybePhone, editAccountInfoHandler);
  }

  private void editAccountInfo(
      String email,
      Optional<String> maybeDisplayName,
      Optional<String> maybePhone,
      final EditAccountInfoHandler editAccountInfoHandler) {
    // Email is required and must be non-empty; when the check fails, the email value itself
    // becomes the exception message. Display name and phone are sent only when present and
    // non-empty, so this call can never set either of them to an empty value.
    Preconditions.checkArgument(email != null && !email.isEmpty(), email);
    Map<String, String> postData = Maps.newHashMap();
    postData.put("email", email);

    if (maybeDisplayName.isPresent()) {
      String displayName = maybeDisplayName.get();
      // API doesn't accept empty elements.
      if (!displayName.isEmpty()) {
        postData.put("display_name", displayName);
      }
    }

    if (maybePhone.isPresent()) {
      String phone = maybePhone.get();
      // API doesn't accept empty elements.
      if (!phone.isEmpty()) {
        postData.put("phone", phone);
      }
    }

    // Goes through jsonPost rather than jsonPostHttps; both produce the same HTTPS request with a
    // zlib-compressed JSON body.
    jsonPost(
        "account/edit",
        postData,
        new HootJsonResponseHandler<EditAccountInfoResponse>(
            applicationContext,
            context,
            EditAccountInfoResponse.class,
            editAccountInfoHandler,
            new JsonResponseHandler<EditAccountInfoResponse>(editAccountInfoHandler) {

          @Override
          public void handleSuccess(EditAccountInfoResponse response) {
            editAccountInfoHandler.handleSuccess();
          }

          @Override
          public void handleFailure(EditAccountInfoResponse response) {
            editAccountInfoHandler.handleErrors(response.getErrors());
          }
        }));
  }

  /////////////////////////////////////////////////////////////////////////////
  // PASSWORD RESET
  /////////////////////////////////////////////////////////////////////////////

  public static void initiatePasswordReset(
      Context context,
      String usernameOrEmail,
      PasswordResetHandler passwordResetHandler) {
    HootApiClient client = getDefaultClient(context);
    client.initiatePasswordReset(usernameOrEmail, passwordResetHandler);
  }

  private void initiatePasswordReset(
      String usernameOrEmail,
      final PasswordResetHandler passwordResetHandler) {
    Preconditions.checkNotNull(usernameOrEmail);

    // Uses the default client's 5-second timeouts, not the login client's 10 seconds.
    // ImmutableMap.of would also reject a null value, but the check above fails first with a
    // clearer message.
    jsonPostHttps(
        "account/password/reset",
        ImmutableMap.of("username_or_email", usernameOrEmail),
        new HootJsonResponseHandler<PasswordResetResponse>(
            applicationContext,
            context,
            PasswordResetResponse.class,
            passwordResetHandler,
            new JsonResponseHandler<PasswordResetResponse>(passwordResetHandler) {

              @Override
              public void handleSuccess(PasswordResetResponse response) {
                passwordResetHandler.handleSuccess();
              }

              @Override
              public void handleFailure(PasswordResetResponse response) {
                passwordResetHandler.handleErrors(response.getErrors());
              }
            }));
  }

  /////////////////////////////////////////////////////////////////////////////
  // PASSWORD CHANGE
  /////////////////////////////////////////////////////////////////////////////

  public static void changePassword(
      Context context,
      String usernameOrEmail,
      String resetToken,
      String newPassword,
      PasswordChangeHandler passwordChangeHandler) {
    HootApiClient client = getDefaultClient(context);
    client.changePassword(usernameOrEmail, resetToken, newPassword, passwordChangeHandler);
  }

  private void changePassword(
      String usernameOrEmail,
      String resetToken,
      String newPassword,
      final PasswordChangeHandler passwordChangeHandler) {
    // All three values are required. resetToken is the same kind of value that login passes to
    // handleForcePasswordChange when the server demands a new password.
    Preconditions.checkNotNull(usernameOrEmail);
    Preconditions.checkNotNull(resetToken);
    Preconditions.checkNotNull(newPassword);

    jsonPostHttps(
        "account/password/change",
        ImmutableMap.of(
            "username_or_email", usernameOrEmail,
            "reset_token", resetToken,
            "new_password", newPassword),
        new HootJsonResponseHandler<PasswordChangeResponse>(
            applicationContext,
            context,
            PasswordChangeResponse.class,
            passwordChangeHandler,
            new JsonResponseHandler<PasswordChangeResponse>(passwordChangeHandler) {

              @Override
              public void handleSuccess(PasswordChangeResponse response) {
                passwordChangeHandler.handleSuccess();
              }

              @Override
              public void handleFailure(PasswordChangeResponse response) {
                passwordChangeHandler.handleErrors(response.getErrors());
              }
            }));
  }

  /////////////////////////////////////////////////////////////////////////////
  // VIEW USER PROFILE
  /////////////////////////////////////////////////////////////////////////////

  private void doGetUserProfile(
      final String urlPath,
      final UserProfileHandler userProfileHandler) {
    get(
        urlPath,
        new HootJsonResponseHandler<UserProfileResponse>(
            applicationContext,
            context,
            UserProfileResponse.class,
            userProfileHandler,
            new CachedJsonResponseHandler<UserProfileResponse>(
                context,
                userProfileHandler,
                UserProfileResponse.class,
                urlPath) {

              // Fresh and cached responses take the same path, and isCached is ignored, so callers
              // can't tell stale profile data from fresh. The URL path is also the response cache
              // key, so each profile is cached separately.
              @Override
              public void handleSuccessMaybeFromCache(
                  UserProfileResponse response,
                  boolean isCached) {
                userProfileHandler.handleSuccess(response.getData().getUserProfile());
              }

              @Override
              public void handleFailure(UserProfileResponse response) {
                // This shouldn't happen.
                throw new RuntimeException("Unexpectedly failed with correctly deserialized response: " + response);
              }
            }));
  }

  public static void getUserProfile(
      Context context,
      String username,
      UserProfileHandler userProfileHandler) {
    HootApiClient client = getDefaultClient(context);
    client.getUserProfile(username, userProfileHandler);
  }

  private void getUserProfile(
      String username,
      UserProfileHandler userProfileHandler) {
    Preconditions.checkNotNull(username);
    String urlEncodedUsername;
    try {
      // Encoding keeps the username a single path segment. For example, a/b becomes a%2Fb, so the
      // server cannot read it as an extra path level.
      urlEncodedUsername = URLEncoder.encode(username, "UTF-8");
    } catch (UnsupportedEncodingException ex) {
      throw new RuntimeException(ex);
    }

    doGetUserProfile(
        String.format(Locale.US, "user/%s/profile", urlEncodedUsername),
        userProfileHandler);
  }

  public static void getUserProfile(
      Context context,
      UserProfileHandler userProfileHandler) {
    HootApiClient client = getDefaultClient(context);
    client.getUserProfile(userProfileHandler);
  }

  private void getUserProfile(
      UserProfileHandler userProfileHandler) {
    // The own-profile path user/profile is a different cache key from user/<name>/profile, even
    // when both describe the same user.
    doGetUserProfile("user/profile", userProfileHandler);
  }

  /////////////////////////////////////////////////////////////////////////////
  // FETCH USER ONBOARDING STATUS
  /////////////////////////////////////////////////////////////////////////////

  /**
   * Fetch the current user's onboarding status.
   */
  public static OnboardingStatusHandler.OnboardingStatusResponse fetchUserOnboardingStatusSync(
      Context context) throws IOException {
    // Uses the async client's long timeouts because it blocks, so it must run off the main thread.
    // The parsed response is returned even when its ok flag is false; only transport errors and
    // statuses other than 200 throw.
    HootApiClient client = getAsyncClient(context);
    return client.fetchUserOnboardingStatusSync();
  }

  private OnboardingStatusHandler.OnboardingStatusResponse fetchUserOnboardingStatusSync()
      throws IOException {
    return logSynchronousRequest(
        new SynchronousCallable<OnboardingStatusHandler.OnboardingStatusResponse>() {
          @Override
          public OnboardingStatusHandler.OnboardingStatusResponse call() throws IOException {
            return synchronousJsonGet(
                "user/onboarding_status",
                OnboardingStatusHandler.OnboardingStatusResponse.class);
          }},
        "FetchOnboardingStatus");
  }

  /////////////////////////////////////////////////////////////////////////////
  // FETCH ALL USERS
  /////////////////////////////////////////////////////////////////////////////

  /**
   * Fetch every single user.
   */
  public static void getAllUsers(Context context, AllUsersHandler allUsersHandler) {
    HootApiClient client = getDefaultClient(context);
    client.getAllUsers(allUsersHandler);
  }

  /**
   * Uses a plain JsonResponseHandler, so a connection failure or server error on this endpoint
   * reports the failure with no cached data afterwards.
   */
  private void getAllUsers(final AllUsersHandler allUsersHandler) {
    get(
        "users/all",
        new HootJsonResponseHandler<AllUsersResponse>(
            applicationContext,
            context,
            AllUsersResponse.class,
            allUsersHandler,
            // Don't cache the response; it's a lot of data.
            new JsonResponseHandler<AllUsersResponse>(allUsersHandler) {

          @Override
          public void handleSuccess(AllUsersResponse response) {
            allUsersHandler.handleSuccess(response.getData().getAllUsers());
          }

          @Override
          public void handleFailure(AllUsersResponse response) {
            // This shouldn't happen.
            throw new RuntimeException("Unexpectedly failed with correctly deserialized response: " + response);
          }
        }));
  }

  /////////////////////////////////////////////////////////////////////////////
  // FETCH CONTACTS
  /////////////////////////////////////////////////////////////////////////////

  private void getContacts(
      final String path,
      final ContactsHandler contactsHandler) {
    get(
        path,
        new HootJsonResponseHandler<ContactsResponse>(
            applicationContext,
            context,
            ContactsResponse.class,
            contactsHandler,
            new CachedJsonResponseHandler<ContactsResponse>(
                context,
                contactsHandler,
                ContactsResponse.class,
                path) {

              // Fills contactsCache for this path on fresh and cached responses alike, so
              // allContactsCached can return a list that was restored from the response database
              // after a failed refresh.
              @Override
              public void handleSuccessMaybeFromCache(ContactsResponse response, boolean isCached) {
                List<Contact> contacts = response.getData().getContacts();
                contactsCache.put(path, contacts);
                contactsHandler.handleSuccess(contacts);
              }

              @Override
              public void handleFailure(ContactsResponse response) {
                // This shouldn't happen.
                throw new RuntimeException("Unexpectedly failed with correctly deserialized response: " + response);
              }
            }));
  }

  /**
   * Reads memory only and never touches the network. The result is absent until a getContacts call
   * for the all-contacts path has delivered a list in this process. The context argument is not
   * used.
   */
  public static Optional<List<Contact>> allContactsCached(Context context) {
    return Optional.fromNullable(contactsCache.getIfPresent(ALL_CONTACTS_ENDPOINT));
  }

  /**
   * Fetch the current list of followed and followers.
   */
  public static void allContacts(Context context, ContactsHandler contactsHandler) {
    HootApiClient client = getDefaultClient(context);
    client.allContacts(contactsHandler);
  }

  private void allContacts(ContactsHandler contactsHandler) {
    getContacts(ALL_CONTACTS_ENDPOINT, contactsHandler);
  }

  /**
   * Fetch the current list of followers.
   */
  public static void allContactors(Context context, ContactsHandler contactsHandler) {
    HootApiClient client = getDefaultClient(context);
    client.allContactors(contactsHandler);
  }

  private void allContactors(ContactsHandler contactsHandler) {
    getContacts(CONTACTORS_ENDPOINT, contactsHandler);
  }

  /**
   * Fetch the current list of people the currently logged in user has blocked.
   */
  public static void blockedContacts(Context context, ContactsHandler contactsHandler) {
    HootApiClient client = getDefaultClient(context);
    client.blockedContacts(contactsHandler);
  }

  private void blockedContacts(ContactsHandler contactsHandler) {
    getContacts(BLOCKED_CONTACTS_ENDPOINT, contactsHandler);
  }

  /**
   * Uses the contacts/roulette path and gets the same database and in-memory caching as the other
   * contact lists.
   */
  public static void rouletteContacts(Context context, ContactsHandler contactsHandler) {
    HootApiClient client = getDefaultClient(context);
    client.rouletteContacts(contactsHandler);
  }

  private void rouletteContacts(ContactsHandler contactsHandler) {
    getContacts(ROULETTE_CONTACTS_ENDPOINT, contactsHandler);
  }

  /////////////////////////////////////////////////////////////////////////////
  // FOLLOW/BLOCK/REMOVE/UNBLOCK
  /////////////////////////////////////////////////////////////////////////////

  private void modifyContactsByUsername(
      final String path,
      List<String> usernames,
      final ModifyContactsHandler modifyContactsHandler) {
    // Shared body for remove, block and unblock. A null or empty list is rejected before sending,
    // and ImmutableList.copyOf snapshots the usernames, throwing NullPointerException for any null
    // element.
    Preconditions.checkNotNull(usernames);
    if (usernames.isEmpty()) {
      throw new IllegalArgumentException("Must pass at least one username!");
    }

    jsonPost(
        path,
        ImmutableMap.of("usernames", ImmutableList.copyOf(usernames)),
        new HootJsonResponseHandler<ModifyContactsResponse>(
            applicationContext,
            context,
            ModifyContactsResponse.class,
            modifyContactsHandler,
            new JsonResponseHandler<ModifyContactsResponse>(modifyContactsHandler) {

              @Override
              public void handleSuccess(ModifyContactsResponse response) {
                modifyContactsHandler.handleSuccess();
              }

              @Override
              public void handleFailure(ModifyContactsResponse response) {
                // This shouldn't happen.
                throw new RuntimeException("Unexpectedly failed with correctly deserialized response: " + response);
              }
            }));
  }

  /**
   * FOLLOW
   */
  public static void addContacts(
      Context context,
      List<String> usernames,
      ModifyContactsHandler modifyContactsHandler) {
    HootApiClient client = getDefaultClient(context);
    client.addContacts(usernames, modifyContactsHandler);
  }

  /**
   * Has the same body as modifyContactsByUsername but with the contacts/add path, written out
   * instead of delegated, so a change to one must be mirrored in the other.
   */
  private void addContacts(
      List<String> usernames,
      final ModifyContactsHandler modifyContactsHandler) {
    Preconditions.checkNotNull(usernames);
    if (usernames.isEmpty()) {
      throw new IllegalArgumentException("Must pass at least one username!");
    }

    jsonPost(
        "contacts/add",
        ImmutableMap.of("usernames", ImmutableList.copyOf(usernames)),
        new HootJsonResponseHandler<ModifyContactsResponse>(
            applicationContext,
            context,
            ModifyContactsResponse.class,
            modifyContactsHandler,
            new JsonResponseHandler<ModifyContactsResponse>(modifyContactsHandler) {

              @Override
              public void handleSuccess(ModifyContactsResponse response) {
                modifyContactsHandler.handleSuccess();
              }

              @Override
              public void handleFailure(ModifyContactsResponse response) {
                // This shouldn't happen.
                throw new RuntimeException("Unexpectedly failed with correctly deserialized response: " + response);
              }
            }));
  }

  /**
   * UNFOLLOW
   */
  public static void removeContacts(
      Context context,
      List<String> usernames,
      ModifyContactsHandler modifyContactsHandler) {
    HootApiClient client = getDefaultClient(context);
    client.removeContacts(usernames, modifyContactsHandler);
  }

  private void removeContacts(
      List<String> usernames,
      ModifyContactsHandler modifyContactsHandler) {
    modifyContactsByUsername("contacts/remove", usernames, modifyContactsHandler);
  }

  /**
   * BLOCK
   */
  public static void blockContacts(
      Context context,
      List<String> usernames,
      ModifyContactsHandler modifyContactsHandler) {
    HootApiClient client = getDefaultClient(context);
    client.blockContacts(usernames, modifyContactsHandler);
  }

  private void blockContacts(
      List<String> usernames,
      ModifyContactsHandler modifyContactsHandler) {
    modifyContactsByUsername("contacts/block", usernames, modifyContactsHandler);
  }

  /**
   * UNBLOCK
   */
  public static void unblockContacts(
      Context context,
      List<String> usernames,
      ModifyContactsHandler modifyContactsHandler) {
    HootApiClient client = getDefaultClient(context);
    client.unblockContacts(usernames, modifyContactsHandler);
  }

  private void unblockContacts(
      List<String> usernames,
      ModifyContactsHandler modifyContactsHandler) {
    modifyContactsByUsername("contacts/unblock", usernames, modifyContactsHandler);
  }

  /////////////////////////////////////////////////////////////////////////////
  // Find contacts
  //////////////////////////////////////////////////////////////////////////////

  public static void findContacts(
      Context context, List<PotentialContact> potentialContacts,
      FindContactsHandler findContactsHandler) {
    HootApiClient client = getDefaultClient(context);
    client.findContacts(potentialContacts, findContactsHandler);
  }

  private void findContacts(
      List<PotentialContact> potentialContacts,
      final FindContactsHandler findContactsHandler) {
    // Empty input succeeds synchronously on the caller's thread with an empty list, and no request
    // is sent. Non-empty input is copied and posted, and only the matched contacts come back.
    Preconditions.checkNotNull(potentialContacts);
    if (potentialContacts.isEmpty()) {
      // Nothing to match; succeed without a request.
      findContactsHandler.handleSuccess(Collections.EMPTY_LIST);
    } else {
      jsonPost(
          "contacts/find_new",
          ImmutableMap.of("potential_contacts", ImmutableList.copyOf(potentialContacts)),
          new HootJsonResponseHandler<FindContactsResponse>(
              applicationContext,
              context,
              FindContactsResponse.class,
              findContactsHandler,
              new JsonResponseHandler<FindContactsResponse>(findContactsHandler) {

                @Override
                public void handleSuccess(FindContactsResponse response) {
                  findContactsHandler.handleSuccess(response.getData().getMatchedContacts());
                }

                @Override
                public void handleFailure(FindContactsResponse response) {
                  // This shouldn't happen.
                  throw new RuntimeException("Unexpectedly failed with correctly deserialized response: " + response);
                }
              }));
    }
  }

  /////////////////////////////////////////////////////////////////////////////
  // FETCH ACTIONABLE CONVERSATIONS
  /////////////////////////////////////////////////////////////////////////////

  /**
   * Fetch the conversations which currently require action.
   */
  public static void actionableConversations(
      Context context,
      ActionableConversationsHandler actionableConversationsHandler) {
    HootApiClient client = getDefaultClient(context);
    client.actionableConversations(actionableConversationsHandler);
  }

  private void actionableConversations(
      final ActionableConversationsHandler actionableConversationsHandler) {
    get(
        "conversations/actionable",
        new HootJsonResponseHandler<ActionableConversationsResponse>(
            applicationContext,
            context,
            ActionableConversationsResponse.class,
            actionableConversationsHandler,
            new CachedJsonResponseHandler<ActionableConversationsResponse>(
                context,
                actionableConversationsHandler,
                ActionableConversationsResponse.class,
                "conversations/actionable") {

              @Override
              public void handleSuccessMaybeFromCache(
                  ActionableConversationsResponse response,
                  boolean isCached) {
                ActionableConversationsData data = response.getData();
                if (!isCached) {
                  // Only update the server timestamp if we haven't pulled it
                  // from cache, which could be from hours ago :/
                  long currentLocalTimestamp = new Date().getTime();
                  // Converts the server's seconds to milliseconds and stores server minus local.
                  // For example, a server time of 1,700 s (1,700,000 ms) with a local time of
                  // 1,699,400 ms stores 600, which getAdjustedCurrentTime later adds to the local
                  // clock.
                  long currentServerTimestamp = TimeUnit.MILLISECONDS.convert(
                      data.getCurrentServerTimestampSeconds(),
                      TimeUnit.SECONDS);
                  lastFetchedServerTimedeltaMillis.set(
                      currentServerTimestamp - currentLocalTimestamp);

                  // Update the last seen currently logged-in username in our
                  // local store.
                  currentlyLoggedInUsername = data.getCurrentUsername();
                  NotificationsDb notificationsDb = NotificationsDb.getInstance(applicationContext);

                  Optional<String> maybeLoweredLoggedInUsername =
                      notificationsDb.getLoweredLoggedInUsername();
                  // The username is written only when none is stored or it differs ignoring case,
                  // so repeated polls for the same user don't rewrite NotificationsDb. That stored
                  // value is the one isLoggedIn checks.
                  if (!maybeLoweredLoggedInUsername.isPresent() ||
                      !currentlyLoggedInUsername.equalsIgnoreCase(
                          maybeLoweredLoggedInUsername.get())) {
                    // This is the case where our user changes.
                    notificationsDb.setLoggedInUsername(currentlyLoggedInUsername);
                  }

                  // Tags crash reports with the current username on every fresh response, but not
                  // when the data came from the cache.
                  Crashlytics.setUserName(currentlyLoggedInUsername);
                }

                // Runs for cached responses too; only the clock offset and the username updates
                // above are skipped for them.
                actionableConversationsHandler.handleSuccess(
                    data.getConversations(),
                    data.getWorldwideInfo());
              }

              @Override
              public void handleFailure(ActionableConversationsResponse response) {
                // This shouldn't happen.
                throw new RuntimeException("Unexpectedly failed with correctly deserialized response: " + response);
              }
            }));
  }

  /////////////////////////////////////////////////////////////////////////////
  // FLUSH STATS
  /////////////////////////////////////////////////////////////////////////////

  /**
   * This method is an exception, and always uses TLS.
   */
  static FlushStatsResponse flushStatsSync(
      Context context,
      final List<String> stats) throws IOException {
    // Package-private blocking entry point using the async client's five-minute read timeout, so
    // the calling thread can wait a long time for the whole upload.
    HootApiClient client = getAsyncClient(context);
    return client.flushStatsSync(stats);
  }

  /**
   * Rejects null or empty batches. The list is posted as the stats field of a zlib-compressed JSON
   * body, and the parsed response is returned whatever its ok flag.
   */
  private FlushStatsResponse flushStatsSync(final List<String> stats) throws IOException {
    Preconditions.checkNotNull(stats);
    Preconditions.checkArgument(!stats.isEmpty());

    return logSynchronousRequest(
        new SynchronousCallable<FlushStatsResponse>() {
          @Override
          public FlushStatsResponse call() throws IOException {
            return synchronousHttpsJsonPost(
                "stats/flush",
                ImmutableMap.of("stats", stats),
                FlushStatsResponse.class);
          }},
        "StatsFlush");
  }

  /**
   * Stores an immutable copy of the stats in QueuedApiCallDb before triggering the flush, so later
   * changes to the caller's collection don't change what gets queued.
   */
  public static void queueStatsFlush(Context context, Collection<String> stats) {
    Preconditions.checkNotNull(stats);
    Preconditions.checkArgument(!stats.isEmpty());

    QueuedApiCallDb.getInstance(context).queueStatsFlush(
        new QueuedStatsFlush(ImmutableList.copyOf(stats)));
    AsyncHootApiService.triggerQueueFlush(context);
  }

  /////////////////////////////////////////////////////////////////////////////
  // FLUSH LOGGING EVENTS
  /////////////////////////////////////////////////////////////////////////////

  static FlushLogEventsResponse flushLogEventsSync(
      Context context,
      List<HootLogEvent> logEvents) throws IOException {
    HootApiClient client = getAsyncClient(context);
    return client.flushLogEventsSync(logEvents);
  }

  /**
   * Same shape as flushStatsSync: rejects an empty list, posts it under log_events over HTTPS and
   * returns the parsed response without checking its ok flag.
   */
  private FlushLogEventsResponse flushLogEventsSync(
      final List<HootLogEvent> logEvents) throws IOException {
    Preconditions.checkNotNull(logEvents);
    Preconditions.checkArgument(!logEvents.isEmpty());

    return logSynchronousRequest(
        new SynchronousCallable<FlushLogEventsResponse>(){
          @Override
          public FlushLogEventsResponse call() throws IOException {
            return synchronousHttpsJsonPost(
                "logs/flush",
                ImmutableMap.of("log_events", logEvents),
                FlushLogEventsResponse.class);
          }},
        "LogEventsFlush");
  }

  /**
   * Copies and stores the events in QueuedApiCallDb, then triggers the queue flush; nothing is
   * sent on the calling thread.
   */
  public static void queueLogEventsFlush(
      Context context,
      Collection<HootLogEvent> logEvents) {
    Preconditions.checkNotNull(logEvents);
    Preconditions.checkArgument(!logEvents.isEmpty());

    QueuedApiCallDb.getInstance(context).queueLogEventsFlush(
        new QueuedLogEventsFlush(ImmutableList.copyOf(logEvents)));
    AsyncHootApiService.triggerQueueFlush(context);
  }

  /////////////////////////////////////////////////////////////////////////////
  // CREATE ACTION
  /////////////////////////////////////////////////////////////////////////////

  public static void queueCreateActionForNudge(
      Context context,
      String filename,
      ActionType actionType,
      String mimetype,
      Collection<Contact> recipients,
      String nudgeId) {
    // Only nudgeId is checked here; recipients are not validated. When the action is sent, a
    // present nudge id takes priority over every other target.
    Preconditions.checkNotNull(nudgeId);

    QueuedAction.Builder queuedActionBuilder = new QueuedAction.Builder(
        filename,
        actionType,
        mimetype)
        .recipients(recipients)
        .nudgeId(nudgeId);
    QueuedApiCallDb.getInstance(context).queueCreatedAction(queuedActionBuilder.build());
    // Queuing a reply to a nudge marks two onboarding steps at once: action created and nudge
    // responded. Both are marked before the server has seen the action.
    OnboardingStatusManager.getInstance().markActionCreated();
    OnboardingStatusManager.getInstance().markNudgeResponded();
    AsyncHootApiService.triggerQueueFlush(context);
  }

  public static void queueCreateActionForRecipients(
      Context context,
      String filename,
      ActionType actionType,
      String mimetype,
      Collection<Contact> recipients,
      Optional<String> maybeCaptionText) {
    // At least one recipient is required. A caption, if present, must be non-empty; an absent
    // caption means no caption_text is sent.
    Preconditions.checkNotNull(recipients);
    Preconditions.checkArgument(!recipients.isEmpty());
    Preconditions.checkArgument(
        !maybeCaptionText.isPresent() || !maybeCaptionText.get().isEmpty());

    QueuedAction.Builder queuedActionBuilder = new QueuedAction.Builder(
        filename,
        actionType,
        mimetype)
        .recipients(recipients);
    if (maybeCaptionText.isPresent()) {
      queuedActionBuilder.captionText(maybeCaptionText.get());
    }
    QueuedApiCallDb.getInstance(context).queueCreatedAction(queuedActionBuilder.build());
    OnboardingStatusManager.getInstance().markActionCreated();
    AsyncHootApiService.triggerQueueFlush(context);
  }

  public static void queueCreateActionForConversation(
      Context context,
      String filename,
      ActionType actionType,
      String mimetype,
      String conversationId,
      Optional<String> maybeCaptionText) {
    // The conversation id is required; the caption follows the same present-means-non-empty rule
    // as the other queue methods.
    Preconditions.checkNotNull(conversationId);
    Preconditions.checkArgument(
        !maybeCaptionText.isPresent() || !maybeCaptionText.get().isEmpty());

    QueuedAction.Builder queuedActionBuilder = new QueuedAction.Builder(
        filename,
        actionType,
        mimetype)
        .conversationId(conversationId);
    if (maybeCaptionText.isPresent()) {
      queuedActionBuilder.captionText(maybeCaptionText.get());
    }
    QueuedApiCallDb.getInstance(context).queueCreatedAction(queuedActionBuilder.build());
    OnboardingStatusManager.getInstance().markActionCreated();
    AsyncHootApiService.triggerQueueFlush(context);
  }

  public static void queueCreatedWorldwideAction(
      Context context,
      String filename,
      ActionType actionType,
      String mimetype,
      Optional<String> maybeCaptionText) {
    Preconditions.checkArgument(
        !maybeCaptionText.isPresent() || !maybeCaptionText.get().isEmpty());

    QueuedAction.Builder queuedActionBuilder = new QueuedAction.Builder(
        filename,
        actionType,
        mimetype)
        .worldwide();
    if (maybeCaptionText.isPresent()) {
      queuedActionBuilder.captionText(maybeCaptionText.get());
    }
    QueuedApiCallDb.getInstance(context).queueCreatedAction(queuedActionBuilder.build());
    OnboardingStatusManager.getInstance().markActionCreated();
    // Worldwide actions also complete the worldwide-creation onboarding step, on top of the
    // general action-created step.
    OnboardingStatusManager.getInstance().markWorldwideActionCreated();
    AsyncHootApiService.triggerQueueFlush(context);
  }

  /**
   * shortLink is not null-checked here. If it is null and no other target is set, createActionSync
   * sends no target field at all.
   */
  public static void queueCreateActionForShortLink(
      Context context,
      String shortLink,
      String filename,
      ActionType actionType,
      String mimetype,
      Optional<String> maybeCaptionText) {
    Preconditions.checkArgument(
        !maybeCaptionText.isPresent() || !maybeCaptionText.get().isEmpty());

    QueuedAction.Builder queuedActionBuilder = new QueuedAction.Builder(
        filename,
        actionType,
        mimetype)
        .shortLink(shortLink);
    if (maybeCaptionText.isPresent()) {
      queuedActionBuilder.captionText(maybeCaptionText.get());
    }
    QueuedApiCallDb.getInstance(context).queueCreatedAction(queuedActionBuilder.build());
    OnboardingStatusManager.getInstance().markActionCreated();
    AsyncHootApiService.triggerQueueFlush(context);
  }

  static CreateActionResponse createActionSync(
      Context context,
      String actionFilename,
      QueuedAction queuedAction) throws IOException {
    HootApiClient client = getAsyncClient(context);
    return client.createActionSync(actionFilename, queuedAction);
  }

  /**
   * Builds the JSON part of a multipart POST whose media part is the file at actionFilename. That
   * file must exist, or getJsonPostMetadata throws IllegalArgumentException before anything is
   * sent.
   */
  private CreateActionResponse createActionSync(
      final String actionFilename,
      final QueuedAction queuedAction) throws IOException {
    Preconditions.checkNotNull(actionFilename);

    final Map<String, Object> postData = Maps.newHashMap();
    // action_type carries the enum's wire value from getVal(), not its Java name.
    postData.put("action_type", queuedAction.getActionType().getVal());

    if (queuedAction.getCaptionText().isPresent()) {
      postData.put("caption_text", queuedAction.getCaptionText().get());
    }

    // Check the possibilities in order, and use the first one, in this priority:
    // - Nudge id
    // - Conversation id
    // - Recipient list
    // - "Worldwide" boolean
    // - Short link
    if (queuedAction.getNudgeId().isPresent()) {
      postData.put("nudge_id", queuedAction.getNudgeId().get());
    } else if (queuedAction.getConversationId().isPresent()) {
      postData.put("conversation_id", queuedAction.getConversationId().get());
    } else if (queuedAction.getRecipients().isPresent()){
        // The recipients are copied into a list, and Lists.transform maps them to usernames
        // lazily; the view is read when the map is serialized inside the synchronous call below.
        List<Contact> recipients = Lists.newArrayList(queuedAction.getRecipients().get());
        postData.put(
            "recipients",
            Lists.transform(recipients, new Function<Contact, String>() {
                @Override
                public String apply(Contact contact) {
                  return contact.getUsername();
                }}));
    } else if (queuedAction.isWorldwide()) {
      postData.put("worldwide", true);
    } else if (queuedAction.getShortLink().isPresent()) {
      postData.put("short_link", queuedAction.getShortLink().get());
    }

    // The stats key is CreateAction. The async client's five-minute read timeout covers large
    // media uploads on slow connections.
    return logSynchronousRequest(
        new SynchronousCallable<CreateActionResponse>() {
          @Override
          public CreateActionResponse call() throws IOException {
            return synchronousJsonPost(
                "action/create",
                Collections.unmodifiableMap(postData),
                actionFilename,
                queuedAction.getMimetype(),
                CreateActionResponse.class);
          }},
        "CreateAction");
  }

  /////////////////////////////////////////////////////////////////////////////
  // NUDGE USERS
  /////////////////////////////////////////////////////////////////////////////

  /**
   * Queue a nudge to a collection of users.
   */
  public static void queueNudgeUsers(
      Context context,
      Collection<String> recipientUsernames,
      String nudgeText) {
    // Stores the recipients and text without any checks. nudgeUsersSync rejects an empty recipient
    // collection or empty text, but this method queues them as given.
    QueuedApiCallDb.getInstance(context).queueNudge(
        new QueuedNudge(recipientUsernames, nudgeText));
    AsyncHootApiService.triggerQueueFlush(context);
  }

  static NudgeUsersResponse nudgeUsersSync(
      Context context,
      Collection<String> recipientUsernames,
      String nudgeText) throws IOException {
    HootApiClient client = getAsyncClient(context);
    return client.nudgeUsersSync(recipientUsernames, nudgeText);
  }

  /**
   * Nudge a collection of users.
   */
  private NudgeUsersResponse nudgeUsersSync(
      final Collection<String> recipientUsernames,
      final String nudgeText) throws IOException {
    // Both the recipient collection and the text must be non-null and non-empty; the checks throw
    // before any request is built.
    Preconditions.checkNotNull(recipientUsernames);
    Preconditions.checkArgument(!recipientUsernames.isEmpty());
    Preconditions.checkNotNull(nudgeText);
    Preconditions.checkArgument(nudgeText.length() > 0);

    return logSynchronousRequest(
        new SynchronousCallable<NudgeUsersResponse>() {
          @Override
          public NudgeUsersResponse call() throws IOException {
            return synchronousJsonPost(
                "nudge/create",
                ImmutableMap.of("recipients", recipientUsernames, "nudge_text", nudgeText),
                NudgeUsersResponse.class);
          }},
        "NudgeUsers");
  }

  /**
   * Hide conversations.
   */
  public static void hideConversations(
      Context context,
      List<String> conversationIds,
      HideConversationsHandler hideConversationsHandler) {
    HootApiClient client = getDefaultClient(context);
    client.hideConversations(conversationIds, hideConversationsHandler);
  }

  private void hideConversations(
      List<String> conversationIds,
      final HideConversationsHandler hideConversationsHandler) {
    // A null or empty id list is rejected before anything is sent. A response that is not ok
    // passes the server's errors to the handler instead of throwing.
    Preconditions.checkNotNull(conversationIds);
    if (conversationIds.isEmpty()) {
      throw new IllegalArgumentException("Must pass at least one conversation id!");
    }

    jsonPost(
        "conversations/hide",
        ImmutableMap.of("conversation_ids", conversationIds),
        new HootJsonResponseHandler<HideConversationsResponse>(
            applicationContext,
            context,
            HideConversationsResponse.class,
            hideConversationsHandler,
            new JsonResponseHandler<HideConversationsResponse>(hideConversationsHandler) {

              @Override
              public void handleSuccess(HideConversationsResponse response) {
                hideConversationsHandler.handleSuccess();
              }

              @Override
              public void handleFailure(HideConversationsResponse response) {
                hideConversationsHandler.handleErrors(response.getErrors());
              }
            }));
  }

  /**
   * Sugar for hiding a single conversation.
   */
  public static void hideConversation(
      Context context,
      String conversationId,
      HideConversationsHandler hideConversationsHandler) {
    // Arrays.asList wraps the single id, so a null id becomes a one-element list holding null
    // rather than failing the empty-list check.
    hideConversations(
        context,
        Arrays.asList(conversationId),
        hideConversationsHandler);
  }

  /////////////////////////////////////////////////////////////////////////////
  // VIEW ACTION
  /////////////////////////////////////////////////////////////////////////////

  public static void queueActionDownload(Context context, String actionId) {
    HootApiClient client = getMediaClient(context);
    client.queueActionDownload(actionId);
  }

  /**
   * Preloads the action into the disk cache on the two-thread queued pool. The returned future is
   * dropped, so a failure is not reported to any caller.
   */
  private void queueActionDownload(String actionId) {
    Preconditions.checkNotNull(actionId);

    DownloadedActionCache downloadedActionCache;
    try {
      downloadedActionCache = DownloadedActionCache.getInstance(context);
    } catch (IOException ex) {
      throw new RuntimeException(ex);
    }
    downloadedActionCache.queueActionDataFetch(this, actionId);
  }

  public static void viewAction(
      Activity activity,
      String actionId,
      ViewActionHandler viewActionHandler) {
    HootApiClient client = getMediaClient(activity);
    client.viewAction(actionId, viewActionHandler);
  }

  /**
   * Fetches the action data to disk in the background and reports the result
   * on the UI thread.
   */
  private void viewAction(
      final String actionId,
      final ViewActionHandler viewActionHandler) {
    // The cache is opened before the Activity check, so a cache-open failure reaches
    // handleUnknownException even when the context isn't an Activity.
    Preconditions.checkNotNull(actionId);

    DownloadedActionCache downloadedActionCache;
    try {
      downloadedActionCache = DownloadedActionCache.getInstance(context);
    } catch (IOException ex) {
      viewActionHandler.handleUnknownException(ex);
      return;
    }

    // The future's callbacks run on a background thread, so the activity is
    // needed to post results back to the UI thread.
    if (!(context instanceof Activity)) {
      throw new IllegalStateException("Must call viewAction with activity as context");
    }
    final Activity activity = (Activity) context;

    // fetchActionDataImmediately uses the unbounded immediate pool and shares any download already
    // running for this id, including one started earlier by queueActionDownload.
    Futures.addCallback(
        downloadedActionCache.fetchActionDataImmediately(this, actionId),
        new FutureCallback<File>() {

          @Override
          public void onFailure(final Throwable throwable) {
            activity.runOnUiThread(new Runnable() {
              @Override
              public void run() {
                Log.e("Failure", throwable);
                // CannotReadFromActionCacheException must be tested before IOException because it
                // is a subclass of it; swapping the two branches would report it as a connection
                // failure.
                if (throwable instanceof HttpResponseException) {
                  HttpResponseException httpResponseException = (HttpResponseException) throwable;
                  // Status errors go through the shared mapping. Server errors become connection
                  // failures with no cache fallback here, while the default branch, and a 403 that
                  // doesn't redirect, end in handleUnknownException with the original throwable.
                  handleHttpResponseException(
                      HootApiClient.this.context,
                      httpResponseException,
                      viewActionHandler,
                      new HttpResponseExceptionHandler() {
                        @Override
                        public void handleHttpResponseException(
                            HttpResponseException httpResponseException) {
                          viewActionHandler.handleUnknownException(throwable);
                        }
                      });
                } else if (throwable instanceof CannotReadFromActionCacheException) {
                    viewActionHandler.handleCannotReadFromActionCacheException();
                } else if (throwable instanceof IOException) {
                  viewActionHandler.handleConnectionFailure(HootApiClient.this.context);
                } else {
                  viewActionHandler.handleUnknownException(throwable);
                }
                return;
              }});
            }

          @Override
          public void onSuccess(final File actionFilename) {
            activity.runOnUiThread(new Runnable() {
              @Override
              public void run() {
                // Success hands over the absolute path of the committed cache file, which the
                // caller can read directly.
                viewActionHandler.handleSuccess(actionFilename.getAbsolutePath());
              }});
          }});
  }

  /////////////////////////////////////////////////////////////////////////////
  // GET SAMPLE FRAME
  /////////////////////////////////////////////////////////////////////////////

  private static Map<String, String> getSampleFrameRequestMap(
      SampleFrameContext sampleFrameContext,
      Optional<Integer> maybeWidth) {
    // sample_frame_context is always present. width is sent only when it is given and positive; 0
    // or a negative value is logged and left out.
    Map<String, String> requestMap = Maps.newHashMap();
    requestMap.put("sample_frame_context", sampleFrameContext.getRequestVal());
    if (maybeWidth.isPresent()) {
      int width = maybeWidth.get();
      if (width <= 0) {
        Log.e("Requesting invalid image width: " + width);
      } else {
        requestMap.put("width", Integer.toString(width));
      }
    }

    return Collections.unmodifiableMap(requestMap);
  }

  private static String getSampleFrameUrlPath(
      String actionId,
      SampleFrameContext sampleFrameContext,
      Optional<Integer> maybeWidth) {
    // The path always gets a query string because the map is never empty, and actionId is inserted
    // without encoding. For example, id abc with width 320 gives
    // action/abc/sample_frame?sample_frame_context=<value>&width=320, with the two parameters in
    // the map's order.
    StringBuilder path = new StringBuilder(
        String.format(Locale.US, "action/%s/sample_frame", actionId));
    path.append("?").append(
        toRequestString(
            getSampleFrameRequestMap(sampleFrameContext, maybeWidth)));

    return path.toString();
  }

  /**
   * Builds the absolute HTTPS URL only; no request is sent, and the width is validated by
   * getSampleFrameRequestMap.
   */
  public static String getSampleFrameUrl(
      String actionId,
      SampleFrameContext sampleFrameContext,
      int width) {
    Optional<Integer> maybeWidth = Optional.of(width);

    return HootApiClient.getUrl(
        getSampleFrameUrlPath(actionId, sampleFrameContext, maybeWidth));
  }

  public static String getSampleFrameUrl(
      String actionId,
      SampleFrameContext sampleFrameContext) {
    Optional<Integer> maybeWidth = Optional.absent();

    return HootApiClient.getUrl(
        getSampleFrameUrlPath(actionId, sampleFrameContext, maybeWidth));
  }

  /////////////////////////////////////////////////////////////////////////////
  // MARK ACTION VIEWED
  /////////////////////////////////////////////////////////////////////////////

  public static Map<String, Date> getRecentlyViewedActionIds() {
    // Returns a read-only live view of the concurrent map, so callers see later marks without
    // fetching again. Each value is the local time at which the action was marked.
    return Collections.unmodifiableMap(recentlyMarkedActions.get(MarkAction.VIEWED));
  }

  public static Map<String, Date> getRecentlyMarkedOffensiveActionIds() {
    return Collections.unmodifiableMap(recentlyMarkedActions.get(MarkAction.OFFENSIVE));
  }

  private static String getMarkActionPath(
      String actionId,
      MarkAction markAction) {
    // For example, action id abc with a MarkAction whose getVal() returns v gives
    // action/abc/mark/v.
    return String.format("action/%s/mark/%s", actionId, markAction.getVal());
  }

  /**
   * Mark actions as viewed for the currently logged-in user.
   */
  public static void queueMarkActionViewed(
      Context context,
      String actionId,
      boolean isWorldwide) {
    // The onboarding steps are marked as soon as the view is queued, before the server has
    // acknowledged it.
    queueMarkAction(context, actionId, MarkAction.VIEWED);
    OnboardingStatusManager.getInstance().markActionViewed();
    if (isWorldwide) {
      OnboardingStatusManager.getInstance().markWorldwideActionViewed();
    }
  }

  public static void queueMarkActionOffensive(
      Context context,
      String actionId) {
    queueMarkAction(context, actionId, MarkAction.OFFENSIVE);
  }

  public static void queueMarkActionHearted(
      Context context,
      String actionId) {
    queueMarkAction(context, actionId, MarkAction.HEARTED);
  }

  private static void queueMarkAction(
      Context context,
      String actionId,
      MarkAction markAction) {
    // The mark is recorded locally before it is queued, so the recently-marked getters reflect it
    // at once even if the queued call fails later. Marking the same id again replaces its Date.
    recentlyMarkedActions.get(markAction).put(actionId, new Date());
    QueuedApiCallDb.getInstance(context).queueActionMark(
        new QueuedActionMark(actionId, markAction));
    AsyncHootApiService.triggerQueueFlush(context);
  }

  /**
   * Actually mark an action on the server.
   */
  static MarkActionResponse markActionSync(
      Context context,
      String actionId,
      MarkAction markAction) throws IOException {
    HootApiClient client = getAsyncClient(context);
    return client.markActionSync(actionId, markAction);
  }

  private MarkActionResponse markActionSync(
      final String actionId,
      final MarkAction markAction) throws IOException {
    Preconditions.checkNotNull(actionId);

    // Posts an empty JSON object to the mark path. The stats key includes the mark value, for
    // example MarkAction_v for a value v.
    return logSynchronousRequest(
        new SynchronousCallable<MarkActionResponse>() {
        @Override
        public MarkActionResponse call() throws IOException {
          return synchronousEmptyJsonPost(
              getMarkActionPath(actionId, markAction),
              MarkActionResponse.class);
        }},
        "MarkAction_" + markAction.getVal());
  }

  /////////////////////////////////////////////////////////////////////////////
  // LOW-LEVEL MAGIC
  /////////////////////////////////////////////////////////////////////////////

  private synchronized byte[] zlibEncodeString(String string) throws IOException {
    byte[] inputBytes = string.getBytes("UTF-8");

    // Compresses the UTF-8 bytes with a fresh Deflater on each attempt, starting with a buffer of
    // 2^13 = 8,192 bytes and doubling it until the output fits. For example, 10,000 bytes of
    // compressed output fill the 8,192-byte buffer, so the method retries at 16,384 and returns a
    // copy of exactly 10,000 bytes.
    int exp = 13;
    while (true) {
      int outputBufferSize = (int) Math.pow(2, exp);
      try {
        Deflater compresser = new Deflater();
        compresser.setInput(inputBytes);
        compresser.finish();

        byte[] outputBuffer = new byte[outputBufferSize];
        int compressedDataLength = compresser.deflate(outputBuffer);
        // end() releases the Deflater's native memory on every attempt, including attempts whose
        // buffer turned out too small.
        compresser.end();
        // The comparison is strictly less than: output that fills the whole buffer may be cut
        // short, so an exact fit is also retried with a larger buffer.
        if (compressedDataLength < outputBufferSize) {
          // Fits in this bounds!
          return Arrays.copyOf(outputBuffer, compressedDataLength);
        }
      } catch (Exception ex) {
        // Any exception inside an attempt becomes RuntimeException naming the buffer size in use,
        // so callers' IOException fallbacks do not see it.
        throw new RuntimeException("Couldn't compress using a buffer of size " +
            outputBufferSize, ex);
      }
      exp = exp + 1;
    }
  }

  /**
   * Immutable bundle returned by getJsonPostMetadata: the serialized JSON text, which may be null,
   * the body entity to send and the matching Content-Type value.
   */
  private static class JsonPostMetadata {
    public final String jsonPostData;
    public final HttpEntity httpEntity;
    public final String contentType;
    public JsonPostMetadata(String jsonPostData, HttpEntity httpEntity, String contentType) {
      this.jsonPostData = jsonPostData;
      this.httpEntity = httpEntity;
      this.contentType = contentType;
    }
  }

  /**
   * Given an object to POST and/or binary data to attach, set up the
   * content-type headers and request body.
   *
   * @param jsonData
   * @param attachmentFilename
   */
  private JsonPostMetadata getJsonPostMetadata(
      Map<?, ?> jsonData,
      String attachmentFilename,
      byte[] attachmentBytes,
      String attachmentMimeType) {
    // Attachment bytes and an attachment file are mutually exclusive; passing both throws
    // IllegalStateException before any serialization.
    Preconditions.checkState(
        !(attachmentBytes != null && attachmentFilename != null),
        "Can't have both non-null attachmentBytes and attachmentFilename!");

    String jsonPostData = null;
    if (jsonData != null) {
      try {
        // The JSON is serialized even when an attachment follows, so it can travel as one part of
        // a multipart body. A serialization failure becomes RuntimeException.
        jsonPostData = objectMapper.writeValueAsString(jsonData);
      } catch (Exception ex) {
        throw new RuntimeException(ex);
      }
    }

    HttpEntity httpEntity;
    String contentType;

    // Without an attachment, the whole body is the compressed JSON with Content-Type zlib/json,
    // and plain application/json is used only if compression throws IOException. A call with
    // neither JSON nor an attachment is rejected.
    if (attachmentBytes == null && attachmentFilename == null) {
      if (jsonPostData == null) {
        throw new RuntimeException(
            "No attachment or POST data specified.  Are you sure that's what you want...?");
      }
      try {
        httpEntity = new ByteArrayEntity(zlibEncodeString(jsonPostData));
        contentType = "zlib/json";
      } catch (IOException ex) {
        Log.e("Couldn't encode post data as zlib", ex);
        try {
          httpEntity = new StringEntity(jsonPostData, "UTF-8");
          contentType = "application/json";
        } catch (UnsupportedEncodingException e) {
          throw new RuntimeException(e);
        }
      }
    } else {
      // With an attachment, the request is multipart: first a zlibJson part, or a plain
      // jsonPayload part if compression fails, when there is JSON, then always a media part.
      MultipartEntity multipartEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);

      if (jsonPostData != null) {
        try {
          multipartEntity.addPart(
              "zlibJson",
              new ByteArrayBody(zlibEncodeString(jsonPostData), "zlib/json", "zlibJson"));
        } catch (IOException ex) {
          Log.e("Couldn't encode post data as zlib", ex);
          try {
            multipartEntity.addPart(
                "jsonPayload",
                new StringBody(
                    jsonPostData,
                    "application/json",
                    Charset.forName("UTF-8")));
          } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
          }
        }
      }

      long contentLength;
      if (attachmentBytes != null) {
        // The part filename is fixed, and attachmentMimeType supplies the part's content type.
        // contentLength is used only for the log line below.
        multipartEntity.addPart(
            "media",
            new ByteArrayBody(attachmentBytes, attachmentMimeType, "filename_irrelevant.bin"));
        contentLength = attachmentBytes.length;
      } else if (attachmentFilename != null) {
        File attachmentFile = new File(attachmentFilename);
        // A missing file is rejected before the request is built, so the upload never starts with
        // a body that cannot be read.
        if (!attachmentFile.exists()) {
          throw new IllegalArgumentException("attachmentFilename doesn't exist!");
        }
        contentLength = attachmentFile.length();
        multipartEntity.addPart(
            "media",
            new FileBody(attachmentFile, attachmentMimeType, "filename_irrelevant.bin"));
      } else {
        // Can't happen; we preconditioned this above
        throw new IllegalStateException(
            "One of attachmentBytes and attachmentFilename must be non-null");
      }

      Log.d("Sending " + contentLength + " of binary data with POST");

      httpEntity = multipartEntity;
      // Taking the content type from the entity keeps the generated multipart boundary in the
      // header, so it matches the boundary written in the body.
      contentType = multipartEntity.getContentType().getValue();
    }

    return new JsonPostMetadata(jsonPostData, httpEntity, contentType);
  }

  /////////////////////////////////////////////////////////////////////////////
  // SYNCHRONOUS HIGH-LEVEL METHODS
  /////////////////////////////////////////////////////////////////////////////

  private <V extends Response<?>> V synchronousJsonGet(
      final String path,
      boolean isHttps,
      final Map<String, String> requestParams,
      final Class<V> responseClass) throws IOException {
    // Blocking GET whose body is decoded as UTF-8 and parsed into responseClass. Unknown fields
    // are ignored, and the ok flag is not checked here, so callers must inspect it themselves.
    HttpEntity responseEntity = getHttpResponse(
        /* isGet */ true,
        isHttps,
        path,
        requestParams,
        /* postEntity */ null,
        /* contentType */ null);
    return objectMapper.readValue(EntityUtils.toString(responseEntity, "UTF-8"), responseClass);
  }

  private <V extends Response<?>> V synchronousJsonGet(
      final String path,
      final Class<V> responseClass) throws IOException {
    return synchronousJsonGet(
        path,
        /* isHttps */ true,
        Collections.<String, String>emptyMap(),
        responseClass);
  }

  /**
   * All blocking POSTs end up here. The body comes from getJsonPostMetadata with at most a file
   * attachment, never bytes; request params are always empty; and isHttps changes only the URL
   * scheme.
   */
  private <V extends Response<?>> V synchronousJsonPost(
      final String path,
      boolean isHttps,
      final Map<?, ?> jsonData,
      final String attachmentFilename,
      final String attachmentMimeType,
      final Class<V> responseClass) throws IOException {
    JsonPostMetadata jsonPostMetadata = getJsonPostMetadata(
        jsonData,
        attachmentFilename,
        /* attachmentBytes */ null,
        attachmentMimeType);

    HttpEntity responseEntity = getHttpResponse(
        /* isGet */ false,
        isHttps,
        path,
        Collections.<String, String>emptyMap(),
        jsonPostMetadata.httpEntity,
        jsonPostMetadata.contentType);

    return objectMapper.readValue(
        EntityUtils.toString(responseEntity, "UTF-8"),
        responseClass);
  }

  /**
   * This method and the three-argument synchronousJsonPost both pass isHttps true, so they send
   * identical requests.
   */
  private <V extends Response<?>> V synchronousHttpsJsonPost(
      final String path,
      final Map<?, ?> jsonData,
      final Class<V> responseClass) throws IOException {
    return synchronousJsonPost(
        path,
        /* isHttps */ true,
        jsonData,
        /* attachmentFilename */ null,
        /* attachmentMimeType */ null,
        responseClass);
  }

  private <V extends Response<?>> V synchronousJsonPost(
      final String path,
      final Map<?, ?> jsonData,
      final Class<V> responseClass) throws IOException {
    return synchronousJsonPost(
        path,
        /* isHttps */ true,
        jsonData,
        /* attachmentFilename */ null,
        /* attachmentMimeType */ null,
        responseClass);
  }

  private <V extends Response<?>> V synchronousJsonPost(
      final String path,
      final Map<?, ?> jsonData,
      final String attachmentFilename,
      final String attachmentMimeType,
      final Class<V> responseClass) throws IOException {
    return synchronousJsonPost(
        path,
        /* isHttps */ true,
        jsonData,
        attachmentFilename,
        attachmentMimeType,
        responseClass);
  }

  private <V extends Response<?>> V synchronousEmptyJsonPost(
      final String path,
      final Class<V> responseClass) throws IOException {
    // An empty map serializes to {} and is still compressed and sent as a zlib/json body, which
    // meets getJsonPostMetadata's need for some POST data.
    return synchronousJsonPost(
        path,
        /* isHttps */ true,
        Collections.<String, String>emptyMap(),
        /* attachmentFilename */ null,
        /* attachmentMimeType */ null,
        responseClass);
  }

  /////////////////////////////////////////////////////////////////////////////
  // ASYNC HTTP
  /////////////////////////////////////////////////////////////////////////////

  private void jsonPost(
      String path,
      boolean isHttps,
      Map<?, ?> jsonData,
      byte[] attachmentBytes,
      String attachmentMimeType,
      AsyncHttpResponseHandler handler) {
    // The body, including zlib compression, is built on the calling thread; only the network
    // exchange is asynchronous, and its outcome arrives through the handler.
    final String url = getUrl(path, isHttps);

    JsonPostMetadata jsonPostMetadata = getJsonPostMetadata(
        jsonData,
        /* attachmentFilename */ null,
        attachmentBytes,
        attachmentMimeType);

    Log.d("URL: " + url);
    this.asyncHttpClient.post(
        context,
        url,
        this.globalRequestHeaders,
        jsonPostMetadata.httpEntity,
        jsonPostMetadata.contentType,
        handler);
  }

  private void jsonPost(
      String path,
      Map<?, ?> jsonData,
      AsyncHttpResponseHandler handler) {
    jsonPost(
        path,
        /* isHttps */ true,
        jsonData,
        /* attachmentBytes */ null,
        /* attachmentMimeType */ null,
        handler);
  }

  private void jsonPost(
      String path,
      byte[] attachmentBytes,
      String attachmentMimeType,
      AsyncHttpResponseHandler handler) {
    // With jsonData null and bytes present, getJsonPostMetadata produces a multipart body holding
    // only the media part.
    jsonPost(
        path,
        /* isHttps */ true,
        /* jsonData */ null,
        attachmentBytes,
        attachmentMimeType,
        handler);
  }

  private void jsonPostHttps(
      String path,
      Map<?, ?> jsonData,
      AsyncHttpResponseHandler handler) {
    // Produces the same request as the three-argument jsonPost; both send over HTTPS.
    jsonPost(
        path,
        /* isHttps */ true,
        jsonData,
        /* attachmentBytes */ null,
        /* attachmentMimeType */ null,
        handler);
  }

  private void get(
      String path,
      RequestParams requestParams,
      AsyncHttpResponseHandler handler) {
    final String url = getUrl(path);
    Log.d("URL: " + url);
    // Sends the global headers with each GET. A null RequestParams sends the bare URL, while given
    // params are appended as a query string by the library.
    this.asyncHttpClient.get(context, url, this.globalRequestHeaders, requestParams, handler);
  }

  private void get(
      String path,
      AsyncHttpResponseHandler handler) {
    get(path, null, handler);
  }

  private static String getUrl(String path, boolean isHttps) {
    return String.format(
        "%s://%s/v1/%s",
        isHttps ? "https" : "http",
        HootEnvironment.getEnvironment().getHost(),
        path);
  }

  private static String getUrl(String path) {
    return getUrl(path, /* isHttps */ true);
  }

  /////////////////////////////////////////////////////////////////////////////
  // ASYNC HTTP HELPERS
  /////////////////////////////////////////////////////////////////////////////

  private static boolean canRedirectToRegister(Context context) {
    // Redirecting to registration needs an Activity, so any other context makes a 403 fall back to
    // the response handler instead.
    return (context instanceof Activity);
  }

  private static void redirectToRegister(Context context) {
    if (!(context instanceof Activity)) {
      throw new IllegalStateException("Can't redirect to Register outside an activity!");
    }
    Utils.redirectToRegister((Activity) context);
  }

  private static <V extends Response<?>> void handleHttpResponseException(
      Context context,
      HttpResponseException httpResponseException,
      BasicHandler apiHandler,
      HttpResponseExceptionHandler responseHandler) {
    // Maps status codes to callbacks: 403 either redirects or goes to the response handler, 404
    // goes to handleNotFound, 500, 502, 503 and 504 count as connection failures with a possible
    // cache fallback, and every other code goes to the response handler, which by default calls
    // handleUnknownException.
    switch (httpResponseException.getStatusCode()) {
      case HttpStatus.SC_FORBIDDEN:
        // A 403 on a call whose handler is a LoggedInHandler, made from an Activity, sends the
        // user to registration instead of reporting an error.
        if (apiHandler instanceof LoggedInHandler && canRedirectToRegister(context)) {
          redirectToRegister(context);
        } else {
          responseHandler.handleHttpResponseException(httpResponseException);
        }
        break;

      case HttpStatus.SC_NOT_FOUND:
        // A 404 never falls back to cached data, even for cached endpoints.
        apiHandler.handleNotFound(httpResponseException);
        break;

      case HttpStatus.SC_INTERNAL_SERVER_ERROR:
      case HttpStatus.SC_BAD_GATEWAY:
      case HttpStatus.SC_SERVICE_UNAVAILABLE:
      case HttpStatus.SC_GATEWAY_TIMEOUT:
        // Server-side errors count as connection failures; fall back to cache.
        apiHandler.handleConnectionFailure(context);
        // Only CachedJsonResponseHandler instances fall back; for any other handler this does
        // nothing after the connection-failure report.
        maybeHandleCachedResponse(responseHandler);
        break;

      default:
        responseHandler.handleHttpResponseException(httpResponseException);
        break;
    }
  }

  /**
   * If the response handler has a cached response, handle it.
   *
   * @param responseHandler
   */
  private static <V extends Response<?>> void maybeHandleCachedResponse(
      HttpResponseExceptionHandler responseHandler) {
    // The database read and parse run on the calling thread, which for the async handlers is the
    // thread that delivers the library's failure callback.
    if (responseHandler instanceof CachedJsonResponseHandler) {
      CachedJsonResponseHandler<?> cachedJsonResponseHandler =
          (CachedJsonResponseHandler<?>) responseHandler;
      cachedJsonResponseHandler.maybeFallbackToCachedData();
    }
  }

  /////////////////////////////////////////////////////////////////////////////
  // BASIC RESPONSE HANDLERS
  /////////////////////////////////////////////////////////////////////////////

  private abstract class BaseResponseHandler implements HootApiClient.HttpResponseExceptionHandler {
    /**
     * Being an inner class, every handler holds a reference to the HootApiClient that created it,
     * which keeps that client reachable until the request completes.
     */
    private final BasicHandler basicHandler;

    public BaseResponseHandler(BasicHandler basicHandler) {
      this.basicHandler = basicHandler;
    }

    /**
     * Used for statuses without special handling in handleHttpResponseException, and for 403 when
     * no redirect is possible: the exception goes to handleUnknownException.
     */
    @Override
    public void handleHttpResponseException(
        HttpResponseException httpResponseException) {
      basicHandler.handleUnknownException(httpResponseException);
    }
  }

  private abstract class BinaryResponseHandler extends BaseResponseHandler {
    public BinaryResponseHandler(BasicHandler basicHandler) {
      super(basicHandler);
    }

    public abstract void handleSuccess(byte[] binaryData);
  }

  private abstract class JsonResponseHandler<V extends Response<?>> extends BaseResponseHandler {

    public JsonResponseHandler(BasicHandler basicHandler) {
      super(basicHandler);
    }

    /**
     * Hook that also receives the raw JSON text. The default ignores the text, while
     * CachedJsonResponseHandler overrides it to store the text. HootJsonResponseHandler calls this
     * two-argument form rather than handleSuccess(V) directly.
     */
    protected void handleSuccess(V response, String json) {
      handleSuccess(response);
    }

    public abstract void handleSuccess(V response);

    /**
     * Called for parsed responses whose ok flag is false and, from onFailure, for error bodies
     * that still parse into the response class.
     */
    public abstract void handleFailure(V response);
  }

  /**
   * Stores each successful raw JSON under cacheKey. On a connection failure or a 5xx status, it
   * replays the stored JSON through handleSuccessMaybeFromCache with isCached true. Subclasses
   * implement handleSuccessMaybeFromCache instead of handleSuccess.
   */
  private abstract class CachedJsonResponseHandler<V extends Response<?>>
      extends JsonResponseHandler<V> {

    private final Context context;
    private final Class<V> responseClass;
    private final String cacheKey;

    public CachedJsonResponseHandler(
        Context context,
        BasicHandler basicHandler,
        Class<V> responseClass,
        String cacheKey) {
      super(basicHandler);
      this.context = context;
      this.responseClass = responseClass;
      this.cacheKey = cacheKey;
    }

    @Override
    protected final void handleSuccess(V response, String json) {
      // The cache write starts before the success callback, but it runs on an AsyncTask, so it may
      // finish after the callback has returned.
      addToCache(json);
      handleSuccessMaybeFromCache(response, /* isFromCache */ false);
    }

    @Override
    public final void handleSuccess(V response) {
      // Final and throwing, so a subclass cannot override the one-argument form and skip the
      // caching path.
      throw new IllegalAccessError("Don't use this.  Use handleSuccessMaybeFromCache()");
    }

    private final void addToCache(final String json) {
      // Writes the JSON to ResponseCacheDb on a background task; nothing waits for the write or
      // sees whether it failed.
      new AsyncTask<Void, Void, Void>() {
        @Override
        protected Void doInBackground(Void... params) {
          ResponseCacheDb.getInstance(context).insertOrUpdate(cacheKey, json);
          return null;
        }
      }.execute();
    }

    /**
     * If nothing is stored, nothing is delivered, and the earlier connection-failure report stays
     * the only callback. A stored value that no longer parses throws RuntimeException, since only
     * text that had already parsed into a response was written under this key.
     */
    public void maybeFallbackToCachedData() {
      // Pull it from the database and fall back to it.
      Optional<String> cachedValue = ResponseCacheDb.getInstance(context).fetchValue(cacheKey);
      if (cachedValue.isPresent()) {
        V response;
        try {
          response = objectMapper.readValue(
              cachedValue.get(),
              responseClass);
        } catch (Exception ex) {
          // Don't put broken stuff in the cache...
          throw new RuntimeException("Don't put broken values in the cache!", ex);
        }
        // The caller may therefore see handleConnectionFailure followed by a success callback that
        // carries older data.
        handleSuccessMaybeFromCache(response, true /* isFromCache */);
      }
    }

    public abstract void handleSuccessMaybeFromCache(V response, boolean isCached);
  }

  private static interface HttpResponseExceptionHandler {
    public void handleHttpResponseException(HttpResponseException httpResponseException);
  }

  /**
   * Signals that a committed download could not be found in the cache right after commit.
   * viewAction maps it to handleCannotReadFromActionCacheException instead of a connection
   * failure.
   */
  private static final class CannotReadFromActionCacheException extends IOException {}

  /////////////////////////////////////////////////////////////////////////////
  // BINARY CACHE FOR ASYNC.
  /////////////////////////////////////////////////////////////////////////////

  private static final class DownloadedActionCache {

    /** Maximum and minimum disk cache sizes in bytes. */
    private static final long MAX_DISK_CACHE_SIZE = 100 * 1024 * 1024;
    /**
     * Bounds passed to Utils.calculateDiskCacheSize: 5 * 1024 * 1024 = 5,242,880 bytes and 100 *
     * 1024 * 1024 = 104,857,600 bytes.
     */
    private static final long MIN_DISK_CACHE_SIZE = 5 * 1024 * 1024;

    /**
     * A single instance per process, built lazily by the synchronized getInstance.
     */
    private static DownloadedActionCache INSTANCE = null;

    /**
     * CACHE_VERSION is passed to DiskLruCache.open, which discards existing entries when it
     * changes. Each entry holds NUM_VALUES = 1 value, stored at index ACTION_DATA_IDX = 0.
     */
    private static int CACHE_VERSION = 1;
    private static int NUM_VALUES = 1;

    private static int ACTION_DATA_IDX = 0;

    /** Used to keep track of ongoing downloads. */
    private final Map<String, CheckedFuture<File, IOException>> runningDownloadTasks =
        Maps.newConcurrentMap();
    /**
     * Immediate fetches run on an unbounded cached pool, so a user-visible view never waits behind
     * preloads, which share a fixed pool of two threads.
     */
    private final ListeningExecutorService immediateDownloadService =
        MoreExecutors.listeningDecorator(Executors.newCachedThreadPool());
    private final ListeningExecutorService queuedDownloadService =
        MoreExecutors.listeningDecorator(Executors.newFixedThreadPool(2));

    private final Context applicationContext;
    private final DiskLruCache diskLruCache;
    private final File diskLruCacheDirectory;

    /**
     * Opens or creates the DownloadedActions directory under the app cache directory. An
     * IOException from DiskLruCache.open propagates out of getInstance.
     */
    private DownloadedActionCache(Context context) throws IOException {
      this.applicationContext = context.getApplicationContext();

      this.diskLruCacheDirectory = new File(context.getCacheDir(), "DownloadedActions");
      // The size is chosen by Utils.calculateDiskCacheSize within the 5 MiB to 100 MiB range
      // above.
      long cacheSize = Utils.calculateDiskCacheSize(
          diskLruCacheDirectory,
          MIN_DISK_CACHE_SIZE,
          MAX_DISK_CACHE_SIZE);

      this.diskLruCache = DiskLruCache.open(
          diskLruCacheDirectory,
          CACHE_VERSION,
          NUM_VALUES,
          cacheSize);
    }

    public static synchronized DownloadedActionCache getInstance(Context context)
        throws IOException {
      if (INSTANCE == null) {
        // Built from the application context so the singleton never holds an Activity. A failed
        // open leaves INSTANCE null, so the next call tries again.
        INSTANCE = new DownloadedActionCache(context.getApplicationContext());
      }
      return INSTANCE;
    }

    /**
     * Given an actionId, pull the action data from the cache immediately,
     * fetching it from the server if necessary.
     *
     * @param hootApiClient
     * @param actionId
     * @return
     */
    public CheckedFuture<File, IOException> fetchActionDataImmediately(
        HootApiClient hootApiClient,
        String actionId) {
      return fetchActionData(hootApiClient, actionId, true);
    }

    /**
     * Given an actionId, pull the action data from the cache, fetching it from
     * the server if it's not in the cache yet.  This method is less prioritized
     * and will perform the fetch on a background thread, so this should only be
     * used if you're using this call to preload work.
     *
     * @param hootApiClient
     * @param actionId
     * @return
     */
    public CheckedFuture<File, IOException> queueActionDataFetch(
        HootApiClient hootApiClient,
        String actionId) {
      return fetchActionData(hootApiClient, actionId, false);
    }

    /**
     * Synchronized, so the in-flight lookup, the cache check and the registration of a new task
     * happen as one step; two calls for the same id get the same future.
     */
    private synchronized CheckedFuture<File, IOException> fetchActionData(
        final HootApiClient hootApiClient,
        final String actionId,
        boolean forceImmediate) {
      Preconditions.checkNotNull(actionId);

      // Check for an existing task on this key.  Reuse its future if there is one.
      CheckedFuture<File, IOException> runningDownloadTask = runningDownloadTasks.get(actionId);

      if (runningDownloadTask == null) {
        Snapshot snapshot = null;
        try {
          // A cache read error is logged and treated as a miss, so the action is downloaded again.
          snapshot = diskLruCache.get(actionId);
        } catch (IOException ex) {
          Log.e("Couldn't access cache", ex);
        }

        if (snapshot != null) {
          try {
            // On a hit, the snapshot only proves the entry exists. It is closed at once, and the
            // future holds the file named actionId.0, which is the name DiskLruCache uses for a
            // clean value at index 0. Hits are not added to runningDownloadTasks.
            runningDownloadTask = Futures.immediateCheckedFuture(
                new File(diskLruCacheDirectory, actionId + "." + ACTION_DATA_IDX));
          } finally {
            snapshot.close();
          }
        } else {
          final Callable<File> fetchActionDataCallable = new Callable<File>() {
              @Override
              public File call() throws Exception {
                try {
                  // The bytes go into the editor's stream and become readable only after commit;
                  // until then, readers of this key see no entry.
                  DiskLruCache.Editor entryEditor = diskLruCache.edit(actionId);
                  OutputStream os = null;
                  try {
                    os = entryEditor.newOutputStream(ACTION_DATA_IDX);
                    final OutputStream outputStreamForCallable = os;
                    // Timed under the DownloadAction key with the cache's own context.
                    // synchronousReadBytes closes os itself, so the close in the finally block
                    // below runs on a stream that is already closed.
                    logSynchronousRequest(
                        applicationContext,
                        new SynchronousCallable<Void>() {
                          @Override
                          public Void call() throws IOException {
                            hootApiClient.synchronousReadBytes(
                                String.format("action/%s/view", actionId),
                                outputStreamForCallable);
                            return null;
                          }},
                        "DownloadAction");
                    entryEditor.commit();
                  } catch (Throwable ex) {
                    // On any failure, the partial entry is aborted so a truncated file is never
                    // left as the cached value. Exceptions are rethrown as they are, and Errors
                    // are wrapped in RuntimeException.
                    entryEditor.abort();
                    if (ex instanceof Exception) {
                      throw (Exception) ex;
                    } else {
                      throw new RuntimeException(ex);
                    }
                  } finally {
                    if (os != null) {
                      os.close();
                    }
                  }

                  // Download was successful.  Return the cached file.
                  Snapshot snapshot = diskLruCache.get(actionId);
                  if (snapshot == null) {
                    throw new CannotReadFromActionCacheException();
                  }
                  snapshot.close();
                  return new File(diskLruCacheDirectory, actionId + "." + ACTION_DATA_IDX);
                } finally {
                  // Taken once fetchActionData (synchronized) has put this task, so a download
                  // that fails at once does not stay in the map for the next try.
                  synchronized (DownloadedActionCache.this) {
                    runningDownloadTasks.remove(actionId);
                  }
                }
              }
            };

          ListenableFuture<File> listenableFuture;
          // forceImmediate picks the pool. A task already running for this id keeps its original
          // pool even when a later call asks for an immediate fetch.
          if (forceImmediate) {
            listenableFuture = immediateDownloadService.submit(fetchActionDataCallable);
          } else {
            listenableFuture = queuedDownloadService.submit(fetchActionDataCallable);
          }

          // Wraps the future so its checked get methods throw IOException; the mapping function
          // casts the failure to IOException.
          runningDownloadTask = Futures.makeChecked(
              listenableFuture,
              new Function<Exception, IOException>() {
                @Override
                public IOException apply(@Nullable Exception ex) {
                  return (IOException) ex;
                }});

          // Only downloads in progress are tracked. Once the callable finishes, the next request
          // for this id goes through the disk cache check again.
          runningDownloadTasks.put(actionId, runningDownloadTask);
        }
      }

      return runningDownloadTask;
    }
  }

  /////////////////////////////////////////////////////////////////////////////
  // DEV SSL SOCKET FACTORY, FOR ACCEPTING ALL CERTS!
  /////////////////////////////////////////////////////////////////////////////

  private static class AcceptAllSSLSocketFactory extends SSLSocketFactory {

    SSLContext sslContext = SSLContext.getInstance("TLS");

    public AcceptAllSSLSocketFactory(KeyStore truststore)
        throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException,
        UnrecoverableKeyException {
      super(truststore);

      X509TrustManager tm = new X509TrustManager() {
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {}

        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {}

        public X509Certificate[] getAcceptedIssuers() {return null;}
      };

      sslContext.init(null, new TrustManager[] {tm}, null);
    }

    @Override
    public Socket createSocket(
        Socket socket,
        String host,
        int port,
        boolean autoClose) throws IOException, UnknownHostException {
      return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
    }

    @Override
    public Socket createSocket() throws IOException {
      return sslContext.getSocketFactory().createSocket();
    }
  }

  /////////////////////////////////////////////////////////////////////////////
  // INNER CLASSES
  /////////////////////////////////////////////////////////////////////////////

  /**
   * Receives the result of deserializing a JSON response, if any.
   */
  private static interface HootJsonDeserializationHandler<V extends Response<?>> {
    public void handleMaybeResponse(Optional<V> response);
  }

  /**
   * This deserializes the response; Calls out to handleSuccess or handleFailure
   * depending on whether the "ok" field == {@code true}.
   *
   * @param <V>
   */
  private static class HootJsonResponseHandler<V extends Response<?>>
      extends AsyncHttpResponseHandler {
    private final Context applicationContext;
    private final Context context;
    private final Class<V> responseClass;
    private final BasicHandler apiHandler;
    private final JsonResponseHandler<V> responseHandler;
    private final Stopwatch stopwatch;

    public HootJsonResponseHandler(
        Context applicationContext,
        Context context,
        Class<V> responseClass,
        BasicHandler apiHandler,
        JsonResponseHandler<V> responseHandler) {
      this.applicationContext = applicationContext;
      this.context = context;
      this.responseClass = responseClass;
      this.apiHandler = apiHandler;
      this.responseHandler = responseHandler;

      // The stopwatch starts when the handler is constructed, which is before jsonPost builds and
      // compresses the body, so recorded timings include that work. The requests.total counter is
      // bumped once per handler.
      this.stopwatch = Utils.createStartedStopwatch();
      Stats.Counter(applicationContext, getStatsKeyForHandler(apiHandler) + ".requests.total");
    }

    @Override
    public final void onSuccess(final String responseStr) {
      // Timing is logged before parsing, so it covers the request up to the response and not the
      // JSON deserialization.
      Log.d("Success response: " + (responseStr != null ? responseStr.length() + " bytes" : null));
      logHandlerTiming(applicationContext, stopwatch, apiHandler, "success");

      // Parsing runs on an AsyncTask. A body that doesn't parse is reported by deserialize as a
      // connection failure, and no other callback follows.
      if (responseStr != null) {
        deserialize(
            context,
            responseStr,
            new HootJsonDeserializationHandler<V>() {

              @Override
              public void handleMaybeResponse(Optional<V> maybeResponse) {
                if (maybeResponse.isPresent()) {
                  V response = maybeResponse.get();
                  // The ok flag picks the branch. The raw string travels with the parsed response
                  // so a caching handler can store exactly what the server sent.
                  if (response.isOkay()) {
                    Stats.Counter(
                        applicationContext,
                        getStatsKeyForHandler(apiHandler) + ".requests.success");
                    responseHandler.handleSuccess(response, responseStr);
                  } else {
                    // The server reported the request as not okay.
                    Stats.Counter(
                        applicationContext,
                        getStatsKeyForHandler(apiHandler) + ".requests.notok_response");
                    responseHandler.handleFailure(response);
                  }
                }
              }});
      } else {
        // Empty response string.  Server-side failure.
        apiHandler.handleConnectionFailure(context);
      }
    }

    @Override
    public final void onFailure(
        final Throwable throwable,
        final String responseStr) {
      Log.e("Failure", throwable);
      logHandlerTiming(applicationContext, stopwatch, apiHandler, "failure");

      // The counter key includes the status code. For example, a 404 on an anonymous LoginHandler
      // subclass counts apiclient.handlers.Login.requests.httpexception.404.
      if (throwable instanceof HttpResponseException) {
        HttpResponseException httpResponseException = (HttpResponseException) throwable;
        Stats.Counter(
            applicationContext,
            getStatsKeyForHandler(apiHandler) +
                ".requests.httpexception." + httpResponseException.getStatusCode());
        handleHttpResponseException(
            context,
            httpResponseException,
            apiHandler,
            responseHandler);
      } else if (throwable instanceof IOException) {
        // Socket errors and timeouts report a connection failure, after which cached handlers
        // replay stored JSON.
        Stats.Counter(
            applicationContext,
            getStatsKeyForHandler(apiHandler) + ".requests.cxnfail");
        apiHandler.handleConnectionFailure(context);
        maybeHandleCachedResponse(responseHandler);
      } else {
        // For any other throwable, the error body is parsed in case the server sent a valid JSON
        // error. If it parses, handleFailure receives it; otherwise deserialize reports
        // handleUnknownException with the original throwable.
        deserialize(
            context,
            responseStr,
            throwable,
            new HootJsonDeserializationHandler<V>() {
              @Override
              public void handleMaybeResponse(Optional<V> maybeResponse) {
                if (maybeResponse.isPresent()) {
                  Stats.Counter(
                      applicationContext,
                      getStatsKeyForHandler(apiHandler) + ".requests.validjsonfail");
                  responseHandler.handleFailure(maybeResponse.get());
                } else {
                  Stats.Counter(
                      applicationContext,
                      getStatsKeyForHandler(apiHandler) + ".requests.unhandledfail");
                }
              }});
      }
    }

    public void deserialize(
        final Context context,
        final String responseStr,
        final HootJsonDeserializationHandler<V> jsonDeserializationHandler) {
      deserialize(context, responseStr, null, jsonDeserializationHandler);
    }

    /**
     * Deserialize the response string on an AsyncTask, dealing with failure
     * states as best we can.
     */
    public void deserialize(
        final Context context,
        final String responseStr,
        final Throwable propagatedException,
        final HootJsonDeserializationHandler<V> jsonDeserializationHandler) {
      new AsyncTask<Void, Void, Optional<V>>() {

        // The flags carry the parse outcome from doInBackground to onPostExecute, which reports it
        // on the main thread.
        private volatile boolean handleUnknownException = false;
        private volatile boolean handleConnectionFailure = false;

        @Override
        protected Optional<V> doInBackground(Void... params) {
          Optional<V> result;
          try {
            result = Optional.of(objectMapper.readValue(
                responseStr,
                HootJsonResponseHandler.this.responseClass));
          } catch (Exception e) {
            // Which failure is reported depends on the path: with a propagated throwable, the
            // original error goes to handleUnknownException; without one, an unparseable success
            // body counts as a connection failure.
            if (propagatedException != null) {
              handleUnknownException = true;
            } else {
              handleConnectionFailure = true;
            }
            result = Optional.absent();
          }
          return result;
        }

        @Override
        protected void onPostExecute(Optional<V> maybeResponse) {
          // The handler-level failure is reported before handleMaybeResponse, which for an absent
          // response only counts a stat or does nothing.
          if (handleUnknownException) {
            HootJsonResponseHandler.this.apiHandler.handleUnknownException(propagatedException);
          } else if (handleConnectionFailure) {
            HootJsonResponseHandler.this.apiHandler.handleConnectionFailure(context);
          }
          jsonDeserializationHandler.handleMaybeResponse(maybeResponse);
        }}.execute();
    }
  }

  private static class HootBinaryResponseHandler extends BinaryHttpResponseHandler {
    private final Context applicationContext;
    private final Context context;
    private final BasicHandler apiHandler;
    private final String handlerKey;
    private final BinaryResponseHandler responseHandler;
    private final Stopwatch stopwatch;

    public HootBinaryResponseHandler(
        Context applicationContext,
        Context context,
        String handlerKey,
        BasicHandler apiHandler,
        BinaryResponseHandler responseHandler) {
      // Allow all response content types.
      super(new String[] {".*"} /* allowedContentTypes */);
      this.applicationContext = applicationContext;
      this.context = context;
      this.apiHandler = apiHandler;
      this.handlerKey = handlerKey;
      this.responseHandler = responseHandler;

      this.stopwatch = Utils.createStartedStopwatch();
      // The stats key comes from the string given by the caller. For example, UserImage gives
      // apiclient.handlers.UserImage.requests.total.
      Stats.Counter(applicationContext, getStatsKeyForHandler(handlerKey) + ".requests.total");
    }

    @Override
    public final void onSuccess(byte[] binaryData) {
      Log.d("Received " + (binaryData != null ? binaryData.length : null) + " bytes.");
      logHandlerTiming(applicationContext, stopwatch, handlerKey, "success");

      // Null and zero-length bodies are both treated as server failures, so handleSuccess only
      // ever receives at least one byte.
      if (binaryData != null && binaryData.length > 0) {
        responseHandler.handleSuccess(binaryData);
      } else {
        // Empty response string.  Server-side failure.
        this.apiHandler.handleConnectionFailure(context);
      }
    }

    @Override
    public final void onFailure(
        final Throwable throwable,
        final String responseStr) {
      Log.e("Failure", throwable);
      Log.e("Message: " + responseStr);
      logHandlerTiming(applicationContext, stopwatch, handlerKey, "failure");

      if (throwable instanceof HttpResponseException) {
        HttpResponseException httpResponseException = (HttpResponseException) throwable;
        Stats.Counter(
            applicationContext,
            getStatsKeyForHandler(handlerKey) +
                ".requests.httpexception." + httpResponseException.getStatusCode());
        handleHttpResponseException(
            context,
            httpResponseException,
            apiHandler,
            responseHandler);
      } else if (throwable instanceof IOException) {
        Stats.Counter(
            applicationContext,
            getStatsKeyForHandler(handlerKey) + ".requests.cxnfail");
        // Unlike the JSON handler, this path has no cached fallback, since a BinaryResponseHandler
        // is never a CachedJsonResponseHandler.
        this.apiHandler.handleConnectionFailure(context);
      } else {
        Stats.Counter(
            applicationContext,
            getStatsKeyForHandler(handlerKey) + ".requests.unknownexc");
        this.apiHandler.handleUnknownException(throwable);
      }
    }
  }

  /**
    * Stop the stopwatch if it's still running and log its elapsed time under
    * the given stats key.
    *
    * @param applicationContext
    * @param stopwatch
    * @param statsKey
    */
  private static void logStopwatchTiming(
        Context applicationContext,
        Stopwatch stopwatch,
        String statsKey) {
      // Stopping the watch makes later calls do nothing, so only the first of the success or
      // failure timings is recorded for a request.
      if (stopwatch.isRunning()) {
        stopwatch.stop();
        Stats.Timing(
            applicationContext,
            statsKey,
            stopwatch.elapsed(TimeUnit.MILLISECONDS));
      }
    }

   private static String getStatsKeyForHandler(BasicHandler handler) {
      // Uses the superclass's simple name, which for an anonymous subclass such as new
      // LoginHandler() {...} is LoginHandler. Every occurrence of Handler is then removed, giving
      // apiclient.handlers.Login.
      String handleClassName = handler.getClass().getSuperclass().getSimpleName();
      String handlerKey = handleClassName.replace("Handler", "");
      return getStatsKeyForHandler(handlerKey);
    }

   private static String getStatsKeyForHandler(String handlerKey) {
      return "apiclient.handlers." + handlerKey;
   }

   /**
    * For example, key UserImage with status failure gives apiclient.handlers.UserImage.failure.
    */
   private static void logHandlerTiming(
        Context applicationContext,
        Stopwatch stopwatch,
        String handlerKey,
        String status) {
      logStopwatchTiming(
          applicationContext,
          stopwatch,
          getStatsKeyForHandler(handlerKey) + "." + status);
    }

   private static void logHandlerTiming(
        Context applicationContext,
        Stopwatch stopwatch,
        BasicHandler handler,
        String status) {
      logStopwatchTiming(
          applicationContext,
          stopwatch,
          getStatsKeyForHandler(handler) + "." + status);
    }
}
