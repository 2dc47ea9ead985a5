package com.obmetra.ptt.stubs;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.TabActivity;
import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowTabActivity;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Stand-in for the phone's tab screen: Robolectric's own shadows give a TabActivity a detached
 * TabHost that never shows its tabs, so the main screen draws blank and its lists never lay out
 * rows. These shadows let Android's real TabActivity, TabHost and TabSpec run instead.
 * Installed by AppTestBase's {@code @Config(shadows = ...)}.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {
	@Implements(TabHost.TabSpec.class)
	public static class Spec {
	}

	@Implements(TabActivity.class)
	public static class Activity extends ShadowTabActivity {
		@RealObject
		TabActivity mActivity;

		@Implementation
		@Override
		protected TabHost getTabHost() {
			return reflector(Real.class, mActivity).getTabHost();
		}
	}

	@ForType(TabActivity.class)
	interface Real {
		@Direct
		TabHost getTabHost();
	}
}
