package com.obmetra.inappbilling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.BillingService;
import com.obmetra.ptt.UpgradeUtils;
import com.obmetra.registration.RegKey;
import com.obmetra.registration.RegKey.KEY_RESULT;
import com.obmetra.registration.RegistrationManager;
import com.obmetra.registration.RegistrationSettings;

import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Issue D: registration keys, the upgrade screen and the billing stand-in. */
@RunWith(RobolectricTestRunner.class)
public class UpgradeTest {
	static final long DAY = 24L * 60 * 60 * 1000;
	Activity _caller;

	@Before
	public void setUp() {
		_caller = Robolectric.buildActivity(Activity.class).setup().get();
		OneTimeUpgradeTracker.getSingleton(_caller).setUpgraded(false);
		RegistrationManager.getSingleton(_caller).eraseRegistration();
	}

	@After
	public void tearDown() {
		BillingService.setBillingSupported(false);
		OneTimeUpgradeTracker.getSingleton(_caller).setUpgraded(false);
	}

	static String key(int item, long startOffsetDays, long endOffsetDays) {
		long now = System.currentTimeMillis();
		return new RegKey(item, new Date(now + startOffsetDays * DAY), new Date(now + endOffsetDays * DAY), 42).encode();
	}

	@Test
	public void failingKeysLeaveTheAppUnregistered() {
		RegistrationManager regMgr = RegistrationManager.getSingleton(_caller);
		int item = RegistrationSettings.ITEM_NUMBER;
		assertEquals(KEY_RESULT.INVALID_FORMAT, regMgr.enterRegKey("not-a-key"));
		RegKey tampered = new RegKey(item, new Date(), new Date(System.currentTimeMillis() + 300 * DAY), 42);
		tampered.setUserId(43); // its crc no longer fits
		assertEquals(KEY_RESULT.INVALID_FORMAT, regMgr.enterRegKey(tampered.encode()));
		assertEquals(KEY_RESULT.WRONG_ITEM, regMgr.enterRegKey(key(item + 1, -10, 300)));
		assertEquals(KEY_RESULT.EXPIRED, regMgr.enterRegKey(key(item, -100, -10)));
		// the same through the listener PaypalActivity is given
		assertEquals(KEY_RESULT.EXPIRED, regMgr.getRegistrationListener().notifyKey(key(item, -100, -10)));
		assertFalse(regMgr.getRegistrationListener().notifyPayment(String.valueOf(item + 1), "tx1"));

		assertFalse(regMgr.isRegistered());
		assertFalse(UpgradeUtils.isUpgraded(_caller));
	}

	OneTimeUpgradeActivity open(ActivityController<OneTimeUpgradeActivity> c) {
		OneTimeUpgradeActivity a = c.setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return a;
	}

	@Test
	public void upgradeScreenSaysBillingIsNotSupported() {
		UpgradeUtils.startActivityForResult(_caller, 7);
		Intent started = shadowOf(_caller).getNextStartedActivity();
		assertEquals(OneTimeUpgradeActivity.class.getName(), started.getComponent().getClassName());
		ActivityController<OneTimeUpgradeActivity> c = Robolectric.buildActivity(OneTimeUpgradeActivity.class, started);
		OneTimeUpgradeActivity a = open(c);

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(a.getString(R.string.billing_not_supported_title), shadowOf(dialog).getTitle().toString());
		assertEquals(a.getString(R.string.billing_not_supported_message), shadowOf(dialog).getMessage().toString());
		assertFalse(a.findViewById(R.id.buy_button).isEnabled());
		assertFalse(UpgradeUtils.isUpgraded(a));
		c.pause().stop().destroy();
	}

	@Test
	public void purchaseReportedByTheStoreUpgradesTheApp() {
		String sku = UpgradeUtils.CATALOG[0]._sku;
		assertEquals("full_upgrade_0001", sku);
		BillingService.setBillingSupported(true);
		Intent returnIntent = new Intent(_caller, Activity.class);
		ActivityController<OneTimeUpgradeActivity> c = Robolectric.buildActivity(OneTimeUpgradeActivity.class,
				UpgradeUtils.createInAppIntent(_caller, returnIntent));
		OneTimeUpgradeActivity a = open(c);

		a.findViewById(R.id.buy_button).performClick(); // the store answers: not purchased
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(UpgradeUtils.isUpgraded(a));

		BillingService.reportPurchase(sku);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(UpgradeUtils.isUpgraded(a));
		assertTrue(a.getSharedPreferences(OneTimeUpgradeTracker.PREFS_NAME, 0)
				.getBoolean(OneTimeUpgradeTracker.PREF_UPGRADED, false));
		assertEquals(1, ((ListView) a.findViewById(R.id.owned_items)).getAdapter().getCount());
		String log = ((TextView) a.findViewById(R.id.log)).getText().toString();
		assertTrue(log, log.contains(sku + ": not purchased") && log.contains(sku + ": purchased"));

		a.finish(); // back to the screen it came from
		assertTrue(returnIntent.filterEquals(shadowOf(a).getNextStartedActivity()));
		c.pause().stop().destroy();
	}
}
