/*
 * Tests the Selravan SDK directly, without the bridge. Before each test a fresh process
 * initializes the SDK from the app's manifest and logs user 1201 in from the browser return
 * intent. The tests then call SelravanApi against GiStandIn. They cover payment events by PUT
 * status, the game handshake, the hourly apk check and update page, the subscription flag in the
 * profile, restoring the user from files and rejecting a bad sdk_env.
 */
package com.selravan.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.lanrilor.app.Host;
import com.selravan.sdk.gi.apkinfo.SelravanApkInfoResponse;
import com.selravan.sdk.gi.gamehandshake.SelravanGameHandshakeResponse;
import com.selravan.sdk.gi.model.SelravanPayment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SelravanSdkTest {
    private Host host;

    @Before
    public void logIn() throws Exception {
        host = new Host();
        host.newProcess();
        SelravanAndroidSdk.initialize(host.app);
        // The login return is accepted and sets the current user, which every test below needs for
        // its token.
        assertTrue(SelravanAndroidSdk.tryGrabUserInfoFromIntent(host.loginReturn()));
    }

    @After
    public void stopGi() throws Exception {
        host.gi.stop();
    }

    @Test
    public void putPaymentFiresTheEventOfItsHttpCode() {
        List<String> events = new ArrayList<>();
        // A listener that removes itself during dispatch, ahead of the one that records.
        SelravanPaymentEvents.addEventListener(new SelravanPaymentEvents.SelravanPaymentEventListener() {
            @Override public void onCompletePayment(String id) { SelravanPaymentEvents.removeEventListener(this); }
            @Override public void onCancelPayment(String id) { SelravanPaymentEvents.removeEventListener(this); }
            @Override public void onErrorFromGamePaymentHandlerServer(String id) { SelravanPaymentEvents.removeEventListener(this); }
            @Override public void onGenericPaymentFailure(String id, String reason) { SelravanPaymentEvents.removeEventListener(this); }
        });
        // The recording listener still gets the first event even though the listener before it
        // removes itself during that dispatch, so all three outcomes appear.
        SelravanPaymentEvents.addEventListener(new SelravanPaymentEvents.SelravanPaymentEventListener() {
            @Override public void onCompletePayment(String id) { events.add("complete"); }
            @Override public void onCancelPayment(String id) { events.add("cancel"); }
            @Override public void onErrorFromGamePaymentHandlerServer(String id) { events.add("game server"); }
            @Override public void onGenericPaymentFailure(String id, String reason) { events.add(reason); }
        });
        SelravanPayment payment = new SelravanPayment();
        payment.setPaymentCreationData("latte", "Latte", 480, "https://img.invalid/latte.png", null, null);
        String paymentId = SelravanApi.createPayment(payment, true).getPayment().getPaymentId();

        // GiStandIn answers an unset PUT with 402 unpaid and resets to that after each PUT, so
        // each code is set just before its own PUT: 402 gives a generic failure with code and
        // body, 424 the game server error, 200 completion.
        SelravanApi.putPayment(paymentId);
        host.gi.setNextPutAnswer(424);
        SelravanApi.putPayment(paymentId);
        host.gi.setNextPutAnswer(200);
        SelravanApi.putPayment(paymentId);
        assertEquals(Arrays.asList("HTTP Code: 402. Body: unpaid", "game server", "complete"), events);
    }

    @Test
    public void gameHandshakeNeedsTheGameServersCode() {
        SelravanGameHandshakeResponse answered = SelravanApi.postGameHandshake();
        assertTrue(answered.isSuccess());
        assertEquals(200, answered.getDestinationResponseCode());

        // With no code, GiStandIn's answer is still HTTP 200 but lacks game_rc, and the handshake
        // counts as failed with GiStandIn's message.
        host.gi.setGameServerCode(null);
        SelravanGameHandshakeResponse silent = SelravanApi.postGameHandshake();
        assertFalse(silent.isSuccess());
        assertEquals("game server did not answer", silent.getErrorMessage());
    }

    @Test
    public void aNewerApkIsCheckedAtMostHourlyAndItsPageOpens() {
        // Version 3 is above the installed version code 2 read from the manifest, so it counts as
        // newer.
        host.gi.publishApk(3, "https://sbox-www.selravan.net/apk/maidcafe-3.apk");
        SelravanApkInfoResponse checked = SelravanApi.checkForNewerPublishedApk();
        assertTrue(checked.isSuccess() && checked.isNewerApkVersionAvailable());

        // Version 2 would not be newer, yet the answer still says newer: within the hour the check
        // keeps the earlier result, and the page opened below is version 3's.
        host.gi.publishApk(2, "https://sbox-www.selravan.net/apk/maidcafe-2.apk");
        SelravanApkInfoResponse skipped = SelravanApi.checkForNewerPublishedApk();
        assertTrue(skipped.isSuccess() && skipped.isNewerApkVersionAvailable());

        SelravanAndroidSdk.openApkUpdatePageInBrowser();
        assertEquals("https://sbox-www.selravan.net/apk/maidcafe-3.apk", host.browser.getNextStartedActivity().getDataString());
    }

    @Test
    public void profileTellsTheActiveSubscription() {
        // GiStandIn adds activeSub only when fields=activeSub is asked for, and it is false until
        // set.
        assertFalse(SelravanApi.getProfileWithActiveSub().getProfileObject().isActiveSubscriber());
        host.gi.setActiveSub(Host.USER, true);
        assertTrue(SelravanApi.getProfileWithActiveSub().getProfileObject().isActiveSubscriber());
    }

    @Test
    public void theCurrentUserIsRestoredFromItsFilesUntilCleared() throws Exception {
        // Static state is reset but the files stay, so initialize restores nickname, id and token;
        // the user is not fresh until an auto-login succeeds.
        host.newProcess();
        SelravanAndroidSdk.initialize(host.app);
        assertEquals("Mi\"ka", SelravanCurrentUser.getUserNickname());
        assertEquals(Host.USER, SelravanCurrentUser.getUserId());
        assertEquals("nugt-1201", SelravanCurrentUser.getNUGT());
        assertFalse(SelravanCurrentUser.isValidAndFresh());

        SelravanCurrentUser.clearUserData();
        host.newProcess();
        SelravanAndroidSdk.initialize(host.app);
        assertEquals(0, SelravanCurrentUser.getUserId());
        // Once cleared, a new process restores no user: id reads 0 and the token reads as the
        // four-letter string null.
        assertEquals("null", SelravanCurrentUser.getNUGT());
    }

    @Test
    public void initializeReadsTheManifestAndRefusesAnInvalidSdkEnv() throws Exception {
        // These come from the manifest meta-data that initialize read in logIn.
        assertEquals("maidcafe", SelravanAndroidSdk.getTitleId());
        assertEquals("sandbox", SelravanAndroidSdk.getEnvironment());
        assertEquals(2, SelravanAndroidSdk.getCurrentVersionCode());
        host.newProcess();
        // Overwrites sdk_env in the package's meta-data after the reset, so the next initialize
        // sees the changed value and throws.
        shadowOf(host.app.getPackageManager()).getInternalMutablePackageInfo(host.app.getPackageName())
                .applicationInfo.metaData.putString("sdk_env", "preview");
        RuntimeException refused = assertThrows(RuntimeException.class, () -> SelravanAndroidSdk.initialize(host.app));
        assertEquals("invalid sdk_env in manifest", refused.getMessage());
    }
}
