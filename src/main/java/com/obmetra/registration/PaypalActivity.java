/*
 * Shows payment and registration pages in a WebView and turns special links and thank-you pages
 * into app actions. Callers start it through one of the two static startActivity methods. Each
 * puts the RegistrationListener and an optional return intent into the IntentExtraUtils singleton,
 * and onCreate reads them back from there. The WebViewClient intercepts links such as close,
 * enter_regkey, mailto: and bitcoin:, and on PayPal or bitcoin thank-you pages it passes the item
 * and transaction to the listener. Key entry checks the key on a worker thread and posts the
 * outcome to processKeyResult on the UI thread. The regChanged flag goes either into the return
 * intent, which finish relaunches, or into the activity result.
 */
package com.obmetra.registration;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.UrlQuerySanitizer;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.obmetra.common.StringUtils;
import com.obmetra.inappbilling.OneTimeUpgradeActivity;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.ptt.DialogUtils;
import com.obmetra.ptt.GeneralSettings;
import com.obmetra.ptt.IntentExtraUtils;
import com.obmetra.ptt.NetworkUtils;
import com.obmetra.ptt.R;
import com.obmetra.ptt.UpgradeUtils;
import com.obmetra.ptt.WebCamUtils;
import com.obmetra.registration.RegKey.KEY_RESULT;

import java.lang.reflect.Method;

public class PaypalActivity extends Activity
{
	public static final String TAG = PaypalActivity.class.getSimpleName();
	static final String REG_KEY_U_E = "_EncodedFxsXGBoT";
	static final String REG_KEY_P_E = "_EncodedFxsXGBoTUwMQ";
	/**
	 * These are decoded once at class load through EncodingUtils.decodeVar; of these URL
	 * constants, this class itself uses only REG_KEY_ACK_URL.
	 */
	public static final String REG_KEY_ACK_URL = EncodingUtils.decodeVar("_EncodedDxoBBABKSEEHF14CAgkeEQoECAEZWhIAFx0FGwdeBAEYWwMFBQIcF1wCAgkeEQovBg0e");
	public static final String REG_KEY_NEG_URL = EncodingUtils.decodeVar("_EncodedDxoBBABKSEEHF14CAgkeEQoECAEZWhIAFx0FGwdeBAEYWwMFBQIcF1wCAgkeEQovCQsS");
	public static final String APP_CRACKED_URL = EncodingUtils.decodeVar("_EncodedDxoBBABKSEEHF14CAgkeEQoECAEZWhIAFx0FGwdeBAEYWwMFBQIcF1wRFx4qFwEb");
	public static final String REG_KEY_EXT_URL = EncodingUtils.decodeVar("_EncodedDxoBBABKSEEHF14CAgkeEQoECAEZWhIAFx0FGwdeBAEYWwMFBQIcF1wCAgkeEQovAhYB");
	public static final String REG_KEY_CHECKSUM = EncodingUtils.decodeVar("_EncodedDxoBBABKSEEHF14CAgkeEQoECAEZWhIAFx0FGwdeBAEYWwMFBQIcF1wTDwsWHwAFCg==");
	public static final String REG_KEY_UP_URL = EncodingUtils.decodeVar("_EncodedDxoBBABKSEEHF14CAgkeEQoECAEZWhIAFx0FGwdeBAEYWwYASRoNAA==");
	static final int DIALOG_LOADING = 1;
	static final int DIALOG_CHECKING = 2;
	/**
	 * Request code passed with the bitcoin wallet intent when a handler for the bitcoin: link
	 * exists.
	 */
	static final int RESULT_BITCOIN_INTENT = 1;
	public static final String EXTRA_KEY_URL = "url";
	public static final String EXTRA_KEY_REG_LISTENER = "registrationListener";
	public static final String EXTRA_KEY_TITLE = "title";
	public static final String EXTRA_KEY_RETURN_INTENT = "returnIntent";
	public static final String RESULT_KEY_REG_CHANGED = "regChanged";
	WebView _webView;
	/**
	 * Background key check started by enterRegKey; interrupted and cleared in onSaveInstanceState.
	 */
	Thread _threadChecking;
	RegistrationListener _regListener;
	Intent _returnIntent;
	/**
	 * Static so the static clearCache can reach the most recently created WebView without an
	 * activity instance.
	 */
	static WebView _lastWebView;
	static boolean g_checkedSetBuiltInZoomControls;
	/**
	 * Cached reflection result; stays null when the WebSettings method could not be found.
	 */
	static Method g_methodSetBuiltInZoomControls;
	/**
	 * True while the loading dialog is up; stops showDialog being called again for every page
	 * start or link.
	 */
	boolean _bShowingLoading;
	boolean _bCoinbaseWarned = false;

