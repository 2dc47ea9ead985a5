package com.obmetra.jsputils;

import android.util.Log;

import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

public class SslUtils {
	/**
	 * Set at most once; later calls return it unchanged.
	 */
	static SSLSocketFactory _gSslSocketFactory = null;
	public static final String TAG = SslUtils.class.getPackage().getName();
	static final HostnameVerifier _gPlatformHostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();

	static class PlatformHostnameVerifier implements HostnameVerifier {

		/* (non-Javadoc)
		 * @see javax.net.ssl.HostnameVerifier#verify(java.lang.String, javax.net.ssl.SSLSession)
		 */
		public boolean verify(String hostname, SSLSession session) {
			// use the platform's hostname verification
			return _gPlatformHostnameVerifier.verify(hostname, session);
		}

	}

	/**
	 * Installs an application wide socket factory and hostname verifier for
	 * SSL connections that use the platform's certificate chain validation and
	 * hostname verification
	 */
	public static SSLSocketFactory installPlatformSslValidation() {
		//return the sslSocket factory from a previous call
		if (_gSslSocketFactory != null)
			return _gSslSocketFactory;
		
		/*
		 * There really is just one application wide sslSocketFactory for all
		 * connections, so synchronize in case 2 or more threads call this
		 * function at the same time
		 */
		synchronized (SslUtils.class) {
			/*
			 * Another thread may have set the sslSocketFactory while we were
			 * waiting on the lock, so just return it
			 */
			if (_gSslSocketFactory != null)
				return _gSslSocketFactory;

			/* Create a new socket factory that uses the platform's certificate validation */
			try {
				TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				// A null KeyStore makes the factory use the platform's default trusted
				// certificates.
				tmf.init((KeyStore) null);
				TrustManager[] trustManagers = tmf.getTrustManagers();
				SSLContext sc = SSLContext.getInstance("TLS");
				// Null key managers mean no client certificate is presented.
				sc.init(null, trustManagers, new java.security.SecureRandom());
				_gSslSocketFactory = sc.getSocketFactory();
				HttpsURLConnection.setDefaultSSLSocketFactory(_gSslSocketFactory);
			} catch (NoSuchAlgorithmException nsae) {
				Log.e(TAG, "could not set up certificate chain validation",	nsae);
			} catch (KeyStoreException kse) {
				Log.e(TAG, "could not set up certificate chain validation",	kse);
			} catch (KeyManagementException kme) {
				Log.e(TAG, "could not set up certificate chain validation",	kme);
			}

			// Installed even when building the socket factory failed.
			HttpsURLConnection.setDefaultHostnameVerifier(new PlatformHostnameVerifier());

			// Reached only after an exception; this fallback is returned but not set as the
			// connection default.
			if (_gSslSocketFactory == null) {
				_gSslSocketFactory = (SSLSocketFactory) SSLSocketFactory.getDefault();
			}
		}

		return _gSslSocketFactory;
	}

}
