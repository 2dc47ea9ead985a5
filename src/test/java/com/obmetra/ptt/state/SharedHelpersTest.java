package com.obmetra.ptt.state;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obmetra.email.mail.Address;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.ptt.ResourceUtils;
import com.obmetra.registration.PaypalActivity;
import com.obmetra.registration.RegistrationManager;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Issue B: the shared helpers, through the app's classes that use them. */
@RunWith(RobolectricTestRunner.class)
public class SharedHelpersTest {
	static final String SERVER = "https://rc-regkeytool.appspot.com/";

	@Test
	public void paypalConstantsDecodeToTheUrlsTheyStandFor() {
		assertEquals(SERVER + "public/regkey_ack", PaypalActivity.REG_KEY_ACK_URL);
		assertEquals(SERVER + "public/regkey_neg", PaypalActivity.REG_KEY_NEG_URL);
		assertEquals(SERVER + "public/regkey_ext", PaypalActivity.REG_KEY_EXT_URL);
		assertEquals(SERVER + "public/app_crk", PaypalActivity.APP_CRACKED_URL);
		assertEquals(SERVER + "public/checksum", PaypalActivity.REG_KEY_CHECKSUM);
		assertEquals(SERVER + "up.txt", PaypalActivity.REG_KEY_UP_URL);
		// the server's user name and password are handed on encoded; WebCamUtils decodes them
		assertEquals("public", EncodingUtils.decodeVar(RegistrationManager.getRegKeyU()));
		assertEquals("public4me", EncodingUtils.decodeVar(RegistrationManager.getRegKeyP()));
		assertEquals("plainUser", EncodingUtils.decodeVar("plainUser"));
		// UpgradeUtils' report of a failed checksum encodes again what it decoded
		String s = "Actual CHECKSUM Failed: 1a2b";
		assertEquals(s, EncodingUtils.decodeVar(EncodingUtils.encodeVar(s)));
	}

	@Test
	public void readFromInputStreamGivesOnlyTheBytesRead() throws Exception {
		byte[] first = ResourceUtils.readFromInputStream(new ByteArrayInputStream(new byte[] { 1, 2, 3 }), 100);
		ResourceUtils.readFromInputStream(new ByteArrayInputStream(new byte[] { 4 }), 100);
		assertArrayEquals(new byte[] { 1, 2, 3 }, first);
	}

	static class Recorder extends HistoryListListener.Stub {
		List<HistoryRow> added = new ArrayList<HistoryRow>();

		@Override
		public void notifyRowAdded(HistoryRow row) {
			added.add(row);
		}
	}

	// two listener classes, as HistoryTabHelper and HistoryRowAdapter each register their own
	static class TabListener extends Recorder {}
	static class AdapterListener extends Recorder {}

	@Test
	public void rowAddedToHistoryReachesBothListeners() {
		HistoryList list = HistoryList.getSingleton();
		TabListener oldTab = new TabListener();
		TabListener tab = new TabListener();
		AdapterListener adapter = new AdapterListener();
		list.replaceListener(oldTab);
		list.replaceListener(adapter);
		list.replaceListener(tab); // a new tab replaces the old tab's listener only
		HistoryRow row = new HistoryRow("m1", new Date(), null, null, "to@example.com", "PTT x", null, null);
		try {
			list.addNewRow(row);
		}
		finally {
			list.removeListener(tab);
			list.removeListener(adapter);
		}
		list.removeRow(0);
		assertEquals(1, tab.added.size());
		assertTrue(tab.added.get(0) == row);
		assertEquals(1, adapter.added.size());
		assertTrue(oldTab.added.isEmpty());
	}

	@Test
	public void savedHistoryKeepsRowsAndDates() {
		HistorySerializationHelper helper = HistorySerializationHelper.getSingleton();
		HistoryState state = helper.getState();
		state.getList().clear();
		Date sent = new Date(1262304000123L);
		Address from = new Address("alice@example.com", "Alice");
		state.getList().add(new HistoryRow("m2", sent, "Alice", from, "bob@example.com", "PTT hi",
				"/tmp/m2.3gpp", new Address[] { from }));
		state.getList().add(new HistoryRow("m3", null, null, null, "carol@example.com", "PTT sending", null, null));

		HistoryState back = helper.deserializeFromXmlString(helper.serializeToXmlString());
		state.getList().clear();

		assertEquals(2, back.getList().size());
		HistoryRow r = back.getList().get(0);
		assertEquals("m2", r.getMsgId());
		assertEquals(sent, r.getDateSent());
		assertEquals("alice@example.com", r.getFromAddress().getAddress());
		assertEquals("alice@example.com", r.getReplyTo()[0].getAddress());
		assertEquals("/tmp/m2.3gpp", r.getFullFilepath());
		assertEquals("m3", back.getList().get(1).getMsgId());
		assertNull(back.getList().get(1).getDateSent()); // still "sending"
	}
}
