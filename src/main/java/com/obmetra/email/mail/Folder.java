package com.obmetra.email.mail;

public abstract class Folder {
	public enum OpenMode {
		READ_WRITE, READ_ONLY
	}

	/** Told of each message as it is loaded. */
	public interface MessageRetrievalListener {
		void messageRetrieved(Message message);
	}

	public abstract void open(OpenMode mode) throws MessagingException;

	public abstract void close(boolean expunge) throws MessagingException;

	public abstract Message[] getMessages(MessageRetrievalListener listener)
			throws MessagingException;

	public abstract void fetch(Message[] messages, FetchProfile fp,
			MessageRetrievalListener listener) throws MessagingException;
}
