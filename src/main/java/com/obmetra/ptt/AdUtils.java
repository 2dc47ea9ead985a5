/*
 * Provides a lazily built set of keywords, split from a fixed space-separated string, and a
 * reflective call to View.setLayerType that quietly does nothing when the method cannot be found
 * or the call throws. Both results are cached in static fields, so each is built or looked up at
 * most once per process.
 */
package com.obmetra.ptt;

import android.graphics.Paint;
import android.view.View;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;

public class AdUtils {
    static final String KEYWORDS = "walkie talkie ptt communication chat voice messaging talk";
    static HashSet<String> g_hashKeywords;

	public static Set<String> getKeywords() {
		if(g_hashKeywords == null) {
			g_hashKeywords = new HashSet<String>();
			final String keywords[] = KEYWORDS.split(" ");
			for(String keyword : keywords) {
				g_hashKeywords.add(keyword);
			}
		}
		
		return g_hashKeywords;
	}

	static boolean g_checkedSetLayerType;
    static Method g_methodSetLayerType;
    
	//Looked up once; stays null when View has no setLayerType method.
	static Method getMethodSetLayerType() {
		if(!g_checkedSetLayerType) {
			// The flag is set before the lookup, so a failed lookup is never retried and later
			// calls return null at once.
			g_checkedSetLayerType = true;
			
			try {
				g_methodSetLayerType = View.class.getMethod("setLayerType", Integer.TYPE, Paint.class);
			}
			catch(Exception ex) {
			}
		}
		
		return g_methodSetLayerType;
	}
    
	/**
	 * When the lookup returned null, or invoke throws, the call is a no-op and nothing is
	 * reported.
	 */
	public static void setLayerType(View view, int layerType, Paint paint) {
		try {
			final Method m = getMethodSetLayerType();
			if(m != null) {
				m.invoke(view, layerType, paint);
			}
		}
		catch(Exception ex) {
		}
	}
}
