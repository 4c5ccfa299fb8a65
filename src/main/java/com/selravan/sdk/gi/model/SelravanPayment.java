package com.selravan.sdk.gi.model;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.google.gson.annotations.SerializedName;
import com.selravan.sdk.SelravanAndroidSdk;
import com.selravan.sdk.util.SelravanUtil;

import java.io.Serializable;

/**
 * Gson-mapped payment model. The same object is sent as the create body and filled from the create
 * response, which supplies paymentId, next and transactionUrl.
 */
public class SelravanPayment implements Serializable {
    private static final long serialVersionUID = 1L;

    @SerializedName("skuId")
    private String _skuId;

    @SerializedName("name")
    private String _name;

    @SerializedName("price")
    private int _price;

    @SerializedName("imgUrl")
    private String _imgUrl;

    @SerializedName("description")
    private String _description;

    @SerializedName("message")
    private String _message;

    @SerializedName("next")
    private String _next;

    @SerializedName("paymentId")
    private String _paymentId;

    @SerializedName("transactionUrl")
    private String _transactionUrl;


    public SelravanPayment() {

    }

    /**
     * Sets the data about the payment to be created.
     * @param skuId         The developer's id for the payment. Cannot be empty.
     * @param name          The name of the item for which the payment happens. Cannot be empty.
     * @param price         The price of the item.
     * @param imgUrl        The URL to the item's image. Must begin with http/https.
     * @param description   The description of the payment.
     * @param message       The message of the payment.*/

    public void setPaymentCreationData(String skuId, String name, int price, String imgUrl, String description, String message) throws RuntimeException {
        // check data
        if (SelravanUtil.isEmpty(skuId)) {
            throw new RuntimeException("item skuId cannot be empty!");
        } else if (SelravanUtil.isEmpty(name)) {
            throw new RuntimeException("item name cannot be empty!");
        } else if (SelravanUtil.isEmpty(imgUrl)) {
            throw new RuntimeException("item imgUrl cannot be empty!");
        } else if(!imgUrl.startsWith("http")) {
            throw new RuntimeException("item imgUrl must begin with http/https");
        }

        // Fields are assigned only after every check passes, so a rejected call leaves the
        // previous data untouched.
        this._skuId = skuId;
        this._name = name;
        this._price = price;
        this._imgUrl = imgUrl;
        this._description = description;
        this._message = message;
    }

    /**
     * @return The paymentId of this payment.
     */
    public String getPaymentId() {
        return _paymentId;
    }

    /**
     * True only when the server's "next" value is "put" in any case; a null or absent value gives
     * false without throwing.
     */
    public boolean canBeCompletedWithoutBrowser() {
        return "put".equalsIgnoreCase(_next);
    }

    /**
     * Throws if no transactionUrl was received. The caller's Context must be non-null because its
     * package name is appended.
     */
    public void openTransactionUrlInBrowser(Context context) throws RuntimeException {
        if (SelravanUtil.isEmpty(_transactionUrl)) {
            SelravanUtil.sdkLog("openTransactionUrlInBrowser() attempted on a payment object without a transactionUrl");
            throw new RuntimeException("transactionUrl is empty.");
        } else {
            // Parameters are joined with "&", so this assumes transactionUrl already carries a
            // query string.
            String url = _transactionUrl
                    .concat("&apn=").concat(context.getPackageName())
                    .concat(SelravanAndroidSdk.isN2I() ? "&n2i=1" : "");

            SelravanUtil.sdkLog("openTransactionUrlInBrowser() url: " + url);

            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            // NEW_TASK lets a non-Activity context start the browser.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

}
