/*
 * Checks the app's start path: a first run shows three welcome pages whose last page's button
 * opens the main tabs, and a later run shows an animated splash before starting the tabs on the
 * home tab. Both tests expect MainActivity to start MainTabActivity, which the runner only
 * records, so the second test builds the tabs by hand from the recorded intent.
 */
package com.telrelor.handlogis;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.ant.liao.GifView;
import com.telrelor.TestSupport;
import com.telrelor.handlogis.home.HomeActivity;
import com.telrelor.handlogis.login.LoginActivity;
import com.telrelor.utils.Utils;
import com.telrelor.widget.MyGallery;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends TestSupport {


    @Test
    public void firstRunShowsWelcomePagesAndTheLastOneOpensTheTabs() {
        // Nothing is stored under ifFirstIn yet, which the test expects to mean a first run with
        // welcome pages.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        MyGallery gallery = (MyGallery) main.findViewById(R.id.gallery1);
        assertEquals(3, gallery.getAdapter().getCount());
        // Page 0 has its enter button gone; only the last page shows it.
        assertEquals(View.GONE, gallery.getAdapter().getView(0, null, gallery).findViewById(R.id.btn).getVisibility());
        Button enter = (Button) gallery.getAdapter().getView(2, null, gallery).findViewById(R.id.btn);
        assertEquals(View.VISIBLE, enter.getVisibility());
        // with no network a toast says so and the tabs still open
        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device look offline, which is what the no-network toast
        // check relies on.
        shadowOf(cm).setActiveNetworkInfo(null);
        enter.performClick();
        assertEquals(Utils.netWorkNoMsg, ShadowToast.getTextOfLatestToast());
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(MainTabActivity.class.getName(), next.getComponent().getClassName());
        // The tabs open even without a network, and the welcome screen finishes itself.
        assertTrue(main.isFinishing());
    }

    @Test
    public void laterRunShowsSplashThenHomeTab() {
        // Storing false under ifFirstIn makes MainActivity take the later-run path with the
        // splash.
        RuntimeEnvironment.getApplication().getSharedPreferences("userInfo", 0).edit().putBoolean("ifFirstIn", false).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup content = (ViewGroup) main.findViewById(android.R.id.content);
        assertTrue(content.getChildAt(0) instanceof GifView);
        // The splash starts the tabs after a delay, so the main looper is run until an intent is
        // queued. peek leaves that intent for getNextStartedActivity below.
        TestSupport.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(MainTabActivity.class.getName(), next.getComponent().getClassName());

        // The recorded intent is replayed to build the tabs as they would be started.
        MainTabActivity tabs = Robolectric.buildActivity(MainTabActivity.class, next).setup().get();
        assertEquals("home", MainTabActivity.tabHost.getCurrentTabTag());
        assertTrue(tabs.getLocalActivityManager().getActivity("home") instanceof HomeActivity);
        // "my" without a member id opens LoginActivity instead of the tab
        tabs.findViewById(R.id.my_btn).performClick();
        // startServer cleared Utils.memberId before this test, so nobody is logged in and the tap
        // above starts LoginActivity.
        Intent login = shadowOf((android.app.Activity) tabs).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // The tab does not change while login is pending.
        assertEquals("home", MainTabActivity.tabHost.getCurrentTabTag());
    }
}
