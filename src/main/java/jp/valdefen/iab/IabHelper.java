/*
 * Billing client over InAppBillingService. startSetup, queryInventoryAsync and consumeAsync
 * compute their result at once on the calling thread and post the listener call to the main
 * looper, so listeners run later on the main thread. Queries and consumes answer 3 until
 * startSetup runs and again after dispose. A purchase runs in two steps: launchPurchaseFlow stores
 * the request code and listener, and handleActivityResult matches them and reports the parsed
 * purchase.
 */
package jp.valdefen.iab;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.android.vending.billing.InAppBillingService;

import org.json.JSONException;

// Google Play アプリ内課金のクライアント。結果は後からメインスレッドで返す
public class IabHelper {
	private static final String TAG = "IabHelper";
	/**
	 * Bound to the main looper, so posted callbacks run on the main thread whichever thread made
	 * the call.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private boolean mDebugLog = false;
	private boolean mSetupDone = false;
	/**
	 * Only one purchase is tracked at a time; a second launchPurchaseFlow overwrites the code and
	 * listener of the first.
	 */
	private int mRequestCode;
	private OnIabPurchaseFinishedListener mPurchaseListener;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	// 公開鍵はプレースホルダ（署名確認はしない）
	public IabHelper(Context ctx, String base64PublicKey) {
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	/**
	 * what and result only feed the debug log; r is the only thing that runs.
	 */
	private void post(final String what, final IabResult result, final Runnable r) {
		if (mDebugLog)
			Log.d(TAG, what + ": " + result.getResponse());
		mHandler.post(r);
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		// Setup always succeeds here with response 0, and the flag is set before the listener is
		// posted.
		mSetupDone = true;
		final IabResult result = new IabResult(0);
		post("setup", result, new Runnable() {
			public void run() {
				listener.onIabSetupFinished(result);
			}
		});
	}

	// 解除後はサービス利用不可 (3) を返す
	public void dispose() {
		mSetupDone = false;
		mPurchaseListener = null;
	}

	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
		final Inventory inv = new Inventory();
		// Starts as 3 (not set up). After setup it becomes 0, or 6 when a purchase string fails to
		// parse; inv then keeps the purchases parsed before the bad one.
		int response = 3;
		if (mSetupDone) {
			response = 0;
			try {
				for (String data : InAppBillingService.getPurchases())
					inv.addPurchase(new Purchase(data));
			} catch (JSONException e) {
				response = 6;
			}
		}
		final IabResult result = new IabResult(response);
		post("queryInventory", result, new Runnable() {
			public void run() {
				listener.onQueryInventoryFinished(result, inv);
			}
		});
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		// When not set up this gives 3 without calling the service; otherwise it uses the
		// service's code, e.g. 0 when the token was owned and 8 when it was not.
		final IabResult result = new IabResult(mSetupDone ? InAppBillingService.consumePurchase(purchase.getToken()) : 3);
		post("consume", result, new Runnable() {
			public void run() {
				listener.onConsumeFinished(purchase, result);
			}
		});
	}

	// Play の購入画面を結果待ちで開く
	public void launchPurchaseFlow(Activity act, String sku, String itemType, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) {
		mRequestCode = requestCode;
		mPurchaseListener = listener;
		// The result arrives in the activity's onActivityResult, which must pass it to
		// handleActivityResult.
		act.startActivityForResult(InAppBillingService.getBuyIntent(act, sku), requestCode);
	}

	// 購入画面の結果。launchPurchaseFlow の要求コード以外は扱わない
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Copied before flagEndAsync clears the field.
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		// false tells the caller this is not its result, e.g. code 1 while 10001 was launched; the
		// pending listener is kept.
		if (requestCode != mRequestCode || listener == null)
			return false;
		flagEndAsync();
		// Anything but RESULT_OK with data counts as 1 (canceled); with data, a missing
		// RESPONSE_CODE reads as 0.
		int response = (resultCode == Activity.RESULT_OK && data != null) ? data.getIntExtra("RESPONSE_CODE", 0) : 1;
		Purchase purchase = null;
		// Only response 0 parses purchase data; 7 (already owned) reports a null purchase.
		if (response == 0) {
			try {
				purchase = new Purchase(data.getStringExtra("INAPP_PURCHASE_DATA"));
			} catch (JSONException e) {
				response = 6;
			}
		}
		listener.onIabPurchaseFinished(new IabResult(response), purchase);
		return true;
	}

	// 進行中の購入を終える
	public void flagEndAsync() {
		// After this, handleActivityResult returns false for every result until the next
		// launchPurchaseFlow.
		mPurchaseListener = null;
	}
}
