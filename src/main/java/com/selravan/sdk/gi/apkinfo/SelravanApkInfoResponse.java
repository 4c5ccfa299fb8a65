package com.selravan.sdk.gi.apkinfo;

import com.google.gson.annotations.SerializedName;
import com.selravan.sdk.SelravanAndroidSdk;
import com.selravan.sdk.gi.SelravanResponse;
import com.selravan.sdk.util.SelravanUtil;

import okhttp3.Response;

public final class SelravanApkInfoResponse extends SelravanResponse {

    /**
     * Static, so all instances share the latest published version.
     */
    private static String _apkUpdateUrl;
    private static int _publishedVersionCode;

    /**
     * Used so we can still consider the response success, even if http request was skipped
     */
    private boolean _wasHttpSkipped;

    /**
     * A null correlation id only affects the log prefix on the exception path.
     */
    public SelravanApkInfoResponse(final Response httpResponse) {
        super(httpResponse, null);
    }//end constructor

    public SelravanApkInfoResponse(final Exception e) {
        super(e, "SelravanApkInfoResponse");
    }//end constructor

    /**
     * For when the request was skipped because the check already ran in the last hour.
     */
    public SelravanApkInfoResponse() {
        this._wasHttpSkipped = true;
    }//end constructor


    public static int getLatestPublishedVersionCode() {
        return SelravanApkInfoResponse._publishedVersionCode;
    }//end getLatestPublishedVersionCode

    public static String getUpdateUrl() {
        return SelravanApkInfoResponse._apkUpdateUrl;
    }//end getUpdateUrl


    /**
     * @return whether the SDK was unable to read the current APK's version code
     */
    public boolean isTheSdkUnableToReadCurrentBuildVersionCode() {
        return SelravanAndroidSdk.getCurrentVersionCode() == 0;
    }//end isTheSdkUnableToReadCurrentBuildVersionCode

    @Override
    public boolean isSuccess() {
        // Success also needs a stored update URL, so a 2xx response with an empty url still counts
        // as failure.
        return ((this._wasHttpSkipped || super.isSuccess())
                &&
                !SelravanUtil.isEmpty(SelravanApkInfoResponse._apkUpdateUrl));
    }

    /*
        Note: make sure to always call isSuccess() before calling this method.
        The static fields are unitialized if the request was unsuccessful.
     */
    public boolean isNewerApkVersionAvailable() {
        // For example, a current code of 12 and a published code of 14 gives true; a current code
        // of 0 always gives false.
        return (SelravanAndroidSdk.getCurrentVersionCode() > 0 // 0 means the current version code could not be read
                && SelravanAndroidSdk.getCurrentVersionCode() < SelravanApkInfoResponse._publishedVersionCode
                && !SelravanUtil.isEmpty(SelravanApkInfoResponse._apkUpdateUrl));
    }//end isNewerApkVersionAvailable


    @Override
    protected void parseResponseBody() {
        // Uses the base check on purpose, because the overridden isSuccess depends on the static
        // fields being set here.
        if (super.isSuccess()) {
            final JsonResponse jsonResponse = SelravanAndroidSdk.GsonHelper.fromJson(this._body, JsonResponse.class);
            // A missing "version" field leaves the int at 0, which never counts as newer.
            SelravanApkInfoResponse._publishedVersionCode = jsonResponse.version;
            SelravanApkInfoResponse._apkUpdateUrl = jsonResponse.url;
        }
    }


    static class JsonResponse {
        @SerializedName("version")
        public int version;

        @SerializedName("url")
        public String url;
    }

}
