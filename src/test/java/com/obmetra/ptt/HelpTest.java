package com.obmetra.ptt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.Contacts;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import com.obmetra.email.Preferences;
import com.obmetra.ptt.state.HistoryList;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

/** Issue E, jobs 12 and 13: the help screen, and the developer's Test tab that its key 3 adds. */
public class HelpTest extends AppTestBase {

	/** Opens the help screen for the intent and lets its page finish loading. */
	static WalkieTalkieHelpActivity openHelp(Intent intent) {
		WalkieTalkieHelpActivity h = Robolectric.buildActivity(WalkieTalkieHelpActivity.class, intent).setup().get();
		WebView web = (WebView)h.findViewById(R.id.help_content);
		ShadowWebView shadow = Shadows.shadowOf(web);
		assertEquals("file:///android_asset/main_help.html", shadow.getLastLoadedUrl());
		assertFalse(h.findViewById(R.id.btnOk).isEnabled());
		shadow.getWebViewClient().onPageFinished(web, shadow.getLastLoadedUrl());
		assertTrue(h.findViewById(R.id.btnOk).isEnabled());
		return h;
	}

	@Test
	public void helpLoadsItsPageClosesOnOkAndKey3AddsTheTestTab() {
		newAccount("me", "imap", true);
		WalkieTalkie wt = startMain();
		WalkieTalkieHelpActivity h = openHelp(SettingsTest.pick(wt, R.id.help, WalkieTalkieHelpActivity.class));
		assertEquals(View.GONE, h.findViewById(R.id.btnOk).getVisibility()); // from the menu: no OK, Back closes it
		assertTrue(h.onKeyDown(KeyEvent.KEYCODE_3, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_3)));
		wt._tabHost.setCurrentTabByTag(WalkieTalkie.TAB.Test.toString());
		assertEquals(WalkieTalkie.TAB.Test, wt.getCurrentTab());
		assertNotNull(wt._testTab);

		// as the first start shows it: with a button that closes it
		Intent intent = new Intent(app, WalkieTalkieHelpActivity.class)
				.putExtra(WalkieTalkieHelpActivity.EXTRA_KEY_BUTTON_TEXT, "Begin");
		h = openHelp(intent);
		Button ok = (Button)h.findViewById(R.id.btnOk);
		assertEquals("Begin", ok.getText().toString());
		assertEquals(View.VISIBLE, ok.getVisibility());
		ok.performClick();
		assertTrue(h.isFinishing());
	}

	@Test
	public void testTabButtons() throws Exception {
		long id = contacts.addContact("Ann", "ann@example.com");
		newAccount("me", "imap", true);
		WalkieTalkie wt = startMain();
		wt.enableTestTab();
		wt._tabHost.setCurrentTabByTag(WalkieTalkie.TAB.Test.toString());
		TestTabHelper test = wt._testTab;
		View tab = test._parentView;

		test.appendText("some output");
		tab.findViewById(R.id.btnClear).performClick();
		assertEquals("", test._viewResult.getText().toString());

		// each row copies the developer's sample recording from the sd card
		FileUtils.writeByteArrayToFile(new File(Environment.getExternalStorageDirectory(), "ptt.3GPP"), new byte[100]);
		String[] froms = { null, "John Smith" };
		int[] buttons = { R.id.btnAddHistorySent, R.id.btnAddHistoryReceived };
		for (int i = 0; i < buttons.length; i++) {
			wt._tabHost.setCurrentTabByTag(WalkieTalkie.TAB.Test.toString());
			tab.findViewById(buttons[i]).performClick();
			int count = i + 1;
			waitFor("History row", () -> HistoryList.getSingleton().getCount() == count);
			assertEquals(WalkieTalkie.TAB.History, wt.getCurrentTab());
			assertEquals(froms[i], HistoryList.getSingleton().getRow(0).getFrom());
		}

		tab.findViewById(R.id.btnPickContact).performClick();
		ShadowActivity.IntentForResult pick = Shadows.shadowOf(wt).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		Uri person = Uri.withAppendedPath(Contacts.People.CONTENT_URI, String.valueOf(id));
		Shadows.shadowOf(wt).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(person));
		Intent view = Shadows.shadowOf(wt).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(person, view.getData());

		tab.findViewById(R.id.btnNoAccount).performClick();
		assertEquals(0, Preferences.getPreferences(app).getAccounts().length);
		assertTrue(wt.isFinishing());
	}
}
