/*
 * Stand-in for Google Play's billing helper purchase (util.billing.Purchase): made from the purchase
 * JSON that the store signed ("orderId", "productId") and its signature.
 */
package util.billing;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {

    private final String mOriginalJson;
    private final String mSignature;
    private final String mOrderId;
    private final String mSku;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        JSONObject json = new JSONObject(jsonPurchaseInfo);
        mOriginalJson = jsonPurchaseInfo;
        mSignature = signature;
        // getString throws on a missing key; the real class uses optString, which gives an empty
        // string.
        mOrderId = json.getString("orderId");
        mSku = json.getString("productId");
    }

    public String getOrderId() {
        return mOrderId;
    }

    public String getSku() {
        return mSku;
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    public String getSignature() {
        return mSignature;
    }

    @Override
    public String toString() {
        return "Purchase: " + mOriginalJson;
    }
}
