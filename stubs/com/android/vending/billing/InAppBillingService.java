// 代役（stand-in）：Google Play の課金サービスと購入画面。この端末の所持アイテムを覚える（起動時はなし）。
// 購入画面は未払い（キャンセル）を返す。支払うのはテスト自身が setPay(true) としたときだけ。
package com.android.vending.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class InAppBillingService extends Activity {
	// 購入トークン → SKU
	private static final LinkedHashMap<String, String> owned = new LinkedHashMap<String, String>();
	private static boolean pay = false;
	private static int tokens = 0;

	// テスト用：初期状態に戻す
	public static void reset() {
		owned.clear();
		pay = false;
	}

	// テスト用：支払うかどうか
	public static void setPay(boolean paid) {
		pay = paid;
	}

	// テスト用：所持アイテムを置く
	public static String placeOwned(String sku) {
		String token = "token" + (++tokens);
		owned.put(token, sku);
		return purchaseData(token, sku);
	}

	private static String purchaseData(String token, String sku) {
		return "{\"productId\":\"" + sku + "\",\"purchaseToken\":\"" + token + "\"}";
	}

	public static ArrayList<String> getPurchases() {
		ArrayList<String> list = new ArrayList<String>();
		for (Map.Entry<String, String> e : owned.entrySet())
			list.add(purchaseData(e.getKey(), e.getValue()));
		return list;
	}

	// 0: 消費した, 8: 所持していない
	public static int consumePurchase(String token) {
		return owned.remove(token) != null ? 0 : 8;
	}

	public static Intent getBuyIntent(Context context, String sku) {
		return new Intent(context, InAppBillingService.class).putExtra("ITEM_ID", sku);
	}

	// 購入画面：所持済みなら 7、支払いなら購入データ、それ以外はキャンセル
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Answers at once with a preset result and finishes, while the Play purchase screen waits
		// for the user to buy or cancel.
		String sku = getIntent().getStringExtra("ITEM_ID");
		if (owned.containsValue(sku))
			setResult(RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 7));
		else if (pay)
			setResult(RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", placeOwned(sku)));
		else
			setResult(RESULT_CANCELED);
		finish();
	}
}
