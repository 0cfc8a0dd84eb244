/*
 * Drives ZombieActivity under Robolectric and checks what it did through the Unity and Analytics
 * log tags, view visibility, saved Config values, wake lock state, dialogs and toasts. Static
 * state outlives each test in the same process, so setUp clears owned purchases, the log and
 * AppHelper.soundResume before building a fully started activity. Posted callbacks run only when a
 * test calls idle. The billing tests start with shop, as the Unity shop would, then answer the
 * confirmation dialog with click and return the store's result with store.
 */
package jp.valdefen.enzombie;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import com.android.vending.billing.InAppBillingService;

import jp.valdefen.iab.IabHelper;
import jp.valdefen.iab.IabResult;
import jp.valdefen.iab.Inventory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ZombieActivityTest {
	private ActivityController<ZombieActivity> controller;
	private ZombieActivity activity;
	private Intent launch;

	@Before
	public void setUp() {
		// 新しいプロセスと同じ状態から始める
		InAppBillingService.reset();
		ShadowLog.clear();
		AppHelper.soundResume = 0;
		// The launcher intent is used so the first test can check that the launcher entry opens
		// ZombieActivity.
		launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("jp.valdefen.enzombie");
		// setup runs create through resume and visible, so each test starts with a resumed
		// activity.
		controller = Robolectric.buildActivity(ZombieActivity.class, launch).setup();
		activity = controller.get();
	}

	private static void idle() {
		// Runs the tasks queued on the main looper, such as billing callbacks posted by IabHelper;
		// asserts made before it see none of their effects.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Counts exact matches only, so a test can demand that a message appeared exactly once.
	 */
	private static int logged(String tag, String msg) {
		int n = 0;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
			if (item.msg.equals(msg))
				n++;
		return n;
	}

	private static int unity(String msg) {
		return logged("Unity", msg);
	}

	private View view(int id) {
		return activity.findViewById(id);
	}

	private static AlertDialog dialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	private static String message() {
		return shadowOf(dialog()).getMessage().toString();
	}

	private static void click(int button) {
		// idle after the click lets the billing callbacks the button started finish before the
		// test asserts.
		dialog().getButton(button).performClick();
		idle();
	}

	private boolean wakeLockHeld() {
		// Checks only the most recently created wake lock.
		return ShadowPowerManager.getLatestWakeLock().isHeld();
	}

	@Test
	public void startShowsUnityBehindSplashAndTracksStart() {
		assertEquals(ZombieActivity.class.getName(), launch.getComponent().getClassName());
		View unityView = activity.mUnityPlayer.getView();
		assertSame(unityView.getParent(), view(R.id.UnityLayout));
		assertEquals(View.VISIBLE, unityView.getVisibility());
		assertEquals(View.GONE, view(R.id.splash).getVisibility());
		assertEquals(View.VISIBLE, view(R.id.adView).getVisibility());
		assertEquals(View.GONE, view(R.id.text_purchase_status).getVisibility());
		assertEquals(1, logged("Analytics", "pageView /start"));
		assertTrue(unity("resume") > 0);
		assertSame(activity, ZombieActivity.getZombieActivity());
		// A bare create keeps the splash visible and Unity invisible, while setup above ends with
		// the splash gone, so the switch happens after create.
		ZombieActivity created = Robolectric.buildActivity(ZombieActivity.class, launch).create().get();
		assertEquals(View.INVISIBLE, created.mUnityPlayer.getView().getVisibility());
		assertEquals(View.VISIBLE, created.findViewById(R.id.splash).getVisibility());
	}

	@Test
	public void bannerFollowsSavedSetting() {
		// Saved before a new activity is built, so that activity reads false when it starts.
		new Config(activity).setEnableAdView(false);
		// Reassigning the field makes view() look in the new instance.
		activity = Robolectric.setupActivity(ZombieActivity.class);
		assertEquals(View.INVISIBLE, view(R.id.adView).getVisibility());
	}

	@Test
	public void soundPausesAndResumes() {
		controller.pause();
		assertEquals(1, unity("UnitySendMessage GameManager.SoundPause(true)"));
		controller.resume();
		assertEquals(1, unity("UnitySendMessage GameManager.SoundPause(false)"));
	}

	@Test
	public void soundWaitsForUnlockOnce() {
		// Restricted input mode means the keyguard is locked, so resume must hold back the sound
		// until unlock.
		shadowOf(activity.getSystemService(KeyguardManager.class)).setinRestrictedInputMode(true);
		controller.pause().resume();
		assertEquals(0, unity("UnitySendMessage GameManager.SoundPause(false)"));
		// Two unlock broadcasts must still give exactly one SoundPause(false).
		activity.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
		activity.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
		idle();
		assertEquals(1, unity("UnitySendMessage GameManager.SoundPause(false)"));
	}

	@Test
	public void wakeLockHeldWhilePlaying() {
		assertTrue(wakeLockHeld());
		controller.pause();
		assertFalse(wakeLockHeld());
		controller.resume();
		assertTrue(wakeLockHeld());
	}

	@Test
	public void screenLockModeFromUnityAppliesAtOnceAndIsKept() {
		// Called as Unity would, outside the lifecycle; the change must apply at once and survive
		// pause and resume.
		AppHelper.setScreenLockMode(true);
		assertFalse(wakeLockHeld());
		controller.pause().resume();
		assertFalse(wakeLockHeld());
		AppHelper.setScreenLockMode(false);
		assertTrue(wakeLockHeld());
	}

	@Test
	public void keysGoToUnity() {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		// KEYCODE_BACK is 4 and KEYCODE_A is 29 with a repeat count of 3, which gives the expected
		// log lines.
		activity.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_MULTIPLE, KeyEvent.KEYCODE_A, 3));
		assertEquals(1, unity("onKeyDown 4"));
		assertEquals(1, unity("onKeyUp 4"));
		assertEquals(1, unity("onKeyMultiple 29 x3"));
	}

	@Test
	public void menuKeyHeldLongerThanLimitIsTaken() throws InterruptedException {
		KeyEvent menu = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU);
		// A fresh press returns false; after a 300 ms hold the same down event is taken (true),
		// and key up resets it so the next down is false again.
		assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_MENU, menu));
		Thread.sleep(300);
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_MENU, menu));
		activity.onKeyUp(KeyEvent.KEYCODE_MENU, menu);
		assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_MENU, menu));
	}

	@Test
	public void quitFromOptionsMenuFinishes() {
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		assertEquals(1, menu.size());
		assertEquals(activity.getString(R.string.menu_quit_app), menu.getItem(0).getTitle());
		assertTrue(activity.onOptionsItemSelected(menu.getItem(0)));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void hostEventsGoToUnity() {
		Configuration config = new Configuration(activity.getResources().getConfiguration());
		config.orientation = Configuration.ORIENTATION_PORTRAIT;
		controller.configurationChange(config);
		controller.windowFocusChanged(false);
		// The same instance after the change shows the activity handles the configuration itself
		// instead of being recreated.
		assertSame(activity, controller.get());
		assertEquals(1, unity("configurationChanged 1"));
		assertEquals(1, unity("windowFocusChanged false"));
	}

	@Test
	public void destroyReleasesWakeLockAndDisposesBilling() {
		// Taken before destroy because the helper sits in a static field; afterwards a query must
		// answer 3, showing it was disposed.
		IabHelper helper = InAppBillingHelper.billingHelper;
		controller.pause().stop().destroy();
		assertFalse(wakeLockHeld());
		final IabResult[] result = new IabResult[1];
		helper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() {
			public void onQueryInventoryFinished(IabResult r, Inventory inv) {
				result[0] = r;
			}
		});
		idle();
		assertEquals(3, result[0].getResponse());
	}

	// --- 課金 ---

	// Unity のショップから購入を始め、確認ダイアログを出す
	private void shop(String itemId) {
		// The name comes from AppConsts as the shop passes it; idle runs the posted work that ends
		// in the confirmation dialog.
		InAppBillingHelper.inappbillingStart(itemId, AppConsts.getProductNameById(itemId, activity));
		idle();
	}

	// 確認ダイアログで続行し、Play の購入画面の結果を返す
	private void continueToStore() {
		click(AlertDialog.BUTTON_POSITIVE);
		store();
	}

	private void store() {
		IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		// 10001 is the request code the activity must use when it launches the purchase.
		assertEquals(10001, started.requestCode);
		// Building the store activity runs its onCreate, which sets the result at once; that
		// result is then fed back as the activity's onActivityResult.
		Activity store = Robolectric.buildActivity(InAppBillingService.class, started.intent).create().get();
		shadowOf(activity).receiveResult(started.intent, shadowOf(store).getResultCode(), shadowOf(store).getResultIntent());
		idle();
	}

	@Test
	public void buyConsumable() {
		InAppBillingService.setPay(true);
		shop(AppConsts.ITEM_ID_COINS);
		// The test expects コイン as the product name of coins.
		assertEquals(activity.getString(R.string.dialog_message_terms_conditions, "コイン"), message());
		continueToStore();
		assertEquals("「コイン」を購入しました。", ShadowToast.getTextOfLatestToast());
		assertEquals(1, unity("UnitySendMessage ItemShop.buyItem(coins)"));
		// Coins are consumable, so after the grant the service must own nothing.
		assertTrue(InAppBillingService.getPurchases().isEmpty());
		// Page views are only logged on dispatch, so it runs before counting.
		AnalyticsHelper.dispatch();
		assertEquals(1, logged("Analytics", "pageView /buy/coins"));
	}

	@Test
	public void canceledPurchaseGrantsNothing() {
		shop(AppConsts.ITEM_ID_MAX_ZOMBIE);
		click(AlertDialog.BUTTON_POSITIVE);
		// A result with another request code must be refused while the real store result is still
		// pending.
		assertFalse(InAppBillingHelper.billingHelper.handleActivityResult(1, Activity.RESULT_CANCELED, null));
		// Without setPay the store cancels, so nothing is granted, saved or toasted.
		store();
		assertEquals(0, unity("UnitySendMessage ItemShop.buyItem(max_zombie)"));
		assertFalse(new Config(activity).getMaxZombiePurchased(AppConsts.ITEM_ID_MAX_ZOMBIE));
		assertNull(ShadowToast.getLatestToast());
	}

	@Test
	public void checkContractOpensTerms() {
		shop(AppConsts.ITEM_ID_COINS);
		click(AlertDialog.BUTTON_NEUTRAL);
		Intent browser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(activity.getString(R.string.url_terms), browser.getDataString());
	}

	@Test
	public void maxZombieGrantedOnce() {
		InAppBillingService.setPay(true);
		shop(AppConsts.ITEM_ID_MAX_ZOMBIE);
		continueToStore();
		// The second attempt reaches the store with the item already owned, which answers 7, and
		// the activity must show the already bought message instead of granting again.
		shop(AppConsts.ITEM_ID_MAX_ZOMBIE);
		continueToStore();
		assertTrue(new Config(activity).getMaxZombiePurchased(AppConsts.ITEM_ID_MAX_ZOMBIE));
		assertEquals(1, unity("UnitySendMessage ItemShop.buyItem(max_zombie)"));
		assertEquals(activity.getString(R.string.dialog_message_already_bought), message());
	}

	@Test
	public void recoverUnconsumedItem() {
		// An owned, unconsumed coins purchase makes a request for any item, here ads_remover,
		// offer to recover the coins first.
		InAppBillingService.placeOwned(AppConsts.ITEM_ID_COINS);
		shop(AppConsts.ITEM_ID_ADS_REMOVER);
		assertEquals(activity.getString(R.string.dialog_message_terms_recovery, "コイン"), message());
		click(AlertDialog.BUTTON_POSITIVE);
		assertEquals(1, unity("UnitySendMessage ItemShop.buyItem(coins)"));
		assertTrue(InAppBillingService.getPurchases().isEmpty());
	}

	@Test
	public void alreadyOwnedAdsRemoverRestoredOnce() {
		InAppBillingService.placeOwned(AppConsts.ITEM_ID_ADS_REMOVER);
		// Run twice: the first pass restores the owned ads remover, and the second must not grant
		// it again.
		for (int i = 0; i < 2; i++) {
			shop(AppConsts.ITEM_ID_ADS_REMOVER);
			continueToStore();
		}
		assertEquals(View.INVISIBLE, view(R.id.adView).getVisibility());
		assertFalse(new Config(activity).getEnableAdView());
		assertEquals(1, unity("UnitySendMessage ItemShop.buyItem(ads_remover)"));
		assertEquals(activity.getString(R.string.dialog_message_already_bought), message());
	}

	@Test
	public void consumeOfItemNoLongerOwnedShowsDelay() {
		InAppBillingService.placeOwned(AppConsts.ITEM_ID_COINS);
		shop(AppConsts.ITEM_ID_COINS);
		// Clearing owned items after the dialog shows makes the consume answer 8 (not owned),
		// which the activity must show as a purchase delay.
		InAppBillingService.reset();
		click(AlertDialog.BUTTON_POSITIVE);
		assertEquals(activity.getString(R.string.network_purchase_delay), message());
		assertEquals(0, unity("UnitySendMessage ItemShop.buyItem(coins)"));
	}

	@Test
	public void consumeRetriesUpToLimitThenShowsError() {
		InAppBillingService.placeOwned(AppConsts.ITEM_ID_COINS);
		shop(AppConsts.ITEM_ID_COINS);
		// Disposing makes each consume answer 3 without calling the service, so the coins stay
		// owned (size 1) and the error message shows.
		InAppBillingHelper.billingHelper.dispose();
		click(AlertDialog.BUTTON_POSITIVE);
		assertEquals(activity.getString(R.string.network_error_occurred), message());
		assertEquals(1, InAppBillingService.getPurchases().size());
	}

	@Test
	public void ownedAdsRemoverHidesBannerAndIsSavedAtStop() {
		InAppBillingService.placeOwned(AppConsts.ITEM_ID_ADS_REMOVER);
		// Called directly; the banner hides after idle, but the setting is only saved once the
		// activity stops.
		activity.checkAdsStateFromInventory();
		idle();
		assertEquals(View.INVISIBLE, view(R.id.adView).getVisibility());
		controller.pause().stop();
		assertFalse(new Config(activity).getEnableAdView());
	}
}
