/*
 * Wraps the profile reply without a correlation id and, only on success, parses the body into a
 * SelravanUserProfile; getProfileObject stays null on failure or when built from an exception, so
 * callers must check for null.
 */
package com.selravan.sdk.gi.profile;

import com.selravan.sdk.SelravanAndroidSdk;
import com.selravan.sdk.gi.SelravanResponse;
import com.selravan.sdk.gi.model.SelravanUserProfile;

import okhttp3.Response;

public final class SelravanProfileResponse extends SelravanResponse {

    private SelravanUserProfile _profile;

    public SelravanProfileResponse(Response response) {
        super(response, null);
    }

    public SelravanProfileResponse(Exception e) {
        super(e, "SelravanProfileResponse");
    }

    @Override
    protected void parseResponseBody() {
        if(isSuccess()) {
            _profile = SelravanAndroidSdk.GsonHelper.fromJson(this._body, SelravanUserProfile.class);
        }
    }

    public SelravanUserProfile getProfileObject() {
        return _profile;
    }
}
