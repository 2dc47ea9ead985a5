package com.obmetra.email;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.obmetra.common.CloseUtils;
import com.obmetra.email.mail.Address;
import com.obmetra.email.mail.Body;
import com.obmetra.email.mail.Flag;
import com.obmetra.email.mail.Message;
import com.obmetra.email.mail.MessagingException;
import com.obmetra.email.mail.Multipart;
import com.obmetra.email.mail.Part;
import com.obmetra.email.mail.Store;
import com.obmetra.email.mail.internet.MimeBodyPart;
import com.obmetra.email.mail.internet.MimeMessage;
import com.obmetra.email.mail.internet.TextBody;
import com.obmetra.email.mail.store.LocalStore;
import com.obmetra.ptt.state.BlockFromList;

import jakarta.activation.DataHandler;
import jakarta.mail.FetchProfile;
import jakarta.mail.Flags;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.UIDFolder;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimePart;
import jakarta.mail.util.ByteArrayDataSource;

import org.eclipse.angus.mail.pop3.POP3Folder;

import java.io.InputStream;
import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class MessagingController {
	public static final String LOG_TAG = MessagingController.class.getSimpleName();
	static final String INBOX = "INBOX";
	static final String PTT_SUBJECT_PREFIX = "PTT ";

	static MessagingController sInstance;

	Application mApplication;
	Set<MessagingListener> mListeners = new CopyOnWriteArraySet<MessagingListener>();
	ExecutorService mExecutor;

	private MessagingController(Application application) {
		mApplication = application;
		mExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, LOG_TAG);
				t.setDaemon(true);
				return t;
			}
		});
	}

	public static synchronized MessagingController getInstance(Application application) {
		if (sInstance == null) {
			sInstance = new MessagingController(application);
		}
		return sInstance;
	}

	public void replaceListener(MessagingListener listener) {
		for (MessagingListener l : mListeners) {
			if (l.getClass() == listener.getClass()) {
				mListeners.remove(l);
			}
		}
		mListeners.add(listener);
	}

	Set<MessagingListener> getListeners(MessagingListener listener) {
		Set<MessagingListener> output = new HashSet<MessagingListener>(mListeners);
		if (listener != null) {
			output.add(listener);
		}
		return output;
	}

	public boolean sendMessage(final Account account, final MimeMessage message,
			final MessagingListener listener) {
		message.setUid("Local-" + UUID.randomUUID());
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				sendMessageSynchronous(account, message, listener);
			}
		});
		return true;
	}

	void sendMessageSynchronous(Account account, MimeMessage message, MessagingListener listener) {
		try {
			Server server = new Server(account.getTransportUri());
			Date date = new Date();
			jakarta.mail.internet.MimeMessage jm = toJakarta(server.mSession, message, date);
			Transport transport = server.mSession.getTransport(server.mProtocol);
			transport.connect(server.mHost, server.mPort, server.mUser, server.mPassword);
			try {
				transport.sendMessage(jm, jm.getAllRecipients());
			} finally {
				transport.close();
			}
			message.setSentDate(date);
		} catch (Exception e) {
			Log.e(LOG_TAG, "failed to send message " + message.getUid(), e);
			return;
		}
		for (MessagingListener l : getListeners(listener)) {
			l.sendMessageCompleted(account, message);
		}
	}

	jakarta.mail.internet.MimeMessage toJakarta(Session session, MimeMessage message, Date date)
			throws Exception {
		jakarta.mail.internet.MimeMessage jm = new jakarta.mail.internet.MimeMessage(session);
		jm.setFrom(toInternet(message.getFrom())[0]);
		jm.setRecipients(jakarta.mail.Message.RecipientType.TO,
				toInternet(message.getRecipients(Message.RecipientType.TO)));
		jm.setSubject(message.getSubject(), "UTF-8");
		jm.setSentDate(date);
		fillPart(jm, message);
		jm.saveChanges();
		return jm;
	}

	InternetAddress[] toInternet(Address[] addresses) throws Exception {
		InternetAddress[] output = new InternetAddress[addresses.length];
		for (int i = 0; i < addresses.length; i++) {
			output[i] = new InternetAddress(addresses[i].getAddress(),
					addresses[i].getPersonal(), "UTF-8");
		}
		return output;
	}

	void fillPart(MimePart jp, Part part) throws Exception {
		Body body = part.getBody();
		if (body instanceof Multipart) {
			Multipart mp = (Multipart)body;
			jakarta.mail.internet.MimeMultipart jmp = new jakarta.mail.internet.MimeMultipart();
			for (int i = 0; i < mp.getCount(); i++) {
				jakarta.mail.internet.MimeBodyPart jbp = new jakarta.mail.internet.MimeBodyPart();
				fillPart(jbp, mp.getBodyPart(i));
				jmp.addBodyPart(jbp);
			}
			jp.setContent(jmp);
			return;
		}
		if (body instanceof TextBody) {
			jp.setText(((TextBody)body).getText(), "UTF-8");
			return;
		}
		InputStream in = body.getInputStream();
		try {
			jp.setDataHandler(new DataHandler(new ByteArrayDataSource(in, part.getMimeType())));
		} finally {
			CloseUtils.close(in);
		}
		for (Map.Entry<String, String> header : ((MimeBodyPart)part).getHeaders().entrySet()) {
			jp.setHeader(header.getKey(), header.getValue());
		}
	}

	public void checkMail(final Context context, final Account account,
			final MessagingListener listener) {
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				checkMailSynchronous(context, account, listener);
			}
		});
	}

	void checkMailSynchronous(Context context, Account account, MessagingListener listener) {
		for (MessagingListener l : getListeners(listener)) {
			l.checkMailStarted(context, account);
		}
		try {
			processPendingCommandsSynchronous(account);
			int[] counts = synchronizeInbox(account);
			for (MessagingListener l : getListeners(listener)) {
				l.synchronizeMailboxFinished(account, INBOX, counts[0], counts[1], counts[2]);
			}
		} catch (Exception e) {
			Log.e(LOG_TAG, "mail check failed", e);
			for (MessagingListener l : getListeners(listener)) {
				l.checkMailFailed(context, account, e.getMessage());
			}
			return;
		}
		for (MessagingListener l : getListeners(listener)) {
			l.checkMailFinished(context, account);
		}
	}

	int[] synchronizeInbox(Account account) throws Exception {
		LocalStore.LocalFolder localFolder = openLocalInbox(account);
		HashSet<String> localUids = new HashSet<String>();
		int unheard = 0, newPtt = 0, newAny = 0;
		for (Message msg : localFolder.getMessages(null)) {
			localUids.add(msg.getUid());
			if (!msg.isSet(Flag.DELETED) && isPtt(msg.getSubject())) {
				unheard++;
			}
		}
		Server server = new Server(account.getStoreUri());
		jakarta.mail.Store store = server.connectStore();
		try {
			jakarta.mail.Folder remoteFolder = store.getFolder(INBOX);
			remoteFolder.open(jakarta.mail.Folder.READ_ONLY);
			try {
				jakarta.mail.Message[] remoteMessages = getMessagesWithUids(remoteFolder);
				ArrayList<jakarta.mail.Message> newMessages = new ArrayList<jakarta.mail.Message>();
				for (jakarta.mail.Message m : remoteMessages) {
					if (!localUids.contains(getUid(remoteFolder, m))) {
						newMessages.add(m);
					}
				}
				jakarta.mail.Message[] arr = newMessages.toArray(new jakarta.mail.Message[0]);
				FetchProfile fp = new FetchProfile();
				fp.add(FetchProfile.Item.ENVELOPE);
				remoteFolder.fetch(arr, fp);
				for (jakarta.mail.Message m : arr) {
					String uid = getUid(remoteFolder, m);
					jakarta.mail.Address[] from = m.getFrom();
					if (from != null && from.length > 0 && from[0] instanceof InternetAddress
							&& BlockFromList.getSingleton().containsAddress(
									new Address(((InternetAddress)from[0]).getAddress()))) {
						Log.d(LOG_TAG, "skipped message " + uid + " from blocked " + from[0]);
						continue;
					}
					boolean ptt = isPtt(m.getSubject());
					try {
						localFolder.appendMessage(uid, m, ptt);
					} catch (MessagingException e) {
						Log.e(LOG_TAG, "failed to fetch message " + uid, e);
						continue;
					}
					newAny++;
					if (ptt) {
						newPtt++;
					}
				}
			} finally {
				remoteFolder.close(false);
			}
		} finally {
			store.close();
		}
		return new int[] { unheard + newPtt, newPtt, newAny };
	}

	static boolean isPtt(String subject) {
		return subject != null && subject.startsWith(PTT_SUBJECT_PREFIX);
	}

	public LocalStore.LocalFolder openLocalInbox(Account account) throws MessagingException {
		LocalStore.LocalFolder localFolder = ((LocalStore)Store.getInstance(
				account.getLocalStoreUri(), mApplication)).getFolder(INBOX);
		localFolder.open(com.obmetra.email.mail.Folder.OpenMode.READ_WRITE);
		return localFolder;
	}

	static jakarta.mail.Message[] getMessagesWithUids(jakarta.mail.Folder folder)
			throws jakarta.mail.MessagingException {
		jakarta.mail.Message[] messages = folder.getMessages();
		FetchProfile fp = new FetchProfile();
		fp.add(UIDFolder.FetchProfileItem.UID);
		folder.fetch(messages, fp);
		return messages;
	}

	static String getUid(jakarta.mail.Folder folder, jakarta.mail.Message m)
			throws jakarta.mail.MessagingException {
		if (folder instanceof POP3Folder) {
			return ((POP3Folder)folder).getUID(m);
		}
		return Long.toString(((UIDFolder)folder).getUID(m));
	}

	public void deleteMessage(Account account, String folderName, Message message,
			MessagingListener listener) {
		try {
			message.setFlag(Flag.DELETED, true);
		} catch (MessagingException e) {
			Log.e(LOG_TAG, "failed to delete message " + message.getUid() + " in " + folderName, e);
		}
	}

	public void processPendingCommands(final Account account) {
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					processPendingCommandsSynchronous(account);
				} catch (Exception e) {
					Log.e(LOG_TAG, "failed to process pending commands", e);
				}
			}
		});
	}

	void processPendingCommandsSynchronous(Account account) throws Exception {
		LocalStore.LocalFolder localFolder = openLocalInbox(account);
		HashMap<String, LocalStore.LocalMessage> deleted = new HashMap<String, LocalStore.LocalMessage>();
		for (Message msg : localFolder.getMessages(null)) {
			if (msg.isSet(Flag.DELETED)) {
				deleted.put(msg.getUid(), (LocalStore.LocalMessage)msg);
			}
		}
		if (deleted.isEmpty()) {
			return;
		}
		Server server = new Server(account.getStoreUri());
		jakarta.mail.Store store = server.connectStore();
		try {
			jakarta.mail.Folder remoteFolder = store.getFolder(INBOX);
			remoteFolder.open(jakarta.mail.Folder.READ_WRITE);
			jakarta.mail.Message[] remoteMessages = getMessagesWithUids(remoteFolder);
			for (jakarta.mail.Message m : remoteMessages) {
				if (deleted.containsKey(getUid(remoteFolder, m))) {
					m.setFlags(new Flags(Flags.Flag.DELETED), true);
				}
			}
			remoteFolder.close(true);
		} finally {
			store.close();
		}
		for (LocalStore.LocalMessage msg : deleted.values()) {
			msg.destroy();
		}
	}

	static class Server {
		String mProtocol;
		String mHost;
		int mPort;
		String mUser;
		String mPassword;
		Session mSession;

		Server(String uri) throws Exception {
			URI u = new URI(uri);
			mProtocol = u.getScheme();
			mHost = u.getHost();
			mPort = u.getPort();
			String userInfo = u.getRawUserInfo();
			if (userInfo != null) {
				String[] parts = userInfo.split(":", 2);
				mUser = URLDecoder.decode(parts[0], "UTF-8");
				mPassword = parts.length > 1 ? URLDecoder.decode(parts[1], "UTF-8") : null;
			}
			Properties props = new Properties();
			props.put("mail." + mProtocol + ".connectiontimeout", "30000");
			props.put("mail." + mProtocol + ".timeout", "60000");
			if (mUser != null && mUser.length() > 0) {
				props.put("mail." + mProtocol + ".auth", "true");
			}
			mSession = Session.getInstance(props);
		}

		jakarta.mail.Store connectStore() throws jakarta.mail.MessagingException {
			jakarta.mail.Store store = mSession.getStore(mProtocol);
			store.connect(mHost, mPort, mUser, mPassword);
			return store;
		}
	}
}
