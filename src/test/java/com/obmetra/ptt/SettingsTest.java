package com.obmetra.ptt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.PreferenceActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ListView;

import com.icegreen.greenmail.util.GreenMailUtil;
import com.obmetra.email.Account;
import com.obmetra.email.Preferences;
import com.obmetra.email.activity.setup.AccountSettings;
import com.obmetra.ptt.state.HistoryList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** Issue E, jobs 10 and 11: the app's preferences and the account settings, from the main menu. */
public class SettingsTest extends AppTestBase {

	/** The main screen's options menu as the user opens it. */
	static Menu openMenu(WalkieTalkie wt) {
		Menu menu = new RoboMenu(wt);
		wt.onCreateOptionsMenu(menu);
		wt.onPrepareOptionsMenu(menu);
		return menu;
	}

	/** Picks a shown item of the main menu; returns the screen it starts. */
	static Intent pick(WalkieTalkie wt, int id, Class<? extends Activity> screen) {
		MenuItem item = openMenu(wt).findItem(id);
		assertTrue(item.isVisible());
		assertTrue(wt.onOptionsItemSelected(item));
		Intent started = Shadows.shadowOf(wt).getNextStartedActivity();
		assertEquals(screen.getName(), started.getComponent().getClassName());
		return started;
	}

	static void clickPreference(PreferenceActivity p, String key) {
		ListView list = p.getListView();
		for (int i = 0; i < list.getCount(); i++) {
			if (list.getItemAtPosition(i) == p.findPreference(key)) {
				list.performItemClick(null, i, list.getItemIdAtPosition(i));
				idle();
				return;
			}
		}
		fail("no preference " + key);
	}

	@Test
	public void preferencesAreSavedAndUsedByTheMainScreen() {
		newAccount("me", "imap", true);
		WalkieTalkie wt = startMain();
		Intent intent = pick(wt, R.id.app_settings, UserPreferenceActivity.class);
		main.pause();
		UserPreferenceActivity p = Robolectric.buildActivity(UserPreferenceActivity.class, intent).setup().get();
		idle();

		clickPreference(p, "account_ringtone"); // the ringtone picker answers with a sound
		ShadowActivity.IntentForResult picker = Shadows.shadowOf(p).getNextStartedActivityForResult();
		assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.intent.getAction());
		Uri sound = Uri.parse("content://media/internal/audio/media/7");
		Shadows.shadowOf(p).receiveResult(picker.intent, Activity.RESULT_OK,
				new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, sound));
		clickPreference(p, "account_vibrate"); // off -> on
		clickPreference(p, "general_insistent"); // on -> off
		clickPreference(p, "general_autoplay_msgs"); // on -> off
		clickPreference(p, "general_history_size");
		Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2); // "40 messages"
		idle();
		p.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		p.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(p.isFinishing());

		Preferences prefs = Preferences.getPreferences(app);
		Account saved = prefs.getAccounts()[0];
		GeneralSettings general = new GeneralSettings(prefs);
		main.resume();
		for (Account a : new Account[] { saved, wt.getAccount() }) {
			assertEquals(sound.toString(), a.getRingtone());
			assertTrue(a.isVibrate());
		}
		for (GeneralSettings g : new GeneralSettings[] { general, wt.getGeneralSettings() }) {
			assertFalse(g.isInsistent());
			assertFalse(g.isAutoPlayMsgs());
			assertEquals(40, g.getHistorySize());
		}
	}

	@Test
	public void accountSettingsChangeTheMainScreensAccount() throws Exception {
		Account me = newAccount("me", "imap", true);
		newAccount("other", "imap", false);
		WalkieTalkie wt = startMain();
		GreenMailUtil.sendTextEmail(me.getEmail(), "ann@example.com", "hello", "not PTT", greenMail.getSmtp().getServerSetup());
		Service check = checkMail(); // the old mailbox's message (uid 1) is kept in the local store
		waitFor("check done", () -> Shadows.shadowOf(check).isStoppedBySelf());
		Intent intent = pick(wt, R.id.account_settings, AccountSettings.class);
		main.pause();
		AccountSettings s = Robolectric.buildActivity(AccountSettings.class, intent).setup().get();
		((EditText)s.findViewById(R.id.account_name)).setText("Me Myself");
		((EditText)s.findViewById(R.id.account_email)).setText("other@example.com");
		((EditText)s.findViewById(R.id.account_password)).setText("other-pw");
		s.findViewById(R.id.account_save).performClick();
		assertTrue(s.isFinishing());

		main.resume();
		Account a = wt.getAccount();
		assertEquals("Me Myself", a.getName());
		assertEquals("imap://other%40example.com:other-pw@127.0.0.1:" + greenMail.getImap().getPort(), a.getStoreUri());
		assertEquals(a.getStoreUri(), Preferences.getPreferences(app).getAccounts()[0].getStoreUri());
		// the new mailbox's PTT message, uid 1 too, is fetched and reaches History
		sendPtt(me, a);
		checkMail();
		waitFor("message in History", () -> HistoryList.getSingleton().getCount() == 1);
	}
}
