/*
 * Holds one purchase. The raw purchase JSON and its signature are kept as given, and productId and
 * purchaseToken are read out of the JSON once, at construction.
 */
package jp.ne.obbelor.iab;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 課金サービスが返す購入情報（INAPP_PURCHASE_DATA の JSON と署名）
 */
public class IabPurchase {
	private final String _originalJson;
	private final String _signature;
	private final String _productId;
	private final String _purchaseToken;

	public IabPurchase(String json, String signature) throws JSONException {
		// Malformed JSON throws JSONException; optString turns a missing key into an empty string.
		JSONObject o = new JSONObject(json);
		_originalJson = json;
		_signature = signature;
		_productId = o.optString("productId");
		_purchaseToken = o.optString("purchaseToken");
	}

	public String getOriginalJson() {
		return _originalJson;
	}

	public String getSignature() {
		return _signature;
	}

	public String getPurchaseToken() {
		return _purchaseToken;
	}

	public String getProductId() {
		return _productId;
	}
}
