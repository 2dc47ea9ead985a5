/*
 * Fetches web content, mainly as text, over HTTP GET with the Apache client, and reuses helper
 * objects per thread. Each thread lazily gets one ThreadLocalStruct, registered in a shared queue,
 * that holds a reusable StringBuilder, two Ptr holders, a UrlResponse and a lazily built
 * DefaultHttpClient. createSocketInputStreamApache sends the request, doForUrlContentApache hands
 * the body stream to a callback and then closes it, and loadWebCamTextApache reads that stream
 * into a string. Each getter resets and returns the same per-thread object, so a caller must
 * finish with one result before calling that getter again on the same thread.
 */
package com.obmetra.ptt;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.callbacks.AsyncCallbackInterface;
import com.obmetra.common.Ptr;
import com.obmetra.jsputils.EncodingUtils;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;

public class WebCamUtils {
	public static final String LOG_TAG = WebCamUtils.class.getSimpleName();
	static final int MAX_IMAGE_SIZE = 1024 * 1024 * 2;
	/**
	 * Caps text reads at 102,400 characters when the server sends no content length.
	 */
	static final int MAX_TEXT_SIZE = 1024 * 100;
	/**
	 * Sentinel username that still sends a Basic auth header but with an empty user part.
	 */
	public static final String PASS_BLANK_USERNAME = "PASS_BLANK_USERNAME";

	/**
	 * Timeouts in milliseconds: 20 s, 10 s and 10 s.
	 */
	public static final int READ_TIMEOUT = 1000 * 20;
	public static final int CONN_TIMEOUT = 1000 * 10;
	public static final int CMD_READ_TIMEOUT = 1000 * 10;

	static class ThreadLocalStruct {
		StringBuilder stringBuilder;
		Ptr<String> ptrString;
		Ptr<Bitmap> ptrBitmap;
		UrlResponse urlResponse;
		DefaultHttpClient httpClient;
	}

	/**
	 * Holds every thread's struct so shutdownHttpClients can reach clients that were created on
	 * other threads.
	 */
	static ConcurrentLinkedQueue<ThreadLocalStruct> g_allThreadStructs =
			new ConcurrentLinkedQueue<ThreadLocalStruct>();
	private static ThreadLocal _threadLocal =
			new ThreadLocal() {
				// Thread Local Initial Value
				protected synchronized Object initialValue() {
					// Runs once per thread on its first get; httpClient stays null until
					// getDefaultHttpClient needs it.
					ThreadLocalStruct output = new ThreadLocalStruct();
					g_allThreadStructs.add(output);
					output.ptrBitmap = new Ptr<Bitmap>();
					output.ptrString = new Ptr<String>();
					output.stringBuilder = new StringBuilder();
					output.urlResponse = new UrlResponse();
					return output;
				}
			};

	public static void shutdownHttpClients() {
		for (ThreadLocalStruct ls : g_allThreadStructs) {
			if (ls.httpClient != null) {
				try {
					// A failed shutdown is only logged, so the loop still reaches the remaining
					// clients.
					ls.httpClient.getConnectionManager().shutdown();
				} catch (Exception ex) {
					Log.e(LOG_TAG, "httpclient shutdown failed", ex);
				}
				ls.httpClient = null;
			}
		}
		g_allThreadStructs.clear();
	}

