/*
 * Reads and writes the saved settings in the app-private preferences file named config. Each
 * setter writes at once, and a key never written reads as its default.
 */
package jp.valdefen.enzombie;

import android.content.Context;
import android.content.SharedPreferences;

// 保存設定（SharedPreferences）
public class Config {
	private final SharedPreferences pref;

	public Config(Context context) {
		pref = context.getSharedPreferences("config", Context.MODE_PRIVATE);
	}

	// 広告表示（既定：表示）
	public boolean getEnableAdView() {
		return pref.getBoolean("enableAdView", true);
	}

	public void setEnableAdView(boolean enable) {
		// commit writes synchronously, so the value is stored before the next line runs and a new
		// Config reads it back.
		pref.edit().putBoolean("enableAdView", enable).commit();
	}

	// スクリーンロックモード：true なら画面つけっ放しにしない（既定：false）
	public boolean getScreenLockMode() {
		return pref.getBoolean("screenLockMode", false);
	}

	public void setScreenLockMode(boolean mode) {
		pref.edit().putBoolean("screenLockMode", mode).commit();
	}

	// ゾンビ上限アイテムの購入済みフラグ（アイテムIDごと）
	public boolean getMaxZombiePurchased(String itemId) {
		// The key joins a prefix and the id, e.g. max_zombie gives maxZombie_max_zombie; each item
		// id has its own flag.
		return pref.getBoolean("maxZombie_" + itemId, false);
	}

	public void setMaxZombiePurchased(String itemId, boolean purchased) {
		pref.edit().putBoolean("maxZombie_" + itemId, purchased).commit();
	}
}
