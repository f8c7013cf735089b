package com.telrelor;

import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Robolectric is the app's host here. Its stock shadows of TabActivity and TabHost keep tabs in a list and start no
 * tab activity, and its ActivityThread can't launch the activities of a LocalActivityManager. These shadows let the
 * real TabActivity, TabHost and LocalActivityManager run, as on a device (robolectric.properties names them).
 */
public class HostShadows {

    /** Declares no implementation, so TabActivity's own getTabHost (the layout's TabHost) is used. */
    @Implements(TabActivity.class)
    public static class RealTabActivity extends ShadowActivityGroup {
    }

    /** Declares no implementation, so TabHost starts each tab's activity through LocalActivityManager. */
    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {
    }

    /** Declares no implementation, so a tab spec keeps its indicator and content. */
    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }

    /** ActivityThread asks the SDK sandbox about every launched intent and has no package service to answer. */
    @Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
    public static class NoSdkSandbox {
        @Implementation
        protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
            return false;
        }
    }
}
