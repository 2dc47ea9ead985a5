package com.obmetra.email.mail.store;

import android.app.Application;
import android.net.Uri;

import com.obmetra.common.CloseUtils;
import com.obmetra.email.mail.Address;
import com.obmetra.email.mail.Body;
import com.obmetra.email.mail.FetchProfile;
import com.obmetra.email.mail.Flag;
import com.obmetra.email.mail.Folder;
import com.obmetra.email.mail.Message;
import com.obmetra.email.mail.MessagingException;
import com.obmetra.email.mail.Store;
import com.obmetra.email.mail.internet.MimeBodyPart;
import com.obmetra.email.mail.internet.MimeMessage;
import com.obmetra.email.mail.internet.MimeMultipart;
import com.obmetra.email.mail.internet.TextBody;
import com.obmetra.jsputils.EncodingUtils;

import jakarta.mail.internet.ContentDisposition;
import jakarta.mail.internet.ContentType;
import jakarta.mail.internet.InternetAddress;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Properties;

import org.apache.commons.io.IOUtils;

public class LocalStore extends Store {
	static final String MSG_EXT = ".properties";

	static long sLastStored;

	File mRoot;
	File mAttachmentDir;

	public LocalStore(String uri) throws MessagingException {
		mRoot = new File(Uri.parse(uri).getPath());
		mAttachmentDir = new File(mRoot, "attachments");
		if (!mAttachmentDir.isDirectory() && !mAttachmentDir.mkdirs()) {
			throw new MessagingException("cannot create local store " + mRoot);
		}
	}

	@Override
	public LocalFolder getFolder(String name) {
		return new LocalFolder(name);
	}

	public File getAttachmentFile(long attachmentId) {
		return new File(mAttachmentDir, Long.toString(attachmentId));
	}

	public class LocalFolder extends Folder {
		File mDir;

		LocalFolder(String name) {
			mDir = new File(mRoot, EncodingUtils.urlEncode(name));
		}

		@Override
		public void open(OpenMode mode) throws MessagingException {
			if (!mDir.isDirectory() && !mDir.mkdirs()) {
				throw new MessagingException("cannot create folder " + mDir);
			}
		}

		@Override
		public void close(boolean expunge) {
		}

		@Override
		public Message[] getMessages(MessageRetrievalListener listener) throws MessagingException {
			ArrayList<LocalMessage> output = new ArrayList<LocalMessage>();
			File[] files = mDir.listFiles();
			if (files != null) {
				for (File f : files) {
					if (f.getName().endsWith(MSG_EXT)) {
						output.add(new LocalMessage(f));
					}
				}
			}
			LocalMessage[] arr = output.toArray(new LocalMessage[0]);
			Arrays.sort(arr, new Comparator<LocalMessage>() {
				@Override
				public int compare(LocalMessage a, LocalMessage b) {
					return Long.compare(a.mStored, b.mStored);
				}
			});
			return arr;
		}

		/** Local messages are read whole by getMessages, so there is nothing left to load. */
		@Override
		public void fetch(Message[] messages, FetchProfile fp, MessageRetrievalListener listener) {
		}

		public void appendMessage(String uid, jakarta.mail.Message remote, boolean full)
				throws MessagingException {
			Properties props = new Properties();
			try {
				props.setProperty("uid", uid);
				props.setProperty("stored", Long.toString(nextStored()));
				if (remote.getSubject() != null) {
					props.setProperty("subject", remote.getSubject());
				}
				if (remote.getSentDate() != null) {
					props.setProperty("date", Long.toString(remote.getSentDate().getTime()));
				}
				props.setProperty("from", toAddressList(remote.getFrom()));
				props.setProperty("to", toAddressList(
						remote.getRecipients(jakarta.mail.Message.RecipientType.TO)));
				int[] count = new int[1];
				if (full) {
					props.setProperty("flags", Flag.X_DOWNLOADED_FULL.name());
					appendPart(props, remote, count);
				}
				props.setProperty("parts", Integer.toString(count[0]));
			} catch (jakarta.mail.MessagingException e) {
				throw new MessagingException("failed to store message " + uid, e);
			} catch (IOException e) {
				throw new MessagingException("failed to store message " + uid, e);
			}
			save(new File(mDir, EncodingUtils.urlEncode(uid) + MSG_EXT), props);
		}

		String toAddressList(jakarta.mail.Address[] addresses) {
			ArrayList<Address> list = new ArrayList<Address>();
			if (addresses != null) {
				for (jakarta.mail.Address a : addresses) {
					if (a instanceof InternetAddress) {
						InternetAddress ia = (InternetAddress)a;
						list.add(new Address(ia.getAddress(), ia.getPersonal()));
					}
				}
			}
			return Address.toString(list.toArray(new Address[0]));
		}

