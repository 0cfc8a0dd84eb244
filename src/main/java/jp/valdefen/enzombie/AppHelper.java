/*
 * Static bridge for Unity holding the activity and Config. Both init and setConfig must run before
 * setScreenLockMode, which saves the mode and at once releases or takes the activity's wake lock.
 */
package jp.valdefen.enzombie;

// Unity 側から呼ばれるアプリ設定の窓口
public class AppHelper {
	// 1: 一時停止中でサウンド再開待ち
	public static int soundResume = 0;
	private static ZombieActivity activity;
	private static Config config;

	public static void init(ZombieActivity zombieActivity) {
		activity = zombieActivity;
	}

	public static void setConfig(Config conf) {
		config = conf;
	}

	// スクリーンロックモードを保存し、すぐに反映する
	public static void setScreenLockMode(boolean mode) {
		config.setScreenLockMode(mode);
		if (mode)
			activity.ReleaseWakeLock();
		else
			activity.AcquireWakeLock();
	}
}
