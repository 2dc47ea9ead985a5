package com.obmetra.inappbilling;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.android.vending.billing.BillingService;

import java.util.ArrayList;

public class OneTimeUpgradeActivity extends Activity implements BillingService.PurchaseObserver {
	static final String EXTRA_KEY_CATALOG = "catalog";
	static final String EXTRA_KEY_LAYOUT = "layout";
	static final String EXTRA_KEY_DESCR = "descr";
	static final String EXTRA_KEY_RETURN_INTENT = "returnIntent";
	static final int DIALOG_BILLING_NOT_SUPPORTED = 1;

	InAppUpgradeEntry[] _catalog;
	Intent _returnIntent;
	AdapterView _itemChoices;
	View _buyButton;
	AdapterView _ownedItems;
	TextView _log;

	public static Intent createIntent(Context context, InAppUpgradeEntry[] catalog, int layoutResId,
			int descrResId, Intent returnIntent) {
		Intent i = new Intent(context, OneTimeUpgradeActivity.class);
		i.putExtra(EXTRA_KEY_CATALOG, catalog);
		i.putExtra(EXTRA_KEY_LAYOUT, layoutResId);
		i.putExtra(EXTRA_KEY_DESCR, descrResId);
		i.putExtra(EXTRA_KEY_RETURN_INTENT, returnIntent);
		return i;
	}

	public static void startActivity(Activity context, InAppUpgradeEntry[] catalog, int layoutResId,
			int descrResId, int requestCode) {
		context.startActivityForResult(createIntent(context, catalog, layoutResId, descrResId, null),
				requestCode);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent i = getIntent();
		_catalog = (InAppUpgradeEntry[])i.getSerializableExtra(EXTRA_KEY_CATALOG);
		_returnIntent = i.getParcelableExtra(EXTRA_KEY_RETURN_INTENT);
		setContentView(i.getIntExtra(EXTRA_KEY_LAYOUT, R.layout.onetimeupgrade));
		setTitle(R.string.inapp_upgrade_title);
		((TextView)findViewById(R.id.top_description)).setText(i.getIntExtra(EXTRA_KEY_DESCR, 0));

		ArrayList<String> names = new ArrayList<String>();
		for (InAppUpgradeEntry entry : _catalog) {
			names.add(getString(entry._nameResId));
		}
		ArrayAdapter<String> choices = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, names);
		choices.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		_itemChoices = (AdapterView)findViewById(R.id.item_choices);
		_itemChoices.setAdapter(choices);
		_ownedItems = (AdapterView)findViewById(R.id.owned_items);
		_log = (TextView)findViewById(R.id.log);
		_buyButton = findViewById(R.id.buy_button);
		_buyButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String sku = _catalog[_itemChoices.getSelectedItemPosition()]._sku;
				if (!BillingService.requestPurchase(sku)) {
					appendLog(sku + ": not purchased");
				}
			}
		});

		BillingService.addObserver(this);
		updateOwnedItems();
		if (OneTimeUpgradeTracker.getSingleton(this).isUpgraded()) {
			_log.setText(R.string.inapp_already_upgraded);
		}
		if (!BillingService.isBillingSupported()) {
			_buyButton.setEnabled(false);
			showDialog(DIALOG_BILLING_NOT_SUPPORTED);
		}
	}

	@Override
	protected void onDestroy() {
		BillingService.removeObserver(this);
		super.onDestroy();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == DIALOG_BILLING_NOT_SUPPORTED) {
			return new AlertDialog.Builder(this)
				.setTitle(R.string.billing_not_supported_title)
				.setMessage(R.string.billing_not_supported_message)
				.setPositiveButton(android.R.string.ok, null)
				.create();
		}
		return super.onCreateDialog(id);
	}

	public void onPurchased(final String sku) {
		for (InAppUpgradeEntry entry : _catalog) {
			if (entry._sku.equals(sku)) {
				OneTimeUpgradeTracker tracker = OneTimeUpgradeTracker.getSingleton(this);
				tracker.setUpgraded(true);
				tracker.saveToPreferences(this);
				runOnUiThread(new Runnable() {
					public void run() {
						appendLog(sku + ": purchased");
						updateOwnedItems();
					}
				});
			}
		}
	}

	void updateOwnedItems() {
		ArrayList<String> owned = new ArrayList<String>();
		if (OneTimeUpgradeTracker.getSingleton(this).isUpgraded()) {
			for (InAppUpgradeEntry entry : _catalog) {
				owned.add(getString(entry._nameResId));
			}
			_buyButton.setEnabled(false);
		}
		_ownedItems.setAdapter(new ArrayAdapter<String>(this, R.layout.onetimeupgrade_owned_item_row,
				R.id.item_name, owned));
	}

	void appendLog(String line) {
		_log.append(line + "\n");
	}

	@Override
	public void finish() {
		if (_returnIntent != null) {
			startActivity(_returnIntent);
		}
		super.finish();
	}
}
