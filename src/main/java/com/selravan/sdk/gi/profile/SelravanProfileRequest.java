/*
 * Fetches the current user's profile for this title from profile/<titleId> and can ask for the
 * activeSub field. The reply is wrapped in a SelravanProfileResponse.
 */
package com.selravan.sdk.gi.profile;

import android.net.Uri;

import com.selravan.sdk.SelravanAndroidSdk;
import com.selravan.sdk.gi.SelravanRequest;

import okhttp3.Response;

public final class SelravanProfileRequest extends SelravanRequest<SelravanProfileResponse> {

    /**
     * If the reply carries no activeSub, isActiveSubscriber returns false, since it accepts only
     * the string "1".
     */
    public SelravanProfileRequest(boolean withActiveSub) {
        if(withActiveSub) {
            _urlQueryParams.put("fields", "activeSub");
        }
    }
    @Override
    protected void buildEndpoint(Uri.Builder b) {
        // Unlike the payment requests, setMethod is not called here, and the path holds neither
        // the game type nor the user id.
        b.appendEncodedPath("profile");
        b.appendEncodedPath(SelravanAndroidSdk.getTitleId());
    }

    @Override
    protected SelravanProfileResponse getSelravanResponse(Response okhttpResponse) {
        try {
            return new SelravanProfileResponse(okhttpResponse);
        } catch (Exception e) {
            e.printStackTrace();
            return getExceptionResponse(e);
        }
    }

    @Override
    protected SelravanProfileResponse getExceptionResponse(Exception e) {
        return new SelravanProfileResponse(e);
    }
}
