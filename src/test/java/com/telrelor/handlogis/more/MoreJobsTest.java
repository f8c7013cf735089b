/*
 * Robolectric tests that drive the "more" tab the way a user does and check the screens, dialogs,
 * toasts, intents and stored flags that result. Tiles are addressed by index: 0 opens the FAQ
 * screen, 1 the contraband list, 2 a follow dialog, 3 feedback, 4 about and 5 the version check.
 * tap sends the touch pair and runs the main looper; open then builds whichever activity that tap
 * started. pick presses a row of the newest list dialog, and title reads a row of the FAQ or
 * contraband list. Tests share the backend server from TestSupport and, in places, change its
 * constants or stop it.
 */
package com.telrelor.handlogis.more;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.telrelor.TestSupport;
import com.telrelor.dialog.common.ListViewDialog;
import com.telrelor.dialog.common.VersionDialog;
import com.telrelor.handlogis.MainTabActivity;
import com.telrelor.handlogis.R;
import com.telrelor.handlogis.login.LoginActivity;
import com.telrelor.server.BackendServer;
import com.telrelor.utils.Utils;
import com.telrelor.widget.service.UpdateVersion;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Each test begins from a fresh main tab and reaches the more tab through TestSupport, so no
 * screen state carries over from one test to the next.
 */
@RunWith(RobolectricTestRunner.class)
public class MoreJobsTest extends TestSupport {

    /**
     * The application of the running test, used for string resources, the "userInfo" preferences
     * and shadows that record started services, activities and notifications.
     */
    private Application app;

    @Before
    public void setUp() {
        // Read in @Before so that every test uses the application Robolectric sets up for that
        // test.
        app = RuntimeEnvironment.getApplication();
    }

    /** The more tab, as the user opens it from the main tabs. */
    private Activity more() {
        return TestSupport.tab(TestSupport.mainTab(), "more");
    }

