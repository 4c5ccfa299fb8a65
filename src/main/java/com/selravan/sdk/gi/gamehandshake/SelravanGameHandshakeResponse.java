/*
 * Reads the game server's result from the handshake JSON, a flat string map with game_rc and
 * message keys. The handshake counts as successful only when the HTTP status is 2xx and game_rc is
 * above zero.
 */
package com.selravan.sdk.gi.gamehandshake;

import com.google.gson.reflect.TypeToken;
import com.selravan.sdk.SelravanAndroidSdk;
import com.selravan.sdk.gi.SelravanResponse;

import java.util.HashMap;

import okhttp3.Response;

public final class SelravanGameHandshakeResponse extends SelravanResponse {

    private int _gameServerResponseCode;
    private String _gameServerResponseBody;

    public SelravanGameHandshakeResponse(final Response httpResponse) {
        super(httpResponse, null);
    }//end constructor

    public SelravanGameHandshakeResponse(final Exception e) {
        super(e, "SelravanGameHandshakeResponse");
    }//end constructor


    @Override
    protected void parseResponseBody() {
        if (super.isSuccess()) {
            final HashMap<String, String> jsonResponse = SelravanAndroidSdk.GsonHelper.fromJson(_body, new TypeToken<HashMap<String, String>>() {}.getType());
            final String destinationResponseCode = jsonResponse.get("game_rc");
            // A missing game_rc leaves the code at 0. A non-numeric value throws
            // NumberFormatException, which getSelravanResponse turns into an exception response.
            if (destinationResponseCode != null) {
                this._gameServerResponseCode = Integer.parseInt(destinationResponseCode);
            }

            _gameServerResponseBody = jsonResponse.get("message");
            // A zero code replaces the raw body with the server's message as error text. Non-2xx
            // replies skip this parsing and keep the body set by the base constructor.
            if (_gameServerResponseCode == 0) {
                _errorMessage = _gameServerResponseBody;
            }
        }
    }//end parseResponseBody

    /**
     * @return true if the handshake server returned a response in the range of 200-299
     * AND getDestinationResponseCode() is > 0
     */
    @Override
    public boolean isSuccess() {
        return (super.isSuccess() && _gameServerResponseCode > 0);
    }

    public int getDestinationResponseCode() {
        return _gameServerResponseCode;
    }


    public String getDestinationResponseBody() {
        return _gameServerResponseBody;
    }

}
