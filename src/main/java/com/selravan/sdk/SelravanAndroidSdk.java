/*
 * Reads the app's manifest meta-data and package info into static fields. Those fields are then
 * used to open the login and update pages in a browser, to read login and payment results from
 * returning intents, and to refresh stored user data over HTTP. initialize must run first: every
 * public method except the plain getters and getOkHttpClient throws a RuntimeException until
 * _isSdkInitialized is set. Decoded login data goes to SelravanCurrentUser for storage. Payment
 * outcomes are dispatched through SelravanPaymentEvents. The N2I flag is held here and mirrored
 * into SelravanCurrentUser, which writes it to a local file.
 */
package com.selravan.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.selravan.sdk.gi.apkinfo.SelravanApkInfoResponse;
import com.selravan.sdk.gi.model.SelravanUserProfile;
import com.selravan.sdk.gi.profile.SelravanProfileResponse;
import com.selravan.sdk.util.Constants;
import com.selravan.sdk.util.SelravanUtil;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * The native Android SDK for the Selravan Game Interface (GI). This SDK handles browser interaction between your game and
 * the Selravan site during the user's browser login and payment.
 * <p>
 * Calling code is expected to call the methods in this SDK in the following way
 * - At some point in native code when the application launches call initialize()
 * - If a user is not logged in or needs to be re-logged: openApkLoginPageInBrowser()
 * - When the app is re-opened after browser login: tryGrabUserInfoFromIntent(Intent)
 * - If a user has not logged in within the past 12 hours: callAutoLoginApiIfNeeded()
 * - When the app is re-opened after a payment flow: tryGrabSelravanPaymentOutcomeFromIntent(Intent)
 *
 * @see SelravanPaymentEvents
 */
public final class SelravanAndroidSdk {

    /**
     * Shared Gson that formats dates as year-month-day and maps camelCase Java fields to
     * lower_case_with_underscores JSON names, so a field userId reads and writes user_id.
     */
    public static final Gson GsonHelper = new GsonBuilder()
            .setDateFormat("yyyy-MM-dd")
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
            .create();

    /**
     * Both domains stay null until initialize maps the environment to them.
     */
    private static String _frontendDomain;
    private static String _giDomain;
    /**
     * Set only as the final step of initialize, so it is true only after every manifest check has
     * passed.
     */
    private static boolean _isSdkInitialized;
    /**
     * The stored context is used for startActivity from static code, which is why browser intents
     * carry FLAG_ACTIVITY_NEW_TASK.
     */
    private static Context _applicationContext;
    private static String _environment;
    private static String _titleId;
    /**
     * Created lazily by getOkHttpClient and shared by every caller.
     */
    private static OkHttpClient.Builder _okHttpClientBuilder;
    /**
     * Only ever changes from false to true. Its sources are the user agent, the persisted flag, or
     * a login result.
     */
    private static boolean _isN2I;
    /**
     * Holds -1 when the package info could not be read.
     */
    private static long _currentVersionCode;

    private SelravanAndroidSdk() {
    }

    /**
     * Initializes the Selravan Android SDK.
     *
     * @param context Application context
     */
    public static void initialize(Context context) {

        // Repeat calls return at once, so the first context and manifest values stay for the life
        // of the process.
        if (_isSdkInitialized) {
            return;
        }

        SelravanUtil.sdkLog("initialize() start");

        // Checked before any state is set, so a package name such as com.my.Game or com.my_game
        // throws and leaves the SDK uninitialized.
        if (context.getPackageName().contains("_")) {
            throw new RuntimeException("Android PackageName cannot contain underscores due to a limitation with Android OS and capturing intents from browsers");
        }
        else if (!context.getPackageName().equals(context.getPackageName().toLowerCase())) {
            throw new RuntimeException("Android PackageName cannot contain uppercase characters due to a limitation with Android OS and capturing intents from browsers");
        }

        // Stored before the manifest checks. If a later step throws, the context stays set but the
        // SDK stays uninitialized, and a retry runs in full.
        _applicationContext = context;

        PackageManager manager = context.getPackageManager();
        PackageInfo packageInfo =  null;
        // Failure here is only logged; the version code then falls back to -1 instead of aborting.
        try {
            packageInfo = manager.getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            SelravanUtil.sdkLog("initialize() exception while trying to getPackageInfo(): " + e.getMessage());
            e.printStackTrace();
        }

        if (packageInfo == null){
            _currentVersionCode = -1;
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            _currentVersionCode = packageInfo.getLongVersionCode();
        } else {
            _currentVersionCode = packageInfo.versionCode;
        }

        Bundle metaData;
        // Unlike the package info lookup, any failure reading meta-data aborts initialization.
        try {
            metaData = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA)
                    .metaData;
        } catch(Exception e) {
            SelravanUtil.sdkLog("initialize() could not read application meta-data from Manifest during Selravan SDK initialization");
            throw new RuntimeException("could not read application meta-data from Manifest during Selravan SDK initialization");
        }

