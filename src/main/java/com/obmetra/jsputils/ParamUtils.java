/*
 * Extracts one query-parameter value from a URL string, returning null when either input is empty,
 * no name matches, or parsing fails.
 */
package com.obmetra.jsputils;

import android.util.Log;

import com.obmetra.common.StringUtils;

import java.net.URI;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

public class ParamUtils {
	final static String TAG = ParamUtils.class.getSimpleName();

	public static String getParameterValue(String url, String parameterName) {
		String ret = null;
		
		// An empty url or parameter name skips parsing entirely, leaving the result null.
		if (StringUtils.isEmpty(url) == false  && StringUtils.isEmpty(parameterName) == false) {
			try {
				URI uri = URI.create(url);
				List<NameValuePair> params = URLEncodedUtils.parse(uri, "UTF-8");
				// first parameter whose name matches, ignoring case
				for (NameValuePair param : params) {
					String name = param.getName();
					if (parameterName.equalsIgnoreCase(name)) {
						ret = param.getValue();
						break;
					}
				}
			} catch (Exception ex) {
				// A malformed URL makes URI.create throw, so the error is logged and null is
				// returned rather than thrown.
				Log.e(TAG, "getParameterValue() exceptioned: " + ex, ex);
			}
		}

		return ret;
	}

}
