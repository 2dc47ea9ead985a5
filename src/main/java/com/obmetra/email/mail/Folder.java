package com.obmetra.email.mail;

public abstract class Folder {
	public enum OpenMode {
		READ_WRITE
	}

	/** Callers pass none (null). */
	public interface MessageRetrievalListener {
	}

	public abstract void open(OpenMode mode) throws MessagingException;

	public abstract void close(boolean expunge) throws MessagingException;

	public abstract Message[] getMessages(MessageRetrievalListener listener)
			throws MessagingException;

	public abstract void fetch(Message[] messages, FetchProfile fp,
			MessageRetrievalListener listener) throws MessagingException;
}
