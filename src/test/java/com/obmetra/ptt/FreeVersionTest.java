package com.obmetra.ptt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;

import com.google.android.gms.ads.AdView;
import com.obmetra.inappbilling.OneTimeUpgradeActivity;
import com.obmetra.inappbilling.OneTimeUpgradeTracker;
import com.obmetra.registration.PaypalActivity;
import com.obmetra.registration.RegKey;
import com.obmetra.registration.RegistrationSettings;

import java.lang.reflect.Field;
import java.util.Date;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

/** Issue E, jobs 14 and 16: the free version's Upgrade menu, the PayPal screen's key entry, and its ad. */
public class FreeVersionTest extends AppTestBase {
	static final int MENU_UPGRADE = 512;

	/** Enters the key on the PayPal screen as its "enter_regkey" link does; returns the answer shown. */
	static String enterKey(PaypalActivity p, String key) {
		WebView web = (WebView)p.findViewById(R.id.web_content);
		Shadows.shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "file:///android_asset/enter_regkey");
		AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
		((EditText)question.findViewById(R.id.input)).setText(key);
		question.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor("the key's answer", () -> ShadowAlertDialog.getLatestAlertDialog() != question
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		return Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void upgradeMenuOpensPaypalWhichRefusesKeysAndStaysFree() {
		newAccount("me", "imap", true);
		WalkieTalkie wt = startMain();
		Intent intent = SettingsTest.pick(wt, MENU_UPGRADE, PaypalActivity.class);
		assertTrue(wt.isFinishing()); // PayPal's Close brings it back
		PaypalActivity p = Robolectric.buildActivity(PaypalActivity.class, intent).setup().get();
		ShadowWebView web = Shadows.shadowOf((WebView)p.findViewById(R.id.web_content));
		assertEquals("file:///android_asset/paypal.html", web.getLastLoadedUrl());

		assertEquals(p.getString(R.string.enter_regkey_failed), enterKey(p, "not-a-key"));
		// a well-formed key for this app still needs the licence server, which is out of reach
		long now = System.currentTimeMillis();
		String key = new RegKey(RegistrationSettings.ITEM_NUMBER, new Date(now), new Date(now + 86400000L), 42).encode();
		assertEquals(p.getString(R.string.enter_regkey_server_not_available), enterKey(p, key));
		assertFalse(UpgradeUtils.isUpgraded(p));
		assertNotNull(SettingsTest.openMenu(wt).findItem(MENU_UPGRADE));

		// Close, by the page's link or by cancelling Loading, brings the main screen back once
		web.getWebViewClient().shouldOverrideUrlLoading((WebView)p.findViewById(R.id.web_content), "file:///android_asset/close");
		PaypalActivity loading = Robolectric.buildActivity(PaypalActivity.class, intent).setup().get();
		ShadowDialog.getLatestDialog().cancel();
		idle();
		for (PaypalActivity closed : new PaypalActivity[] { p, loading }) {
			assertTrue(closed.isFinishing());
			assertEquals(WalkieTalkie.class.getName(), Shadows.shadowOf(closed).getNextStartedActivity().getComponent().getClassName());
		}
		assertNull(Shadows.shadowOf(p).getNextStartedActivity());

		// installed from the app store: the menu opens the in-app upgrade screen instead
		app.getPackageManager().setInstallerPackageName(app.getPackageName(), "com.android.vending");
		SettingsTest.pick(wt, MENU_UPGRADE, OneTimeUpgradeActivity.class);
	}

	static Object adRequest(WalkieTalkie wt) throws Exception {
		Field f = AdView.class.getDeclaredField("mAdRequest");
		f.setAccessible(true);
		return f.get(wt.findViewById(R.id.ad));
	}

	/** Lets the play-queue run that onResume starts finish, with what it posts. */
	static void finishPlayQueue(WalkieTalkie wt) throws Exception {
		wt.getEmailChecker().submit(() -> { }).get();
		idle();
	}

	@Test
	public void freeVersionLoadsAnAd() throws Exception {
		newAccount("me", "imap", true);
		WalkieTalkie wt = startMain();
		finishPlayQueue(wt);
		assertNotNull(adRequest(wt));
	}

	@Test
	public void upgradedVersionHasNoUpgradeMenuNorAd() throws Exception {
		OneTimeUpgradeTracker.getSingleton(app).setUpgraded(true);
		newAccount("me", "imap", true);
		WalkieTalkie wt = startMain();
		finishPlayQueue(wt);
		assertNull(adRequest(wt));
		assertNull(SettingsTest.openMenu(wt).findItem(MENU_UPGRADE));
		assertEquals(wt.getString(R.string.app_name_paid), wt.getTitle().toString());
	}
}