	public static DefaultHttpClient getDefaultHttpClient() {
		ThreadLocalStruct ls = (ThreadLocalStruct) _threadLocal.get();
		if (ls.httpClient == null) {
			ls.httpClient = new DefaultHttpClient();
			// Only the connect timeout is fixed here; the read timeout is set per request.
			ls.httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, CONN_TIMEOUT);
		}
		return ls.httpClient;
	}

	public static Ptr<Bitmap> getPtrBitmap() {
		ThreadLocalStruct ls = (ThreadLocalStruct) _threadLocal.get();
		// Resets the holder on every call, so a value stored earlier on this thread is lost.
		ls.ptrBitmap.clear();
		return ls.ptrBitmap;
	}

	public static Ptr<String> getPtrString() {
		ThreadLocalStruct ls = (ThreadLocalStruct) _threadLocal.get();
		ls.ptrString.clear();
		return ls.ptrString;
	}

	public static StringBuilder getStringBuilder() {
		ThreadLocalStruct ls = (ThreadLocalStruct) _threadLocal.get();
		ls.stringBuilder.setLength(0);
		return ls.stringBuilder;
	}

	public static UrlResponse getUrlResponse(InputStream is, int contentLength) {
		ThreadLocalStruct ls = (ThreadLocalStruct) _threadLocal.get();
		// Overwrites this thread's single UrlResponse, so an earlier one must already be consumed.
		ls.urlResponse.set(is, contentLength);
		return ls.urlResponse;
	}

	static public HttpResponse createSocketInputStreamApache(String strUrl, String strUsername, String strPassword, List<Header> requestHeaders, int iReadTimeoutMillis,
			String strReferer, List<Header> responseHeaders) throws ClientProtocolException, IOException {
		HttpClient httpClient = getDefaultHttpClient();
		// set some headers
		HttpGet method = new HttpGet(strUrl);
		method.setHeader(
				"User-Agent",
				"Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1; SV1; .NET CLR 1.1.4322; InfoPath.1)");
		method.setHeader("Referer", strUrl);
		// The per-request read timeout applies to this GET only.
		method.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, iReadTimeoutMillis);

		// set authentication headers
		if ((strUsername != null) && (strUsername.trim().length() > 0)) {
			if (PASS_BLANK_USERNAME.equals(strUsername)) strUsername = "";
			if (strPassword == null) strPassword = "";
			String strAuth = EncodingUtils.decodeVar(strUsername) + ":" + EncodingUtils.decodeVar(strPassword);
			strAuth = EncodingUtils.base64Encode(strAuth.getBytes());
			method.setHeader("Authorization", "Basic " + strAuth);
		}
		// add any additional headers
		if (requestHeaders != null) {
			for (Header hdr : requestHeaders) {
				// setHeader replaces any header with the same name, so caller headers override the
				// User-Agent, Referer or Authorization set above.
				method.setHeader(hdr);
			}
		}
		// The entity is returned unread, and the caller must consume and close it.
		HttpResponse response = httpClient.execute(method);
		// add back any response headers we got
		if (responseHeaders != null) {
			// Headers are appended and the list is not cleared first.
			for (Header h : response.getAllHeaders()) {
				responseHeaders.add(h);
			}
			return response;
		}
		return response;
	}

	static public void doForUrlContentApache(String strUrl, String strUsername, String strPassword,
			List<Header> requestHeaders,
			List<Header> responseHeaders,
			AsyncCallbackInterface<UrlResponse> handler, int iReadTimeoutMillis, String strReferer)
	{
		InputStream is = null;
		try {
			HttpResponse response = createSocketInputStreamApache(strUrl, strUsername, strPassword, requestHeaders, iReadTimeoutMillis, strReferer, responseHeaders);
			is = response.getEntity().getContent();

			// make sure this stream can be reset
			if (!is.markSupported()) is = new BufferedInputStream(is, ResourceUtils.READBUF_SIZE);

			// The entity length is -1 when unknown and stays -1 after the cast, which tells
			// readers to use their own limit.
			UrlResponse urlResponse = getUrlResponse(is, (int) response.getEntity().getContentLength());
			// The handler must finish with the stream before returning, because it is closed
			// below.
			handler.notifySuccess(urlResponse);
		} catch (Exception ex) {
			// An exception thrown inside notifySuccess also lands here, so a handler can receive
			// both calls.
			Log.d(LOG_TAG, "failed to get content from url: " + strUrl, ex);
			try {
				handler.notifyFailure(ex);
			} catch (Exception ex2) {
				Log.d(LOG_TAG, "notifyFailure exceptioned", ex2);
			}
		}
		// Runs on both the success and the failure path.
		if (is != null) try {
			is.close();
		} catch (Exception ex) {}
	}

	public static String loadWebCamTextApache(String strUrl, String strUsername, String strPassword,
			int iReadTimeoutMillis,
			String strReferer,
			List<Header> requestHeaders,
			List<Header> responseHeaders)
	{
		// Cleared at fetch start; if the fetch fails, the holder stays cleared.
		final Ptr<String> output = getPtrString();
		doForUrlContentApache(strUrl, strUsername, strPassword, requestHeaders, responseHeaders, new AsyncCallbackInterface<UrlResponse>() {
			public void notifySuccess(UrlResponse urlResponse) {
				InputStream is = urlResponse._is;
				int maxSize;
				if (urlResponse._contentLength < 0) {
					maxSize = WebCamUtils.MAX_TEXT_SIZE;
				} else {
					maxSize = urlResponse._contentLength;
				}
				StringBuilder out = WebCamUtils.getStringBuilder();

				try {
					byte[] buffer = ResourceUtils.getReadBuf();

					// The limit is checked before each read, so the text can exceed maxSize by up
					// to one buffer; bytes are decoded with the platform default charset.
					while (out.length() < maxSize) {
						int n = is.read(buffer);
						if (-1 == n) break;
						if (n > 0) {
							// convert buffer
							String strText = new String(buffer, 0, n);
							out.append(strText);
						}
					}
				} catch (Exception ex) {
					// it is possible that an exception occurred but in this
					// case we should still use the returned data that we got
					if (out.length() == 0) out = null;
				}
				// out is null only when reading threw before any text arrived.
				if (out != null) {
					output.set(out.toString());
				}
			}

			public void notifyFailure(Throwable t) {
				// no need to log (logged elsewhere)
			}
		}, iReadTimeoutMillis, strReferer);
		// Returns the string itself, so a later getPtrString on this thread cannot change the
		// result.
		return output.get();
	}

	public static String loadWebCamTextApache(String strUrl, String strUsername, String strPassword, int iReadTimeoutMillis) {
		// Uses the URL as the referer and sends no extra headers.
		return loadWebCamTextApache(strUrl, strUsername, strPassword, iReadTimeoutMillis, strUrl, null, null);
	}

	/**
	 * A mutable holder that each thread reuses for every response.
	 */
	static public class UrlResponse {
		InputStream _is;
		int _contentLength;

		UrlResponse() {}

		void set(InputStream is, int contentLength) {
			_is = is;
			_contentLength = contentLength;
		}

		public InputStream getInputStream() {
			return _is;
		}

		public int getContentLength() {
			return _contentLength;
		}
	}
}
