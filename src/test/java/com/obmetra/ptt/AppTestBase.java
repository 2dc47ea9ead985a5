package com.obmetra.ptt;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.obmetra.email.Account;
import com.obmetra.email.MessagingController;
import com.obmetra.email.Preferences;
import com.obmetra.email.mail.Address;
import com.obmetra.email.service.MailService;
import com.obmetra.ptt.audio.RecordingHelper;
import com.obmetra.ptt.stubs.ContactsStandIn;
import com.obmetra.ptt.stubs.MicrophoneStandIn;
import com.obmetra.ptt.stubs.RealTabHost;

import jakarta.mail.internet.MimeMessage;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.Random;
import java.util.function.BooleanSupplier;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The app as a user meets it: GreenMail on loopback as the mail server, the host stand-ins
 * (contacts, microphone, Android's own tab screen) installed, players that know every sound, and the app's own state
 * (its files and singletons) fresh for every test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { MicrophoneStandIn.class, RealTabHost.class, RealTabHost.Spec.class,
		RealTabHost.Activity.class })
public abstract class AppTestBase {
	/** The app keeps its state in static singletons; each test starts from none. */
	static final String[] SINGLETONS = {
		"com.obmetra.ptt.state.HistorySerializationHelper$LazySingleton",
		"com.obmetra.ptt.state.HistoryList$LazySingleton",
		"com.obmetra.ptt.state.SendToSerializationHelper$LazySingleton",
		"com.obmetra.ptt.state.SendToList$LazySingleton",
		"com.obmetra.ptt.state.BlockFromSerializationHelper$LazySingleton",
		"com.obmetra.ptt.state.BlockFromList$LazySingleton",
		"com.obmetra.ptt.state.CannedSerializationHelper",
		"com.obmetra.ptt.state.CannedList",
		"com.obmetra.ptt.TelephonyHelper",
		"com.obmetra.ptt.PersonPhotoCache",
		"com.obmetra.ptt.IntentExtraUtils",
		"com.obmetra.registration.RegistrationManager",
		"com.obmetra.inappbilling.OneTimeUpgradeTracker",
	};

	protected GreenMail greenMail;
	protected Application app;
	protected ContactsStandIn contacts;
	protected ActivityController<WalkieTalkie> main;

	@Before
	public void setUpApp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		FileUtils.deleteDirectory(new File(WalkieTalkie.DIR_PREFIX));
		for (String name : SINGLETONS) {
			Field f = Class.forName(name).getDeclaredField("g_singleton");
			f.setAccessible(true);
			Object fresh = null;
			if (f.getDeclaringClass().getSimpleName().equals("LazySingleton")) {
				Constructor<?> c = f.getType().getDeclaredConstructor();
				c.setAccessible(true);
				fresh = c.newInstance();
			}
			f.set(null, fresh);
		}
		setStatic(WalkieTalkie.class, "g_instance", null);
		setStatic(WalkieTalkie.class, "g_lastCreateTimestamp", 0L);
		setStatic(Preferences.class, "sPreferences", null);
		setStatic(MessagingController.class, "sInstance", null);
		greenMail = new GreenMail(new ServerSetup[] { ServerSetupTest.SMTP.dynamicPort(),
				ServerSetupTest.IMAP.dynamicPort(), ServerSetupTest.POP3.dynamicPort() });
		greenMail.start();
		contacts = ContactsStandIn.install();
		ShadowMediaPlayer.setMediaInfoProvider(
				(DataSource ds) -> new ShadowMediaPlayer.MediaInfo(500, 0));
	}

	@After
	public void tearDownApp() {
		if (main != null) {
			main.pause().stop().destroy();
		}
		greenMail.stop();
	}

	public static void setStatic(Class<?> c, String name, Object value) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	/** A mailbox on GreenMail and an app account for it (IMAP or POP3 in, SMTP out). */
	protected Account newAccount(String user, String protocol, boolean save) {
		String email = user + "@example.com";
		greenMail.setUser(email, email, user + "-pw");
		Account a = new Account(app);
		a.setName(user);
		a.setEmail(email);
		String server = "://" + Uri.encode(email) + ":" + Uri.encode(user + "-pw") + "@127.0.0.1:";
		int port = "pop3".equals(protocol) ? greenMail.getPop3().getPort() : greenMail.getImap().getPort();
		a.setStoreUri(protocol + server + port);
		a.setTransportUri("smtp" + server + greenMail.getSmtp().getPort());
		if (save) {
			a.save(Preferences.getPreferences(app));
		}
		return a;
	}

	/** The friend records a message to me; the app sends it. Returns the copy GreenMail got. */
	protected MimeMessage sendPtt(Account friend, Account me) throws Exception {
		int before = greenMail.getReceivedMessages().length;
		File f = new File(RecordingHelper.AUDIO_DIR_PREFIX, "ptt_" + before + ".3GPP");
		byte[] sound = new byte[2000 + before];
		new Random(before).nextBytes(sound);
		FileUtils.writeByteArrayToFile(f, sound);
		new RecordingHelper(app, friend, new Address[] { new Address(me.getEmail()) }, null,
				f.getName(), f.getPath()).createAndSendMessage();
		assertTrue(greenMail.waitForIncomingEmail(10000, before + 1));
		return greenMail.getReceivedMessages()[before];
	}

	/** A mail check the app's way: the mail service told to check now. */
	protected Service checkMail() {
		Shadows.shadowOf(app).clearStartedServices();
		MailService.actionReschedule(app, true);
		Intent intent = Shadows.shadowOf(app).getNextStartedService();
		return Robolectric.buildService(MailService.class, intent).create().startCommand(0, 1).get();
	}

	/** Starts the main screen as the launcher does. */
	protected WalkieTalkie startMain() {
		main = Robolectric.buildActivity(WalkieTalkie.class).setup();
		idle();
		return main.get();
	}

	protected static void idle() {
		Shadows.shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main thread's work (and its clock) until the condition holds, or fails. */
	protected static void waitFor(String what, BooleanSupplier condition) {
		long deadline = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < deadline) {
			Shadows.shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				break;
			}
		}
		fail("timed out waiting for " + what);
	}
}
