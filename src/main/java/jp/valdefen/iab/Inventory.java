/*
 * Maps each SKU to its purchase; adding a second purchase of the same SKU replaces the first, and
 * an SKU not held gives null.
 */
package jp.valdefen.iab;

import java.util.HashMap;

// 所持アイテムの一覧（SKU ごと）
public class Inventory {
	private final HashMap<String, Purchase> mPurchases = new HashMap<String, Purchase>();

	void addPurchase(Purchase p) {
		mPurchases.put(p.getSku(), p);
	}

	public Purchase getPurchase(String sku) {
		return mPurchases.get(sku);
	}
}
