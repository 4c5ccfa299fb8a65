/*
 * Completes an existing payment by sending a PUT with an empty body to the creation path with the
 * payment id added. The reply becomes a SelravanPutPaymentResponse, which reports the outcome
 * through payment events.
 */
package com.selravan.sdk.gi.payment;

import android.net.Uri;

import com.selravan.sdk.SelravanAndroidSdk;
import com.selravan.sdk.SelravanCurrentUser;
import com.selravan.sdk.gi.SelravanRequest;
import com.selravan.sdk.util.Constants;

import okhttp3.Response;

public final class SelravanPutPaymentRequest extends SelravanRequest<SelravanPutPaymentResponse> {
    private final String _paymentId;

    public SelravanPutPaymentRequest(String selravanPaymentId) {
        this._paymentId = selravanPaymentId;
        // The empty body is set once here, because buildEndpoint only sets the method and the URL.
        super._body = "";
    }

    @Override
    protected void buildEndpoint(Uri.Builder b) {
        super.setMethod("PUT");
        b.appendEncodedPath("payment");
        b.appendEncodedPath(SelravanAndroidSdk.getTitleId());
        b.appendEncodedPath(Constants.GAME_TYPE);
        b.appendEncodedPath(String.valueOf(SelravanCurrentUser.getUserId()));
        // appendEncodedPath adds the id as given, without escaping, so it must already be
        // URL-safe.
        b.appendEncodedPath(this._paymentId);

        if(SelravanAndroidSdk.isN2I()) {
            b.appendQueryParameter("n2i", "1");
        }
    }

    @Override
    protected SelravanPutPaymentResponse getSelravanResponse(Response okhttpResponse) {
        try {
            // The payment id becomes the correlation id, which the response passes to every
            // payment event it fires.
            return new SelravanPutPaymentResponse(okhttpResponse, this._paymentId);
        } catch (Exception e) {
            e.printStackTrace();
            return getExceptionResponse(e);
        }
    }

    @Override
    protected SelravanPutPaymentResponse getExceptionResponse(Exception exception) {
        return new SelravanPutPaymentResponse(exception);
    }

}
