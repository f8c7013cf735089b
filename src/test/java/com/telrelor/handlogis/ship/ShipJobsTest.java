/*
 * Drives the shipping flow end to end under Robolectric, from opening the ship screen on the home
 * tab to submitting or saving an order. Each test opens ShipActivity, launches a picker with
 * `open`, works the picker's dialogs and views, then feeds the picker's result back with `close`.
 * Both helpers share the `request` field, so every `close` must follow the `open` that set it. The
 * tests then read the local collect cache through `first`, or the draft list on the my tab through
 * `openOrders`. Server-side favourites are seeded and removed with direct SOAP calls before the
 * relevant picker refreshes.
 */
package com.telrelor.handlogis.ship;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.Serializable;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.telrelor.TestSupport;
import com.telrelor.db.DBManager;
import com.telrelor.dialog.common.AlertDialog;
import com.telrelor.handlogis.R;
import com.telrelor.handlogis.my.OrderActivity;
import com.telrelor.utils.AreaUtils;
import com.telrelor.utils.SoapObjectUtils;
import com.telrelor.widget.pullDown.PullDownView;
import com.telrelor.widget.wheel.WheelView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ShipJobsTest extends TestSupport {

    /**
     * Member key passed to `getCollect`, so `first` only sees rows saved for the logged-in test
     * member.
     */
    private static final String[] ME = { TestSupport.MEMBER };
    /**
     * Intent of the last startActivityForResult, set by `open`. It is reused by `close` and
     * `result` to deliver the answer to the same request code.
     */
    private Intent request;
    /**
     * Set by `openOrders`. Tests that reopen a draft use it as the activity that started
     * ShipActivity and receives its result.
     */
    private OrderActivity orders;

    @Before
    public void setUp() {
        // Each test starts signed in, because the ship and order screens and the collect rows all
        // depend on `TestSupport.MEMBER`.
        TestSupport.loggedIn();
    }

    /** Tag i of a row that shows the chosen goods, line or shipper. */
    private static String tag(Activity a, int id, int i) {
        // Casts child i to TextView, so it throws ClassCastException if the row holds some other
        // view at that index.
        return ((TextView) ((ViewGroup) a.findViewById(id)).getChildAt(i)).getText().toString();
    }

    private static ShipActivity openShip() {
        // Taps the home tab's `fahuo` view, then builds ShipActivity from the intent it started,
        // so any extras that intent carries reach the screen.
        Activity home = TestSupport.tab(TestSupport.mainTab(), "home");
        touch(home.findViewById(R.id.fahuo));
        return Robolectric.buildActivity(ShipActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
    }

    /** Follows a startActivityForResult made by the trigger. */
    private <T extends Activity> T open(Activity from, Runnable trigger, Class<T> cls) {
        trigger.run();
        // Reads the request before any check, so `result` can pass a null class and still have
        // `request` set for its own `receiveResult`.
        request = shadowOf(from).getNextStartedActivityForResult().intent;
        if (cls == null) {
            return null;
        }
        // Fails fast when the trigger launched some other screen than the one the test expects.
        assertEquals(cls.getName(), request.getComponent().getClassName());
        return Robolectric.buildActivity(cls, request).setup().get();
    }

    /** Feeds the finished picker's result back to the screen that opened it. */
    private void close(Activity from, Activity picker) {
        // The picker must have finished itself; otherwise its result code and intent would not be
        // final.
        assertTrue(picker.isFinishing());
        shadowOf(from).receiveResult(request, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    /** The goods dialog, opened by the trigger, filled and submitted. */
    private static Dialog good(View trigger, String name, String num) {
        trigger.performClick();
        // The trigger is expected to open the dialog synchronously, so the latest dialog is the
        // one just shown.
        Dialog d = ShadowDialog.getLatestDialog();
        type(d, R.id.good_name, name);
        type(d, R.id.good_num, num);
        // Returns the dialog so a caller can check it is still showing when the input is refused.
        d.findViewById(R.id.submit_btn).performClick();
        return d;
    }

    /** The area wheels, opened by the trigger, set to a city of the first area and submitted. */
    private static void wheel(View trigger, int city) {
        trigger.performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        ((WheelView) d.findViewById(R.id.city)).setCurrentItem(city);
        d.findViewById(R.id.submit_btn).performClick();
    }

    private static void ensure() {
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_ensure_btn).performClick();
    }

    private static Dialog alert() {
        // Submitting or saving finishes asynchronously, so this polls until the result alert
        // replaces the confirm dialog.
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        return ShadowDialog.getLatestDialog();
    }

    private static Map<String, Object> first(Activity a, String type) {
        DBManager db = new DBManager(a);
        // Closes the database before asserting, so a failed size check cannot leave it open.
        // Exactly one row of the type must exist.
        List<Map<String, Object>> l = db.getCollect(ME, type, 0, 0);
        db.closeDB();
        assertEquals(1, l.size());
        return l.get(0);
    }

    /** A draft as a saved order leaves it in the local cache. */
    private static void draft(String code, String goods, String date) {
        DBManager db = new DBManager(RuntimeEnvironment.getApplication());
        // Values are positional. Index 0 is read back as ORDER_CODE, index 1 as START_STATION and
        // index 7 as SHIPPER_AREA, as `tappedDraftReopensFilledInAndOnceSubmittedLeavesTheList`
        // checks with "SO1", "330100" and "330106".
        db.setCollect(new Object[] { code, "330100", "杭州", "110100", "北京", "李四", "13800000000", "330106", "西湖区",
                "文三路1号", "轻放", TestSupport.MEMBER, date, 0, goods, 1 }, "6");
        db.closeDB();
    }

    /** 未提交订单 on the my tab, whose row shows the given count; returns its list once laid out. */
    private ListView openOrders(String count, int rows) {
        Activity my = TestSupport.tab(TestSupport.mainTab(), "my");
        // Child 1 of the my list is the section whose first inner row is the unsubmitted-orders
        // entry.
        ListView items = (ListView) ((ListView) my.findViewById(R.id.my_list)).getChildAt(1).findViewById(R.id.item_list);
        assertEquals("未提交订单", text(items.getChildAt(0), R.id.my_item_text));
        assertEquals(count, text(items.getChildAt(0), R.id.my_item_desc));
        orders = open(my, () -> items.performItemClick(items.getChildAt(0), 0, 0), OrderActivity.class);
        ListView list = ((PullDownView) orders.findViewById(R.id.order_list_view)).getListView();
        // The list shows the rows plus one footer view, so two drafts wait for three children.
        TestSupport.waitFor(() -> list.getChildCount() == rows + 1);
        return list;
    }

    /** Rows of the order list, less its "more" footer. */
    private static int rows(ListView list) {
        // getCount includes the footer. After the only draft is submitted this gives 1 - 1 = 0.
        return list.getCount() - list.getFooterViewsCount();
    }

    /** Sets a picker's result straight from the test, as the picker would return it. */
    private void result(ShipActivity ship, int row, String key, Serializable value) {
        // A null class skips the screen check and does not build the picker; the test answers on
        // the picker's behalf.
        open(ship, () -> touch(ship.findViewById(row)), null);
        // Always RESULT_OK with a single extra, so only the key the ship screen reads is present.
        shadowOf(ship).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra(key, value));
    }

    private ShipActivity withGoods(String name, String num) {
        ShipActivity ship = openShip();
        ShipGoodActivity goods = open(ship, () -> touch(ship.findViewById(R.id.good_layout)), ShipGoodActivity.class);
        good(goods.findViewById(R.id.add_goods_btn), name, num);
        // The goods picker returns its list when its back button is pressed, not through a submit
        // button.
        goods.findViewById(R.id.top_back).performClick();
        close(ship, goods);
        return ship;
    }

    @Test
    public void newOrderIsSubmittedCachedAndItsPartsBecomeFavourites() {
        ShipActivity ship = withGoods("钢材", "3");
        assertEquals("钢材 3件", tag(ship, R.id.ship_goods, 0));
        ShipXianluActivity line = open(ship, () -> touch(ship.findViewById(R.id.xianlu_layout)), ShipXianluActivity.class);
        // Start station on city 0 and end station on city 1, checked below as getCityId(0, 0, 0)
        // and getCityId(0, 0, 1).
        wheel(line.findViewById(R.id.start_station), 0);
        wheel(line.findViewById(R.id.end_station), 1);
        close(ship, line);
        ShipUserActivity user = open(ship, () -> touch(ship.findViewById(R.id.user_layout)), ShipUserActivity.class);
        type(user, R.id.shipper_name, "李四");
        type(user, R.id.shipper_phone, "13800000000");
        type(user, R.id.shipper_address, "文一路1号");
        wheel(user.findViewById(R.id.shipper_area_text), 2);
        user.findViewById(R.id.ship_user_submit).performClick();
        close(ship, user);
        type(ship, R.id.ship_remark, "请上门取货");

        ship.findViewById(R.id.ship_submit).performClick();
        // Submit only asks for confirmation; nothing is stored until `ensure` accepts it.
        assertEquals("您确定要提交订单？", text(ShadowDialog.getLatestDialog(), R.id.confirm_msg));
        ensure();
        Dialog done = alert();
        assertTrue(text(done, R.id.alert_msg).startsWith("提交订单成功！"));
        // After success the order is cached under type "5". Its goods, line and shipper area are
        // also cached as favourites under types "2", "3" and "4", one row each.
        Map<String, Object> order = first(ship, "5");
        assertEquals("钢材 3件", order.get("GOOD_DESC"));
        assertEquals("请上门取货", order.get("REMARK"));
        assertEquals(AreaUtils.getCityId(0, 0, 1), order.get("END_STATION"));
        assertEquals("钢材", first(ship, "2").get("GOODS_NAME"));
        assertEquals(AreaUtils.getCityId(0, 0, 0), first(ship, "3").get("START_STATION"));
        assertEquals(AreaUtils.getCityId(0, 0, 2), first(ship, "4").get("SHIPPER_AREA"));
        done.findViewById(R.id.alert_btn).performClick();
        // Dismissing the success alert closes the ship screen.
        assertTrue(ship.isFinishing());
    }

    @Test
    public void goodsPickerTakesAFavouriteAddsEditsAndRemovesGoods() {
        ShipActivity ship = openShip();
        DBManager db = new DBManager(ship);
        // Seeds a local goods favourite before the picker opens, so the picker loads it into
        // `collect_goods`.
        db.setCollect(new Object[] { "大米", TestSupport.MEMBER, "2025-05-01 10:00:00" }, "2");
        db.closeDB();
        ShipGoodActivity goods = open(ship, () -> touch(ship.findViewById(R.id.good_layout)), ShipGoodActivity.class);
        ViewGroup favourites = goods.findViewById(R.id.collect_goods);
        TestSupport.waitFor(() -> favourites.getChildCount() == 1);
        favourites.getChildAt(0).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        // Tapping a favourite pre-fills only the name; the count is still typed.
        assertEquals("大米", text(d, R.id.good_name));
        type(d, R.id.good_num, "2");
        d.findViewById(R.id.submit_btn).performClick();
        good(goods.findViewById(R.id.add_goods_btn), "茶叶", "1");
        ViewGroup rows = goods.findViewById(R.id.add_goods);
        // Tapping an existing row reopens the dialog to edit it in place. The count goes from 1 to
        // 5 while the row count stays at two.
        good(rows.getChildAt(1), "茶叶", "5");
        assertEquals("茶叶 5件", ((TextView) ((ViewGroup) rows.getChildAt(1)).getChildAt(2)).getText().toString());
        ((ViewGroup) rows.getChildAt(0)).getChildAt(1).performClick();
        // Advances the main looper clock so timed work posted by the removal runs before polling
        // for one row.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        TestSupport.waitFor(() -> rows.getChildCount() == 1);
        goods.findViewById(R.id.top_back).performClick();
        close(ship, goods);
        assertEquals("茶叶 5件", tag(ship, R.id.ship_goods, 0));
        assertEquals(1, ((ViewGroup) ship.findViewById(R.id.ship_goods)).getChildCount());
    }

    @Test
    public void goodsPickerRefusesAnEmptyNameAndATenthGood() {
        ShipActivity ship = openShip();
        ShipGoodActivity goods = open(ship, () -> touch(ship.findViewById(R.id.good_layout)), ShipGoodActivity.class);
        View add = goods.findViewById(R.id.add_goods_btn);
        // A name of only a space is treated as empty; the dialog stays open with a toast.
        assertTrue(good(add, " ", "1").isShowing());
        assertEquals("货物名称不能为空哦！", toast());
        for (int i = 1; i <= 9; i++) {
            good(add, "货物" + i, "1");
        }
        assertEquals(9, ((ViewGroup) goods.findViewById(R.id.add_goods)).getChildCount());
        // With nine goods the add button refuses at once and shows a toast instead of a tenth
        // dialog.
        add.performClick();
        assertEquals("最多一次可添加 9 种货物哦！", toast());
    }

    @Test
    public void linePickerOffersTheMembersFavouriteLines() {
        // Seeds the favourite on the server, not locally. The picker only shows it after
        // `top_right` triggers a refresh.
        SoapObjectUtils.getSoapList("setCollect", new String[][] { { "MemberId", TestSupport.MEMBER },
                { "CollectType", "3" }, { "StartStation", "330100" }, { "StartStationDesc", "杭州" },
                { "EndStation", "110100" }, { "EndStationDesc", "北京" } });
        ShipActivity ship = openShip();
        ShipXianluActivity line = open(ship, () -> touch(ship.findViewById(R.id.xianlu_layout)), ShipXianluActivity.class);
        line.findViewById(R.id.top_right).performClick();
        ViewGroup favourites = line.findViewById(R.id.collect_xianlus);
        TestSupport.waitFor(() -> favourites.getChildCount() == 1);
        favourites.getChildAt(0).performClick();
        close(ship, line);
        assertEquals("出发地 — 杭州", tag(ship, R.id.ship_xianlus, 0));
        assertEquals("目的地 — 北京", tag(ship, R.id.ship_xianlus, 1));
        // Choosing a server favourite also writes it to the local cache under type "3".
        assertEquals("110100", first(ship, "3").get("END_STATION"));
    }

    @Test
    public void linePickerDropsFavouritesARefreshNoLongerFindsAndKeepsThemWhenItFails() {
        String[][] hz = { { "MemberId", TestSupport.MEMBER }, { "CollectType", "3" }, { "StartStation", "330100" },
                { "StartStationDesc", "杭州" }, { "EndStation", "110100" }, { "EndStationDesc", "北京" } };
        SoapObjectUtils.getSoapList("setCollect", hz);
        ShipActivity ship = openShip();
        ShipXianluActivity line = open(ship, () -> touch(ship.findViewById(R.id.xianlu_layout)), ShipXianluActivity.class);
        ViewGroup favourites = line.findViewById(R.id.collect_xianlus);
        line.findViewById(R.id.top_right).performClick();
        TestSupport.waitFor(() -> favourites.getChildCount() == 1);
        // After the server favourite is deleted, a refresh clears the list and hides its layout.
        SoapObjectUtils.getSoapList("delCollect", hz);
        line.findViewById(R.id.top_right).performClick();
        TestSupport.waitFor(() -> "暂无常用线路！".equals(toast()));
        assertEquals(0, favourites.getChildCount());
        assertEquals(View.GONE, line.findViewById(R.id.collect_xianlu_layout).getVisibility());
        SoapObjectUtils.getSoapList("setCollect", hz);
        line.findViewById(R.id.top_right).performClick();
        TestSupport.waitFor(() -> favourites.getChildCount() == 1);
        // Points the SOAP client at a port where nothing listens. The next refresh fails with a
        // network toast but leaves the favourite already shown, and that favourite can still be
        // chosen.
        SoapObjectUtils.serverAddress = "http://localhost:1";
        line.findViewById(R.id.top_right).performClick();
        TestSupport.waitFor(() -> "网络异常，请稍后再试！".equals(toast()));
        favourites.getChildAt(0).performClick();
        close(ship, line);
        assertEquals("目的地 — 北京", tag(ship, R.id.ship_xianlus, 1));
    }

    @Test
    public void shipperPickerOffersTheMembersFavouriteShippers() {
        ShipActivity ship = openShip();
        ShipUserActivity user = open(ship, () -> touch(ship.findViewById(R.id.user_layout)), ShipUserActivity.class);
        user.findViewById(R.id.top_right).performClick();
        // The fetch is asynchronous, so the test waits for any toast before checking its text.
        TestSupport.waitFor(() -> toast() != null);
        assertEquals("暂无常用发货人！", toast());
        SoapObjectUtils.getSoapList("setCollect", new String[][] { { "MemberId", TestSupport.MEMBER },
                { "CollectType", "4" }, { "ShipperName", "王五" }, { "ShipperPhone", "13700000000" },
                { "ShipperArea", "330106" }, { "ShipperAreaDesc", "西湖区" }, { "ShipperAddress", "文三路1号" } });
        user.findViewById(R.id.top_right).performClick();
        ViewGroup favourites = user.findViewById(R.id.collect_users);
        TestSupport.waitFor(() -> favourites.getChildCount() == 1);
        favourites.getChildAt(0).performClick();
        close(ship, user);
        assertEquals("王五", tag(ship, R.id.ship_user, 0));
        // Child 2 joins the area description and the street address with "－".
        assertEquals("西湖区－文三路1号", tag(ship, R.id.ship_user, 2));
    }

    @Test
    public void shipperPickerAsksForNamePhoneAreaAndAddressInTurn() {
        ShipActivity ship = openShip();
        ShipUserActivity user = open(ship, () -> touch(ship.findViewById(R.id.user_layout)), ShipUserActivity.class);
        View submit = user.findViewById(R.id.ship_user_submit);
        // Each submit reports only the first missing field, in the order name, phone, area,
        // address. The picker stays open while any is missing.
        submit.performClick();
        assertEquals("请输入发货人姓名！", toast());
        type(user, R.id.shipper_name, "李四");
        submit.performClick();
        assertEquals("请输入联系电话！", toast());
        type(user, R.id.shipper_phone, "13800000000");
        submit.performClick();
        assertEquals("请选择所在地区！", toast());
        wheel(user.findViewById(R.id.shipper_area_text), 0);
        submit.performClick();
        assertEquals("请输入详细地址！", toast());
        assertFalse(user.isFinishing());
    }

    @Test
    public void submitChecksGoodsLineEndsShipperAndRemarkInTurn() {
        ShipActivity ship = openShip();
        View submit = ship.findViewById(R.id.ship_submit);
        submit.performClick();
        assertEquals("请添加货物信息！", toast());
        HashMap<String, String> good = new HashMap<>();
        good.put("GoodName", "大米");
        good.put("GoodDesc", "大米");
        // Each result carries only what the previous check needs, so the next message shows which
        // field is tested next.
        result(ship, R.id.good_layout, "goodList", new ArrayList<>(Arrays.asList(good)));
        submit.performClick();
        assertEquals("请选择线路信息！", toast());
        HashMap<String, Object> line = new HashMap<>();
        line.put("END_STATION_DESC", "北京");
        // A line with only an end station is refused for its missing start.
        result(ship, R.id.xianlu_layout, "lineMap", line);
        submit.performClick();
        assertEquals("请选择出发地！", toast());
        line = new HashMap<>();
        line.put("START_STATION_DESC", "杭州");
        // A fresh map with only a start station shows the start is checked before the end.
        result(ship, R.id.xianlu_layout, "lineMap", line);
        submit.performClick();
        assertEquals("请选择目的地！", toast());
        line.put("END_STATION_DESC", "北京");
        result(ship, R.id.xianlu_layout, "lineMap", line);
        submit.performClick();
        assertEquals("请填写发货人信息！", toast());
        HashMap<String, Object> user = new HashMap<>();
        user.put("SHIPPER_NAME", "李四");
        result(ship, R.id.user_layout, "userMap", user);
        // 141 characters, one over the limit, is refused; 140 passes to the confirm dialog.
        char[] remark = new char[141];
        Arrays.fill(remark, '字');
        type(ship, R.id.ship_remark, new String(remark));
        submit.performClick();
        assertEquals("备注已超出140字限制！", toast());
        type(ship, R.id.ship_remark, new String(remark, 0, 140));
        submit.performClick();
        assertEquals("您确定要提交订单？", text(ShadowDialog.getLatestDialog(), R.id.confirm_msg));
    }

    @Test
    public void backWithGoodsSavesADraftListedUnderUnsubmittedOrders() {
        ShipActivity ship = withGoods("大米", "2");
        // Back on a screen that has goods asks whether to save the order as a draft.
        ship.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("是否保存当前订单？", text(ShadowDialog.getLatestDialog(), R.id.confirm_msg));
        ensure();
        Dialog done = alert();
        assertEquals("保存订单成功！", text(done, R.id.alert_msg));
        done.findViewById(R.id.alert_btn).performClick();
        assertTrue(ship.isFinishing());
        // The saved draft makes the unsubmitted count "1" and gives one list row.
        ListView list = openOrders("1", 1);
        assertEquals("大米 2件", text(list.getChildAt(0), R.id.my_order_good));
        // reopened, the draft still asks for the line and the shipper it never had
        ShipActivity again = open(orders, () -> list.getChildAt(0).findViewById(R.id.my_order_layout).performClick(),
                ShipActivity.class);
        again.findViewById(R.id.ship_submit).performClick();
        assertEquals("请选择线路信息！", toast());
        HashMap<String, Object> line = new HashMap<>();
        line.put("START_STATION_DESC", "杭州");
        line.put("END_STATION_DESC", "北京");
        result(again, R.id.xianlu_layout, "lineMap", line);
        again.findViewById(R.id.ship_submit).performClick();
        assertEquals("请填写发货人信息！", toast());
    }

    @Test
    public void tappedDraftReopensFilledInAndOnceSubmittedLeavesTheList() {
        draft("SO1", "大米 2件", "2025-05-01 10:00:00");
        ListView list = openOrders("1", 1);
        ShipActivity ship = open(orders, () -> list.getChildAt(0).findViewById(R.id.my_order_layout).performClick(),
                ShipActivity.class);
        // The reopened draft fills its views asynchronously from the cached row.
        TestSupport.waitFor(() -> ((ViewGroup) ship.findViewById(R.id.ship_goods)).getChildCount() == 1);
        assertEquals("大米 2件", tag(ship, R.id.ship_goods, 0));
        assertEquals("出发地 — 杭州", tag(ship, R.id.ship_xianlus, 0));
        assertEquals("轻放", text(ship, R.id.ship_remark));
        ship.findViewById(R.id.ship_submit).performClick();
        ensure();
        alert().findViewById(R.id.alert_btn).performClick();
        // Feeding the ship screen's result to the order list removes the submitted draft and shows
        // the empty text.
        close(orders, ship);
        assertEquals(0, rows(list));
        assertEquals(View.VISIBLE, orders.findViewById(R.id.no_order_text).getVisibility());
        Map<String, Object> order = first(orders, "5");
        // The submitted order keeps the draft's code and the station and area values stored in it.
        assertEquals("SO1", order.get("ORDER_CODE"));
        assertEquals("330100", order.get("START_STATION"));
        assertEquals("330106", order.get("SHIPPER_AREA"));
    }

    @Test
    public void longPressStartsDeleteModeThatDeletesOnlyChosenDrafts() {
        draft("SO1", "大米 2件", "2025-05-01 10:00:00");
        draft("SO2", "茶叶 1件", "2025-05-02 10:00:00");
        ListView list = openOrders("2", 2);
        // Drafts are listed newest first, so row 0 is SO2, dated a day after SO1.
        View newest = list.getChildAt(0).findViewById(R.id.my_order_layout);
        // A long press switches the list into delete mode and relabels `order_add`.
        newest.performLongClick();
        assertEquals("删除所选", text(orders, R.id.order_add));
        // After the long press and one tap on the same row, deleting reports that no order is
        // chosen.
        newest.performClick();
        orders.findViewById(R.id.order_add).performClick();
        assertEquals("您还没有选择要删除的订单！", toast());
        // Only SO1 is chosen, so after confirming just one draft remains, and it is SO2.
        list.getChildAt(1).findViewById(R.id.my_order_layout).performClick();
        orders.findViewById(R.id.order_add).performClick();
        ensure();
        TestSupport.waitFor(() -> rows(list) == 1);
        assertEquals("SO2", first(orders, "6").get("ORDER_CODE"));
    }
}
