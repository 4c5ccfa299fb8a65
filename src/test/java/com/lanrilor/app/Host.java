package com.lanrilor.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.lanrilor.stub.GiStandIn;
import com.selravan.sdk.SelravanAndroidSdk;
import com.selravan.sdk.SelravanCurrentUser;
import com.selravan.sdk.SelravanPaymentEvents;
import com.selravan.sdk.gi.apkinfo.SelravanApkInfoRequest;
import com.selravan.sdk.gi.apkinfo.SelravanApkInfoResponse;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

/** The React Native host around the module, in a new app process, with the GI stand-in for the network. */
public final class Host {
    public static final int USER = 1201;
    /**
     * This has no sdkVersion parameter, unlike the page the module opens. browserLogin only checks
     * the path and androidPackageName, so this is enough.
     */
    public static final String LOGIN_PAGE =
            "https://sbox-www.selravan.net/apk-browser-login/?titleId=maidcafe&androidPackageName=com.lanrilor.maidcafe";

    public final GiStandIn gi = new GiStandIn();
    public final Application app = RuntimeEnvironment.getApplication();
    public final ShadowApplication browser = shadowOf(app);
    /** The JS side: each event the module emitted, with its payload. */
    public final List<String> events = new ArrayList<>();
    public Activity activity;
    public ReactApplicationContext context;

    public Host() throws Exception {
        gi.start();
        // The quote in the nickname makes the tests check JSON escaping. Compare the escaped name
        // in USER_JSON.
        gi.addUser(USER, "nugt-1201", "Mi\"ka", 0, 2, "ja");
    }

    /**
     * What a new app process starts with: the SDK's and the module's static state at its defaults.
     * The app's files stay, as they do on a device.
     */
    public void newProcess() throws Exception {
        // Only these classes are reset. A static added to another SDK class would carry over
        // between tests.
        for (Class<?> c : new Class<?>[]{SelravanAndroidSdk.class, SelravanCurrentUser.class, SelravanBridge.class,
                SelravanPaymentEvents.class, SelravanApkInfoRequest.class, SelravanApkInfoResponse.class}) {
            for (Field f : c.getDeclaredFields()) {
                if (!Modifier.isStatic(f.getModifiers())) continue;
                f.setAccessible(true);
                // Collections are emptied in place, so final ones are reset too. Other final
                // statics are left as they are.
                if (f.get(null) instanceof Collection) {
                    ((Collection<?>) f.get(null)).clear();
                } else if (!Modifier.isFinal(f.getModifiers())) {
                    // Element 0 of a new one-element array is the type's default: 0 for int, false
                    // for boolean, null for objects.
                    f.set(null, Array.get(Array.newInstance(f.getType(), 1), 0));
                }
            }
        }
        SelravanAndroidSdk.getOkHttpClient().addInterceptor(gi.interceptor());
    }

    /** Starts the app in a new process from a launcher intent, as the host makes the module. */
    public SelravanBridge launch() throws Exception {
        // Each launch resets static state but keeps files, so calling it again in a test plays an
        // app restart with a stored user.
        newProcess();
        activity = Robolectric.buildActivity(Activity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        context = new ReactApplicationContext(app) {
            @Override
            public <T> T getJSModule(Class<T> jsInterface) {
                // Records each event as its name and the payload's toString, e.g. "onCancelPayment
                // {paymentId=p-cancel}".
                return jsInterface.cast((DeviceEventManagerModule.RCTDeviceEventEmitter) (name, data) -> events.add(name + " " + data));
            }
        };
        // Relies on SelravanBridge being the first module the package creates.
        SelravanBridge module = (SelravanBridge) new SelravanPackage().createNativeModules(context).get(0);
        // Comes after the module is created so it receives the resume and the activity's launching
        // intent.
        context.onHostResume(activity);
        return module;
    }

    /** The intent the browser hands back after the user logs in on the GI stand-in's site. */
    public Intent loginReturn() {
        return view(gi.browserLogin(LOGIN_PAGE, USER));
    }

    public static Intent view(String uri) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
    }
}