		void appendPart(Properties props, jakarta.mail.Part part, int[] count)
				throws jakarta.mail.MessagingException, IOException {
			if (part.isMimeType("multipart/*")) {
				jakarta.mail.Multipart mp = (jakarta.mail.Multipart)part.getContent();
				for (int i = 0; i < mp.getCount(); i++) {
					appendPart(props, mp.getBodyPart(i), count);
				}
				return;
			}
			String prefix = "part." + count[0]++ + ".";
			// the header as sent: IMAP's own content type is upper case and unquoted
			String[] contentTypes = part.getHeader("Content-Type");
			String contentType = contentTypes != null ? contentTypes[0] : part.getContentType();
			props.setProperty(prefix + "type", contentType);
			Object text = null;
			if (part.isMimeType("text/*")
					&& new ContentType(contentType).getParameter("name") == null
					&& !jakarta.mail.Part.ATTACHMENT.equalsIgnoreCase(part.getDisposition())) {
				text = part.getContent();
			}
			if (text instanceof String) {
				props.setProperty(prefix + "text", (String)text);
				return;
			}
			long id = System.currentTimeMillis();
			while (!getAttachmentFile(id).createNewFile()) {
				id++;
			}
			long size;
			InputStream in = part.getInputStream();
			OutputStream out = new FileOutputStream(getAttachmentFile(id));
			try {
				size = IOUtils.copyLarge(in, out);
			} finally {
				CloseUtils.close(out);
				CloseUtils.close(in);
			}
			String[] dispositions = part.getHeader("Content-Disposition");
			ContentDisposition cd = new ContentDisposition(
					dispositions != null ? dispositions[0] : jakarta.mail.Part.ATTACHMENT);
			cd.setParameter("size", Long.toString(size));
			props.setProperty(prefix + "disposition", cd.toString());
			props.setProperty(prefix + "attachment", Long.toString(id));
		}
	}

	/** Increasing store times, so that messages keep their arrival order. */
	static synchronized long nextStored() {
		sLastStored = Math.max(sLastStored + 1, System.currentTimeMillis());
		return sLastStored;
	}

	void save(File file, Properties props) throws MessagingException {
		OutputStream out = null;
		try {
			out = new FileOutputStream(file);
			props.store(out, null);
		} catch (IOException e) {
			throw new MessagingException("failed to write " + file, e);
		} finally {
			CloseUtils.close(out);
		}
	}

	public class LocalMessage extends MimeMessage {
		File mFile;
		Properties mProps = new Properties();
		long mStored;

		LocalMessage(File file) throws MessagingException {
			mFile = file;
			InputStream in = null;
			try {
				in = new FileInputStream(file);
				mProps.load(in);
			} catch (IOException e) {
				throw new MessagingException("failed to read " + file, e);
			} finally {
				CloseUtils.close(in);
			}
			mUid = mProps.getProperty("uid");
			mStored = Long.parseLong(mProps.getProperty("stored", "0"));
			for (String flag : mProps.getProperty("flags", "").split(",")) {
				if (flag.length() > 0) {
					mFlags.add(Flag.valueOf(flag));
				}
			}
			mSubject = mProps.getProperty("subject");
			if (mProps.getProperty("date") != null) {
				mSentDate = new Date(Long.parseLong(mProps.getProperty("date")));
			}
			mFrom = Address.parse(mProps.getProperty("from"));
			mTo = Address.parse(mProps.getProperty("to"));
			MimeMultipart mp = new MimeMultipart();
			int parts = Integer.parseInt(mProps.getProperty("parts", "0"));
			for (int i = 0; i < parts; i++) {
				String prefix = "part." + i + ".";
				String id = mProps.getProperty(prefix + "attachment");
				MimeBodyPart bp;
				if (id == null) {
					bp = new MimeBodyPart(new TextBody(mProps.getProperty(prefix + "text")));
				} else {
					bp = new LocalAttachmentBodyPart(Long.parseLong(id));
					bp.setHeader("Content-Disposition", mProps.getProperty(prefix + "disposition"));
				}
				bp.setHeader("Content-Type", mProps.getProperty(prefix + "type"));
				mp.addBodyPart(bp);
			}
			mBody = mp;
		}

		@Override
		public void setFlag(Flag flag, boolean set) throws MessagingException {
			super.setFlag(flag, set);
			StringBuilder flags = new StringBuilder();
			for (Flag f : mFlags) {
				flags.append(flags.length() > 0 ? "," : "").append(f.name());
			}
			mProps.setProperty("flags", flags.toString());
			save(mFile, mProps);
		}

		public void destroy() {
			int parts = Integer.parseInt(mProps.getProperty("parts", "0"));
			for (int i = 0; i < parts; i++) {
				String id = mProps.getProperty("part." + i + ".attachment");
				if (id != null) {
					getAttachmentFile(Long.parseLong(id)).delete();
				}
			}
			mFile.delete();
		}
	}

	/** No body: its bytes are read through AttachmentProvider.getFile. */
	public static class LocalAttachmentBodyPart extends MimeBodyPart {
		long mAttachmentId;

		public LocalAttachmentBodyPart(long attachmentId) {
			super(null);
			mAttachmentId = attachmentId;
		}

		public long getAttachmentId() {
			return mAttachmentId;
		}
	}

	public static class LocalAttachmentBody implements Body {
		Uri mUri;
		Application mApplication;

		public LocalAttachmentBody(Uri uri, Application application) {
			mUri = uri;
			mApplication = application;
		}

		@Override
		public InputStream getInputStream() throws MessagingException {
			try {
				return mApplication.getContentResolver().openInputStream(mUri);
			} catch (IOException e) {
				throw new MessagingException("cannot open " + mUri, e);
			}
		}
	}
}
