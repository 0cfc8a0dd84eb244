// 代役（stand-in）：Unity エンジン。単色のビューで、受けた呼び出しと UnitySendMessage をすべてログ（タグ Unity）に書く。
package com.unity3d.player;

import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.graphics.Color;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

public class UnityPlayer extends View {
	private static final String TAG = "Unity";

	public UnityPlayer(ContextWrapper context) {
		super(context);
		setBackgroundColor(Color.rgb(0x20, 0x40, 0x20));
	}

	/**
	 * Only logs here; Unity's own UnitySendMessage calls the named method on a GameObject in the
	 * engine.
	 */
	public static void UnitySendMessage(String object, String method, String arg) {
		Log.i(TAG, "UnitySendMessage " + object + "." + method + "(" + arg + ")");
	}

	public View getView() {
		return this;
	}

	public void resume() {
		Log.i(TAG, "resume");
	}

	public void pause() {
		Log.i(TAG, "pause");
	}

	public void configurationChanged(Configuration config) {
		Log.i(TAG, "configurationChanged " + config.orientation);
	}

	public void windowFocusChanged(boolean hasFocus) {
		Log.i(TAG, "windowFocusChanged " + hasFocus);
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Log.i(TAG, "onKeyDown " + keyCode);
		return true;
	}

	public boolean onKeyUp(int keyCode, KeyEvent event) {
		Log.i(TAG, "onKeyUp " + keyCode);
		return true;
	}

	public boolean onKeyMultiple(int keyCode, int count, KeyEvent event) {
		Log.i(TAG, "onKeyMultiple " + keyCode + " x" + count);
		return true;
	}
}
