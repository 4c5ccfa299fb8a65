/*
 * Wraps the reply to a payment creation and, only on success, parses the body into a
 * SelravanPayment whose next and transactionUrl fields decide between PUT and browser completion;
 * getPayment returns null for failed or exception responses.
 */
package com.selravan.sdk.gi.payment;

import com.selravan.sdk.SelravanAndroidSdk;
import com.selravan.sdk.gi.SelravanResponse;
import com.selravan.sdk.gi.model.SelravanPayment;

import okhttp3.Response;

public final class SelravanCreatePaymentResponse extends SelravanResponse {
    private SelravanPayment _selravanPayment;

    public SelravanCreatePaymentResponse(Response response, String correlationId) {
        super(response, correlationId);
    }

    public SelravanCreatePaymentResponse(Exception e) {
        super(e, "SelravanCreatePaymentResponse");
    }

    @Override
    protected void parseResponseBody() {
        if(this.isSuccess()) {
            this._selravanPayment = SelravanAndroidSdk.GsonHelper.fromJson(_body, SelravanPayment.class);
        }
    }

    public SelravanPayment getPayment() {
        return this._selravanPayment;
    }
}