    /** Taps the generated tile at index i (ids 1..6 in more_main); the tiles act on touch, not on click. */
    private static void tap(Activity more, int i) {
        // The id is one more than the index, so tap(more, 5) finds the view with id 6 inside
        // more_main.
        View tile = more.findViewById(R.id.more_main).findViewById(i + 1);
        // A DOWN and an UP at the same point inside the tile together make one complete press.
        tile.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        tile.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        // Running the main looper lets whatever the tile posted (a started activity, a dialog or a
        // toast) exist before the caller checks for it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps tile i and builds the screen it starts. */
    private static Activity open(Activity more, int i) {
        tap(more, i);
        // getNextStartedActivity removes the intent it returns, so a second open on the same tab
        // reads the activity started by the second tap.
        Intent next = shadowOf(more).getNextStartedActivity();
        try {
            // The screen's class is taken from the intent's component; setup() takes it through
            // create, start and resume, so its first load has begun.
            return Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                    .setup().get();
        } catch (ClassNotFoundException e) {
            // Rethrown as an error so the helper needs no checked exception and the test fails at
            // once.
            throw new AssertionError(e);
        }
    }

    /** Presses row i of the ListViewDialog shown last. */
    private static void pick(int i) {
        // The newest dialog must contain dialog_list, as a ListViewDialog does; otherwise this
        // lookup fails.
        ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_list);
        // The row view comes straight from the adapter, so row i is adapter position i even if the
        // list has not been laid out yet.
        list.getAdapter().getView(i, null, list).findViewById(R.id.dialog_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String title(Activity a, int row) {
        // MoreProblemActivity rows live in problem_list; any other screen passed in is read from
        // contraband_list.
        ListView list = (ListView) a.findViewById(a instanceof MoreProblemActivity ? R.id.problem_list : R.id.contraband_list);
        // Returns "" while the list has no row at that index, so waitFor conditions can poll
        // before the data arrives; a row without MORE_TITLE gives "null".
        return list.getAdapter().getCount() > row ? String.valueOf(((java.util.Map<?, ?>) list.getAdapter().getItem(row)).get("MORE_TITLE")) : "";
    }

    @Test
    public void faqShowsBuiltInEntriesRefreshesAndCachesThemAndCallsTheChosenHotline() {
        Activity more = more();
        Activity faq = open(more, 0);
        assertTrue(faq instanceof MoreProblemActivity);
        TestSupport.waitFor(() -> "运单查询".equals(title(faq, 0)));
        faq.findViewById(R.id.top_right).performClick();
        TestSupport.waitFor(() -> "怎样查询运单？".equals(title(faq, 0)));
        assertEquals(4, ((ListView) faq.findViewById(R.id.problem_list)).getAdapter().getCount());
        Activity again = open(more, 0);
        TestSupport.waitFor(() -> "物流公司给我的账号怎么用？".equals(title(again, 1)));

        again.findViewById(R.id.kefu_layout).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof ListViewDialog);
        pick(1);
        Intent call = shadowOf(again).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:000-00000002", call.getDataString());

        // The second screen also checks that leaving during a refresh is handled.
        backDuringRefresh(again);
    }

    /** Refresh, then back before the answer is handled: the late answer must not reach the closed database. */
    private static void backDuringRefresh(Activity a) {
        // top_right starts a refresh and top_back is pressed before its answer has been handled.
        a.findViewById(R.id.top_right).performClick();
        a.findViewById(R.id.top_back).performClick();
        // The wait gives the late answer time to arrive after the screen has closed; any exception
        // thrown while it is handled fails the test.
        TestSupport.settle(1000);
        assertTrue(a.isFinishing());
    }

    @Test
    public void contrabandShowsBuiltInEntriesThenRefreshedAndCachedOnes() {
        Activity more = more();
        Activity c = open(more, 1);
        assertTrue(c instanceof MoreContrabandActivity);
        TestSupport.waitFor(() -> "空运禁运类".equals(title(c, 4)));
        c.findViewById(R.id.top_right).performClick();
        TestSupport.waitFor(() -> "易燃易爆物品".equals(title(c, 0)));
        Activity again = open(more, 1);
        TestSupport.waitFor(() -> "管制器具".equals(title(again, 2)));
        backDuringRefresh(again);
    }

    @Test
    public void feedbackNeedsLoginAndSubmitsTheOpinion() {
        Activity more = more();
        tap(more, 3);
        assertEquals(LoginActivity.class.getName(), shadowOf(more).getNextStartedActivity().getComponent().getClassName());

        TestSupport.loggedIn();
        Activity op = open(more, 3);
        TextView opinion = (TextView) op.findViewById(R.id.more_opinion);
        opinion.setText("查询页面能否显示预计到达时间？");
        ((TextView) op.findViewById(R.id.more_mail)).setText("user@example.com");
        op.findViewById(R.id.more_submit_btn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_ensure_btn).performClick();
        TestSupport.waitFor(() -> app.getString(R.string.opinion_success).equals(toast()));
        assertEquals("", opinion.getText().toString());
        assertEquals("140", ((TextView) op.findViewById(R.id.more_opinion_msg)).getText().toString());
    }

    @Test
    public void feedbackChecksInOrderAndTheCounterDialogTrimsOrClears() {
        TestSupport.loggedIn();
        Activity op = open(more(), 3);
        TextView opinion = (TextView) op.findViewById(R.id.more_opinion), mail = (TextView) op.findViewById(R.id.more_mail);
        TextView counter = (TextView) op.findViewById(R.id.more_opinion_msg);
        View submit = op.findViewById(R.id.more_submit_btn);
        submit.performClick();
        assertEquals(op.getString(R.string.opinion_empty), toast());

        // A string of 150 copies of one character, ten over the limit of 140.
        opinion.setText(new String(new char[150]).replace('\0', '长'));
        // The counter shows 140 − 150 = −10, followed by the clear mark.
        assertEquals("-10   ×", counter.getText().toString());
        submit.performClick();
        assertEquals(op.getString(R.string.opinion_exceed), toast());
        counter.performClick();
        assertEquals(3, ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_list)).getAdapter().getCount());
        pick(0); // 清空超出限制文字
        // Row 0 of the three-row dialog trims the text to exactly 140 characters, so the counter
        // reads 0 with the mark still shown.
        assertEquals(140, opinion.getText().length());
        assertEquals("0   ×", counter.getText().toString());

        submit.performClick();
        assertEquals(op.getString(R.string.mail_hint), toast());
        mail.setText("user@");
        submit.performClick();
        assertEquals(op.getString(R.string.emailErr), toast());

