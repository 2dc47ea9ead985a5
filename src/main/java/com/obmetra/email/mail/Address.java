package com.obmetra.email.mail;

import com.obmetra.ptt.state.SendToSerializationHelper;

import jakarta.mail.internet.AddressException;
import jakarta.mail.internet.InternetAddress;

import java.io.Serializable;

/** Kept in Intents and in XStream state files, so the fields stay plain. */
public class Address implements Serializable {
	private static final long serialVersionUID = 1L;

	String mAddress;
	String mPersonal;
	Integer mPersonId;
	boolean mChecked;

	public Address(String address) {
		this(address, null);
	}

	public Address(String address, String personal) {
		mAddress = address;
		mPersonal = (personal == null || personal.length() == 0) ? null : personal;
	}

	public Address(int personId, String address, String personal) {
		this(address, personal);
		mPersonId = Integer.valueOf(personId);
	}

	public String getAddress() {
		return mAddress;
	}

	public String getPersonal() {
		return mPersonal;
	}

	public Integer getPersonId() {
		return mPersonId;
	}

	public void setPersonId(Integer personId) {
		mPersonId = personId;
	}

	public boolean getChecked() {
		return mChecked;
	}

	public void setChecked(boolean checked) {
		if (mChecked != checked) {
			mChecked = checked;
			SendToSerializationHelper.getSingleton().setDirty(true);
		}
	}

	public String toFriendly() {
		return mPersonal != null ? mPersonal : mAddress;
	}

	@Override
	public String toString() {
		if (mPersonal == null) {
			return mAddress;
		}
		String personal = mPersonal;
		if (personal.matches(".*[()<>@,;:\\\\\".\\[\\]].*")) {
			personal = "\"" + personal.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
		}
		return personal + " <" + mAddress + ">";
	}

	public static Address[] parse(String addressList) {
		try {
			InternetAddress[] parsed = InternetAddress.parseHeader(addressList, false);
			Address[] output = new Address[parsed.length];
			for (int i = 0; i < parsed.length; i++) {
				output[i] = new Address(parsed[i].getAddress(), parsed[i].getPersonal());
			}
			return output;
		} catch (AddressException e) {
			return new Address[0];
		}
	}

	public static String toFriendly(Address[] addresses) {
		return join(addresses, true);
	}

	public static String toString(Address[] addresses) {
		return join(addresses, false);
	}

	static String join(Address[] addresses, boolean friendly) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < addresses.length; i++) {
			if (i > 0) {
				sb.append(", ");
			}
			sb.append(friendly ? addresses[i].toFriendly() : addresses[i].toString());
		}
		return sb.toString();
	}
}
