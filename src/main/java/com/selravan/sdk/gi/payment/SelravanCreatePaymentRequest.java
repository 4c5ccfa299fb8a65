/*
 * Creates a payment on the server. The data that setPaymentCreationData checked and filled is sent
 * as JSON in a POST to payment/<titleId>/android_app/<userId>. The reply is wrapped in a
 * SelravanCreatePaymentResponse.
 */
package com.selravan.sdk.gi.payment;

import android.net.Uri;

import com.selravan.sdk.SelravanAndroidSdk;
import com.selravan.sdk.SelravanCurrentUser;
import com.selravan.sdk.gi.SelravanRequest;
import com.selravan.sdk.gi.model.SelravanPayment;
import com.selravan.sdk.util.Constants;

import okhttp3.Response;

public final class SelravanCreatePaymentRequest extends SelravanRequest<SelravanCreatePaymentResponse> {
    private final SelravanPayment _selravanPayment;
    private final boolean _sandboxAllowPut;

    public SelravanCreatePaymentRequest(SelravanPayment selravanPayment, boolean sandboxAllowPut) {
        this._selravanPayment = selravanPayment;
        this._sandboxAllowPut = sandboxAllowPut;
    }

    @Override
    protected void buildEndpoint(Uri.Builder b) {
        super.setMethod("POST");

        // Gson writes the fields under their SerializedName keys and by default drops null ones,
        // such as paymentId and transactionUrl before the server fills them; price is an int, so
        // it is always sent, as 0 if never set.
        _body = SelravanAndroidSdk.GsonHelper.toJson(this._selravanPayment);

        b.appendEncodedPath("payment");
        b.appendEncodedPath(SelravanAndroidSdk.getTitleId());
        b.appendEncodedPath(Constants.GAME_TYPE);
        b.appendEncodedPath(String.valueOf(SelravanCurrentUser.getUserId()));

        if(SelravanAndroidSdk.isN2I()) {
            b.appendQueryParameter("n2i", "1");
        }

        if(this._sandboxAllowPut) {
            b.appendQueryParameter("allowPut", "1");
        }
    }

    @Override
    protected SelravanCreatePaymentResponse getSelravanResponse(Response okhttpResponse) {
        try {
            // The payment's own id serves as the correlation id; an exception while building the
            // response is turned into an exception response instead of being thrown.
            return new SelravanCreatePaymentResponse(okhttpResponse, this._selravanPayment.getPaymentId());
        } catch (Exception e) {
            e.printStackTrace();
            return getExceptionResponse(e);
        }
    }

    @Override
    protected SelravanCreatePaymentResponse getExceptionResponse(Exception exception) {
        return new SelravanCreatePaymentResponse(exception);
    }
}
