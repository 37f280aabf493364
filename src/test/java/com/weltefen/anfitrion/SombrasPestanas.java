/*
 * Robolectric shadows that stand aside so the real tab classes run. A shadow declared with
 * @Implements but no @Implementation methods leaves the real methods in place. The classes nest as
 * the platform's do, TabActivity under ActivityGroup under Activity, so each keeps the shadow
 * behaviour of its parent. Only two methods are replaced: sandbox detection always says no, and
 * getParent falls back to the activity's own mParent field.
 */
package com.weltefen.anfitrion;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part: Robolectric's own TabHost and TabActivity shadows never start a tab's intent.
 * These shadows, named in robolectric.properties, let the real tab code run so each tab's activity
 * starts, resumes and switches inside the home screen, as on a device.
 */
public final class SombrasPestanas {

	private SombrasPestanas() {
	}

	/** The real TabHost runs. */
	@Implements(TabHost.class)
	public static class SombraTabHost extends ShadowViewGroup {
	}

	/** The real TabSpec runs. */
	@Implements(TabHost.TabSpec.class)
	public static class SombraTabSpec {
	}

	/** The real TabActivity runs. */
	@Implements(TabActivity.class)
	public static class SombraTabActivity extends SombraActivityGroup {
	}

	/** The real ActivityGroup (and its LocalActivityManager) runs. */
	@Implements(ActivityGroup.class)
	public static class SombraActivityGroup extends SombraActivity {
	}

	/** A tab's intent is never an SDK sandbox activity. */
	@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
	public static class SombraSdkSandbox {
		@Implementation
		protected static boolean isSdkSandboxActivityIntent(Context contexto, Intent intent) {
			return false;
		}
	}

	/** A tab's activity sees the home screen as its parent. */
	@Implements(Activity.class)
	public static class SombraActivity extends ShadowActivity {
		@RealObject
		private Activity actividad;

		@Implementation
		@Override
		protected Activity getParent() {
			// The shadow's parent comes first; when it has none, the platform field read by
			// reflection gives it.
			Activity padre = super.getParent();
			return padre != null ? padre : (Activity) ReflectionHelpers.getField(actividad, "mParent");
		}
	}
}
