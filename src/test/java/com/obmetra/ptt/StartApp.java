package com.obmetra.ptt;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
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
 * on the local GreenMail server and lands on the main screen, which is printed and drawn to
 * target/main-screen.png. Run with
 * {@code mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false}.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTestBase {
	@Test
	public void start() throws Exception {
		greenMail.setUser("me@example.com", "me@example.com", "secret");
		WalkieTalkie first = Robolectric.buildActivity(WalkieTalkie.class).create().get();
		Intent setup = null;
		for (Intent i; (i = Shadows.shadowOf(first).getNextStartedActivity()) != null; ) {
			System.out.println("first start opens " + i.getComponent().getShortClassName());
			setup = i.getComponent().getClassName().equals(AccountSetupBasics.class.getName()) ? i : setup;
		}
		System.out.println("first start finishing: " + first.isFinishing());

		AccountSetupBasics basics = Robolectric.buildActivity(AccountSetupBasics.class, setup).setup().get();
		type(basics, R.id.account_email, "me@example.com");
		type(basics, R.id.account_password, "secret");
		basics.findViewById(R.id.account_type_imap).performClick();
		type(basics, R.id.account_incoming_host, "127.0.0.1");
		type(basics, R.id.account_incoming_port, "" + greenMail.getImap().getPort());
		type(basics, R.id.account_outgoing_host, "127.0.0.1");
		type(basics, R.id.account_outgoing_port, "" + greenMail.getSmtp().getPort());
		basics.findViewById(R.id.account_save).performClick();

		main = Robolectric.buildActivity(WalkieTalkie.class,
				Shadows.shadowOf(basics).getNextStartedActivity()).setup();
		idle();
		WalkieTalkie wt = main.get();
		System.out.println("title: " + wt.getTitle() + "; account: " + wt.getAccount().getEmail());
		System.out.println("current tab: " + wt._tabHost.getCurrentTabTag());
		ViewGroup tabs = wt._tabHost.getTabWidget();
		for (int i = 0; i < tabs.getChildCount(); i++) {
			System.out.println("tab indicator: " + texts(tabs.getChildAt(i)));
		}
		System.out.println("Send To tab: " + texts(wt._sendToTab._parentView));

		View decor = wt.getWindow().getDecorView();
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

	/** The texts a view shows, in order, as "[a] [b]". */
	static String texts(View v) {
		if (v instanceof TextView) {
			return v.isShown() ? "[" + ((TextView)v).getText() + "] " : "";
		}
		String s = "";
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup)v).getChildCount(); i++) {
			s += texts(((ViewGroup)v).getChildAt(i));
		}
		return s;
	}
}
