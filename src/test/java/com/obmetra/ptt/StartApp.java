package com.obmetra.ptt;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TabWidget;
import android.widget.TextView;

import com.obmetra.email.activity.setup.AccountSetupBasics;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: a first-time user opens the app, fills in the account setup screen for a mailbox
 * on the local GreenMail server, and lands on the main screen, which is printed and drawn to
 * target/main-screen.png. Run with
 * {@code mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false}.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTestBase {
	@Test
	public void start() throws Exception {
		greenMail.setUser("me@example.com", "me@example.com", "secret");
		WalkieTalkie first = Robolectric.buildActivity(WalkieTalkie.class).create().get();
		Intent setup = Shadows.shadowOf(first).getNextStartedActivity();
		System.out.println("first start opens " + setup.getComponent().getShortClassName()
				+ " and " + Shadows.shadowOf(first).getNextStartedActivity().getComponent().getShortClassName()
				+ "; finishing: " + first.isFinishing());

		AccountSetupBasics basics = Robolectric.buildActivity(AccountSetupBasics.class, setup).setup().get();
		type(basics, com.obmetra.ptt.R.id.account_email, "me@example.com");
		type(basics, R.id.account_password, "secret");
		basics.findViewById(R.id.account_type_imap).performClick();
		type(basics, R.id.account_incoming_host, "127.0.0.1");
		type(basics, R.id.account_incoming_port, "" + greenMail.getImap().getPort());
		type(basics, R.id.account_outgoing_host, "127.0.0.1");
		type(basics, R.id.account_outgoing_port, "" + greenMail.getSmtp().getPort());
		basics.findViewById(R.id.account_save).performClick();

		Intent next = Shadows.shadowOf(basics).getNextStartedActivity();
		assertEquals(WalkieTalkie.class.getName(), next.getComponent().getClassName());
		main = Robolectric.buildActivity(WalkieTalkie.class, next).setup();
		idle();
		WalkieTalkie wt = main.get();
		System.out.println("title: " + wt.getTitle());
		TabWidget tabs = wt._tabHost.getTabWidget();
		System.out.println("current tab: " + wt._tabHost.getCurrentTabTag());
		for (int i = 0; i < tabs.getChildCount(); i++) {
			System.out.println("tab indicator: " + labels(tabs.getChildAt(i)));
		}
		View sendTo = wt._sendToTab._parentView;
		System.out.println("Send To buttons: " + ((Button)sendTo.findViewById(R.id.btnAdd)).getText()
				+ " | " + ((Button)sendTo.findViewById(R.id.btnSendNow)).getText());

		View decor = wt.getWindow().getDecorView();
		dump(decor, "");
		Bitmap bmp = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bmp));
		File png = new File("target/main-screen.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("main screen drawn to " + png.getAbsolutePath());
	}

	static void type(AccountSetupBasics a, int id, String text) {
		((EditText)a.findViewById(id)).setText(text);
	}

	static void dump(View v, String ind) {
		System.out.println(ind + v.getClass().getSimpleName() + " " + v.getLeft() + "," + v.getTop() + " " + v.getWidth() + "x" + v.getHeight() + " vis=" + v.getVisibility() + (v instanceof TextView ? " '" + ((TextView)v).getText() + "'" : ""));
		for (int i = 0; v instanceof android.view.ViewGroup && i < ((android.view.ViewGroup)v).getChildCount(); i++) {
			dump(((android.view.ViewGroup)v).getChildAt(i), ind + "  ");
		}
	}

	static String labels(View v) {
		if (v instanceof TextView) {
			return ((TextView)v).getText().toString();
		}
		String s = "";
		for (int i = 0; v instanceof android.view.ViewGroup && i < ((android.view.ViewGroup)v).getChildCount(); i++) {
			s += labels(((android.view.ViewGroup)v).getChildAt(i));
		}
		return s;
	}
}