        // A missing meta-data bundle yields a null titleId here rather than a
        // NullPointerException.
        String titleId = metaData == null ? null : metaData.getString("sdk_tid");

        if (SelravanUtil.isEmpty(titleId)) {
            SelravanUtil.sdkLog("initialize() sdk_tid not found in Manifest");
            throw new RuntimeException("sdk_tid not found in Manifest");
        }

        _titleId = titleId;

        // A missing or empty sdk_env defaults to production. Any value other than the four listed
        // throws; for example "prod" fails.
        String environment = metaData.getString("sdk_env");
        if (SelravanUtil.isEmpty(environment)) {
            _environment = "production";
        }
        else {
            switch (environment) {
                case "test":
                case "stage":
                case "production":
                case "sandbox":
                    _environment = environment;
                    break;
                default:
                    SelravanUtil.sdkLog("initialize() invalid sdk_env in manifest");
                    throw new RuntimeException("invalid sdk_env in manifest");
            }
        }

        // Maps the validated environment to the GI API host and to the frontend host used for
        // browser pages.
        switch (_environment) {
            case "production":
                _giDomain = Constants.GiDomain.PRODUCTION;
                _frontendDomain = Constants.FrontendDomain.PRODUCTION;
                break;
            case "stage":
                _giDomain = Constants.GiDomain.STAGE;
                _frontendDomain = Constants.FrontendDomain.STAGE;
                break;
            case "test":
                _giDomain = Constants.GiDomain.TEST;
                _frontendDomain = Constants.FrontendDomain.TEST;
                break;
            case "sandbox":
            default:
                _giDomain = Constants.GiDomain.SANDBOX;
                _frontendDomain = Constants.FrontendDomain.SANDBOX;
                break;
        }

        // N2I is detected when the http.agent system property contains "n2i" in any case.
        // Detection also persists the flag, so later launches see it even if the agent changes.
        // Errors reading the property are only logged.
        if (!_isN2I) {
            String httpUserAgent = null;
            try {
                httpUserAgent = System.getProperty("http.agent");
                if (httpUserAgent != null && httpUserAgent.toLowerCase().contains("n2i")) {
                    _isN2I = true;
                    SelravanCurrentUser.setN2iEnabled();
                }
            } catch (Exception e) {
                SelravanUtil.sdkLog("initialize() Exception when reading http agent: " + e.getMessage());
            }
        }

        // Falls back to the flag persisted by an earlier run.
        if (!_isN2I) {
            _isN2I = SelravanCurrentUser.isN2i();
        }

