/*
 * Hosts the Unity game view inside an Android activity and adds banner ads, a screen wake lock,
 * sound pausing and in-app purchasing around it. onCreate builds the Unity view hidden behind a
 * splash image and reveals it once the first banner ad either loads or fails. The lifecycle
 * callbacks pause and resume Unity, take the wake lock in onStart and onResume and drop it in
 * onPause, onStop and onDestroy, and send the Unity GameManager a SoundPause message. Purchasing
 * begins at inappbillingStart, which queries the inventory and shows a dialog; continuing either
 * consumes leftover purchases or launches the purchase flow, and bought items reach Unity as
 * ItemShop buyItem messages. The ad flag lives both in the enableAdView field and in Config, and
 * onStop writes the field back to Config.
 */
package jp.valdefen.enzombie;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;

import jp.valdefen.iab.IabHelper;
import jp.valdefen.iab.IabResult;
import jp.valdefen.iab.Inventory;
import jp.valdefen.iab.Purchase;

public class ZombieActivity extends Activity {
	private final static String TAG = "ZombieActivity";
	public UnityPlayer mUnityPlayer;
	private PowerManager.WakeLock mWakeLock;
	
	/**
	 * Set in onCreate, so getZombieActivity returns the most recently created instance to callers
	 * that hold no reference; nothing in this class clears it.
	 */
	private static ZombieActivity mZombieActivity = null;
	public static final int REQUEST_SHOW_ITEM_LIST = 10;
	/**
	 * Millisecond timestamp of the last menu key-down, shared between onKeyDown and onKeyUp; 0
	 * means no menu press is in progress.
	 */
	private static long timer = 0; 
	
	/**
	 * A menu key held longer than this many milliseconds counts as a long press and is swallowed
	 * by onKeyDown.
	 */
	private static final long LONG_PRESS_TIME = 200;
	private static final int MENU_ID_APP_END = Menu.FIRST;
	/**
	 * OPTIONS_MENU_ID gives each menu entry its item ID, which also indexes the OptionsMenuLabels
	 * string array; OPTIONS_MENU_VALUE is the reverse map. All three maps are filled in the static
	 * block near the end of the class.
	 */
	private static final EnumMap<EOptionsMenu, Integer> OPTIONS_MENU_ID = new EnumMap<EOptionsMenu, Integer>( EOptionsMenu.class );
	private static final EnumMap<EOptionsMenu, Integer> OPTIONS_MENU_ICON = new EnumMap<EOptionsMenu, Integer>( EOptionsMenu.class );
	private static final HashMap<Integer, EOptionsMenu> OPTIONS_MENU_VALUE = new HashMap<Integer, EOptionsMenu>();
	private Config config;
	private AdView mAdView;
	/**
	 * In-memory ad flag: onCreate loads it from Config, enabledAd changes it during billing
	 * callbacks, and onStop saves it.
	 */
	private boolean enableAdView = true;
	/**
	 * Built during activity construction on the main thread, so the runnables posted here run on
	 * the UI thread.
	 */
	private Handler handler = new Handler();
	private String itemId = "";
	
	private KeyguardManager keyGuardMng;
	private BroadcastReceiver receiver;
	/**
	 * ID of the last item added in onCreateOptionsMenu; with the single QUIT entry this is 0, the
	 * item that onPrepareOptionsMenu retitles.
	 */
	private int menuID;
	
