/*
 * Static entry points for GI REST calls. Each method builds one request object and returns what
 * its execute() yields. The one-argument createPayment is the two-argument form with isSandbox set
 * to false. getProfileWithActiveSub builds its profile request with true.
 */
package com.selravan.sdk;

import com.selravan.sdk.gi.apkinfo.SelravanApkInfoRequest;
import com.selravan.sdk.gi.apkinfo.SelravanApkInfoResponse;
import com.selravan.sdk.gi.gamehandshake.SelravanGameHandshakeRequest;
import com.selravan.sdk.gi.gamehandshake.SelravanGameHandshakeResponse;
import com.selravan.sdk.gi.model.SelravanPayment;
import com.selravan.sdk.gi.payment.SelravanCreatePaymentRequest;
import com.selravan.sdk.gi.payment.SelravanCreatePaymentResponse;
import com.selravan.sdk.gi.payment.SelravanPutPaymentRequest;
import com.selravan.sdk.gi.payment.SelravanPutPaymentResponse;
import com.selravan.sdk.gi.profile.SelravanProfileRequest;
import com.selravan.sdk.gi.profile.SelravanProfileResponse;

/**
 *  SelravanApi contains Selravan GI REST API calls.
 */
public final class SelravanApi {
    public static SelravanGameHandshakeResponse postGameHandshake() {
        return new SelravanGameHandshakeRequest().execute();
    }

    /**
     * Same as createPayment(payment, false).
     */
    public static SelravanCreatePaymentResponse createPayment(SelravanPayment payment) {
        return new SelravanCreatePaymentRequest(payment, false).execute();
    }

    public static SelravanCreatePaymentResponse createPayment(SelravanPayment payment, boolean isSandbox) {
        return new SelravanCreatePaymentRequest(payment, isSandbox).execute();
    }

    public static SelravanPutPaymentResponse putPayment(String selravanPaymentId) {
        return new SelravanPutPaymentRequest(selravanPaymentId).execute();
    }

    public static SelravanApkInfoResponse checkForNewerPublishedApk() {
        return new SelravanApkInfoRequest().execute();
    }

    public static SelravanProfileResponse getProfileWithActiveSub() {
        return new SelravanProfileRequest(true).execute();
    }
}
