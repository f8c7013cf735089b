/*
 * Drives the home tab's jobs against a fresh HTTP backend per test: waybill search and its detail,
 * collecting a waybill with a login in between, the history screen's badge, paging and local
 * cache, the shipment on/off switch, search refusals and the network banner. Helpers build the
 * home tab through MainTabActivity, follow recorded intents by building the target activity by
 * hand, read backend rows through SoapObjectUtils.getSoapList and read the local cache through
 * DBManager. Worker threads post back to the main looper, so every wait runs that looper through
 * waitFor or settle.
 */
package com.telrelor.handlogis.home;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.telrelor.TestSupport;
import com.telrelor.db.DBManager;
import com.telrelor.dialog.common.Waiting;
import com.telrelor.handlogis.MainTabActivity;
import com.telrelor.handlogis.R;
import com.telrelor.handlogis.login.LoginActivity;
import com.telrelor.utils.SoapObjectUtils;
import com.telrelor.utils.Utils;
import com.telrelor.widget.pullDown.PullDownView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest extends TestSupport {

    private static HomeActivity home() {
        // Going through mainTab sets Utils.memberId from the stored userInfo, as at startup.
        return (HomeActivity) TestSupport.tab(TestSupport.mainTab(), "home");
    }

    /** Types a number and taps search; returns the started intent, or null after a refusal. */
    private static Intent search(HomeActivity home, String number) {
        ((EditText) home.findViewById(R.id.order)).setText(number);
        // When the number is accepted, the search shows a waiting dialog while its worker runs.
        home.findViewById(R.id.search_btn).performClick();
        // The wait ends when no dialog is showing, which means the worker has posted back. If no
        // dialog was ever shown, the latest is null and the wait ends at once.
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
        // This call also removes the intent from the queue, so each later call sees only newer
        // starts.
        return shadowOf(home).getNextStartedActivity();
    }

    private static <T extends Activity> T follow(Class<T> c, Intent i) {
        // The test fails here if the intent targets another screen.
        assertEquals(c.getName(), i.getComponent().getClassName());
        // setup runs the activity through create, start, resume and visible, so it loads as if
        // shown.
        return Robolectric.buildActivity(c, i).setup().get();
    }

    private static ListView list(Activity his, int id) {
        return ((PullDownView) his.findViewById(id)).getListView();
    }

    /** Row i of a history list, bound as the list binds it. */
    private static View row(ListView list, int i) {
        // A null convertView makes the adapter inflate a fresh row, so the assertions see only the
        // values bound for that position.
        return list.getAdapter().getView(i, null, list);
    }

    /** The member's rows of a collection type on the backend. */
    private static List<Map<String, Object>> backend(String type) {
        // The 0 to 99 range returns the few rows these tests create in one call.
        return SoapObjectUtils.getSoapList("getCollect", new String[][] { { "MemberId", TestSupport.MEMBER }, { "CollectType", type }, { "StartNum", "0" }, { "EndNum", "99" } });
    }

    private static List<Map<String, Object>> cache(Activity a, String type) {
        return new DBManager(a).getCollect(new String[] { TestSupport.MEMBER }, type, 0, 0);
    }

    /** Live threads of waiting dialogs (their dots). */
    private static Set<Thread> dots() {
        // Matching by class-name prefix also finds Waiting's nested and anonymous thread classes.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getClass().getName().startsWith(Waiting.class.getName())).collect(Collectors.toSet());
    }

    private static void setNetwork(boolean up) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is replaced by a Wi-Fi NetworkInfo that reads as connected or
        // disconnected.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(up ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, up ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
    }

    @Test
    public void searchOpensWaybillDetailWithGoodsAndTimelineNewestFirst() {
        // The detail is opened from the intent the search recorded.
        OrderViewActivity view = follow(OrderViewActivity.class, search(home(), "YD202500002"));
        assertEquals("华运快线物流", text(view, R.id.company_name));
        assertEquals("杭州 - 广州", text(view, R.id.company_line));
        assertEquals("NO.YD202500002", text(view, R.id.order_code));
        assertEquals("● 茶叶 20件 0.8m³ 200kg", text(view, R.id.huowu1));
        assertEquals("● 丝绸 6件 0.3m³", text(view, R.id.huowu2));
        assertEquals("● 瓷器 2件 35kg", text(view, R.id.huowu3));
        // The goods are asserted before any wait, so setup must already show them; a third goods
        // line makes its layout visible.
        assertEquals(View.VISIBLE, view.findViewById(R.id.huowu3_layout).getVisibility());
        // The tracking status arrives later from a worker, and progressBar1 going away marks its
        // end.
        TestSupport.waitFor(() -> view.findViewById(R.id.progressBar1).getVisibility() == View.GONE);
        assertEquals("已签收", text(view, R.id.curr_status));
        assertEquals("于2025年05月05日 16:40", text(view, R.id.curr_status_time));
        // the three tracking nodes are rows 1..3 under the header, newest first
        ViewGroup main = (ViewGroup) view.findViewById(R.id.order_main_layout);
        // The header and the three nodes are among these children.
        assertEquals(5, main.getChildCount());
        // Node id 1 holds the newest event, and id 3 below it the oldest.
        assertEquals("华运快线（广州市天河区）已签收", ((TextView) main.findViewById(1).findViewById(R.id.desc_text)).getText().toString());
        assertEquals("华运杭州（杭州市拱墅区）已揽件", ((TextView) main.findViewById(3).findViewById(R.id.desc_text)).getText().toString());
    }

    @Test
    public void collectWaybillInDetailAfterLoginAndToggleItInHistory() {
        HomeActivity home = home();
        touch(home.findViewById(R.id.his)); // nobody logged in: login first
        assertEquals(LoginActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        OrderViewActivity view = follow(OrderViewActivity.class, search(home, "YD202500003"));
        TestSupport.waitFor(() -> view.findViewById(R.id.progressBar1).getVisibility() == View.GONE);
        Button collect = (Button) view.findViewById(R.id.order_collect);
        assertEquals("收藏", collect.getText().toString());
        collect.performClick();
        // Before login the collect tap starts LoginActivity for a result, with ifResult set.
        Intent login = shadowOf(view).getNextStartedActivityForResult().intent;
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertTrue(login.getBooleanExtra("ifResult", false));
        // Login is simulated: stored userInfo and Utils.memberId are set, then RESULT_OK is
        // delivered back to the detail.
        TestSupport.loggedIn();
        shadowOf(view).receiveResult(login, Activity.RESULT_OK, null);
        // Now logged in, the same tap sends the collect request.
        collect.performClick();
        TestSupport.waitFor(() -> "已收藏".equals(collect.getText().toString()));
        // The first type-1 row the backend returns is now this waybill.
        assertEquals("YD202500003", backend("1").get(0).get("ORDER_ID"));

        // the history's waybill tab lists it from the local cache, with the newest node's time
        touch(home.findViewById(R.id.his));
        // The history screen is opened from the intent the tile touch recorded.
        HisActivity his = follow(HisActivity.class, shadowOf(home).getNextStartedActivity());
        ListView orders = list(his, R.id.order_list_view);
        TestSupport.waitFor(() -> orders.getAdapter().getCount() == 2); // the row and the footer
        View row = row(orders, 0);
        assertEquals("NO.YD202500003", text(row, R.id.order_code));
        assertEquals("于2025年05月08日 21:00", text(row, R.id.curr_status_time));
        assertEquals("运输中", text(row, R.id.curr_status)); // the status of the same, newest node
        assertEquals("已收藏", text(row, R.id.order_collect));
        // The collect button in the row toggles the waybill off.
        row.findViewById(R.id.order_collect).performClick();
        // Row 0 is bound afresh on each check, so the wait reads the adapter's updated data rather
        // than the tapped view.
        TestSupport.waitFor(() -> "收藏".equals(text(row(orders, 0), R.id.order_collect)));
        assertEquals(2, backend("1").size()); // test01's two pickups are left
        // Removing the collection also drops the row from the local cache.
        assertTrue(cache(his, "1").isEmpty());
    }

    @Test
    public void failedCollectInDetailLeavesTheLocalCacheAsTheServerHasIt() {
        TestSupport.loggedIn();
        OrderViewActivity view = follow(OrderViewActivity.class, search(home(), "YD202500003"));
        TestSupport.waitFor(() -> view.findViewById(R.id.progressBar1).getVisibility() == View.GONE);
        // With the detail already loaded, stopping the server makes only the collect call fail.
        server.stop(0);
        view.findViewById(R.id.order_collect).performClick();
        // The latest dialog is the collect's waiting dialog; once it is hidden, the failure has
        // posted back.
        TestSupport.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(Utils.netWorkExceptionMsg, ShadowToast.getTextOfLatestToast());
        // On failure the button stays unchanged and nothing is cached, matching the server, which
        // has no new collection.
        assertEquals("收藏", text(view, R.id.order_collect));
        assertTrue(cache(view, "1").isEmpty());
    }

    @Test
    public void loginFromDetailShowsCollectedOnlyForAWaybillTheMemberCollected() {
        HomeActivity home = home();
        // Writes a type-1 collection of YD202500001 for test01 straight into the local cache.
        new DBManager(home).setCollect(new Object[] { "YD202500001", "1", TestSupport.MEMBER, "2025-05-01 10:00:00", "华运快线物流",
                "杭州 - 广州", "● 茶叶 20件", "2025-05-01 10:00:00", "已揽件" }, "1");
        OrderViewActivity other = follow(OrderViewActivity.class, search(home, "YD202500003"));
        OrderViewActivity collected = follow(OrderViewActivity.class, search(home, "YD202500001"));
        // Both taps come before login, so each detail starts LoginActivity for a result.
        other.findViewById(R.id.order_collect).performClick();
        collected.findViewById(R.id.order_collect).performClick();
        TestSupport.loggedIn();
        // Each detail gets its own login result after the shared login state is set.
        shadowOf(other).receiveResult(shadowOf(other).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        shadowOf(collected).receiveResult(shadowOf(collected).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        assertEquals("收藏", text(other, R.id.order_collect));
        // Only the waybill the member has collected switches to 已收藏; the other keeps 收藏.
        assertEquals("已收藏", text(collected, R.id.order_collect));
    }

    @Test
    public void historyTileClearsBadgeAndListsWaybillsRefreshedAndPaged() {
        TestSupport.loggedIn();
        for (int i = 0; i < 10; i++) { // ten starred waybills of the test's own, older than the two pickups of test01
            // This calls setCollect on the backend directly for order ids T00 to T09, each with a
            // StatusDate built from i.
            SoapObjectUtils.getSoapList("setCollect", new String[][] { { "OrderId", "T0" + i }, { "MemberId", TestSupport.MEMBER }, { "OrderStatus", "1" }, { "CompanyName", "测试物流" },
                    { "CompanyLine", "甲 - 乙" }, { "CompanyGoods", "● 样品 1件" }, { "StatusDate", "2025-04-0" + i + " 08:00:00" }, { "StatusName", "已揽件" }, { "CollectType", "1" } });
        }
        new DBManager(RuntimeEnvironment.getApplication()).saveHisNum(12); // a cached count: shown as at most 9
        // The controller is kept so the tabs can be taken through stop and restart below.
        ActivityController<MainTabActivity> tabs = Robolectric.buildActivity(MainTabActivity.class).setup();
        HomeActivity home = (HomeActivity) TestSupport.tab(tabs.get(), "home");
        // The cached count shows before the backend answers, so 9 can be asserted first.
        TestSupport.waitFor(() -> home.findViewById(R.id.his_num_layout).getVisibility() == View.VISIBLE);
        assertEquals("9", text(home, R.id.his_num));
        TestSupport.waitFor(() -> "2".equals(text(home, R.id.his_num))); // getHisNum's NUM
        tabs.pause().stop().restart().start().resume(); // back from another screen
        touch(home.findViewById(R.id.his));
        // Opening history hides the badge and zeroes the cached count at once.
        assertEquals(View.GONE, home.findViewById(R.id.his_num_layout).getVisibility());
        assertEquals(0, new DBManager(home).getHisNum());
        HisActivity his = follow(HisActivity.class, shadowOf(home).getNextStartedActivity());
        ListView orders = list(his, R.id.order_list_view);
        TestSupport.waitFor(() -> orders.getAdapter().getCount() == 11); // first page of 10 from getCollect
        // Once the list has loaded, the backend's count is zero too.
        assertEquals("0", SoapObjectUtils.getSoapList("getHisNum", new String[][] { { "MemberId", TestSupport.MEMBER } }).get(0).get("NUM"));
        // Row 0 is a seed pickup; the test's own rows come after both pickups.
        assertEquals("NO.YD202500001", text(row(orders, 0), R.id.order_code));
        row(orders, 10).performClick(); // the footer: more
        // The count is 12 rows plus the footer.
        TestSupport.waitFor(() -> orders.getAdapter().getCount() == 13);
        // The second page starts with T00.
        assertEquals("NO.T00", text(row(orders, 11), R.id.order_code));
        // Binding position 11 into the view made for position 1 checks that a row with one goods
        // line hides huowu2 rather than keeping the reused view's value.
        View recycled = orders.getAdapter().getView(11, orders.getAdapter().getView(1, null, orders), orders); // three goods, then one
        assertEquals(View.GONE, recycled.findViewById(R.id.huowu2_layout).getVisibility());
        // All twelve fetched rows are now in the local cache.
        assertEquals(12, cache(his, "1").size());

        // nothing new: the next visit shows the local cache alone
        server.stop(0);
        // With the server stopped, only the local cache can fill this list.
        touch(home.findViewById(R.id.his));
        Intent again = shadowOf(home).getNextStartedActivity();
        // The badge count handed to the history screen is the cleared value.
        assertEquals("0", again.getStringExtra("hisNum"));
        ListView cached = list(follow(HisActivity.class, again), R.id.order_list_view);
        TestSupport.waitFor(() -> cached.getAdapter().getCount() == 11);
        assertEquals("NO.YD202500002", text(row(cached, 1), R.id.order_code));
    }

    @Test
    public void shippedOrderSwitchesStatusAndOpensReadOnly() {
        TestSupport.loggedIn();
        // A shipment for test01 is saved and submitted directly on the backend; the second goods
        // entry has no GoodNum.
        SoapObjectUtils.getSoapList("saveOrder", new String[][] { { "Goods", "{GoodName##钢材&& GoodNum##3&& GoodDesc##钢材 3件}&& {GoodName##大米&& GoodDesc##大米 2件}" }, { "OrderCode", "" },
                { "StartStationDesc", "浙江省杭州市" }, { "StartStation", "330100" }, { "EndStationDesc", "北京市东城区" }, { "EndStation", "110101" }, { "ShipperName", "李四" },
                { "ShipperPhone", "13900000002" }, { "ShipperAddress", "文三路1号" }, { "ShipperArea", "330106" }, { "ShipperAreaDesc", "浙江省杭州市西湖区" }, { "ShipRemark", "轻放" },
                { "IfSubmit", "1" }, { "OptUser", TestSupport.MEMBER } });
        HomeActivity home = home();
        // The badge showing means the home tab's count call has returned.
        TestSupport.waitFor(() -> home.findViewById(R.id.his_num_layout).getVisibility() == View.VISIBLE);
        touch(home.findViewById(R.id.his));
        HisActivity his = follow(HisActivity.class, shadowOf(home).getNextStartedActivity());
        // The count is 3: the member's two collected waybills and the footer.
        TestSupport.waitFor(() -> list(his, R.id.order_list_view).getAdapter().getCount() == 3);
        his.findViewById(R.id.fahuo_switch).performClick();
        // The shipment tab starts from the local cache, which holds no type-5 rows yet.
        TestSupport.waitFor(() -> his.findViewById(R.id.no_msg).getVisibility() == View.VISIBLE); // nothing cached yet
        assertEquals("暂无发货记录", text(his, R.id.msg_text));
        // The empty message's button loads the shipments from the backend.
        his.findViewById(R.id.no_msg_btn).performClick();
        ListView ships = list(his, R.id.fahuo_list_view);
        // One shipment row plus the footer.
        TestSupport.waitFor(() -> ships.getAdapter().getCount() == 2);
        View row = row(ships, 0);
        assertEquals("钢材 3件", text(row, R.id.fahuo_his_good));
        // The value matches the two goods entries saved above.
        assertEquals("2", text(row, R.id.fahuo_his_good_num));

        row.findViewById(R.id.slip_btn).performClick(); // on (1) → off (2)
        // The adapter's row data changes once the backend call returns; the backend and the cache
        // then hold status 2 as well.
        TestSupport.waitFor(() -> "2".equals(((Map<?, ?>) ships.getAdapter().getItem(0)).get("ORDER_STATUS")));
        assertEquals("2", backend("5").get(0).get("ORDER_STATUS"));
        assertEquals("2", cache(his, "5").get(0).get("ORDER_STATUS"));

        // Tapping the row body opens the shipment's detail.
        row.findViewById(R.id.fahuo_his_layout).performClick();
        ShipViewActivity ship = follow(ShipViewActivity.class, shadowOf(his).getNextStartedActivity());
        // A short settle lets the detail fill its goods, route and shipper views.
        TestSupport.settle(100);
        assertEquals(View.GONE, ship.findViewById(R.id.ship_submit).getVisibility());
        assertFalse(ship.findViewById(R.id.ship_remark).isEnabled());
        assertEquals("轻放", text(ship, R.id.ship_remark));
        ViewGroup goods = (ViewGroup) ship.findViewById(R.id.ship_goods);
        assertEquals(2, goods.getChildCount());
        assertEquals("钢材 3件", ((TextView) goods.getChildAt(0)).getText().toString());
        assertEquals("出发地 — 浙江省杭州市", ((TextView) ((ViewGroup) ship.findViewById(R.id.ship_xianlus)).getChildAt(0)).getText().toString());
        assertEquals("李四", ((TextView) ((ViewGroup) ship.findViewById(R.id.ship_user)).getChildAt(0)).getText().toString());
    }

    @Test
    public void searchRefusals() {
        HomeActivity home = home();
        // An empty number is refused, so no dialog shows and no intent is started.
        assertNull(search(home, ""));
        assertEquals("您还没有输入运单号哦！", ShadowToast.getTextOfLatestToast());
        // This snapshot is taken before a real request, so the later check only concerns threads
        // that request started.
        Set<Thread> before = dots();
        assertNull(search(home, "YD209900000"));
        assertEquals("该运单不存在或系统未录入！", ShadowToast.getTextOfLatestToast());
        // 700 ms gives the dismissed dialog's thread time to end.
        TestSupport.settle(700);
        assertTrue(before.containsAll(dots())); // the dismissed dialog's thread has ended
        server.stop(0);
        // A stopped server yields the network-exception message.
        assertNull(search(home, "YD202500001"));
        assertEquals(Utils.netWorkExceptionMsg, ShadowToast.getTextOfLatestToast());
        setNetwork(false);
        // With the network marked down, the no-network message is shown instead.
        assertNull(search(home, "YD202500001"));
        assertEquals(Utils.netWorkNoMsg, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void connectivityChangeShowsAndHidesTheBanner() {
        HomeActivity home = home();
        View banner = home.findViewById(R.id.top_msg);
        assertEquals(View.GONE, banner.getVisibility());
        setNetwork(false);
        // The broadcast is sent by hand after each network change so the home tab reacts to the
        // new state.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        TestSupport.settle(50);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals(Utils.netWorkNoMsg, text(home, R.id.msg_text));
        setNetwork(true);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        TestSupport.settle(50);
        // With the network back, the banner hides again.
        assertEquals(View.GONE, banner.getVisibility());
    }
}
