/*
 * Shows the bundled help page in a WebView under a loading dialog that is dismissed and the OK
 * button enabled once the page finishes or fails. Links using the custom link scheme are rewritten
 * to http and handed to an external viewer. Intent extras can relabel and reveal the OK button and
 * show an alert with a given message resource. Key 3 enables the main activity's test tab when
 * that activity exists.
 */
package com.obmetra.ptt;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

public class WalkieTalkieHelpActivity
extends Activity
{
	public static final String EXTRA_KEY_MESSAGE_ID = "messageId";
	public static final String EXTRA_KEY_BUTTON_TEXT = "buttonText";
	public static final String EXTRA_KEY_SHOW_DIALOG = "showDialog";
	

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_help);
		
		setTitle(getTitle() + " (v" + GeneralSettings.getVersionNumber(this) + ")");
		WebView viewContent = (WebView)findViewById(R.id.help_content);
		viewContent.getSettings().setDefaultFontSize(14);
		
		final Button btnOk = (Button)findViewById(R.id.btnOk);
		
		// Shown before loading starts so it covers the whole load; both WebView callbacks below
		// close it.
		showDialog(DIALOG_LOADING);
		viewContent.setWebViewClient(new WebViewClient()
		{
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				boolean output = false;
				
				// Only the scheme prefix is swapped for http and the page opened by another app;
				// returning true stops the WebView loading it.
				if (url.startsWith("link://"))
				{
					String strUrl = url.replace("link://", "http://");
					Intent intent = new Intent(Intent.ACTION_VIEW,
							Uri.parse(strUrl));
					startActivity(intent);
					
					output = true;
				}
				// False lets the WebView load every other URL itself.
				return output;
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl)
			{
				// An error ends loading too, so the OK button is enabled and the dialog closed
				// just as on success.
				btnOk.setEnabled(true);
		        dismissDialog(DIALOG_LOADING);
			}

			public void onPageFinished(WebView view, String url)
			{
				btnOk.setEnabled(true);
		        dismissDialog(DIALOG_LOADING);
			}
		});
		
		viewContent.loadUrl("file:///android_asset/main_help.html");

		btnOk.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View arg0)
			{
				finish();
			}
		});
		
		
		// Override help screen
    	String strButtonText = getIntent().getStringExtra(EXTRA_KEY_BUTTON_TEXT);
		// With no button text the button keeps its layout visibility and label.
		if (strButtonText != null)
		{
			btnOk.setText(strButtonText);
			
			btnOk.setVisibility(View.VISIBLE);
		}
		
		
		boolean bShowDialog = getIntent().getBooleanExtra(EXTRA_KEY_SHOW_DIALOG, false);
		if (bShowDialog)
		{
			// Callers that set the dialog flag must also pass a string resource id; the default 0
			// names no resource.
			int iMsgId = getIntent().getIntExtra(EXTRA_KEY_MESSAGE_ID, 0);
			new AlertDialog.Builder(this)
				.setMessage(iMsgId)
				.setPositiveButton(android.R.string.ok, null)
				.create()
				.show();
		}
	}	
	

	static final int DIALOG_LOADING = 1;
	
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog output = null;
		switch (id)
		{
			case DIALOG_LOADING:
				ProgressDialog waitDialog = new ProgressDialog(this);
				waitDialog.setMessage(getString(R.string.loading));
				waitDialog.setIndeterminate(true);
				waitDialog.setCancelable(false);
				output = waitDialog;
				break;
				
			default:
				output = super.onCreateDialog(id);
				break;
		}
		return output;
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean output = false;

		// Key 3 is only consumed when the main activity exists; otherwise it falls through to the
		// default handling.
		if (WalkieTalkie.getInstance() != null)
		{
			if (keyCode == KeyEvent.KEYCODE_3)
			{
				WalkieTalkie.getInstance().enableTestTab();
	    		output = true;
			} 
		}
		
		if ( ! output)
		{
			output = super.onKeyDown(keyCode, event);
		}
		
		return output;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		// Closes the loading dialog so it is not saved as showing and restored with the state; any
		// error from dismissing is ignored so saving still proceeds.
		try
		{
	        dismissDialog(DIALOG_LOADING);
		} 
		catch (Exception ex)
		{
		}
		
		super.onSaveInstanceState(outState);
	}
	
	
}
