/*
 * Names the in-app items for sale and maps each item id to its product-name string resource
 * through two arrays kept in the same order.
 */
package jp.valdefen.enzombie;

import android.content.Context;

// 販売アイテムの定数
public class AppConsts {
	public static final String ITEM_ID_ADS_REMOVER = "ads_remover";
	public static final String ITEM_ID_MAX_ZOMBIE = "max_zombie";
	public static final String ITEM_ID_COINS = "coins";

	// 販売する全アイテム（商品名は同じ並び）
	public static final String[] itemCodeId = { ITEM_ID_ADS_REMOVER, ITEM_ID_MAX_ZOMBIE, ITEM_ID_COINS };
	/**
	 * Must keep the length and order of itemCodeId: index i here is the name of the item at index
	 * i there.
	 */
	private static final int[] productNameId = { R.string.product_ads_remover, R.string.product_max_zombie, R.string.product_coins };

	// 消費しないアイテム（広告除去、ゾンビ上限）
	public static boolean isNonConsumableById(String itemId) {
		return ITEM_ID_ADS_REMOVER.equals(itemId) || ITEM_ID_MAX_ZOMBIE.equals(itemId);
	}

	// 不明な ID は null
	public static String getProductNameById(String itemId, Context context) {
		// Linear search by equals, e.g. "coins" matches at index 2 and gives the text of
		// R.string.product_coins; a null itemId matches nothing.
		for (int i = 0; i < itemCodeId.length; i++) {
			if (itemCodeId[i].equals(itemId))
				return context.getString(productNameId[i]);
		}
		return null;
	}
}
