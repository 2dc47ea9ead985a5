package com.obmetra.email.mail;

import java.util.ArrayList;
import java.util.List;

public abstract class Multipart implements Body {
	protected List<Part> mParts = new ArrayList<Part>();

	public void addBodyPart(Part part) {
		mParts.add(part);
	}

	public int getCount() {
		return mParts.size();
	}

	public Part getBodyPart(int index) {
		return mParts.get(index);
	}
}