	/**
	 * For callers that expect a result: the return intent slot is set to null so setResult writes
	 * the flag into the activity result instead.
	 */
	public static void startActivity(Activity context, int requestCode,String strTitle,
			String strUrl,RegistrationListener listener)
	{
		Intent i = new Intent(context, PaypalActivity.class);
		IntentExtraUtils.getSingleton().putExtra(PaypalActivity.EXTRA_KEY_RETURN_INTENT, null);
		i.putExtra(PaypalActivity.EXTRA_KEY_TITLE, strTitle);
		i.putExtra(PaypalActivity.EXTRA_KEY_URL, strUrl);
		IntentExtraUtils.getSingleton().putExtra(PaypalActivity.EXTRA_KEY_REG_LISTENER, listener);
		context.startActivityForResult(i, requestCode);		
	}
	
	/**
	 * For callers that do not wait for a result: finish later starts returnIntent, which carries
	 * the regChanged flag.
	 */
	public static void startActivity(Activity context, Intent returnIntent,String strTitle,
			String strUrl,RegistrationListener listener)
	{
		Intent i = new Intent(context, PaypalActivity.class);
		IntentExtraUtils.getSingleton().putExtra(PaypalActivity.EXTRA_KEY_RETURN_INTENT, returnIntent);
		i.putExtra(PaypalActivity.EXTRA_KEY_TITLE, strTitle);
		i.putExtra(PaypalActivity.EXTRA_KEY_URL, strUrl);
		IntentExtraUtils.getSingleton().putExtra(PaypalActivity.EXTRA_KEY_REG_LISTENER, listener);
		context.startActivity(i);
	}
		
	/**
	 * Reads the flag written by setResult, defaulting to false when the extra is absent.
	 */
	public boolean getReturnIntentRegChanged(Intent i)
	{
		boolean bChanged = i.getBooleanExtra(RESULT_KEY_REG_CHANGED, false);
		return bChanged;
	}
	
	/**
	 * The checked flag is set before the lookup, so a failed lookup is remembered and not retried
	 * on later calls.
	 */
	static Method getMethodSetBuiltInZoomControls()
	{
		if (!g_checkedSetBuiltInZoomControls)
		{
			g_checkedSetBuiltInZoomControls = true;
			try
			{
				g_methodSetBuiltInZoomControls = WebSettings.class.getMethod("setBuiltInZoomControls",boolean.class);
			}
			catch(Exception e)
			{	
			}
		}
		return g_methodSetBuiltInZoomControls;
	}
	
	/**
	 * True only when the reflection lookup found setBuiltInZoomControls.
	 */
	public static boolean useBuiltinZoom()
	{
		boolean output = false;
		try
		{
			Method m = getMethodSetBuiltInZoomControls();
			if (m != null)
			{
				output = true;
			}
			else
			{
				output = false;
			}		
		}
		catch(Exception e)
		{
		}
		return output;
	}
	