        _isSdkInitialized = true;
        SelravanUtil.sdkLog("initialize() success. Env: " + _environment + ". TitleId: " + _titleId + ". VC: " + _currentVersionCode);
    }

    /**
     * Gets the environment the SDK was initialized for.
     *
     * @return production, sandbox, etc
     */
    public static String getEnvironment() {
        if (!_isSdkInitialized) {
            throw new RuntimeException("Selravan SDK is not initialized.");
        }
        return _environment;
    }

    /**
     * Opens the browser preloaded with the login page
     */
    public static void openApkLoginPageInBrowser() {
        SelravanUtil.sdkLog("openApkLoginPageInBrowser() start");
        if (!_isSdkInitialized) {
            throw new RuntimeException("Selravan SDK is not initialized.");
        }

        // Values are joined as read. For titleId abc and package com.my.game this gives
        // ?titleId=abc&sdkVersion=…&androidPackageName=com.my.game.
        String strUrl = "?titleId=" + _titleId + "&sdkVersion=" + Constants.SDK_VERSION + "&androidPackageName=" + _applicationContext.getPackageName();

        if (_isN2I) {
            strUrl += "&n2i=1";
        }

        // LOGIN_URL is a format string that takes the frontend domain; the query string is
        // appended after formatting.
        Uri uriUrl = Uri.parse(String.format(Constants.WebUrls.LOGIN_URL, _frontendDomain) + strUrl);
        Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
        launchBrowser.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        _applicationContext.startActivity(launchBrowser);
        SelravanUtil.sdkLog("openApkLoginPageInBrowser() success");
    }

    /**
     * Tries to retrieve the browser login data from the Intent that your game received, and saves
     * the user information locally on the device.
     *
     * @param intent A potential intent possibly received from the browser
     * @return true if user data was found and saved, or false otherwise
     */
    public static boolean tryGrabUserInfoFromIntent(Intent intent) {
        SelravanUtil.sdkLog("tryGrabUserInfoFromIntent() start");
        if (!_isSdkInitialized) {
            throw new RuntimeException("Selravan SDK is not initialized.");
        }
        try {
            String encodedWebLoginResult;

            // A login result arrives as a Base64 "result" query parameter on the intent's data
            // URI. An intent without data or without that parameter returns false and leaves
            // stored user data untouched.
            Uri data = intent.getData();
            if (data != null) {
                encodedWebLoginResult = data.getQueryParameter("result");
            }
            else {
                encodedWebLoginResult = null;
            }

            if (SelravanUtil.isEmpty(encodedWebLoginResult)) {
                SelravanUtil.sdkLog("tryGrabUserInfoFromIntent() The received Intent is not a browser login intent.");
                return false;
            }

            // The raw and decoded payloads are logged only outside production.
            if (!"production".equals(_environment)) {
                SelravanUtil.sdkLog("tryGrabUserInfoFromIntent() encodedWebLoginResult: " + encodedWebLoginResult);
            }

            // The payload is decoded with the NO_PADDING flag, and the bytes become a String in
            // the platform default charset.
            String decodedResult = new String(Base64.decode(encodedWebLoginResult, Base64.NO_PADDING));

            if (!"production".equals(_environment)) {
                SelravanUtil.sdkLog("tryGrabUserInfoFromIntent() decodedResult: " + decodedResult);
            }

            // A malformed payload throws inside the try, so the method returns false. Fields map
            // through @SerializedName on JsonResponse.
            SelravanCurrentUser.JsonResponse userData = new Gson().fromJson(decodedResult, SelravanCurrentUser.JsonResponse.class);

            // Any n2i value above zero turns the flag on; an already-set flag is kept.
            if (!_isN2I) {
                _isN2I = userData.n2i > 0;
            }

            // Saving stamps the data as just updated, so callAutoLoginApiIfNeeded skips its
            // network call for the freshness window. The N2I flag is passed so it is persisted as
            // well.
            SelravanCurrentUser.saveUserInfo(userData.nugt, userData.id, userData.nickname, userData.test, userData.grade, userData.language, _isN2I);

            SelravanUtil.sdkLog("tryGrabUserInfoFromIntent() success");
            return true;
        } catch (Exception e) {
            // A null intent also ends up here, through the call to getData, and returns false.
            SelravanUtil.sdkLog("tryGrabUserInfoFromIntent() exception: " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Tries to extract the payment Id and status from an Intent that the game received after
     * returning from a payment flow. The payment outcome will be communicated to the game
     * through SelravanPaymentEvents listeners. Your game should register such a listener
     * using addEventListener().
     *
     * @param intent A potential intent possibly received from the navigation bridge back script
     * @see SelravanPaymentEvents
     */
    public static void tryGrabSelravanPaymentOutcomeFromIntent(Intent intent) {
        SelravanUtil.sdkLog("tryGrabSelravanPaymentOutcomeFromIntent() start");
        if (!_isSdkInitialized) {
            throw new RuntimeException("Selravan SDK is not initialized.");
        }

        try {
            String paymentId;

            // Payment intents are recognised by a non-empty paymentId query parameter; any other
            // intent returns with no event fired.
            Uri data = intent.getData();
            if (data != null) {
                paymentId = data.getQueryParameter("paymentId");
            }
            else {
                paymentId = null;
            }

            if (SelravanUtil.isEmpty(paymentId)) {
                SelravanUtil.sdkLog("tryGrabSelravanPaymentOutcomeFromIntent() The received Intent is not a payment outcome intent.");
                return;
            }

            SelravanUtil.sdkLog("tryGrabSelravanPaymentOutcomeFromIntent() paymentId from intent: " + paymentId);

            // Each status triggers exactly one callback. For example, "purchase" calls
            // onCompletePayment, while a missing value or "refund" calls onGenericPaymentFailure
            // with a reason naming it.
            String status = data.getQueryParameter("payment_tentative_status");

            SelravanUtil.sdkLog("tryGrabSelravanPaymentOutcomeFromIntent() status from intent: " + status);

            if (status == null) {
                SelravanPaymentEvents.getInstance().onGenericPaymentFailure(paymentId, "Received payment_tentative_status value is missing.");
            }
            else {
                switch (status) {
                    case "purchase":
                        SelravanPaymentEvents.getInstance().onCompletePayment(paymentId);
                        break;
                    case "cancel":
                        SelravanPaymentEvents.getInstance().onCancelPayment(paymentId);
                        break;
                    case "errorFromGPHS":
                        SelravanPaymentEvents.getInstance().onErrorFromGamePaymentHandlerServer(paymentId);
                        break;
                    default:
                        SelravanPaymentEvents.getInstance().onGenericPaymentFailure(paymentId, "Unexpected value for payment_tentative_status: " + status);
                        break;
                }
            }

            SelravanUtil.sdkLog("tryGrabUserInfoFromIntent() success");
        }
        catch (Exception e) {
            // Exceptions, including one thrown by a listener, stop dispatch to the remaining
            // listeners and are only printed.
            e.printStackTrace();
        }
    }

    /**
     * Opens the browser at the update URL from the last apk info response, if there is one.
     */
    public static void openApkUpdatePageInBrowser() {
        SelravanUtil.sdkLog("openApkUpdatePageInBrowser() start");
        if (!_isSdkInitialized) {
            throw new RuntimeException("Selravan SDK is not initialized.");
        }
        // Reads the URL held statically by SelravanApkInfoResponse; with none stored, nothing
        // opens.
        if (SelravanUtil.isEmpty(SelravanApkInfoResponse.getUpdateUrl())) {
            SelravanUtil.sdkLog("openApkUpdatePageInBrowser() updateUrl was empty. Skipping");
            return;
        }

        SelravanUtil.sdkLog("openApkUpdatePageInBrowser() prepping for updateUrl = " + SelravanApkInfoResponse.getUpdateUrl());
        Uri uriUrl = Uri.parse(SelravanApkInfoResponse.getUpdateUrl());
        Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
        launchBrowser.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        _applicationContext.startActivity(launchBrowser);
        SelravanUtil.sdkLog("openApkUpdatePageInBrowser() success");
    }

    /**
     * Gets the titleId the SDK was initialized for in the manifest.
     *
     * @return titleId
     */
    public static String getTitleId() {
        // Not guarded, so it returns null before initialize.
        return _titleId;
    }

    /**
     * Calls the GI login api to refresh the stored user data if it is necessary to do so.
     * <p>
     * If the api responds unsuccessfully, all current user information is cleared. Exceptions
     * are only logged.
     * <p>
     * This method does nothing if the user data was already refreshed in the past 12 hours
     */
    public static void callAutoLoginApiIfNeeded() {
        SelravanUtil.sdkLog("callAutoLoginApiIfNeeded() start");
        if (!_isSdkInitialized) {
            throw new RuntimeException("Selravan SDK is not initialized.");
        }

        // _lastUpdatedEpoch lives only in memory, so after a process restart the first call
        // reaches the network whenever credentials are stored.
        if (SelravanCurrentUser.isFresh()) {
            SelravanUtil.sdkLog("callAutoLoginApiIfNeeded() user was already refreshed in the past 12 hours. Skipping");
            return;
        }

        try {
            // These getters reload from local files when the in-memory user id is 0.
            String nugt = SelravanCurrentUser.getNUGT();
            int userId = SelravanCurrentUser.getUserId();

            // Both a NUGT and a non-zero id are required; otherwise nothing is sent and stored
            // data is left as is.
            if (!SelravanUtil.isEmpty(nugt) && userId != 0) {
                // OkHttp's method() rejects a null body for POST, so an empty body with no media
                // type is sent.
                RequestBody body = RequestBody.create("", null);

                Request request = new Request.Builder()
                        .method("POST", body)
                        .url("https://" + getGiDomain() + "/login/" + getTitleId() + "/" + Constants.GAME_TYPE + "/" + userId + (_isN2I ? "/?n2i=1" : "/"))
                        .addHeader("GI-NUGT", nugt)
                        .build();

                // execute() is synchronous and blocks the calling thread for up to the 30-second
                // timeouts, so this method belongs off the main thread.
                SelravanProfileResponse response = new SelravanProfileResponse(getOkHttpClient().build().newCall(request).execute());

                if (response.isSuccess()) {
                    SelravanUtil.sdkLog("callAutoLoginApiIfNeeded() API call successful");
                    SelravanUserProfile profile = response.getProfileObject();
                    // The server profile replaces stored data and resets freshness. isTestUser is
                    // turned into 1 or 0 for the int field.
                    SelravanCurrentUser.saveUserInfo(profile.getNugt(), profile.getId(), profile.getNickname(), (profile.isTestUser()) ? 1 : 0, profile.getGrade(), profile.getLanguage(), false);
                } else {
                    // Any unsuccessful response logs the user out, clearing both memory and local
                    // files.
                    SelravanCurrentUser.clearUserData();
                    SelravanUtil.sdkLog("callAutoLoginApiIfNeeded() API response not unsuccessful. Details: " + response.getErrorMessage());
                }
            } else {
                SelravanUtil.sdkLog("callAutoLoginApiIfNeeded() No existing NUGT and/or userId found. Skipping autologin attempt");
            }
        } catch (Exception e) {
            // Network and parsing errors are only logged. Stored data is kept but stays stale, so
            // the next call tries again.
            SelravanUtil.sdkLog("callAutoLoginApiIfNeeded() Exception while attempting to autologin: " + e.getMessage());
        }
    }

    /**
     * One builder is cached and returned to every caller, each of whom calls build() on it.
     * Settings a caller adds to it carry into later clients. Connect, write and read timeouts are
     * 30 seconds each.
     */
    public static OkHttpClient.Builder getOkHttpClient() {
        if (_okHttpClientBuilder == null) {
            _okHttpClientBuilder = new OkHttpClient.Builder();
            _okHttpClientBuilder.connectTimeout(30000, TimeUnit.MILLISECONDS)
                    .writeTimeout(30000, TimeUnit.MILLISECONDS)
                    .readTimeout(30000, TimeUnit.MILLISECONDS)
                    .build();
        }

        return _okHttpClientBuilder;
    }

    public static String getFrontendDomain() {
        return _frontendDomain;
    }

    public static boolean isN2I() {
        return _isN2I;
    }

    public static String getGiDomain() {
        return _giDomain;
    }

    /**
     * Returns 0 before initialize and -1 if the package info lookup failed.
     */
    public static long getCurrentVersionCode() {
        return _currentVersionCode;
    }

    public static Context getSdkContext() {
        return _applicationContext;
    }
}
