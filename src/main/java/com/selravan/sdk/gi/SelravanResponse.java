/*
 * Holds the status code, raw body and error text of one GI call, filled either from an HTTP
 * response or from an exception. The HTTP constructor reads the body once and copies it into the
 * error message when the status is outside 200-299. It then calls the subclass's
 * parseResponseBody, so subclasses see _body and _responseCode already set. The exception
 * constructor sets the code to -1, keeps the stack trace as the body and never calls
 * parseResponseBody.
 */
package com.selravan.sdk.gi;

import com.selravan.sdk.util.SelravanUtil;

import java.io.PrintWriter;
import java.io.StringWriter;

import okhttp3.Response;
import okhttp3.ResponseBody;

public abstract class SelravanResponse {

    /**
     * -1 marks an exception rather than an HTTP reply, and isSuccess treats it as failure.
     */
    protected int _responseCode;

    protected String _errorMessage;

    /**
     * Starts empty so parsers see "" rather than null when no body exists or it could not be read.
     */
    protected String _body = "";

    protected String _correlationId;

    protected abstract void parseResponseBody();

    public SelravanResponse() {
    }//end constructor

    public SelravanResponse(final Response httpResponse, final String correlationId) {
        _correlationId = correlationId;

        _responseCode = httpResponse.code();
        final ResponseBody responseBody = httpResponse.body();
        if (responseBody != null) {
            try {
                //this method can only be called once per response, because otherwise it fails subsequent calls with an IOException because the Reader runs out of content
                _body = responseBody.string();
                SelravanUtil.sdkLog("Response Code: " + _responseCode + ". Response Body: " + _body);
            } catch (Exception e) {
                SelravanUtil.sdkLog("SelravanResponse silencing Exception while parsing responseBody.string(): " + e.getMessage());
                //silently fail. The subsequent calls to parseResponseBody() methods will handle their business
            }
        } else {
            SelravanUtil.sdkLog("Response Code: " + _responseCode + ". No Response Body");
        }

        // For example a 404 with body "not found" gives getErrorMessage() "not found".
        if (!isSuccess()) {
            _errorMessage = _body;
        }

        parseResponseBody();
    }//end constructor

    public SelravanResponse(final Exception e, final String correlationId) {
        _responseCode = -1;

        try (StringWriter sw = new StringWriter(); PrintWriter pw = new PrintWriter(sw)) {
            _errorMessage = e.getMessage();
            e.printStackTrace(pw);
            _body = sw.toString();
        } catch (Exception ignored) {
            // Null means the trace could not be captured, and the log line below then omits the
            // details.
            _body = null;
        }

        SelravanUtil.sdkLog(correlationId + " Exception: " + _errorMessage + ((_body != null) ? ". Body/Details: " + _body : ""));
    }//end constructor

    public boolean isSuccess() {
        return (_responseCode >= 200 && _responseCode < 300);
    }

    public final int getResponseCode() {
        return _responseCode;
    }

    public final String getErrorMessage() {
        return _errorMessage;
    }

    public final String getBody() {
        return _body;
    }

}
