/*
 * Groups the custom Robolectric shadows these tests rely on. Each nested class takes effect only
 * once it is registered as a shadow in the Robolectric configuration, where it replaces
 * Robolectric's own shadow for its class. The empty ones change behaviour only by taking that
 * place.
 */
package com.lorbera.call2.host;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.Instrumentation;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part where Robolectric falls short of a phone: intents are parcelled on their way, its own tab and activity-group shadows
 * would stop the tabs' activities from starting, so these empty ones let the framework's code run,
 * an activity started inside a tab gets the parent the framework gave it, and the SDK sandbox check that
 * LocalActivityManager reaches answers "not a sandbox activity".
 */
public class HostShadows {
	/** Intents reach the next activity as a copy, parcelled as the system sends them. */
	@Implements(Instrumentation.class)
	public static class ParcellingInstrumentation extends ShadowInstrumentation {
		@Implementation
		@Override
		protected Instrumentation.ActivityResult execStartActivity(Context who, IBinder thread, IBinder token,
				Activity target, Intent intent, int requestCode, Bundle options) {
			// Writing the intent out and reading it back gives the started activity a copy, so
			// later changes by the sender don't reach it, and an extra that cannot be parcelled
			// fails here as on a device.
			Parcel parcel = Parcel.obtain();
			intent.writeToParcel(parcel, 0);
			// Rewinds so that the read starts at the intent just written.
			parcel.setDataPosition(0);
			Intent copy = Intent.CREATOR.createFromParcel(parcel);
			parcel.recycle();
			return super.execStartActivity(who, thread, token, target, copy, requestCode, options);
		}
	}

	@Implements(Activity.class)
	public static class RealParentActivity extends ShadowActivity {
		@RealObject
		private Activity activity;

		@Implementation
		@Override
		protected Activity getParent() {
			// Reads the framework's mParent field, which Activity.attach fills for an activity
			// embedded by LocalActivityManager.
			return ReflectionHelpers.getField(activity, "mParent");
		}
	}

	/**
	 * Adds nothing of its own beyond ShadowViewGroup, so the framework's TabHost code runs.
	 */
	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	@Implements(ActivityGroup.class)
	public static class RealActivityGroup extends RealParentActivity {
	}

	/**
	 * Extends RealParentActivity, so a tab or group activity, whose shadow this is, still answers
	 * getParent from mParent.
	 */
	@Implements(TabActivity.class)
	public static class RealTabActivity extends RealParentActivity {
	}

	@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
	public static class NoSdkSandbox {
		@Implementation
		protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
			// Always false, so LocalActivityManager starts each tab's intent as an ordinary
			// activity.
			return false;
		}
	}
}