	public static ZombieActivity getZombieActivity() {
		return mZombieActivity;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before any content is set, so this comes ahead of
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		mZombieActivity = this;
		setContentView(R.layout.main);
		config = new Config(this.getApplicationContext());

		getWindow().takeSurface(null);
		setTheme(android.R.style.Theme_NoTitleBar_Fullscreen);
		getWindow().setFormat(PixelFormat.RGB_565);

		PowerManager aPowerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);
		mWakeLock = aPowerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, this.getClass().getName());
		// Not reference counted, so the repeated acquire calls from onStart and onResume are all
		// undone by a single release in ReleaseWakeLock.
		mWakeLock.setReferenceCounted(false);

		mUnityPlayer = new UnityPlayer(this);
		FrameLayout aUnityLayout = (FrameLayout)findViewById(R.id.UnityLayout);
		aUnityLayout.addView(mUnityPlayer.getView(), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		// Stays invisible behind the splash image until onViewUnity runs from the ad listener.
		mUnityPlayer.getView().setVisibility(View.INVISIBLE);

		// 課金初期化
		initBilling();

		// --- ADMOB インスタンス生成 ---------------------------
		mAdView = (AdView)findViewById(R.id.adView);

		// --- ADMOB 追加 ---------------------------
		// ADMOB 初期化
		// AdListener 設定
		mAdView.setAdListener(new AdListener() {
			// Both outcomes of an ad load reveal the game, so a failed ad never leaves the splash
			// on screen. The later loads from onStart call onViewUnity again, which only reapplies
			// the same visibility.
			@Override
			public void onAdLoaded() {
				onViewUnity();
			}

			@Override
			public void onAdFailedToLoad(int errorcode) {
				onViewUnity();
			}
		});
		mAdView.loadAd(new AdRequest.Builder().build());

		// The ad request has already gone out above; the saved flag only decides whether the
		// banner is shown.
		enableAdView = config.getEnableAdView();

		if( enableAdView == true )
			mAdView.setVisibility(View.VISIBLE);
		else
			mAdView.setVisibility(View.INVISIBLE);

		// 課金ステートテクストビュー
		purchaseStatusText = (TextView) this.findViewById(R.id.text_purchase_status);
		// Hidden from the start; nothing else in this class changes its visibility.
		purchaseStatusText.setVisibility(View.GONE);

		// 分析初期化
		AnalyticsHelper.init(this);

		// App 初期化
		AppHelper.init(this);
		AppHelper.setConfig(config);
		
		// Registered in resumeUnitySound and unregistered in onPause. On unlock it lifts the sound
		// pause that onPause set, but only while soundResume is still 1, so sound is resumed once.
		receiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				Log.d(TAG, "mReceiver received : "+action);
				if (action.equals(Intent.ACTION_USER_PRESENT)) {
					Log.i(TAG, "LockedScr->Unlocked -------------------------------------------------------------");
					if(AppHelper.soundResume==1)
					{
						Log.i(TAG, "LockedScr->Unlocked -------------------------------------------------------------");
						UnityPlayer.UnitySendMessage("GameManager", "SoundPause", "false");	
						AppHelper.soundResume = 0;
					}
				} 
			}
		};
		
		keyGuardMng = (KeyguardManager)getSystemService(Activity.KEYGUARD_SERVICE);
	}

	/**
	 * Safe to call more than once, because each call sets the same visibility states.
	 */
	private void onViewUnity() {
		mUnityPlayer.getView().setVisibility(View.VISIBLE);

		ImageView splash = (ImageView) findViewById(R.id.splash);
		splash.setVisibility(View.GONE);
	}
	
	/**
	 * Resumes sound at once only when the screen is unlocked. While it is locked, soundResume
	 * stays 1 and the receiver registered below resumes sound when ACTION_USER_PRESENT arrives.
	 * The receiver is registered on every resume, which pairs with the unregister in onPause.
	 */
	private void resumeUnitySound() {
		if (keyGuardMng.inKeyguardRestrictedInputMode()) {
			//施錠状態である事を示す
		} else {
			//解除されている(UnLocked)状態である事を示す
        	Log.i(TAG, "UnLockedScr->Resumed -------------------------------------------------------------");
        	if(AppHelper.soundResume==1)
        	{
        		Log.i(TAG, "UnitySendMessage(GameManager, SoundPause, false) -------------------------------------------------------------");
        		UnityPlayer.UnitySendMessage("GameManager", "SoundPause", "false");
        		AppHelper.soundResume = 0;
        	}
		}
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_USER_PRESENT);
		registerReceiver(receiver, filter);
	}

	/*
	 * Override
	 */
	protected void onDestroy() {
		ReleaseWakeLock();
        // Disposing nulls mBillingHelper, so a second dispose does nothing.
        disposeBilling();
		super.onDestroy();
	}

	protected void onResume() {
		super.onResume();
		// onStart also calls resume, so on a normal start Unity is resumed twice.
		mUnityPlayer.resume();
		resumeUnitySound();
        AcquireWakeLock();
	}

	protected void onPause() {
		// Undoes the registration made in resumeUnitySound, then sets soundResume so that the next
		// resume or unlock sends SoundPause false.
		unregisterReceiver(receiver);
		AppHelper.soundResume = 1;
		UnityPlayer.UnitySendMessage("GameManager", "SoundPause", "true");
		ReleaseWakeLock();
		mUnityPlayer.pause();
		super.onPause();
		AnalyticsHelper.dispatch();
	}

	/**
	 * Each start requests a fresh banner ad; its load or failure runs onViewUnity again through
	 * the listener.
	 */
	protected void onStart() {
		super.onStart();
		mUnityPlayer.resume();
		AcquireWakeLock();

		AdRequest request = new AdRequest.Builder().build();

		mAdView.loadAd(request);
		AnalyticsHelper.trackPageView("/start");
		AnalyticsHelper.dispatch();
	}

	protected void onStop() {
		ReleaseWakeLock();
		mUnityPlayer.pause();
		// Saves the in-memory ad flag, which purchase callbacks may have changed through
		// enabledAd.
		config.setEnableAdView(enableAdView);
		super.onStop();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		mUnityPlayer.configurationChanged(newConfig);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		mUnityPlayer.windowFocusChanged(hasFocus);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Multi-key events go straight to Unity; all other events take the normal dispatch path.
		if (event.getAction() == KeyEvent.ACTION_MULTIPLE)
			return mUnityPlayer.onKeyMultiple(event.getKeyCode(), event.getRepeatCount(), event);
		return super.dispatchKeyEvent(event);
	}

	//背面キー押下時
	@Override 
	public boolean onKeyDown(int keyCode, KeyEvent event)  
	{ 
		// Back goes to Unity. The menu key's first down stamps timer and returns false. A repeat
		// within 200 ms stamps timer again and returns false, while a repeat after more than 200
		// ms returns true and consumes the event. Example: down at 1000 and repeat at 1250 gives
		// an interval of 250, which is over 200, so the key is consumed; a repeat at 1150 instead
		// sets timer to 1150.
		boolean ret = false ;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			ret = mUnityPlayer.onKeyDown(keyCode, event);
		} 
		else if (keyCode == KeyEvent.KEYCODE_MENU) {
			if (timer == 0) {
				timer = System.currentTimeMillis();
			} else {
				long interval = System.currentTimeMillis() - timer; 
				if (interval > LONG_PRESS_TIME) {
					ret = true;
				} else {
					timer = System.currentTimeMillis();
				}
			}
		} else {
			ret = super.onKeyDown(keyCode, event) ; 
		}
		return ret ;
	} 

	//背面キー離された時
	@Override 
	public boolean onKeyUp(int keyCode, KeyEvent event)  
	{ 
		// Resetting to 0 makes the next menu press count as a fresh first press.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			timer = 0;
		}
		if (keyCode == KeyEvent.KEYCODE_BACK)
			return mUnityPlayer.onKeyUp(keyCode, event);
		return super.onKeyUp(keyCode, event);
	} 

	@Override 
	public boolean onCreateOptionsMenu(Menu iMenu) {
		boolean aResult = false;
		// Item IDs double as indexes into this array, so it must hold at least as many labels as
		// there are menu entries.
		String[] aOptionsMenuLabels = getResources().getStringArray(R.array.OptionsMenuLabels);
		for (EOptionsMenu aOptionsMenu : EOptionsMenu.values()) {
			int aID = OPTIONS_MENU_ID.get(aOptionsMenu);
			menuID = aID;
			MenuItem aMenuItem = iMenu.add(Menu.NONE, aID, Menu.NONE, aOptionsMenuLabels[aID]);
			aMenuItem.setIcon(OPTIONS_MENU_ICON.get(aOptionsMenu));
		}
		aResult =  super.onCreateOptionsMenu(iMenu);
		return aResult;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Each time the menu is shown, replaces the label taken from OptionsMenuLabels with the
		// menu_quit_app string.
		MenuItem item = menu.findItem(menuID);
		item.setTitle(getString(R.string.menu_quit_app));
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem iItem) {
		boolean aResult = false;
		int aID = iItem.getItemId();
		// Only IDs registered by this class are handled here. QUIT finishes the activity, and the
		// selection is reported as consumed.
		if (OPTIONS_MENU_VALUE.containsKey(aID)) {
			switch (OPTIONS_MENU_VALUE.get(aID)) {
			case QUIT:
				super.finish();
				break;
			}
			aResult = true;
		} else {
			aResult = super.onOptionsItemSelected(iItem);
		}
		return aResult;
	}


	// スクリーンのつけっ放しロック処理
	//
	public void AcquireWakeLock() {
		Log.i(TAG, "AquireWakeLock WakeLockMode="+config.getScreenLockMode());
		// The lock is taken only when getScreenLockMode returns false. ReleaseWakeLock ignores the
		// mode, so a lock that is already held is still dropped on the next release.
		if(!config.getScreenLockMode())
		{
			Log.i(TAG, "AquireWakeLock aquire!");
			if (mWakeLock != null) {
				mWakeLock.acquire();
			}
		}
	}

	/**
	 * Returns true only if a held lock was actually released; it returns false when no lock was
	 * held or none was created.
	 */
	public boolean ReleaseWakeLock() {
		boolean aResult = false;
		if (mWakeLock != null) {
			if( mWakeLock.isHeld() ) {
				mWakeLock.release();
				aResult = true;
			}
		}
		return aResult;
	}

	private int consumptionRetry = 0;
	private int depositRetry = 0;
	/**
	 * Cap on consume attempts after failures. consumptionRetry counts failures, so with 3 the
	 * consume runs at most three times (two retries) before the error dialog.
	 */
	private static int IABV3_API_RETRY_LIMIT = 3;
	private IabHelper mBillingHelper = null;

	private TextView purchaseStatusText;

	/**
	 * SKU chosen by the latest inappbillingStart; the purchase flow and the already-owned handling
	 * read it later.
	 */
	private String mCurrentBillingItemId = "";
	
	private void initBilling(){
		// 課金初期化
		Log.d(TAG, "[IABV3] initBilling start");

		// IABHelper作成
		mBillingHelper = new IabHelper(this, "YOUR_BASE64_ENCODED_PUBLIC_KEY");
		mBillingHelper.enableDebugLogging(false);
		// Shares the same helper instance with InAppBillingHelper.
		InAppBillingHelper.init(mBillingHelper, this);

		consumptionRetry = 0;
		depositRetry = 0;

		// Google Play in-app billing 初期化
		mBillingHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				if( !result.isSuccess() ) {
					// setup failure is not handled
				}
			}
		});
	}

	private void disposeBilling() {
		// 既に解除されていたら何もしない
		if( mBillingHelper != null ) {
			mBillingHelper.dispose();
			mBillingHelper = null;
		}
	}
	

	// 所持商品の状態を確認（ログイン、消費完了）
	public void inappbillingStart(String commodityCode) {
		// Clears per-purchase state before the inventory query, so retry counts and leftover
		// purchases from an earlier attempt do not carry over.
		mCurrentBillingItemId = commodityCode;
		consumptionRetry = 0;
		depositRetry = 0;
		mPurchaseList.clear();
		checkInventory();
	}
	
	///////////////////////////////////////////////////////////////////////////
	// Google BillingHelper ConpleteMethod

	public  void checkAdsStateFromInventory() {
		// Skips the query when ads are already off, because the listener can only turn them off.
		if( config.getEnableAdView() ) {
			mBillingHelper.queryInventoryAsync(mAdsCheckListener);
		}
	}

	public void checkInventory() {
		mBillingHelper.queryInventoryAsync(mGotInventoryListener);
	}
	
	/**
	 * Unconsumed consumable purchases found by mGotInventoryListener, waiting for the user to
	 * confirm that they should be consumed; cleared at each start and once the consumes are
	 * queued.
	 */
	ArrayList<Purchase> mPurchaseList = new ArrayList<Purchase>();
	
	/**
	 * Handles checkAdsStateFromInventory. If the inventory holds the ad-remover SKU while ads are
	 * on, the banner is hidden through enabledAd. Config is not written here, but onStop later
	 * saves the changed flag.
	 */
	IabHelper.QueryInventoryFinishedListener mAdsCheckListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			if( result.isFailure() ) {
				// フラグ状態の確認のみで復旧処理は行わない
			} else {
				// 広告除去処理
				Purchase logined_purchase = inventory.getPurchase(AppConsts.ITEM_ID_ADS_REMOVER);
				
				if( logined_purchase != null ) {
					if( logined_purchase.getSku().equals(AppConsts.ITEM_ID_ADS_REMOVER)) {
						if( config.getEnableAdView() ) {
							// 広告除去：ここではActivityのenableAdViewを書き換えるだけとする
							enabledAd(false);
						}
					}
				}
			}
		}
	};

	// Check owned items before starting a purchase.
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			if (result.isFailure()) {
			} else {
				
				// 管理アイテムをまとめて各種別ごとに処理
				int len = AppConsts.itemCodeId.length;
				boolean unconsumed = false;
				mPurchaseList.clear();
				
				// 状態確認
				for (int i = 0; i < len; i++) {
					Purchase logined_purchase = inventory.getPurchase(AppConsts.itemCodeId[i]);
					// 課金情報取得完了
					if( logined_purchase != null ) {
						if( !AppConsts.isNonConsumableById(logined_purchase.getSku())) {
							unconsumed = true;
							mPurchaseList.add(logined_purchase);
						}
					}
				}
				
				
				// 消費を先にする
				if(unconsumed) { // 課金済み
					// Only the first leftover purchase names the product in the recovery message,
					// although continuing consumes every purchase in the list.
					String productName = AppConsts.getProductNameById(mPurchaseList.get(0).getSku(),ZombieActivity.this);
					String mes = getString(R.string.dialog_message_terms_recovery);
					mes = String.format(mes, productName); 
					AlertDialog.Builder builder = new AlertDialog.Builder(ZombieActivity.this);
					builder.setTitle(R.string.dialog_title_terms_recovery);
					builder.setMessage(mes);
					builder.setNegativeButton(R.string.dialog_button_cancel, null);
					builder.setNeutralButton(R.string.dialog_button_terms_conditions_check_contract, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Uri uri = Uri.parse(getString(R.string.url_terms));
					        Intent i = new Intent(Intent.ACTION_VIEW,uri);
							
							startActivity(i);
							
						}
					});
					builder.setPositiveButton(R.string.dialog_button_terms_conditions_continue, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Each consume is posted separately to a new Handler. The list is then
							// cleared at once, which is possible because the loop has already
							// captured each purchase before the posts run.
							for(final Purchase p : mPurchaseList) {
								new Handler().post(new Runnable(){

									@Override
									public void run() {
										mBillingHelper.consumeAsync(p, mConsumeFinishedListener);
									}
								});
			        		}
			        		mPurchaseList.clear();
							
						}
					});
					AlertDialog mDialog = builder.create();
					mDialog.show();
					
				}else{	// 問題なし
					
					// The name shown comes from InAppBillingHelper, not from the requested SKU.
					String productName = InAppBillingHelper.productName;
					String mes = getString(R.string.dialog_message_terms_conditions);
					mes = String.format(mes, productName); 
					AlertDialog.Builder builder = new AlertDialog.Builder(ZombieActivity.this);
					builder.setTitle(R.string.dialog_title_terms_conditions);
					builder.setMessage(mes);
					builder.setNegativeButton(R.string.dialog_button_cancel, null);
					builder.setNeutralButton(R.string.dialog_button_terms_conditions_check_contract, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Uri uri = Uri.parse(getString(R.string.url_terms));
					        Intent i = new Intent(Intent.ACTION_VIEW,uri);
							
							startActivity(i);
							
						}
					});
					builder.setPositiveButton(R.string.dialog_button_terms_conditions_continue, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Posting delays the purchase flow until the click handler has
							// returned. The flow buys the SKU saved by inappbillingStart and
							// reports to mPurchaseFinishedListener.
							new Handler().post(new Runnable(){

								@Override
								public void run() {
									
									mBillingHelper.launchPurchaseFlow(ZombieActivity.this, mCurrentBillingItemId, "inapp", 10001, mPurchaseFinishedListener, "");
								}
							});
							
						}
					});
					AlertDialog mDialog = builder.create();
					mDialog.show();
					
				}
			}
		}
	};

	// Called when consumption of a purchase finishes
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		// Runs for consumes started by the recovery dialog, by a completed consumable purchase, or
		// by a retry below. On success, a consumable is tracked in analytics, announced in a toast
		// and credited to the Unity ItemShop.
		public void onConsumeFinished(final Purchase purchase, IabResult result) {

			if (result.isSuccess()) {
				String itemId = purchase.getSku();
				if(!AppConsts.isNonConsumableById(itemId)) {
					AnalyticsHelper.trackPageView("/buy/"+itemId);

					String productName = AppConsts.getProductNameById(purchase.getSku(),ZombieActivity.this);
					String message = "";
					// Falls back to the default notification text when getProductNameById returns
					// no name.
					if(productName != null)
						message = String.format(getString(R.string.notification_purchase_item), productName);
					else
						message = getString(R.string.notification_purchase_item_default);
					Toast.makeText(ZombieActivity.this, message,Toast.LENGTH_LONG).show();

					UnityPlayer.UnitySendMessage("ItemShop", "buyItem", itemId);
				}
				
			} else {
					// Handle a failure
				if( result.getResponse() == 8) {
					// 購入商品が網状態で調節されていない場合 (item not owned)
					new AlertDialog.Builder(ZombieActivity.this)
						.setTitle(R.string.network_error)
						.setMessage(R.string.network_purchase_delay)
						.setPositiveButton(R.string.dialog_button_ok, null)
						.create()
						.show();
				} else {
					// Other failures are retried through this same listener. consumptionRetry is
					// shared by every purchase and is reset only by inappbillingStart or
					// initBilling, so failures from several purchases all count toward the limit.
					consumptionRetry++;
					if (consumptionRetry < IABV3_API_RETRY_LIMIT && purchase != null) {
						// 指定回数分だけ消費処理を繰り返す
						new Handler().post(new Runnable() {
							@Override
							public void run() {
								mBillingHelper.consumeAsync(purchase,mConsumeFinishedListener);
							}
						});
					} else {
						// 一定回数消費処理を実行しても失敗の場合、理由を画面表示して終了
						new AlertDialog.Builder(ZombieActivity.this)
							.setTitle(R.string.network_error)
							.setMessage(R.string.network_error_occurred)
							.setPositiveButton(R.string.dialog_button_ok, null)
							.create()
							.show();
					}
				}
			}
		}
	};

	/**
	 * A single QUIT entry; the static block below gives it ID 0 and the close icon.
	 */
	private static enum EOptionsMenu {
		QUIT
	}
	static {
		// IDs are handed out from 0 in declaration order, matching the label indexes used in
		// onCreateOptionsMenu.
		int iCurrentID = 0;
		OPTIONS_MENU_ID.put( EOptionsMenu.QUIT, iCurrentID++ );
		OPTIONS_MENU_ICON.put( EOptionsMenu.QUIT, android.R.drawable.ic_menu_close_clear_cancel );

		for( EOptionsMenu aOptionsMenu : EOptionsMenu.values() ) {
			OPTIONS_MENU_VALUE.put( OPTIONS_MENU_ID.get( aOptionsMenu ), aOptionsMenu );
		}
	}
	
	
	// Callback for when a purchase is finished
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {

		// On failure with response 7 for a non-consumable SKU, ownership is restored locally only
		// if Config does not yet record it, so Unity gets buyItem once per flag change; the
		// already-bought dialog appears in either case.
		public void onIabPurchaseFinished(IabResult result, final Purchase purchase) {
			if (result.isFailure()) {
				// 7: item already owned
				if( result.getResponse() == 7 &&
					AppConsts.isNonConsumableById(mCurrentBillingItemId)) {

					// ２度めの広告除去はしない
					if( mCurrentBillingItemId.equals(AppConsts.ITEM_ID_ADS_REMOVER)) {
						if( config.getEnableAdView() ) {
							config.setEnableAdView(false);	// 広告除去処理
							enabledAd(false);
							UnityPlayer.UnitySendMessage("ItemShop", "buyItem", mCurrentBillingItemId);
						}
					} else {
						if( !config.getMaxZombiePurchased(mCurrentBillingItemId)) {
							config.setMaxZombiePurchased(mCurrentBillingItemId, true);
							UnityPlayer.UnitySendMessage("ItemShop", "buyItem", mCurrentBillingItemId);
						}
					}
					
					new AlertDialog.Builder(ZombieActivity.this)
						.setTitle(R.string.dialog_title_terms_conditions)
						.setMessage(R.string.dialog_message_already_bought)
						.setPositiveButton(R.string.dialog_button_ok, null)
						.create()
						.show();
				}

				// Runs on every failure path, whatever the response code.
				mBillingHelper.flagEndAsync();
			} else {
				// On success, non-consumables are recorded in Config and sent to Unity at once,
				// with analytics only when Config had no prior record. Consumables are consumed
				// first and credited to Unity in mConsumeFinishedListener.
				String itemId = purchase.getSku();
				if( AppConsts.isNonConsumableById(itemId)) {
					// ２度め以降の購入はトラッキングしない
					if( itemId.equals(AppConsts.ITEM_ID_ADS_REMOVER)) {
						if(config.getEnableAdView()) 
							AnalyticsHelper.trackPageView("/buy/" + itemId);
						
						config.setEnableAdView(false);
						enabledAd(false);
					} else {
						if( !config.getMaxZombiePurchased(itemId))
							AnalyticsHelper.trackPageView("/buy/" + itemId);
						
						config.setMaxZombiePurchased(itemId, true);
					}
					UnityPlayer.UnitySendMessage("ItemShop", "buyItem", itemId);

				} else {
					// consume item
					new Handler().post(new Runnable(){

						@Override
						public void run() {
							mBillingHelper.consumeAsync(purchase, mConsumeFinishedListener);
						}
					});
				}
			}			
		}
	};

	
	/**
	 * Updates the field at once but posts the view change to the UI-thread handler, so the banner
	 * is changed on that thread whichever thread calls this.
	 */
	private void enabledAd(final boolean enabled) {
		enableAdView = enabled;
		handler.post(new Runnable() {
			@Override
			public void run() {
				if( enabled )
					mAdView.setVisibility(View.VISIBLE);
				else
					mAdView.setVisibility(View.INVISIBLE);
			}
		});
	}
	///////////////////////////////////////////////////////////////////////////
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The billing helper gets the result first; anything it does not handle goes to the
		// default implementation.
		if( !mBillingHelper.handleActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);	
		}
	}
}