	/**
	 * onCreate calls this only after useBuiltinZoom returned true; any reflection failure is
	 * logged and ignored.
	 */
	public static void setBuiltInZoomControls(WebView viewContent,boolean value)
	{
		try
		{
			Method m = getMethodSetBuiltInZoomControls();
			m.invoke(viewContent.getSettings(), value);
		}
		catch(Exception e)
		{
			Log.e(TAG,"setBuiltInZoomControls",e);
		}
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_LEFT_ICON);
        setContentView(R.layout.paypal);
		setFeatureDrawableResource(Window.FEATURE_LEFT_ICON,R.drawable.icon);	
        
		// A non-null return intent means the second startActivity was used, so regChanged is set
		// to false on it up front and is only overwritten on success.
		_returnIntent = (Intent)IntentExtraUtils.getSingleton().getExtra(EXTRA_KEY_RETURN_INTENT);
		if (_returnIntent != null)
		{
			setResult(false);
		}
		_regListener = (RegistrationListener)IntentExtraUtils.getSingleton().getExtra(EXTRA_KEY_REG_LISTENER);
		String strTitle = getIntent().getStringExtra(EXTRA_KEY_TITLE);
		if (strTitle != null)
		{
			setTitle(strTitle);
		}
        _webView = (WebView)findViewById(R.id.web_content);
        _lastWebView = _webView;
        
        ViewGroup zoom = (ViewGroup)findViewById(R.id.zoom);
        
		// Without built-in zoom, the WebView's own zoom controls are added to the layout's zoom
		// container.
		if (!useBuiltinZoom())
        zoom.addView(_webView.getZoomControls());
		else
		{
			setBuiltInZoomControls(_webView, true);
		}
		
		// The first page load begins before any onPageStarted callback, so the loading dialog is
		// shown here too.
		showDialog(DIALOG_LOADING);
		
