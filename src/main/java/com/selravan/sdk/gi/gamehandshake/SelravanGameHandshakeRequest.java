/*
 * POSTs to game-handshake/<title id>/<game type>/<user id> and wraps the reply, or any failure
 * while building it, in a handshake response.
 */
package com.selravan.sdk.gi.gamehandshake;

import android.net.Uri;

import com.selravan.sdk.SelravanAndroidSdk;
import com.selravan.sdk.SelravanCurrentUser;
import com.selravan.sdk.gi.SelravanRequest;
import com.selravan.sdk.util.Constants;

import okhttp3.Response;

public final class SelravanGameHandshakeRequest extends SelravanRequest<SelravanGameHandshakeResponse> {

    @Override
    protected void buildEndpoint(Uri.Builder uriBuilder) {
        // This takes effect because execute calls buildEndpoint before building the request; with
        // no body set, the POST carries an empty JSON body.
        this.setMethod("POST");
        uriBuilder.appendEncodedPath("game-handshake");
        uriBuilder.appendEncodedPath(SelravanAndroidSdk.getTitleId());
        uriBuilder.appendEncodedPath(Constants.GAME_TYPE);
        uriBuilder.appendEncodedPath(String.valueOf(SelravanCurrentUser.getUserId()));
    }

    @Override
    protected SelravanGameHandshakeResponse getSelravanResponse(Response httpResponse) {
        try {
            return new SelravanGameHandshakeResponse(httpResponse);
        } catch (Exception e) {
            e.printStackTrace();
            return getExceptionResponse(e);
        }
    }//end getSelravanResponse

    @Override
    protected SelravanGameHandshakeResponse getExceptionResponse(Exception e) {
        return new SelravanGameHandshakeResponse(e);
    }

}