        // Now that the text is within the limit, the dialog has only two rows, and its row 0
        // clears the whole opinion.
        counter.performClick();
        assertEquals(2, ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_list)).getAdapter().getCount());
        pick(0); // 清空文字
        assertEquals("", opinion.getText().toString());
        assertEquals("140", counter.getText().toString());
    }

    @Test
    public void newerVersionOffersTheUpdateWhichDownloadsAndOpensTheInstaller() throws Exception {
        BackendServer.setConstValue("VERSION_ANDROID_PUBLIC", "12");
        MainTabActivity main = TestSupport.mainTab();
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() instanceof VersionDialog);
        Dialog vd = ShadowDialog.getLatestDialog();
        assertEquals("前往更新2.1版", ((TextView) vd.findViewById(R.id.new_btn)).getText().toString());
        vd.findViewById(R.id.new_btn).performClick();
        // The service is only recorded as started here; the test builds and runs it further down
        // with this same intent.
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(UpdateVersion.class.getName(), start.getComponent().getClassName());
        SharedPreferences prefs = app.getSharedPreferences("userInfo", 0);
        assertTrue(prefs.getBoolean("isDownload", false));

        Activity more = TestSupport.tab(main, "more");
        tap(more, 5);
        assertEquals(app.getString(R.string.downloading), toast());

        // startCommand runs the service's download with the intent the dialog sent.
        UpdateVersion service = Robolectric.buildService(UpdateVersion.class, start).create().startCommand(0, 1).get();
        TestSupport.waitFor(() -> shadowOf(service).isStoppedBySelf()); // its last step
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The installer is handed a file the download really wrote, not just a path.
        assertTrue(new File(install.getData().getPath()).length() > 0);
        assertFalse(prefs.getBoolean("isDownload", true));
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        assertEquals("下载完成", n.extras.getString(Notification.EXTRA_TEXT));

        tap(more, 5);
        // Comparing against vd makes sure a new dialog appeared, not the first one that is still
        // recorded as shown.
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != vd && ShadowDialog.getLatestDialog() instanceof VersionDialog);
        BackendServer.setConstValue("VERSION_ANDROID_PUBLIC", "1");
        tap(more, 5);
        TestSupport.waitFor(() -> app.getString(R.string.version_no).equals(toast()));
    }

    @Test
    public void aboutShowsTheAppVersion() {
        // Tile 4 opens the about screen.
        Activity about = open(more(), 4);
        assertEquals("V1.0 for Android", ((TextView) about.findViewById(R.id.about_version)).getText().toString());
    }

    @Test
    public void followOpensWechatOrFollowsOnWeibo() {
        Activity more = more();
        tap(more, 2);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ListViewDialog);
        pick(0);
        assertEquals("您还没有安装微信应用！", toast());

        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        shadowOf(app.getPackageManager()).installPackage(wechat);
        tap(more, 2);
        pick(0);
        Intent link = shadowOf(more).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertTrue(link.getDataString().startsWith("http://weixin.qq.com/"));

        tap(more, 2);
        pick(1);
        assertEquals("关注成功！", toast());
        tap(more, 2);
        pick(1);
        assertEquals("已添加过关注！", toast());
        tap(more, 2);
        pick(2);
        assertEquals("关注成功！", toast());
    }

    @Test
    public void withoutNetworkOrServerEachCallIsRefusedAndNothingIsLeftHalfDone() {
        TestSupport.loggedIn();
        Activity more = more();
        Activity faq = open(more, 0), contraband = open(more, 1), op = open(more, 3);
        TestSupport.waitFor(() -> !title(faq, 0).isEmpty() && !title(contraband, 0).isEmpty());
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // A null active network is what the app reads as having no connection.
        shadowOf(cm).setActiveNetworkInfo(null);

        tap(more, 5);
        assertEquals(Utils.netWorkNoMsg, toast());
        // Clearing the toast record makes sure each assertion sees the toast of its own action,
        // not an earlier one.
        ShadowToast.reset();
        tap(more, 2);
        pick(1);
        assertEquals(Utils.netWorkNoMsg, toast());
        for (Activity a : new Activity[] { faq, contraband }) {
            ShadowToast.reset();
            a.findViewById(R.id.top_right).performClick();
            assertEquals(Utils.netWorkNoMsg, toast());
        }
        ((TextView) op.findViewById(R.id.more_opinion)).setText("意见");
        ((TextView) op.findViewById(R.id.more_mail)).setText("user@example.com");
        op.findViewById(R.id.more_submit_btn).performClick();
        // Reset after pressing submit, which only opens the confirm dialog, so the toast checked
        // belongs to the confirm step.
        ShadowToast.reset();
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_ensure_btn).performClick();
        assertEquals(Utils.netWorkNoMsg, toast());

        // online, but the server is gone: the refresh says so and keeps the built-in rows
        shadowOf(cm).setActiveNetworkInfo(online);
        // The network is back but the backend no longer answers, so the refresh reaches the
        // exception path instead of the no-network path.
        server.stop(0);
        ShadowToast.reset();
        faq.findViewById(R.id.top_right).performClick();
        TestSupport.waitFor(() -> Utils.netWorkExceptionMsg.equals(toast()));
        assertEquals("运单查询", title(faq, 0));
        // a failed download still clears isDownload, and opens no installer
        SharedPreferences prefs = app.getSharedPreferences("userInfo", 0);
        // commit() writes at once, so the service created next reads the flag as true.
        prefs.edit().putBoolean("isDownload", true).commit();
        // Built without the update dialog's intent, and with the server stopped, so this download
        // cannot succeed.
        UpdateVersion service = Robolectric.buildService(UpdateVersion.class).create().startCommand(0, 1).get();
        TestSupport.waitFor(() -> shadowOf(service).isStoppedBySelf());
        assertFalse(prefs.getBoolean("isDownload", true));
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