		_webView.setWebViewClient(new WebViewClient()
		{      
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon)
			{
				if (!_bShowingLoading)
				{
					showDialog(DIALOG_LOADING);
					
					// HTTPS pages start at 50 percent scale and every other page at 100.
					if (url.startsWith("https:"))
					{
						_webView.setInitialScale(50);
					}
					else
					{
						_webView.setInitialScale(100);
					}
				}
				super.onPageStarted(view, url, favicon);
        	}
			
            // Returning true means the link was handled here and the WebView does not load it.
            // Links are matched by suffix or scheme, so any URL ending in "close" finishes the
            // activity.
            @Override
            public boolean shouldOverrideUrlLoading(WebView  view, String url)
            {
            	// handled here unless it falls through to the webview
            	boolean bSkip = true;
            	if (url.endsWith("close"))
            	{
            		finish();
            	}
            	else
            	if (url.endsWith("enter_regkey"))
            	{
            		// Key entry is offered only while no previous registration check has failed.
            		if (!RegistrationManager.getFailedCheck())
            		{
                		enterRegKey();
            		}
            	}
            	else
            	if (url.endsWith("install_paid"))
            	{
            		Uri data = Uri.parse("http://market.android.com/search?q=pname:com.obmetra.ptt2");
            		Intent intent = new Intent(Intent.ACTION_VIEW, data);
            		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
            		startActivity(intent);
            		finish();
            	}
            	else
            	if (url.endsWith("install_lite"))
            	{
            		Uri data = Uri.parse("http://support.example/forums/viewtopic.php?f=3&t=22");
            		Intent intent = new Intent(Intent.ACTION_VIEW, data);
            		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
            		startActivity(intent);
            		finish();
            	}
            	else
            	if (url.startsWith("mailto:"))
            	{
            		// With local registration settings, a mailto: link closes this screen and
            		// opens the in-app upgrade instead of a mail app.
            		if (RegistrationSettings.isLocal(PaypalActivity.this))
            		{
	            		finish();
	            		RegistrationManager.getSingleton(PaypalActivity.this);
		        		OneTimeUpgradeActivity.startActivity(PaypalActivity.this, UpgradeUtils.CATALOG,R.layout.onetimeupgrade,R.string.inapp_full_upgrade_descr,0);
            		}
            		else
            		{
	            		try
	            		{
		            		Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
		            		startActivity(intent);
	            		}
	            		catch(Exception e)
	            		{
	            			Log.w(TAG,"mailto failed",e);
	            		}
            		}
            	}
            	else
            	if (url.startsWith("bitcoin:"))
            	{
            		Intent intent = new Intent(Intent.ACTION_VIEW);

            		intent.setData(Uri.parse(url));
            		PackageManager pm = getPackageManager();
            		// resolveActivity returns null when no installed app handles the bitcoin: URI,
            		// and in that case a toast is shown instead of a crash.
            		ResolveInfo resolveInfo = pm.resolveActivity(
            				intent,
            		        0);
            		if (resolveInfo != null)
            		{
            			startActivityForResult(intent,RESULT_BITCOIN_INTENT);
    
            		}
            		else
            		{
    					Toast t = Toast.makeText(PaypalActivity.this, R.string.bitcoin_wallet_missing, Toast.LENGTH_LONG);
    					t.setGravity(Gravity.CENTER,0,0);
    					
    					t.show();
            		}
            	}
            	else
            	{
            		// Every other URL loads in the WebView, with the loading dialog shown if it is
            		// not already up.
            		if (!_bShowingLoading)
            		{
            			showDialog(DIALOG_LOADING);            		
            		}
            		bSkip = false;
            	}
            	
            	return bSkip;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description,
                    String failingUrl)
            {
            	try
            	{
            		// dismissDialog throws if the dialog was never shown, so the exception is
            		// swallowed.
            		dismissDialog(DIALOG_LOADING);
            		_bShowingLoading = false;
            	}
            	catch(Exception e)
            	{            		
            	}
            }
            
            @Override
            public void onPageFinished(WebView w, String url)
            {
            	// The window title is the PayPal name resource, or the full address when the page
            	// is HTTPS.
            	String strTitle = getResources().getString(R.string.paypal_name);
            	if (url.startsWith("https:"))
            	{
            		strTitle = url;
            	}
            	setTitle(strTitle);
            	try
            	{
            		dismissDialog(DIALOG_LOADING);
            		_bShowingLoading = false;  
            	}
            	catch(Exception e)
            	{            		
            	}          	
            	
            	// PayPal return page: for
            	// "...paypal_thankyou.html?st=Completed&item_number=A&tx=B",
            	// notifyPayment("A","B") is called. Any other state, a missing value or a false
            	// reply shows the bundled failure page.
            	if (url.contains("paypal_thankyou.html"))
            	{
            		boolean bOk = false;
           			UrlQuerySanitizer params = new UrlQuerySanitizer(url);
           			String strState = params.getValue("st");
           			if ("Completed".equals(strState) ||
           					"Pending".equals(strState))
           			{

               			String strItem = params.getValue("item_number");
               			String strTx = params.getValue("tx");
               			if (strItem != null && strTx != null)
               			{
            				bOk = _regListener.notifyPayment(strItem, strTx);
               			}
           			}
       				if (bOk)
       				{
       					setResult(true);
       				}
       				else
       				{
       					_webView.loadUrl("file:///android_asset/paypal_failed.html");
       				}
            	}
            	else
        		if (url.contains("bitcoin_thankyou.html"))
        		{
        			boolean bOk = false;
       				// The bitcoin return URL carries URL-encoded keys such as order%5Bstatus%5D,
       				// so values are cut out by their text markers. The transaction id is read with
       				// no end marker, and it gets a "btc_" prefix before it is passed to the
       				// listener.
       				String strState = StringUtils.getValueBetween(url,"order%5Bstatus%5D=","&");
       				if ("completed".equals(strState))
       				{
       					String strItem = StringUtils.getValueBetween(url,"order%5Bcustom%5D=","&");
       					String strTx = StringUtils.getValueBetween(url,"order%5Btransaction%5D%5Bid%5D=",null);

       					if (strItem != null && !StringUtils.isEmpty(strTx))
       					{
       						bOk = _regListener.notifyPayment(strItem, "btc_" + strTx);
       					}
       				}
       				if (bOk)
   					{
   						setResult(true);
   					}
   					else
   					{
       					_webView.loadUrl("file:///android_asset/paypal_failed.html");
   					}
        			
        		}
            	else
            	if (url.startsWith("https://coinbase.com/checkouts/") && !_bCoinbaseWarned)
            	{
            		_bCoinbaseWarned = true;
    				Toast t = Toast.makeText(PaypalActivity.this, R.string.coinbase_warn_click_return, Toast.LENGTH_LONG);
    				t.setGravity(Gravity.CENTER,0,0);
    				
    				t.show();
            	}
            }

        });

		String strUrl = getIntent().getStringExtra(EXTRA_KEY_URL);

		// Without a URL extra, the bundled start page depends on whether the app came from the
		// market or uses local registration.
		if (strUrl == null)
		{
			if (RegistrationManager.isInstalledFromMarket(this) || RegistrationSettings.isLocal(this))
			{
	        	strUrl = "file:///android_asset/paypal_google.html";
			}
			else
			{
	        	strUrl = "file:///android_asset/paypal.html";
			}
		}
        
        _webView.setWebChromeClient(new WebChromeClient());
        // The bundled and payment pages need JavaScript enabled.
        _webView.getSettings().setJavaScriptEnabled(true);

        _webView.loadUrl(strUrl);
    }
	
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;

		// The loading dialog can be cancelled, and cancelling it closes the whole screen. The
		// checking dialog below cannot be cancelled, so the user waits for the key result.
		if (id == DIALOG_LOADING)
		{
            _bShowingLoading = true;
        	final ProgressDialog progressDialog = new ProgressDialog(this);
        	dialog = progressDialog;
            progressDialog.setMessage("Loading...");
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(true);
            progressDialog.setOnCancelListener(new OnCancelListener()
            {
				@Override
				public void onCancel(DialogInterface dialog) 
				{
					PaypalActivity.this.finish();
				}
            });
		}
		else
		if (id == DIALOG_CHECKING)
		{
			ProgressDialog checkingDialog = new ProgressDialog(this);
			dialog = checkingDialog;
			checkingDialog.setMessage("Checking...");
			checkingDialog.setIndeterminate(true);
			checkingDialog.setCancelable(false);
		}
		else
		{
			dialog = super.onCreateDialog(id);
		}
	
		return dialog;
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		// Open dialogs are dismissed and the key-check thread is interrupted before state is
		// saved, so a recreated activity does not inherit them.
		try
		{
			dismissDialog(DIALOG_LOADING);
			_bShowingLoading = false;
		}
		catch(Exception e)
		{
			
		}
		try
		{
			dismissDialog(DIALOG_CHECKING);
		}
		catch(Exception e)
		{
			
		}
		if (_threadChecking != null)
		{
			_threadChecking.interrupt();
			_threadChecking = null;
		}
		super.onSaveInstanceState(outState);
	}
	
	void enterRegKey()
	{
		// The key check runs off the UI thread, and its result is handed back through
		// runOnUiThread because processKeyResult shows dialogs.
		DialogUtils.askSimpleQuestionDialog(this,R.string.enter_regkey_title,R.string.enter_regkey_question,"",new DialogUtils.Stub()
		{
			public void notifyOk(final String strAnswer)
			{	
				showDialog(DIALOG_CHECKING);
				_threadChecking = new Thread()
				{
					public void run()
					{
						RegistrationManager regMgr = RegistrationManager.getSingleton(PaypalActivity.this);
						final KEY_RESULT result = regMgr.enterRegKey(strAnswer);
						runOnUiThread(new Runnable()
						{
							public void run()
							{
								processKeyResult(strAnswer, result);
							}
						});
					}
				};
				_threadChecking.start();
			}
		});
	}
	
	void processKeyResult(String strAnswer,KEY_RESULT result)
	{
		// Only VALID changes registration. Its dialog finishes the activity on OK, while the other
		// outcomes show a message and leave the page open.
		dismissDialog(DIALOG_CHECKING);
		switch(result)
		{
			case VALID:
				AlertDialog alert2 = new AlertDialog.Builder(PaypalActivity.this)
				.setMessage(R.string.enter_regkey_successful)
				.setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener()
				{

					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						PaypalActivity.this.finish(); 
					}

				}).create();
				alert2.show();
				// The server acknowledgement runs asynchronously, so setResult(true) does not wait
				// for it.
				notifyRegCode(strAnswer);
				setResult(true);
				break;

			case KEY_SERVER_NOT_AVAILABLE:
				AlertDialog alert3 = new AlertDialog.Builder(PaypalActivity.this)
				.setMessage(R.string.enter_regkey_server_not_available)
				.setPositiveButton(android.R.string.ok,null).create();
				alert3.show();
				break;
				
			default:
				AlertDialog alert = new AlertDialog.Builder(PaypalActivity.this)
				.setMessage(R.string.enter_regkey_failed)
				.setPositiveButton(android.R.string.ok,null).create();
				alert.show();
				break;
		}		
	}
	
	void notifyRegCode(final String strRegKey)
	{
		// Builds the acknowledgement URL with the key (k), device instance (z) and app version
		// (v), each URL-encoded, and passes 10000 as the timeout argument. A reply of exactly
		// "FAIL" erases the registration and sets the failed double-check flag.
		Thread t = new Thread()
		{
			public void run()
			{
				String strDeviceInstance = RegistrationManager.getDeviceInstanceId(PaypalActivity.this);
				strDeviceInstance = EncodingUtils.urlEncode(strDeviceInstance);
				String strAppVersion = GeneralSettings.getVersionNumber(PaypalActivity.this);
				strAppVersion = EncodingUtils.urlEncode(strAppVersion);
				String strUrl = REG_KEY_ACK_URL + "?k=" + EncodingUtils.urlEncode(strRegKey) + "&z=" + strDeviceInstance + "&v=" + strAppVersion;
				String strResult = WebCamUtils.loadWebCamTextApache(strUrl,RegistrationManager.getRegKeyU(),RegistrationManager.getRegKeyP(),10000);
				if (strResult != null && strResult.equals("FAIL"))
				{
					RegistrationManager regMgr = RegistrationManager.getSingleton(PaypalActivity.this);
					regMgr.eraseRegistration();
					RegistrationManager.setFailedDoubleCheck(true);
				}
			}
		};
		t.setDaemon(true);
		t.start();
	}
	
	/**
	 * Same name as Activity.setResult but a different signature. It writes regChanged into the
	 * return intent when one exists, otherwise into a RESULT_OK result intent.
	 */
	void setResult(boolean bRegChanged)
	{
		if (_returnIntent != null)
		{
			_returnIntent.putExtra(RESULT_KEY_REG_CHANGED, bRegChanged);
		}
		else
		{
			Intent i = new Intent();
			i.putExtra(RESULT_KEY_REG_CHANGED, bRegChanged);
			setResult(RESULT_OK,i);
		}
	}
	
	@Override
	public void finish()
	{
		// Every exit path, including link handling and dialog cancel, goes through here, so the
		// return intent is always relaunched before closing.
		if (_returnIntent != null)
		{
			startActivity(_returnIntent);
		}
		super.finish();
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// Only a warning is shown without a network; the page load is not stopped.
		if (!NetworkUtils.hasNetwork(this,true))
		{
			Toast t = Toast.makeText(this, R.string.alert_determine_type_no_network, Toast.LENGTH_LONG);
			t.setGravity(Gravity.CENTER,0,0);
			t.show();
		}
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		// The WebView cache, including disk files, is cleared whenever the screen leaves the
		// foreground.
		clearCache();
	}

	public static void clearCache()
	{
		if (_lastWebView != null)
		{
			try
			{
				_lastWebView.clearCache(true);
			}
			catch(Exception e)
			{	
				Log.e(TAG,"failed to clear webview cache", e);
			}
		}
	}
	
}
