/*
 * Tests SelravanBridge through Host. Each test starts GiStandIn with user 1201, whose nickname
 * holds a quote, launches the app in a fresh process and calls the module with JsPromise objects.
 * It then checks resolved values, rejection codes and messages, the URLs handed to the browser,
 * the requests GiStandIn recorded, and the events sent to JS. A test logs in by delivering
 * Host.loginReturn through onNewIntent or as the launching intent. A later host.launch() resets
 * static state but keeps the app's files, which is how a stored user carries over.
 */
package com.lanrilor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.facebook.react.bridge.WritableMap;
import com.selravan.sdk.SelravanCurrentUser;

import java.util.Arrays;

import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SelravanBridgeTest {
    /**
     * Exact string that getUserInfo resolves for user 1201: the quote in the nickname arrives
     * escaped and grade is a string, though GiStandIn holds grade as the number 2.
     */
    private static final String USER_JSON =
            "{ \"userId\": 1201, \"nickname\": \"Mi\\\"ka\", \"grade\": \"2\", \"language\": \"ja\", \"tokenId\": \"nugt-1201\" }";

    private Host host;
    private SelravanBridge module;

    @Before
    public void launch() throws Exception {
        host = new Host();
        module = host.launch();
    }

    @After
    public void stopGi() throws Exception {
        host.gi.stop();
    }

    /**
     * await idles for at most ten seconds, so a call that never settles returns an unsettled
     * promise and fails on the assertions that follow.
     */
    private JsPromise createLatte(String sku) throws InterruptedException {
        JsPromise promise = new JsPromise("createPayment");
        module.createPayment(sku, "Latte", 480, "http://img.invalid/latte.png", "A warm latte", "Thanks", promise);
        return promise.await();
    }

    @Test
    public void getAppIdResolvesThePackageName() {
        JsPromise promise = new JsPromise("getAppId");
        module.getAppId(promise);
        assertEquals("SelravanBridge", module.getName());
        assertEquals("com.lanrilor.maidcafe", promise.value);
    }

    @Test
    public void createPaymentResolvesTheGiPaymentAndRejectsABadFieldOrAGiRefusal() throws Exception {
        // Before login no token matches, so GiStandIn answers 401 and the module rejects with its
        // own code plus GiStandIn's status and body.
        JsPromise refused = createLatte("latte");
        assertEquals("SELRAVAN_PAYMENT_ERROR", refused.code);
        assertEquals("Selravan createPayment failed. code=401 msg=token is not this user's", refused.message);
        assertEquals("item skuId cannot be empty!", createLatte("").message);

        host.context.onNewIntent(host.activity, host.loginReturn());
        // next is put because the request carried allowPut=1, as the recorded path below shows.
        WritableMap payment = (WritableMap) createLatte("latte").value;
        String paymentId = (String) payment.get("paymentId");
        assertEquals("put", payment.get("next"));
        assertEquals(true, payment.get("canCompleteWithoutBrowser"));
        assertEquals("https://sbox-www.selravan.net/payment/?paymentId=" + paymentId, payment.get("transactionUrl"));

        // The first recorded request is the refused create; the test relies on the empty sku never
        // reaching GiStandIn, so the second one is the successful create.
        host.gi.takeRequest();
        RecordedRequest sent = host.gi.takeRequest();
        assertEquals("/payment/maidcafe/android_app/1201?allowPut=1", sent.getPath());
        assertEquals("{\"skuId\":\"latte\",\"name\":\"Latte\",\"price\":480,\"imgUrl\":\"http://img.invalid/latte.png\","
                + "\"description\":\"A warm latte\",\"message\":\"Thanks\"}", sent.getBody().readUtf8());
    }

    @Test
    public void openCheckoutNeedsAPaymentThenOpensItsTransactionUrl() throws Exception {
        JsPromise none = new JsPromise("openCheckout");
        module.openCheckout(none);
        // A fresh process has no payment yet, so openCheckout rejects before opening anything.
        assertEquals("No latest payment to open", none.message);

        host.context.onNewIntent(host.activity, host.loginReturn());
        String transactionUrl = (String) ((WritableMap) createLatte("latte").value).get("transactionUrl");
        JsPromise opened = new JsPromise("openCheckout");
        module.openCheckout(opened);
        assertEquals(true, opened.value);
        Intent browser = host.browser.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The browser gets the transactionUrl with the app's package appended as apn.
        assertEquals(transactionUrl + "&apn=com.lanrilor.maidcafe", browser.getDataString());
    }

    @Test
    public void getUserInfoLogsInThroughTheBrowserThenResolvesAFreshUserAtOnce() throws Exception {
        JsPromise login = new JsPromise("getUserInfo");
        module.getUserInfo(login);
        JsPromise.idleUntil(() -> host.browser.peekNextStartedActivity() != null);
        // The opened page carries sdkVersion, unlike Host.LOGIN_PAGE; browserLogin reads only the
        // path and androidPackageName, so loginReturn still matches it.
        assertEquals("https://sbox-www.selravan.net/apk-browser-login/?titleId=maidcafe&sdkVersion=4.0.2-native"
                + "&androidPackageName=com.lanrilor.maidcafe", host.browser.getNextStartedActivity().getDataString());
        assertFalse(login.settled);

        host.context.onNewIntent(host.activity, host.loginReturn());
        // Delivering the return intent settles the pending promise within onNewIntent, so no await
        // is needed.
        assertEquals(USER_JSON, login.value);
        JsPromise fresh = new JsPromise("getUserInfo");
        // With a fresh user in memory, the second call resolves at once without opening the
        // browser.
        module.getUserInfo(fresh);
        assertEquals(USER_JSON, fresh.value);
    }

    @Test
    public void getUserInfoRefreshesAStoredUserByAutoLoginAndLogsInAgainWhenRefused() throws Exception {
        // Logging in here stores the user in the app's files; the relaunch then starts a new
        // process where the restored user is not yet fresh.
        host.context.onNewIntent(host.activity, host.loginReturn());
        module = host.launch();
        JsPromise refreshed = new JsPromise("getUserInfo");
        module.getUserInfo(refreshed);
        assertEquals(USER_JSON, refreshed.await().value);
        // No earlier request was made in this test, so the first recorded one is the auto-login,
        // sent with the stored token in GI-NUGT.
        RecordedRequest autoLogin = host.gi.takeRequest();
        assertEquals("POST /login/maidcafe/android_app/1201/", autoLogin.getMethod() + " " + autoLogin.getPath());
        assertEquals("nugt-1201", autoLogin.getHeader("GI-NUGT"));

        // Re-adding id 1201 with a new token makes GiStandIn drop nugt-1201, so the next
        // auto-login is answered 401.
        host.gi.addUser(Host.USER, "nugt-elsewhere", "Mika", 0, 2, "ja");
        module = host.launch();
        JsPromise refused = new JsPromise("getUserInfo");
        module.getUserInfo(refused);
        JsPromise.idleUntil(() -> host.browser.peekNextStartedActivity() != null);
        assertTrue(host.browser.getNextStartedActivity().getDataString().contains("/apk-browser-login/"));
        // The refused auto-login clears the current user, and the promise waits on the browser
        // login instead.
        assertEquals(0, SelravanCurrentUser.getUserId());
        assertFalse(refused.settled);
    }

    @Test
    public void autoLoginOfAnN2iUserAsksTheGiForN2i() throws Exception {
        // The login page carries n2i=1, so the returned profile has n2i 1 and is stored that way
        // for the next process.
        host.context.onNewIntent(host.activity, Host.view(host.gi.browserLogin(Host.LOGIN_PAGE + "&n2i=1", Host.USER)));
        module = host.launch();
        JsPromise refreshed = new JsPromise("getUserInfo");
        module.getUserInfo(refreshed);
        assertEquals(USER_JSON, refreshed.await().value);
        assertEquals("1", host.gi.takeRequest().getRequestUrl().queryParameter("n2i"));
    }

    @Test
    public void onHostResumeResolvesAPendingLoginFromTheLaunchingIntent() throws Exception {
        JsPromise login = new JsPromise("getUserInfo");
        module.getUserInfo(login);
        JsPromise.idleUntil(() -> host.browser.peekNextStartedActivity() != null);
        // The return arrives as the activity's launching intent, picked up when the host resumes,
        // not through onNewIntent.
        host.activity.setIntent(host.loginReturn());
        host.context.onHostResume(host.activity);
        assertEquals(USER_JSON, login.value);
    }

    @Test
    public void aPaymentReturnEmitsTheMatchingEventToJs() {
        // Each known status maps to its own event; refund is unknown and, like the missing status
        // below, ends in onGenericPaymentFailure with a reason.
        for (String status : new String[]{"purchase", "cancel", "errorFromGPHS", "refund"}) {
            host.context.onNewIntent(host.activity, Host.view(
                    "com.lanrilor.maidcafe://payment?paymentId=p-" + status + "&payment_tentative_status=" + status));
        }
        host.context.onNewIntent(host.activity, Host.view("com.lanrilor.maidcafe://payment?paymentId=p-none"));
        assertEquals(Arrays.asList(
                "onCompletePayment {paymentId=p-purchase}",
                "onCancelPayment {paymentId=p-cancel}",
                "onErrorFromGamePaymentHandlerServer {paymentId=p-errorFromGPHS}",
                "onGenericPaymentFailure {paymentId=p-refund, reason=Unexpected value for payment_tentative_status: refund}",
                "onGenericPaymentFailure {paymentId=p-none, reason=Received payment_tentative_status value is missing.}"),
                host.events);
    }
}
