/*
 * Builds and sends one synchronous HTTPS call to the GI domain and turns its outcome into a typed
 * response. A subclass adds the path in buildEndpoint, which runs inside execute before the method
 * and body are read, so it may also change them. Then execute appends the non-null query
 * parameters, logs the call and attaches the GI-NUGT user token header. Any exception, including
 * one from the subclass hooks, is logged and handed to getExceptionResponse instead of being
 * thrown.
 */
package com.selravan.sdk.gi;

import android.net.Uri;

import com.selravan.sdk.SelravanAndroidSdk;
import com.selravan.sdk.SelravanCurrentUser;
import com.selravan.sdk.util.SelravanUtil;

import java.util.HashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Wrapper class for http requests to the Selravan GI API.
 */
public abstract class SelravanRequest<T extends SelravanResponse> {

    /**
     * JSON payload; if still null at execute time it becomes an empty string, which is what
     * non-GET methods then send.
     */
    protected String _body;

    /**
     * GET, compared case-insensitively, sends no body whatever _body holds.
     */
    private String _method = "GET";

    protected final Map<String, String> _urlQueryParams = new HashMap<>();

    protected abstract void buildEndpoint(Uri.Builder uriBuilder);

    protected abstract T getSelravanResponse(Response httpResponse);

    protected abstract T getExceptionResponse(Exception e);

    /**
     * Null or empty input is ignored, so setMethod("") leaves the previous verb in place.
     */
    public final void setMethod(String method) {
        if (!SelravanUtil.isEmpty(method)) {
            _method = method;
        }
    }

    public T execute() {
        try {
            final Uri.Builder uriBuilder = new Uri.Builder();
            uriBuilder.scheme("https");
            uriBuilder.authority(SelravanAndroidSdk.getGiDomain());
            buildEndpoint(uriBuilder);

            // Entries with a null value are dropped, so a key mapped to null is simply left out of
            // the URL.
            for (Map.Entry<String, String> entry : _urlQueryParams.entrySet()) {
                if (entry.getValue() != null) {
                    uriBuilder.appendQueryParameter(entry.getKey(), entry.getValue());
                }
            }
            final String uri = uriBuilder.build().toString();

            SelravanUtil.sdkLog(_method + ": " + uri);
            if (_body != null) {
                SelravanUtil.sdkLog(_method + " body: " + _body);
            } else {
                _body = "";
            }

            final Request request = new Request.Builder()
                    .method(_method, ("get".equalsIgnoreCase(_method)) ? null : RequestBody.create(_body, MediaType.get("application/json")))
                    .url(uri)
                    .addHeader("GI-NUGT", SelravanCurrentUser.getNUGT())
                    .build();

            for (int i = 0; i < request.headers().size(); i++) {
                final String headerName = request.headers().name(i);
                // the user token is kept out of the log
                final String headerValue = "GI-NUGT".equalsIgnoreCase(headerName) ? "***" : request.headers().get(headerName);
                SelravanUtil.sdkLog("Header: " + headerName + " -> " + headerValue);
            }

            // Non-2xx replies still reach getSelravanResponse; only failures to build or transport
            // the call land in the catch.
            return getSelravanResponse(SelravanAndroidSdk.getOkHttpClient().build().newCall(request).execute());

        } catch (Exception e) {
            e.printStackTrace();

            SelravanUtil.sdkLog("SelravanRequest.execute() Exception: " + e.getMessage());
            return getExceptionResponse(e);
        }
    }//end execute

}
