/*
 * Drives SelravanBridge end to end under Robolectric the way a JS caller would, printing each
 * outcome through JsPromise. It starts GiStandIn with user 1201 and routes the SDK's OkHttp client
 * to it, then builds a launcher activity and a ReactApplicationContext and takes the module from
 * SelravanPackage. It calls getAppId, then getUserInfo, finishing the browser login by delivering
 * the return intent. It then calls createPayment and openCheckout, and ends by delivering a cancel
 * return for that payment. The order matters: payment calls follow the login, and the cancel
 * return needs the paymentId that createPayment resolved.
 */
package com.lanrilor.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;
import com.lanrilor.stub.GiStandIn;
import com.selravan.sdk.SelravanAndroidSdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

/**
 * Plays the React Native host for SelravanBridge, with the GI stand-in for the network, and calls
 * the module as JS would. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class SelravanExample {
    @Test
    public void run() throws Exception {
        GiStandIn gi = new GiStandIn();
        gi.start();
        gi.addUser(1201, "nugt-1201", "Mika", 0, 2, "ja");
        // The interceptor rewrites only scheme, host and port, so every SDK request keeps its path
        // and headers but reaches the local GiStandIn server.
        SelravanAndroidSdk.getOkHttpClient().addInterceptor(gi.interceptor());

        Application app = RuntimeEnvironment.getApplication();
        ShadowApplication browser = shadowOf(app);
        Activity activity = Robolectric.buildActivity(Activity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        ReactApplicationContext context = new ReactApplicationContext(app);
        SelravanBridge module = null;
        // The module is picked by its name; if no module matches, module stays null and the first
        // call below throws NullPointerException.
        for (NativeModule m : new SelravanPackage().createNativeModules(context)) {
            if ("SelravanBridge".equals(m.getName())) module = (SelravanBridge) m;
        }
        context.onHostResume(activity);

        module.getAppId(new JsPromise("getAppId"));

        JsPromise user = new JsPromise("getUserInfo");
        module.getUserInfo(user);
        // getUserInfo starts the browser off the calling thread, so this polls the main looper for
        // up to ten seconds until a started activity is recorded.
        JsPromise.idleUntil(() -> browser.peekNextStartedActivity() != null);
        // getNextStartedActivity consumes the recorded intent, so the later read gets the activity
        // that openCheckout starts rather than this login page.
        String loginPage = browser.getNextStartedActivity().getDataString();
        System.out.println("browser opened: " + loginPage);
        // browserLogin turns the opened page into the app-scheme return Uri carrying user 1201's
        // profile, and onNewIntent hands it to the module as the browser would.
        context.onNewIntent(activity, new Intent(Intent.ACTION_VIEW, Uri.parse(gi.browserLogin(loginPage, 1201))));
        user.await();

        JsPromise payment = new JsPromise("createPayment");
        module.createPayment("latte-01", "Maid Cafe Latte", 480,
                "http://example.invalid/latte.png", "A warm latte", "Thank you!", payment);
        payment.await();

        module.openCheckout(new JsPromise("openCheckout"));
        // Read without waiting, since openCheckout starts the browser activity within the call, as
        // the bridge test also shows.
        System.out.println("browser opened: " + browser.getNextStartedActivity().getDataString());

        Object paymentId = ((WritableMap) payment.value).get("paymentId");
        // Mimics the payment page returning with a cancel status for the created payment; per the
        // bridge test this maps to an onCancelPayment event.
        context.onNewIntent(activity, new Intent(Intent.ACTION_VIEW, Uri.parse(
                "com.lanrilor.maidcafe://payment?paymentId=" + paymentId + "&payment_tentative_status=cancel")));
        gi.stop();
    }
}
