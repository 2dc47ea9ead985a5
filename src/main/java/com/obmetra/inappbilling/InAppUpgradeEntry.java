package com.obmetra.inappbilling;

import java.io.Serializable;

public class InAppUpgradeEntry implements Serializable {
	private static final long serialVersionUID = 1L;

	public enum Managed {
		MANAGED
	}

	final String _sku;
	final int _nameResId;

	public InAppUpgradeEntry(String sku, int nameResId, Managed managed) {
		_sku = sku;
		_nameResId = nameResId;
	}
}
