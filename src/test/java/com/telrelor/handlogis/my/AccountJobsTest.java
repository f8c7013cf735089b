/*
 * Robolectric tests for the account screens reached from the "my" tab: login, registration,
 * logout, account details and the three favourite lists (goods, lines, shippers), each checked
 * against the backend that SoapObjectUtils.serverAddress points to. openLogin and openFromMy build
 * the main tab, keep it in main and start the wanted screen from it. The list helpers work on the
 * ListView inside a PullDownView: pull reloads the first page, toBottom asks for the next one, and
 * count leaves out the footer. serverRows reads the server's stored collections directly, and
 * record puts a forwarding proxy in front of the backend so request bodies can be checked.
 */
package com.telrelor.handlogis.my;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.IBinder;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;
import com.telrelor.TestSupport;
import com.telrelor.db.DBHelper;
import com.telrelor.handlogis.MainTabActivity;
import com.telrelor.handlogis.R;
import com.telrelor.handlogis.login.LoginActivity;
import com.telrelor.utils.SoapObjectUtils;
import com.telrelor.utils.Utils;
import com.telrelor.widget.pullDown.PullDownView;
import com.telrelor.widget.push.PushService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** The account jobs from the "my" tab: login, register, logout, account details, favourite goods, lines, shippers. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest extends TestSupport {

    /**
     * The value the login request must carry in Password when the user types 123456;
     * editAccountDetails also uses it to log in directly against the backend.
     */
    private static final String MD5_123456 = "e10adc3949ba59abbe56e057f20f883e";
    /**
     * The recording proxy from record(), or null in tests that do not call it; tearDown stops it.
     */
    private HttpServer proxy;
    /**
     * The main tab built by the last openLogin or openFromMy, kept so logInFromTheMyTab can hand
     * the login result back to it.
     */
    private MainTabActivity main;

    @After
    public void tearDown() {
        if (proxy != null) {
            proxy.stop(0);
        }
    }

    // ------------------------------------------------------------------ jobs

    @Test
    public void logInFromTheMyTab() throws IOException {
        // The proxy is installed before the login screen exists, so the login request passes
        // through it. The test then checks what was sent (password value and push device id), what
        // was stored in userInfo, and that a RESULT_OK delivered to the main tab switches it to
        // the my tab.
        List<String> calls = record();
        ShadowActivity.IntentForResult req = openLogin();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, req.intent).setup().get();
        logIn(login, "test01", "123456");
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        String clientId = prefs("PushService").getString("deviceID", "");
        assertFalse(clientId.isEmpty());
        // The first recorded body that contains the login element; get() fails the test if no such
        // request was sent.
        String call = calls.stream().filter(c -> c.contains("<login ")).findFirst().get();
        assertTrue(call.contains("<Password>" + MD5_123456 + "</Password>"));
        assertTrue(call.contains("<DeviceID>" + clientId + "</DeviceID>"));
        SharedPreferences u = prefs("userInfo");
        assertEquals("test01 张三 1 13900000001 杭州市西湖区文三路100号", u.getString("memberId", "") + " "
                + u.getString("memberName", "") + " " + u.getString("memberType", "") + " "
                + u.getString("memberPhone", "") + " " + u.getString("memberAddress", ""));
        // Delivers the result as if LoginActivity had returned it to the main tab.
        shadowOf((Activity) main).receiveResult(req.intent, Activity.RESULT_OK, null);
        assertEquals("my", MainTabActivity.tabHost.getCurrentTabTag());
        assertTrue(main.getLocalActivityManager().getActivity("my") instanceof MyActivity);
    }

    @Test
    public void registerACompanyThenLogIn() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, openLogin().intent).setup().get();
        click(login, R.id.reg_switch);
        click(login, R.id.geren);
        click(login, R.id.qiye);
        type(login, R.id.reg_user_name, "corp01");
        type(login, R.id.reg_password, "secret");
        click(login, R.id.reg_btn);
        waitToast("已注册成功，您可以直接登录了！");
        assertEquals(View.VISIBLE, login.findViewById(R.id.login_box).getVisibility());
        assertEquals("corp01", text(login, R.id.login_user_name));
        logIn(login, "corp01", "secret");
        assertEquals("2", prefs("userInfo").getString("memberType", ""));
    }

    @Test
    public void logOut() {
        TestSupport.loggedIn();
        main = TestSupport.mainTab();
        Activity my = TestSupport.tab(main, "my");
        click(my, R.id.logout_btn);
        click(ShadowDialog.getLatestDialog(), R.id.confirm_ensure_btn);
        TestSupport.waitFor(() -> "home".equals(MainTabActivity.tabHost.getCurrentTabTag()));
        // The default "x" shows that the key is stored as an empty string rather than left out.
        assertEquals("", prefs("userInfo").getString("memberId", "x"));
        assertEquals("", Utils.memberId);
        Intent stopped = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
        assertEquals(PushService.class.getName(), stopped.getComponent().getClassName());
    }

    @Test
    public void editAccountDetails() {
        AccountActivity acc = openFromMy(AccountActivity.class, 0, 0);
        assertEquals("test01", text(acc, R.id.member_id_name));
        assertEquals("张三", text(acc, R.id.member_name));
        type(acc, R.id.member_name, "李四");
        type(acc, R.id.member_phone, "13700000002");
        type(acc, R.id.member_address, "北京市东城区1号");
        click(acc, R.id.account_submit);
        click(ShadowDialog.getLatestDialog(), R.id.confirm_ensure_btn);
        waitToast("帐号资料编辑成功！");
        assertEquals("李四", prefs("userInfo").getString("memberName", ""));
        Map<String, Object> again = SoapObjectUtils.getSoapList("login",
                new String[][] { { "MemberId", "test01" }, { "Password", MD5_123456 } }).get(0);
        assertEquals("李四 13700000002 北京市东城区1号",
                again.get("NAME") + " " + again.get("PHONE") + " " + again.get("LINK_ADDRESS"));
    }

    @Test
    public void favouriteGoods() {
        GoodsActivity goods = openFromMy(GoodsActivity.class, 2, 0);
        ListView list = list(goods, R.id.good_list_view);
        TestSupport.waitFor(() -> goods.findViewById(R.id.no_good_text).getVisibility() == View.VISIBLE);
        click(goods, R.id.good_add);
        submit(R.id.good_name, "钢材");
        TestSupport.waitFor(() -> rows(list, R.id.good_name).equals("钢材"));
        // Tapping a row opens the edit dialog, which submit fills in as the newest dialog.
        click(list.getChildAt(0), R.id.good_name_layout);
        submit(R.id.good_name, "铝材");
        TestSupport.waitFor(() -> rows(list, R.id.good_name).equals("铝材"));
        assertEquals("铝材", serverRows("2", "GOODS_NAME"));
        delete(goods, list, R.id.good_name_layout, R.id.good_add);
        TestSupport.waitFor(() -> goods.findViewById(R.id.no_good_text).getVisibility() == View.VISIBLE);
        assertEquals("", serverRows("2", "GOODS_NAME"));
        // 21 on the server: a pull fetches 20, the bottom of the list the 21st; the cache then holds each once
        for (int i = 0; i < 21; i++) {
            SoapObjectUtils.getSoapList("setCollect", new String[][] { { "MemberId", "test01" },
                    { "CollectType", "2" }, { "GoodName", "货" + i } });
        }
        pull(list);
        TestSupport.waitFor(() -> count(list) == 20);
        toBottom(list);
        TestSupport.waitFor(() -> count(list) == 21);
        // Built with no intent from the my tab; it starts from what the previous screen cached.
        GoodsActivity again = Robolectric.buildActivity(GoodsActivity.class).setup().get();
        ListView cached = list(again, R.id.good_list_view);
        TestSupport.waitFor(() -> count(cached) == 20);
        toBottom(cached);
        TestSupport.waitFor(() -> count(cached) == 21);
    }

    @Test
    public void favouriteLines() {
        LineActivity lines = openFromMy(LineActivity.class, 2, 1);
        ListView list = list(lines, R.id.line_list_view);
        click(lines, R.id.line_add);
        Dialog d = ShadowDialog.getLatestDialog();
        click(d, R.id.start_station);
        click(d, R.id.end_station);
        drag(d.findViewById(R.id.province), 1);
        click(d, R.id.submit_btn);
        TestSupport.waitFor(() -> rows(list, R.id.line_name).equals("北京市第1地区第1区县 － 天津市第1地区第1区县"));
        click(list.getChildAt(0), R.id.line_name_layout);
        // Gives the edit dialog's opening its two seconds before its stations are tapped.
        animate();
        click(d, R.id.end_station);
        animate();
        drag(d.findViewById(R.id.city), 2);
        click(d, R.id.submit_btn);
        TestSupport.waitFor(() -> rows(list, R.id.line_name).equals("北京市第1地区第1区县 － 天津市第1地区第3区县"));
        assertEquals("110101-120103", serverRows("3", "START_STATION") + "-" + serverRows("3", "END_STATION"));
        delete(lines, list, R.id.line_name_layout, R.id.line_add);
        TestSupport.waitFor(() -> lines.findViewById(R.id.no_line_text).getVisibility() == View.VISIBLE);
        assertEquals("", serverRows("3", "START_STATION"));
    }

    @Test
    public void favouriteShippers() {
        ShipperActivity shippers = openFromMy(ShipperActivity.class, 2, 2);
        ListView list = list(shippers, R.id.shipper_list_view);
        click(shippers, R.id.shipper_add);
        Dialog d = ShadowDialog.getLatestDialog();
        type(d, R.id.shipper_name, "王五");
        type(d, R.id.shipper_phone, "13600000003");
        click(d, R.id.shipper_area);
        type(d, R.id.shipper_address, "长安街1号");
        click(d, R.id.submit_btn);
        TestSupport.waitFor(() -> rows(list, R.id.shipper_name).equals("王五"));
        assertEquals("北京市第1地区第1区县长安街1号", text(list.getChildAt(0), R.id.shipper_address));
        click(list.getChildAt(0), R.id.shipper_name_layout);
        submit(R.id.shipper_phone, "13600000004");
        TestSupport.waitFor(() -> text(list.getChildAt(0), R.id.shipper_phone).equals("13600000004"));
        assertEquals("13600000004", serverRows("4", "SHIPPER_PHONE"));
        delete(shippers, list, R.id.shipper_name_layout, R.id.shipper_add);
        TestSupport.waitFor(() -> shippers.findViewById(R.id.no_shipper_text).getVisibility() == View.VISIBLE);
        assertEquals("", serverRows("4", "SHIPPER_NAME"));
    }

    @Test
    public void aFailedPullKeepsThePageOfTheShownRows() {
        for (int i = 0; i < 41; i++) {
            SoapObjectUtils.getSoapList("setCollect", new String[][] { { "MemberId", "test01" }, { "CollectType", "4" },
                    { "ShipperName", "人" + i }, { "ShipperPhone", "13600000003" }, { "ShipperArea", "110101" } });
        }
        ShipperActivity shippers = openFromMy(ShipperActivity.class, 2, 2);
        ListView list = list(shippers, R.id.shipper_list_view);
        TestSupport.waitFor(() -> shippers.findViewById(R.id.no_shipper_text).getVisibility() == View.VISIBLE);
        // two pulls and two pages each: after the failed pull below the rows still come from the server
        for (int i = 0; i < 2; i++) {
            toTop(list);
            pull(list);
            TestSupport.waitFor(() -> count(list) == 20);
            toBottom(list);
            TestSupport.waitFor(() -> count(list) == 40);
        }
        String address = SoapObjectUtils.serverAddress;
        // Nothing is expected to answer at this address, so the pull fails with the
        // network-exception toast; the real address is put back right after.
        SoapObjectUtils.serverAddress = "http://localhost:1";
        toTop(list);
        pull(list);
        waitToast(Utils.netWorkExceptionMsg);
        SoapObjectUtils.serverAddress = address;
        toBottom(list);
        TestSupport.waitFor(() -> count(list) != 40);
        // 40 rows shown plus the one row the server has past offset 40.
        assertEquals(41, count(list));
    }

    @Test
    public void anOrderTheFirstLoadCannotReadStaysStored() {
        TestSupport.loggedIn();
        SQLiteDatabase db = new DBHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
        db.execSQL("insert into BS_ORDER(ORDER_CODE, OPT_USER, ORDER_STATUS, GOOD_NUM) values ('SO1', 'test01', '0', x'01')");
        openFromMy(OrderActivity.class, 1, 0);
        TestSupport.settle(1500);
        assertEquals(1, DatabaseUtils.queryNumEntries(db, "BS_ORDER"));
        assertEquals(Utils.netWorkExceptionMsg, toast());
    }

    @Test
    public void aStationTappedAgainTakesTheNextPick() {
        LineActivity lines = openFromMy(LineActivity.class, 2, 1);
        click(lines, R.id.line_add);
        Dialog d = ShadowDialog.getLatestDialog();
        click(d, R.id.start_station);
        click(d, R.id.start_station);
        drag(d.findViewById(R.id.province), 1);
        assertEquals("天津市第1地区第1区县", text(d, R.id.start_station));
    }

    @Test
    public void leavingLoginWhileItRuns() {
        ActivityController<LoginActivity> c = Robolectric.buildActivity(LoginActivity.class, openLogin().intent).setup();
        type(c.get(), R.id.login_user_name, "test01");
        type(c.get(), R.id.login_password, "123456");
        click(c.get(), R.id.login_btn);
        c.pause().stop().destroy();
        // a device's destroy also takes down the screen's windows, the waiting dialog's with them
        ReflectionHelpers.callInstanceMethod(WindowManagerGlobal.getInstance(), "closeAll",
                ClassParameter.from(IBinder.class, ReflectionHelpers.getField(c.get(), "mToken")),
                ClassParameter.from(String.class, "LoginActivity"), ClassParameter.from(String.class, "Activity"));
        TestSupport.waitFor(() -> "test01".equals(prefs("userInfo").getString("memberId", "")));
    }

    // ------------------------------------------------------------------ refusals, by screen

    @Test
    public void loginScreenRefusals() {
        // Refusals in the order the screen checks them: missing user name, missing password, wrong
        // password (the screen stays open), a registration name of 4 characters, then a name that
        // already exists.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, openLogin().intent).setup().get();
        click(login, R.id.login_btn);
        assertEquals("您还没有输入用户名哦！", ShadowToast.getTextOfLatestToast());
        type(login, R.id.login_user_name, "test01");
        click(login, R.id.login_btn);
        assertEquals("您还没有输入密码哦！", ShadowToast.getTextOfLatestToast());
        type(login, R.id.login_password, "654321");
        click(login, R.id.login_btn);
        waitToast("用户名或密码错误！");
        assertFalse(login.isFinishing());
        click(login, R.id.reg_switch);
        type(login, R.id.reg_user_name, "abcd");
        type(login, R.id.reg_password, "secret");
        click(login, R.id.reg_btn);
        assertEquals("用户名至少要输入 5 位哦！", ShadowToast.getTextOfLatestToast());
        type(login, R.id.reg_user_name, "test01");
        click(login, R.id.reg_btn);
        waitToast("用户名已存在，请重新输入！");
    }

    @Test
    public void goodsScreenRefusals() {
        // A name made of one space is refused as empty. Unchecking the only selected row and
        // pressing delete gives the nothing-selected toast.
        GoodsActivity goods = openFromMy(GoodsActivity.class, 2, 0);
        ListView list = list(goods, R.id.good_list_view);
        click(goods, R.id.good_add);
        submit(R.id.good_name, " ");
        assertEquals("货物名称不能为空哦！", ShadowToast.getTextOfLatestToast());
        submit(R.id.good_name, "钢材");
        TestSupport.waitFor(() -> rows(list, R.id.good_name).equals("钢材"));
        unselected(list, R.id.good_name_layout, goods, R.id.good_add);
        assertEquals("您还没有选择要删除的货物！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void linesScreenRefusals() {
        // Submitting without a start or an end station is refused. Tapping both takes the same
        // first entry, and that line with equal ends is accepted.
        LineActivity lines = openFromMy(LineActivity.class, 2, 1);
        ListView list = list(lines, R.id.line_list_view);
        click(lines, R.id.line_add);
        Dialog d = ShadowDialog.getLatestDialog();
        click(d, R.id.submit_btn);
        assertEquals("请选择出发地！", ShadowToast.getTextOfLatestToast());
        click(d, R.id.start_station);
        click(d, R.id.submit_btn);
        assertEquals("请选择目的地！", ShadowToast.getTextOfLatestToast());
        click(d, R.id.end_station);
        click(d, R.id.submit_btn);
        TestSupport.waitFor(() -> rows(list, R.id.line_name).equals("北京市第1地区第1区县 － 北京市第1地区第1区县"));
        unselected(list, R.id.line_name_layout, lines, R.id.line_add);
        assertEquals("您还没有选择要删除的线路！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shippersScreenRefusals() {
        // The shipper dialog checks name, phone, area and address in that order, each with its own
        // toast.
        ShipperActivity shippers = openFromMy(ShipperActivity.class, 2, 2);
        ListView list = list(shippers, R.id.shipper_list_view);
        click(shippers, R.id.shipper_add);
        Dialog d = ShadowDialog.getLatestDialog();
        click(d, R.id.submit_btn);
        assertEquals("请输入发货人姓名！", ShadowToast.getTextOfLatestToast());
        type(d, R.id.shipper_name, "王五");
        click(d, R.id.submit_btn);
        assertEquals("请输入联系电话！", ShadowToast.getTextOfLatestToast());
        type(d, R.id.shipper_phone, "13600000003");
        click(d, R.id.submit_btn);
        assertEquals("请选择所在地区！", ShadowToast.getTextOfLatestToast());
        click(d, R.id.shipper_area);
        click(d, R.id.submit_btn);
        assertEquals("请输入详细地址！", ShadowToast.getTextOfLatestToast());
        type(d, R.id.shipper_address, "长安街1号");
        click(d, R.id.submit_btn);
        TestSupport.waitFor(() -> rows(list, R.id.shipper_name).equals("王五"));
        unselected(list, R.id.shipper_name_layout, shippers, R.id.shipper_add);
        assertEquals("您还没有选择要删除的发货人！", ShadowToast.getTextOfLatestToast());
    }

    // ------------------------------------------------------------------ steps

    /** Taps "my" on the main tabs without a login; returns the LoginActivity request it makes. */
    private ShadowActivity.IntentForResult openLogin() {
        main = TestSupport.mainTab();
        // a worker thread left by an earlier test may have put its member id back into Utils
        Utils.memberId = "";
        // With no member logged in, my_btn starts LoginActivity for a result instead of opening
        // the tab.
        main.findViewById(R.id.my_btn).performClick();
        // The returned request carries the intent that logInFromTheMyTab later passes to
        // receiveResult.
        ShadowActivity.IntentForResult req = shadowOf((Activity) main).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), req.intent.getComponent().getClassName());
        return req;
    }

    private static void logIn(LoginActivity login, String user, String password) {
        type(login, R.id.login_user_name, user);
        type(login, R.id.login_password, password);
        click(login, R.id.login_btn);
        // The login screen finishes only on success, so this wait also fails the test if the login
        // is refused.
        TestSupport.waitFor(login::isFinishing);
    }

    /** Logged in, taps entry pos of group on the my tab and opens the screen it starts. */
    private <T extends Activity> T openFromMy(Class<T> screen, int group, int pos) {
        // group picks a row of my_list, each holding its own item_list, and pos picks the entry
        // inside it; for example (2, 1) opens LineActivity.
        TestSupport.loggedIn();
        main = TestSupport.mainTab();
        Activity my = TestSupport.tab(main, "my");
        ListView items = (ListView) ((ListView) my.findViewById(R.id.my_list)).getChildAt(group).findViewById(R.id.item_list);
        // The entry's position is also passed as its id.
        items.performItemClick(items.getChildAt(pos), pos, pos);
        Intent next = shadowOf(my).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(screen, next).setup().get();
    }

    /** Types into the field of the dialog shown last and submits it. */
    private static void submit(int field, String value) {
        // Always acts on the newest dialog, so the add or edit dialog must be the one showing.
        Dialog d = ShadowDialog.getLatestDialog();
        type(d, field, value);
        click(d, R.id.submit_btn);
    }

    /** Long-presses the first row (delete mode, the row checked), taps the bottom button and confirms. */
    private static void delete(Activity a, ListView list, int rowLayout, int bottom) {
        // The long press turns on delete mode with this row checked, and in that mode the bottom
        // button deletes instead of adding; the confirm dialog then removes it.
        list.getChildAt(0).findViewById(rowLayout).performLongClick();
        click(a, bottom);
        click(ShadowDialog.getLatestDialog(), R.id.confirm_ensure_btn);
    }

    /** Long-presses the first row, taps it again to uncheck it and taps the bottom (delete) button. */
    private static void unselected(ListView list, int rowLayout, Activity a, int bottom) {
        list.getChildAt(0).findViewById(rowLayout).performLongClick();
        // The looper must run so delete mode is in place before the row is tapped; the tap then
        // unchecks it instead of opening the edit dialog.
        shadowOf(Looper.getMainLooper()).idle();
        click(list.getChildAt(0), rowLayout);
        click(a, bottom);
    }

    /** Drags the wheel up by the given number of items and lets it settle. */
    private static void drag(View wheel, int items) {
        // Moves 40 dp per item, converted to pixels; for example at density 1.0, items = 2 drags
        // from y 300 up to y 220.
        float y = 40 * wheel.getResources().getDisplayMetrics().density * items;
        wheel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 300, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 10, 300 - y, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 300 - y, 0));
        animate();
    }

    private static void animate() {
        // Advances the main looper clock by two seconds, so delayed tasks such as a wheel settling
        // or a dialog animation run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /** Pulls the list down well past its header and lets go. */
    private static void pull(ListView list) {
        // The PullDownView around the list is the view that handles the pull gesture.
        View pullDown = (View) list.getParent();
        pullDown.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // From y 10 to y 1000, a drag of 990 px, followed by a release at the same point.
        for (int action : new int[] { MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP }) {
            pullDown.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10, 1000, 0));
        }
    }

    private static void toTop(ListView list) {
        // Running the looper lets the list act on the new position before the next pull.
        list.setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void toBottom(ListView list) {
        // Selecting the last data row, with the footer left out, is what asks for the next page.
        list.setSelection(count(list) - 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ListView list(Activity a, int id) {
        return ((PullDownView) a.findViewById(id)).getListView();
    }

    private static int count(ListView list) {
        // The footer is left out, so count gives only the number of data rows.
        return list.getCount() - list.getFooterViewsCount();
    }

    /** The texts of the given view in the list rows, one per line. */
    private static String rows(ListView list, int id) {
        StringBuilder sb = new StringBuilder();
        // Stops at the first row that has no child view, so only rows that are laid out are read.
        for (int i = 0; i < count(list) && list.getChildAt(i) != null; i++) {
            sb.append(i > 0 ? "\n" : "").append(text(list.getChildAt(i), id));
        }
        return sb.toString();
    }

    /** The given column of the member's collection of a type on the server, rows joined with ",". */
    private static String serverRows(String type, String key) {
        StringBuilder sb = new StringBuilder();
        // Asks only for rows 0 to 20, so at most the first page comes back; an empty collection
        // gives "".
        for (Map<String, Object> row : SoapObjectUtils.getSoapList("getCollect", new String[][] {
                { "MemberId", "test01" }, { "CollectType", type }, { "StartNum", "0" }, { "EndNum", "20" } })) {
            sb.append(sb.length() > 0 ? "," : "").append(row.get(key));
        }
        return sb.toString();
    }

    /** Puts a recorder between the app and the backend; returns the request bodies it passes on. */
    private List<String> record() throws IOException {
        // A thread-safe list, because the proxy handler adds to it on the server's thread while
        // the test reads it.
        List<String> seen = new CopyOnWriteArrayList<>();
        // Taken before serverAddress is switched to the proxy, so requests are forwarded to the
        // real backend and not back to the proxy.
        String backend = SoapObjectUtils.serverAddress + "/service";
        // Port 0 lets the system choose a free port, which is read back below.
        proxy = HttpServer.create(new InetSocketAddress(0), 0);
        proxy.createContext("/service", ex -> {
            byte[] body = ex.getRequestBody().readAllBytes();
            seen.add(new String(body, StandardCharsets.UTF_8));
            HttpURLConnection c = (HttpURLConnection) new URL(backend).openConnection();
            // setDoOutput makes this a POST that carries the app's body unchanged.
            c.setDoOutput(true);
            c.getOutputStream().write(body);
            byte[] answer = c.getInputStream().readAllBytes();
            // Answers 200 with the backend's response body.
            ex.sendResponseHeaders(200, answer.length);
            ex.getResponseBody().write(answer);
            ex.close();
        });
        proxy.start();
        // Every later call from the app goes through the proxy until the address is changed again.
        SoapObjectUtils.serverAddress = "http://localhost:" + proxy.getAddress().getPort();
        return seen;
    }

    private static void waitToast(String text) {
        TestSupport.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    private static SharedPreferences prefs(String name) {
        // Mode 0 is MODE_PRIVATE, the same file the app reads and writes under that name.
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, 0);
    }

}
