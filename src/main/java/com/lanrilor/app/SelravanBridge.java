/*
 * A React Native native module that connects JS to the Selravan SDK for payments and user login.
 * createPayment builds a payment on a background thread, stores it as latestPayment and resolves
 * with its id and links; openCheckout then opens that stored payment in the browser. getUserInfo
 * resolves at once when the SDK already has a valid, fresh user; otherwise it holds the promise in
 * authPromise and starts auto-login, falling back to a browser login page. onNewIntent or
 * onHostResume settles the held promise when the login comes back, and SDK payment callbacks are
 * re-emitted to JS as device events. Methods that use the SDK call ensureSdkInit first, which
 * initializes the SDK once per process.
 */
package com.lanrilor.app;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.selravan.sdk.SelravanAndroidSdk;
import com.selravan.sdk.SelravanApi;
import com.selravan.sdk.SelravanCurrentUser;
import com.selravan.sdk.SelravanPaymentEvents;
import com.selravan.sdk.gi.model.SelravanPayment;
import com.selravan.sdk.gi.payment.SelravanCreatePaymentResponse;
import com.selravan.sdk.util.SelravanUtil;

import java.lang.reflect.Field;

public class SelravanBridge extends ReactContextBaseJavaModule
implements ActivityEventListener, LifecycleEventListener, SelravanPaymentEvents.SelravanPaymentEventListener {
    private static final String TAG = "SelravanBridge";
    private static final Gson JSON = new GsonBuilder().disableHtmlEscaping().create();
    /**
     * Set by the latest successful createPayment and read by openCheckout. A second createPayment
     * replaces the payment that checkout will open.
     */
    private SelravanPayment latestPayment;
    /**
     * The JS promise of a login in progress. getUserInfo sets it, and resolveAuthSuccess or
     * resolveAuthError clears it under the instance lock.
     */
    private Promise authPromise;
    /**
     * The flag is static, so it is shared by every instance of this module. It is volatile so that
     * the unlocked first check sees a write made on another thread.
     */
    private static volatile boolean sdkInited = false;
    /**
     * The second check inside the lock stops two threads that both passed the first check from
     * initializing twice. The flag is set only after initialize returns, so if initialize throws,
     * the next call tries again.
     */
    private void ensureSdkInit() {
        if (sdkInited) return;
        synchronized (SelravanBridge.class) {
            if (sdkInited) return;
            SelravanAndroidSdk.initialize(getReactApplicationContext());
            sdkInited = true;
            Log.d(TAG, "SDK inited env=" + SelravanAndroidSdk.getEnvironment() +
                    " titleId=" + SelravanAndroidSdk.getTitleId());
        }
    }
    /**
     * Registering here is what makes onNewIntent, onHostResume and the payment callbacks below
     * receive events.
     */
    public SelravanBridge(ReactApplicationContext context) {
        super(context);
        context.addActivityEventListener(this);
        context.addLifecycleEventListener(this);
        SelravanPaymentEvents.addEventListener(this);
    }
    @Override
    public String getName() {
        // JS finds this module in NativeModules under this name, so it must match the JS side.
        return "SelravanBridge";
    }
    @ReactMethod
    public void getAppId(Promise promise) {
        promise.resolve(getReactApplicationContext().getPackageName());
    }
    /**
     * Resolves with a map of paymentId, next, transactionUrl and canCompleteWithoutBrowser, or
     * rejects with SELRAVAN_PAYMENT_ERROR.
     */
    @ReactMethod
    public void createPayment(String sku, String name, int price, String imgUrl, String description, String message, Promise promise) {
        ensureSdkInit();
        // The work runs on a new plain thread, so the promise is resolved or rejected from that
        // thread and not from the caller's.
        new Thread(() -> {
            try {
                Log.d(TAG, "createPayment sku=" + sku + " price=" + price);
                SelravanPayment payment = new SelravanPayment();
                payment.setPaymentCreationData(sku, name, price, imgUrl, description, message);
                SelravanCreatePaymentResponse resp = SelravanApi.createPayment(payment, true);
                // Response fields are read through safeGet, which gives null for a missing method
                // or a failed call, so this logging cannot throw.
                Log.d(TAG, "createPayment resp.code=" + safeGet(resp, "getResponseCode") +
                        " body=" + safeGet(resp, "getBody") +
                        " success=" + safeGet(resp, "isSuccess"));
                // Success is tested on the string form: a Boolean true becomes "true". A null from
                // safeGet, such as when there is no isSuccess method, counts as failure.
                if (!"true".equalsIgnoreCase(safeGet(resp, "isSuccess"))) {
                    String m = safeGet(resp, "getErrorMessage");
                    String code = safeGet(resp, "getResponseCode");
                    throw new RuntimeException("Selravan createPayment failed. code=" + code + " msg=" + m);
                }
                // Any reflection failure, or a result that is not a SelravanPayment, leaves p null
                // and leads to the rejection below.
                SelravanPayment p = null;
                try {
                    Object po = resp.getClass().getMethod("getPayment").invoke(resp);
                    if (po instanceof SelravanPayment) p = (SelravanPayment) po;
                } catch (Exception ignore) {}
                if (p == null) {
                    throw new RuntimeException("Selravan response não trouxe payment");
                }
                // The payment is stored only after both checks pass, so a failed call keeps the
                // earlier latestPayment.
                latestPayment = p;
                String paymentId = p.getPaymentId();
                // These private fields are read by reflection. A missing field gives null, which
                // goes into the map as null.
                String nextStr = getField(p, "_next");
                String txUrl   = getField(p, "_transactionUrl");
                boolean canWoBrowser = p.canBeCompletedWithoutBrowser();
                WritableMap wm = Arguments.createMap();
                wm.putString("paymentId", paymentId);
                wm.putString("next", nextStr);
                wm.putString("transactionUrl", txUrl);
                wm.putBoolean("canCompleteWithoutBrowser", canWoBrowser);
                promise.resolve(wm);
            } catch (Exception e) {
                // Every failure lands here, including the RuntimeExceptions thrown above, and JS
                // receives the exception message as the error message.
                Log.e(TAG, "Error in createPayment", e);
                promise.reject("SELRAVAN_PAYMENT_ERROR", e.getMessage());
            }
        }).start();
    }
    /**
     * A failure to emit is logged and dropped, so the SDK payment callbacks below never get an
     * exception back from here.
     */
    private void emitEvent(String name, WritableMap payload) {
        try {
            getReactApplicationContext()
                    .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit(name, payload);
        } catch (Exception e) {
            Log.e(TAG, "emitEvent error", e);
        }
    }
    /**
     * Calls the public no-argument method m and returns the String.valueOf of its result, so an
     * Integer 200 becomes "200". It returns null for a null result or for any exception, including
     * a missing method.
     */
    private static String safeGet(Object o, String m) {
        try {
            Object v = o.getClass().getMethod(m).invoke(o);
            return v == null ? null : String.valueOf(v);
        } catch (Exception ignore) { return null; }
    }
    /**
     * getDeclaredField looks only at the runtime class itself, so a field declared in a superclass
     * yields null.
     */
    private static String getField(Object o, String f) {
        try {
            Field fld = o.getClass().getDeclaredField(f);
            fld.setAccessible(true);
            Object v = fld.get(o);
            return v == null ? null : String.valueOf(v);
        } catch (Exception ignore) { return null; }
    }
    @ReactMethod
    public void openCheckout(Promise promise) {
        try {
            ensureSdkInit();
            // openCheckout works only after createPayment has succeeded on this module instance.
            if (latestPayment == null) {
                promise.reject("SELRAVAN_OPEN_ERROR", "No latest payment to open");
                return;
            }
            latestPayment.openTransactionUrlInBrowser(getReactApplicationContext());
            promise.resolve(true);
        } catch (Exception e) {
            Log.e(TAG, "openCheckout error", e);
            promise.reject("SELRAVAN_OPEN_ERROR", e.getMessage());
        }
    }
    /**
     * Resolves with a JSON string built by buildUserInfoJson, not a WritableMap.
     */
    @ReactMethod
    public void getUserInfo(Promise promise) {
        ensureSdkInit();

        try {
            if (SelravanCurrentUser.isValidAndFresh()) {
                promise.resolve(buildUserInfoJson());
                return;
            }

            Activity activity = getCurrentActivity();
            if (activity == null) {
                promise.reject("SELRAVAN_ERROR", "Current activity is null");
                return;
            }

            // The activity's intent may already carry login data; taking it here avoids starting a
            // new login.
            boolean grabbed = SelravanAndroidSdk.tryGrabUserInfoFromIntent(activity.getIntent());
            if (grabbed && SelravanCurrentUser.isValidAndFresh()) {
                promise.resolve(buildUserInfoJson());
                return;
            }

            // Only one login promise is held; a second getUserInfo during a pending login rejects
            // the earlier promise and takes its place.
            synchronized (this) {
                resolveAuthError("SELRAVAN_ERROR", "Login replaced by a newer getUserInfo");
                authPromise = promise;
            }
            // The login starts only after the promise is stored, so a quick return through
            // onNewIntent finds it.
            startLoginFlow(activity);

        } catch (Exception e) {
            Log.e(TAG, "getUserInfo error", e);
            promise.reject("SELRAVAN_ERROR", e.getMessage());
        }
    }
    /**
     * The auto-login call runs off the UI thread, then the check moves to the UI thread because it
     * may open the browser.
     */
    private void startLoginFlow(Activity activity) {
        new Thread(() -> {
            try {
                SelravanAndroidSdk.callAutoLoginApiIfNeeded();

                activity.runOnUiThread(() -> {
                    validateOrOpenBrowserLogin(activity);
                });

            } catch (Exception e) {
                Log.e(TAG, "AutoLogin error", e);
                resolveAuthError("SELRAVAN_ERROR", e.getMessage());
            }
        }).start();
    }
    private void validateOrOpenBrowserLogin(Activity activity) {
        // If the browser is opened, the promise stays pending until onNewIntent or onHostResume
        // sees the returned login. There is no timeout.
        if (isUserInvalid()) {
            SelravanAndroidSdk.openApkLoginPageInBrowser();
        } else {
            resolveAuthSuccess();
        }
    }
    /**
     * The user counts as invalid when the token is empty or userId is 0. Unlike isValidAndFresh,
     * freshness is not checked.
     */
    private boolean isUserInvalid() {
        return SelravanUtil.isEmpty(SelravanCurrentUser.getNUGT())
                || SelravanCurrentUser.getUserId() == 0;
    }
    /**
     * userId is written as an unquoted JSON number. grade goes through String.valueOf, so it
     * appears as a quoted string, such as 3 giving "3".
     */
    private String buildUserInfoJson() {
        long userId    = SelravanCurrentUser.getUserId();
        String name    = SelravanCurrentUser.getUserNickname();
        String grade   = String.valueOf(SelravanCurrentUser.getUserGrade());
        String lang    = SelravanCurrentUser.getUserLanguage();
        String token   = SelravanCurrentUser.getNUGT();

        // JSON is built by hand; safe() escapes each value as a JSON string's content. For example,
        // a nickname of a"b becomes a\"b.
        return String.format(
                "{ \"userId\": %d, \"nickname\": \"%s\", \"grade\": \"%s\", \"language\": \"%s\", \"tokenId\": \"%s\" }",
                userId,
                safe(name),
                safe(grade),
                safe(lang),
                safe(token)
        );
    }
    /**
     * Gson returns a quoted, escaped literal, and substring strips the outer quotes. A null value
     * becomes an empty string, so a missing field shows as "" and not null.
     */
    private String safe(String s) {
        if (s == null) return "";
        String quoted = JSON.toJson(s);
        return quoted.substring(1, quoted.length() - 1);
    }
    private synchronized void resolveAuthSuccess() {
        // The promise is copied to a local and cleared in finally, so it is settled at most once
        // even if resolve throws; the lock keeps the login thread, the UI thread and a new
        // getUserInfo from settling or clearing it at the same time.
        Promise pending = authPromise;
        if (pending != null) {
            try {
                pending.resolve(buildUserInfoJson());
            } finally {
                authPromise = null;
            }
        }
    }
    /**
     * When nothing is pending this does nothing, which lets getUserInfo call it before storing a
     * new promise.
     */
    private synchronized void resolveAuthError(String code, String msg) {
        Promise pending = authPromise;
        if (pending != null) {
            try {
                pending.reject(code, msg);
            } finally {
                authPromise = null;
            }
        }
    }
    /**
     * Login data is tried first. The intent goes to the payment-outcome parser only when it does
     * not yield a fresh user.
     */
    @Override
    public void onNewIntent(Intent intent) {
        try {
            ensureSdkInit();
            Log.d(TAG, "onNewIntent data=" + intent.getData());

            boolean grabbed = SelravanAndroidSdk.tryGrabUserInfoFromIntent(intent);
            Log.d(TAG, "tryGrabUserInfoFromIntent -> " + grabbed + " fresh=" + SelravanCurrentUser.isValidAndFresh());
            if (grabbed && SelravanCurrentUser.isValidAndFresh()) {
                Log.d(TAG, "Login returned via onNewIntent");
                resolveAuthSuccess();
                return;
            }

            SelravanAndroidSdk.tryGrabSelravanPaymentOutcomeFromIntent(intent);
        } catch (Exception e) {
            Log.e(TAG, "onNewIntent error", e);
            // Any exception here rejects a pending login, even when the intent carried a payment
            // outcome.
            resolveAuthError("SELRAVAN_INTENT_ERROR", e.getMessage());
        }
    }
    /**
     * This covers a login that returns on the activity's current intent instead of through
     * onNewIntent. Errors are only logged, and any pending promise stays held.
     */
    @Override
    public void onHostResume() {
        Activity activity = getCurrentActivity();
        if (activity == null) return;

        try {
            ensureSdkInit();
            boolean grabbed = SelravanAndroidSdk.tryGrabUserInfoFromIntent(activity.getIntent());
            Log.d(TAG, "onHostResume grabbed=" + grabbed + " fresh=" + SelravanCurrentUser.isValidAndFresh());
            if (grabbed && SelravanCurrentUser.isValidAndFresh()) {
                resolveAuthSuccess();
            }
        } catch (Exception e) {
            Log.e(TAG, "onHostResume tryGrabUserInfoFromIntent error", e);
        }
    }
    /**
     * Login and payment results do not arrive through activity results here, so this is empty.
     */
    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) { }
    @Override public void onHostPause() { }
    @Override public void onHostDestroy() { }
    /**
     * Builds the shared event payload, which holds only the paymentId key.
     */
    private static WritableMap paymentEvent(String paymentId) {
        WritableMap wm = Arguments.createMap();
        wm.putString("paymentId", paymentId);
        return wm;
    }
    /**
     * Each SDK payment callback is emitted to JS under an event name equal to its method name.
     */
    @Override public void onCompletePayment(String selravanPaymentId) { emitEvent("onCompletePayment", paymentEvent(selravanPaymentId)); }
    @Override public void onCancelPayment(String selravanPaymentId) { emitEvent("onCancelPayment", paymentEvent(selravanPaymentId)); }
    @Override public void onErrorFromGamePaymentHandlerServer(String selravanPaymentId) { emitEvent("onErrorFromGamePaymentHandlerServer", paymentEvent(selravanPaymentId)); }
    /**
     * Generic failures add a reason key to the common paymentId payload.
     */
    @Override
    public void onGenericPaymentFailure(String selravanPaymentId, String reason) {
        WritableMap wm = paymentEvent(selravanPaymentId);
        wm.putString("reason", reason);
        emitEvent("onGenericPaymentFailure", wm);
    }
}
