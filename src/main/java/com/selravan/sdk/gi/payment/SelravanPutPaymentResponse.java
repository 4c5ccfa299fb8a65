/*
 * Turns the HTTP status of a payment PUT into one payment event keyed by the payment id:
 * completion, an error from the game payment handler server, or a generic failure.
 */
package com.selravan.sdk.gi.payment;

import com.selravan.sdk.SelravanPaymentEvents;
import com.selravan.sdk.gi.SelravanResponse;

import okhttp3.Response;

public final class SelravanPutPaymentResponse extends SelravanResponse {

    public SelravanPutPaymentResponse(Response response, String correlationId) {
        super(response, correlationId);
    }

    public SelravanPutPaymentResponse(Exception e) {
        super(e, "SelravanPutPaymentResponse");
    }

    @Override
    protected void parseResponseBody() {
        // Only 200 counts as completion, so another 2xx code such as 204 falls to the default
        // branch and is reported as a failure with its code and body.
        switch (this._responseCode) {
            case 200:
                SelravanPaymentEvents.getInstance().onCompletePayment(this._correlationId);
                break;

            // 424: failed dependency
            case 424:
                SelravanPaymentEvents.getInstance().onErrorFromGamePaymentHandlerServer(this._correlationId);
                break;

            default:
                SelravanPaymentEvents.getInstance().onGenericPaymentFailure(this._correlationId, "HTTP Code: " + this._responseCode + ". Body: " + this._body);
                break;
        }
    }
}
