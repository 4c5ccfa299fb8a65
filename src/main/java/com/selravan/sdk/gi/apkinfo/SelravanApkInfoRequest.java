/*
 * Asks the apk-info/<title id> endpoint for the published version, sending at most one real call
 * per hour across all instances through a static timestamp. A call inside the hour returns a
 * skipped response without touching the network. Failures in the call or in parsing come back as
 * exception responses.
 */
package com.selravan.sdk.gi.apkinfo;

import android.net.Uri;

import com.selravan.sdk.SelravanAndroidSdk;
import com.selravan.sdk.gi.SelravanRequest;
import com.selravan.sdk.util.SelravanUtil;

import okhttp3.Response;

public final class SelravanApkInfoRequest extends SelravanRequest<SelravanApkInfoResponse> {

    /**
     * Time of the last version check, used to send the request at most once an hour.
     */
    private static long _lastVersionCodeCheckEpoch = 0;

    @Override
    public SelravanApkInfoResponse execute() {
        try {
            // will retry version check requests only once every 60 minutes, at least
            if (SelravanApkInfoRequest._lastVersionCodeCheckEpoch + 3600000L < System.currentTimeMillis()) {
                SelravanApkInfoRequest._lastVersionCodeCheckEpoch = System.currentTimeMillis();
                return super.execute();
            } else {
                SelravanUtil.sdkLog("The API for checking for the latest published version was already called in the last hour. Skipping this time.");
                return new SelravanApkInfoResponse();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return new SelravanApkInfoResponse(e);
        }
    }//end execute

    @Override
    protected SelravanApkInfoResponse getSelravanResponse(Response httpResponse) {
        try {
            return new SelravanApkInfoResponse(httpResponse);
        } catch (Exception e) {
            e.printStackTrace();
            return getExceptionResponse(e);
        }
    }


    @Override
    protected SelravanApkInfoResponse getExceptionResponse(Exception e) {
        return new SelravanApkInfoResponse(e);
    }

    @Override
    protected void buildEndpoint(Uri.Builder uriBuilder) {
        uriBuilder.appendEncodedPath("apk-info");
        uriBuilder.appendEncodedPath(SelravanAndroidSdk.getTitleId());
    }

}
