/*
 * Parses one purchase JSON string and keeps only productId and purchaseToken; the constructor
 * throws JSONException when the text is not a JSON object or either key is missing.
 */
package jp.valdefen.iab;

import org.json.JSONException;
import org.json.JSONObject;

// 購入情報（Google Play の INAPP_PURCHASE_DATA）
public class Purchase {
	private final String mSku;
	private final String mToken;

	public Purchase(String json) throws JSONException {
		JSONObject o = new JSONObject(json);
		mSku = o.getString("productId");
		mToken = o.getString("purchaseToken");
	}

	public String getSku() {
		return mSku;
	}

	// 消費に必要なトークン
	public String getToken() {
		return mToken;
	}
}
