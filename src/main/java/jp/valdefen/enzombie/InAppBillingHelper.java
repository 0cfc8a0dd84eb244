/*
 * Static entry for purchases from Unity: init stores the billing helper and activity, and
 * inappbillingStart records the product name, then passes the item id to the activity on the UI
 * thread.
 */
package jp.valdefen.enzombie;

import jp.valdefen.iab.IabHelper;

// Unity のアイテムショップから呼ばれる課金の窓口
public class InAppBillingHelper {
	// 購入確認ダイアログに出す商品名
	public static String productName = "";
	static IabHelper billingHelper;
	private static ZombieActivity activity;

	public static void init(IabHelper helper, ZombieActivity zombieActivity) {
		billingHelper = helper;
		activity = zombieActivity;
	}

	// 購入開始：UI スレッドで所持確認から始める
	public static void inappbillingStart(final String itemId, String name) {
		// Written on the caller's thread before the UI-thread task is queued.
		productName = name;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				activity.inappbillingStart(itemId);
			}
		});
	}
}
