package com.telrelor;

import static org.robolectric.Shadows.shadowOf;

import java.util.function.BooleanSupplier;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.telrelor.handlogis.MainTabActivity;
import com.telrelor.server.BackendServer;
import com.telrelor.utils.SoapObjectUtils;
import com.telrelor.utils.Utils;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Shared steps of the job tests: the backend stand-in (a fresh one per test, for the test classes that extend this),
 * the app's login state, waiting for worker threads.
 */
public class TestSupport {

    protected HttpServer server;

    @Before
    public void startBackend() {
        server = startServer();
    }

    @After
    public void stopBackend() {
        server.stop(0);
    }

    /** Seed member of the backend stand-in (stubs/server/.../seed.txt). */
    public static final String MEMBER = "test01", PASSWORD = "123456";

    /** Starts a fresh backend on a free port and points the app at it; clears the app's static login state. */
    public static HttpServer startServer() {
        // worker threads of the previous test (they sleep up to 500 ms before posting back) end against
        // the stopped server first, or they would post into this test
        settle(800);
        HttpServer server = BackendServer.start(0);
        SoapObjectUtils.serverAddress = "http://localhost:" + server.getAddress().getPort();
        Utils.memberId = "";
        return server;
    }

    /** The state LoginActivity leaves after a successful login of the seed member. */
    public static void loggedIn() {
        Context c = RuntimeEnvironment.getApplication();
        c.getSharedPreferences("userInfo", 0).edit().putString("memberId", MEMBER).putString("memberName", "张三")
                .putString("memberType", "1").putString("memberPhone", "").putString("memberAddress", "")
                .putBoolean("ifFirstIn", false).commit();
        Utils.memberId = MEMBER;
    }

    /** Runs the main looper until the condition holds, letting worker threads post back; fails after 10 s. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached in 10 s");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Runs the main looper for the given time, for work that leaves no visible trace to wait for. */
    public static void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The main tabs as MainActivity opens them, with the member id MainActivity reads from "userInfo". */
    public static MainTabActivity mainTab() {
        Utils.memberId = RuntimeEnvironment.getApplication().getSharedPreferences("userInfo", 0).getString("memberId", "");
        return Robolectric.buildActivity(MainTabActivity.class).setup().get();
    }

    /** The activity shown in the given tab ("home", "xianlu", "my", "more"), after switching to it. */
    public static Activity tab(MainTabActivity main, String tag) {
        MainTabActivity.tabHost.setCurrentTabByTag(tag);
        shadowOf(Looper.getMainLooper()).idle();
        return main.getLocalActivityManager().getActivity(tag);
    }

    /** A view of an activity, a dialog or a view. */
    public static View find(Object root, int id) {
        return root instanceof Activity ? ((Activity) root).findViewById(id)
                : root instanceof Dialog ? ((Dialog) root).findViewById(id) : ((View) root).findViewById(id);
    }

    public static String text(Object root, int id) {
        return ((TextView) find(root, id)).getText().toString();
    }

    public static void type(Object root, int id, String value) {
        ((TextView) find(root, id)).setText(value);
    }

    public static void click(Object root, int id) {
        find(root, id).performClick();
    }

    /** A finger put down and lifted inside the view, for the tiles that act on touch. */
    public static void touch(View v) {
        float y = v.getHeight() / 2f;
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, y, 0));
    }

    public static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }
}
