/*
 * Robolectric tests that drive the xianlu tab from station picking through the company list,
 * branch list, collections, phone calls and map opening, checking started intents, list rows,
 * toasts and the local collect cache. The helpers chain the screens. search picks the start and
 * end stations in the picker dialog and taps search. follow then builds the next activity from the
 * intent the previous one really started, so each screen gets that intent's extras. rows polls
 * until the list holds the expected number of data rows, because loading finishes later than the
 * click. row and cache re-read the current state on every call.
 */
package com.telrelor.handlogis.xianlu;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.ListView;

import com.telrelor.TestSupport;
import com.telrelor.db.DBManager;
import com.telrelor.dialog.home.ShipXianluDialog;
import com.telrelor.handlogis.R;
import com.telrelor.handlogis.login.LoginActivity;
import com.telrelor.utils.SoapObjectUtils;
import com.telrelor.utils.Utils;
import com.telrelor.widget.pullDown.PullDownView;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs of the 线路 tab (issue 9): companies for a line, branches, collected companies, call, map. */
@RunWith(RobolectricTestRunner.class)
public class LineJobsTest extends TestSupport {

    /**
     * The Robolectric application; its package manager shadow registers a map activity, and it is
     * the context for every DBManager built here.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void searchingALineListsItsCompaniesNearestFirst() {
        Activity xianlu = TestSupport.tab(TestSupport.mainTab(), "xianlu");
        // The last known GPS fix is set before searching, so the search carries this point in
        // localMap as text.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(30.241);
        here.setLongitude(120.172);
        shadowOf((LocationManager) xianlu.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        CompanyActivity company = search(xianlu, "330106", "110101");
        // The line tab hands its query to CompanyActivity as one Serializable map; the key
        // "lontitude" is spelled as the app spells it.
        Map<?, ?> localMap = (Map<?, ?>) company.getIntent().getSerializableExtra("localMap");
        assertEquals("330106", localMap.get("startStation"));
        assertEquals("110101", localMap.get("endStation"));
        assertEquals("30.241", localMap.get("latitude"));
        assertEquals("120.172", localMap.get("lontitude"));
        rows(company, 3);
        assertEquals("顺通物流有限公司", text(row(company, 0), R.id.company_name));
        // Row 0 shows a zero distance and a branch count of 2. Row 2, which has no position, is
        // last and says so, matching the nearest-first order.
        assertEquals("距离我0米，共2个网点", text(row(company, 0), R.id.company_dis));
        assertEquals("华运快线物流", text(row(company, 1), R.id.company_name));
        assertEquals("远达货运部", text(row(company, 2), R.id.company_name));
        assertEquals("未提供位置信息，共0个网点", text(row(company, 2), R.id.company_dis));
    }

    @Test
    public void aCompanyWithBranchesListsThemAndTheyCanBeCollected() {
        // The toggles below are checked through cache(), which reads TestSupport.MEMBER's type "7"
        // entries, so that member is logged in first.
        TestSupport.loggedIn();
        CompanyActivity company = companies("330106", "110101");
        rows(company, 3);
        // Row 0 has branches, so tapping it starts CompanyBranchActivity; follow asserts that
        // class before building it.
        row(company, 0).performClick();
        CompanyBranchActivity branch = follow(company, CompanyBranchActivity.class);
        assertEquals("顺通物流有限公司", text(branch.getWindow().getDecorView(), R.id.main_title));
        rows(branch, 2);
        assertEquals("顺通物流西湖营业部", text(row(branch, 0), R.id.company_name));
        assertEquals("顺通物流杭州中转站", text(row(branch, 1), R.id.company_name));

        // The collect button toggles. Each change is awaited because the label only flips once the
        // request has answered.
        row(branch, 1).findViewById(R.id.company_collect).performClick();
        TestSupport.waitFor(() -> "已收藏".equals(text(row(branch, 1), R.id.company_collect)));
        // The collected branch lands in the local type "7" cache under its own name.
        assertEquals("顺通物流杭州中转站", cache().get(0).get("NAME"));
        // A second tap on the same button uncollects, and the cache empties again.
        row(branch, 1).findViewById(R.id.company_collect).performClick();
        TestSupport.waitFor(() -> "收藏".equals(text(row(branch, 1), R.id.company_collect)));
        assertTrue(cache().isEmpty());
    }

    @Test
    public void theCollectIconLogsInThenListsAndTogglesCollectedCompanies() {
        // Sends a setCollect for C002 straight to the server before any login. The server then
        // holds an entry that this device has not cached.
        SoapObjectUtils.getSoapList("setCollect", new String[][] { { "MemberId", TestSupport.MEMBER }, { "CompanyId", "C002" }, { "CollectType", "7" } });
        CompanyActivity company = companies("330106", "110101");
        // With no member logged in, the top-right icon starts LoginActivity for a result instead
        // of the collection list.
        company.findViewById(R.id.top_right).performClick();
        Intent login = shadowOf(company).getNextStartedActivityForResult().intent;
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        TestSupport.loggedIn();
        // Feeding RESULT_OK back after logging in lets CompanyActivity go on to
        // CompanyCollectActivity.
        shadowOf(company).receiveResult(login, Activity.RESULT_OK, null);
        CompanyCollectActivity collected = follow(company, CompanyCollectActivity.class);
        // nothing cached on this device yet; the refresh button asks the server, from the line's position
        TestSupport.waitFor(() -> collected.findViewById(R.id.no_company_text).getVisibility() == View.VISIBLE);
        // The row and the cache both show C002 after the refresh, so refreshing writes the
        // server's list into the local cache.
        collected.findViewById(R.id.refresh_btn).performClick();
        rows(collected, 1);
        assertEquals("华运快线物流", text(row(collected, 0), R.id.company_name));
        assertEquals("C002", cache().get(0).get("COMPANY_ID"));

        // On this screen an uncollected row stays listed with its label flipped, and tapping it
        // again collects it once more.
        row(collected, 0).findViewById(R.id.company_collect).performClick();
        TestSupport.waitFor(() -> "收藏".equals(text(row(collected, 0), R.id.company_collect)));
        assertTrue(cache().isEmpty());
        row(collected, 0).findViewById(R.id.company_collect).performClick();
        TestSupport.waitFor(() -> "已收藏".equals(text(row(collected, 0), R.id.company_collect)));
        assertEquals(1, cache().size());
    }

    @Test
    public void tappingALinkManCallsOrLetsTheUserChooseTheNumber() {
        CompanyActivity company = companies("330106", "110101");
        rows(company, 3);
        // Row 1 has a single number, so the tap calls it at once with ACTION_CALL and a tel: URI.
        row(company, 1).findViewById(R.id.company_link_man).performClick();
        Intent call = shadowOf(company).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:0571-88880002", call.getDataString());

        // Row 0 has two numbers, so a dialog lists them. Choosing entry 1 calls the second number.
        row(company, 0).findViewById(R.id.company_link_man).performClick();
        ListView numbers = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_list);
        assertEquals(2, numbers.getAdapter().getCount());
        numbers.getAdapter().getView(1, null, numbers).findViewById(R.id.dialog_btn).performClick();
        assertEquals("tel:13800000001", shadowOf(company).getNextStartedActivity().getDataString());
    }

    @Test
    public void tappingAnAddressOpensAMapAtItsPoint() {
        // Registers an activity that accepts ACTION_VIEW geo: URIs in the DEFAULT category. With
        // checkActivities(true), startActivity only succeeds when some activity resolves the
        // intent, so this makes a map app count as installed.
        ComponentName map = new ComponentName("com.example.map", "com.example.map.MapActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(map);
        IntentFilter geo = new IntentFilter(Intent.ACTION_VIEW);
        geo.addCategory(Intent.CATEGORY_DEFAULT);
        geo.addDataScheme("geo");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(map, geo);
        shadowOf(app).checkActivities(true);
        CompanyActivity company = companies("330106", "110101");
        rows(company, 3);
        row(company, 0).performClick();
        CompanyBranchActivity branch = follow(company, CompanyBranchActivity.class);
        rows(branch, 2);
        row(branch, 0).findViewById(R.id.company_bottom_layout).performClick();
        Intent view = shadowOf(branch).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The geo URI gives latitude, then longitude, each with four decimals.
        assertEquals("geo:30.2750,120.1300", view.getDataString());
    }

    @Test
    public void theLineSearchRefusesAMissingStationAndShowsWhenNoCompanyServesTheLine() {
        Activity xianlu = TestSupport.tab(TestSupport.mainTab(), "xianlu");
        // With no start station, search only shows a toast.
        xianlu.findViewById(R.id.search).performClick();
        assertEquals("请选择出发地！", ShadowToast.getTextOfLatestToast());
        pick(xianlu, R.id.start_station, "330106");
        xianlu.findViewById(R.id.search).performClick();
        assertEquals("请选择目的地！", ShadowToast.getTextOfLatestToast());
        // The second refusal also starts no activity.
        assertNull(shadowOf(xianlu).getNextStartedActivity());

        // No company serves this start and end pair, so the screen shows the empty text and its
        // button row, with no list rows.
        pick(xianlu, R.id.end_station, "330101");
        xianlu.findViewById(R.id.search).performClick();
        CompanyActivity company = follow(xianlu, CompanyActivity.class);
        TestSupport.waitFor(() -> company.findViewById(R.id.no_company_text).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, company.findViewById(R.id.company_btn_layout).getVisibility());
        rows(company, 0);
    }

    @Test
    public void aRowWithoutBranchesPhoneOrPositionOrAMapAppOnlySaysSo() {
        CompanyActivity company = companies("330106", "110101");
        rows(company, 3);
        // Row 2 has no branches, so the tap shows a toast and starts nothing.
        row(company, 2).performClick();
        assertEquals("该物流企业没有营业网点！", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(company).getNextStartedActivity());

        TestSupport.loggedIn();
        DBManager db = new DBManager(app);
        // Two type "7" entries are written straight into the local cache. The first has only a
        // placeholder phone and no coordinates; the second has a phone and both coordinates.
        db.setCollect(new Object[] { "C009", "无电话货运", "", "钱师傅", "杭州", "暂无", "", "", TestSupport.MEMBER, "2025-01-01 00:00:00" }, "7");
        db.setCollect(new Object[] { "C001", "顺通物流有限公司", "", "王经理", "杭州", "0571-88880001", "120.1720", "30.2410", TestSupport.MEMBER, "2025-01-01 00:00:00" }, "7");
        // checkActivities(true) is on and no geo activity is registered here, so no map app
        // resolves.
        shadowOf(app).checkActivities(true);
        // The member is already logged in, so unlike the earlier test the icon opens the
        // collection list directly.
        company.findViewById(R.id.top_right).performClick();
        CompanyCollectActivity collected = follow(company, CompanyCollectActivity.class);
        rows(collected, 2);
        // Entry 0 has no usable number or position, so both taps only show toasts.
        row(collected, 0).findViewById(R.id.company_link_man).performClick();
        assertEquals("暂无电话信息！", ShadowToast.getTextOfLatestToast());
        row(collected, 0).findViewById(R.id.company_bottom_layout).performClick();
        assertEquals("无法获取该企业位置！", ShadowToast.getTextOfLatestToast());
        // Entry 1 has coordinates and so reaches the map lookup, which finds no app and shows a
        // toast.
        row(collected, 1).findViewById(R.id.company_bottom_layout).performClick();
        assertEquals("您还没有安装任何地图应用！", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(collected).getNextStartedActivity());
    }

    @Test
    public void aFirstLoadThatFailedIsTakenUpByMore() {
        // The server is stopped, so the first load of each screen fails; each failure is counted
        // as one toast.
        server.stop(0);
        CompanyActivity company = companies("330106", "110101");
        TestSupport.waitFor(() -> ShadowToast.shownToastCount() == 1);
        // The branch screen is built directly from localMap and companyId, because the failed
        // company list has no row to tap.
        Intent intent = new Intent().putExtra("localMap", company.getIntent().getSerializableExtra("localMap")).putExtra("companyId", "C001");
        CompanyBranchActivity branch = Robolectric.buildActivity(CompanyBranchActivity.class, intent).setup().get();
        TestSupport.waitFor(() -> ShadowToast.shownToastCount() == 2);
        assertEquals(Utils.netWorkExceptionMsg, TestSupport.toast());
        // After the restart, tapping the footer loads the first page that failed, giving 3 company
        // rows and 2 branch rows.
        server = TestSupport.startServer();
        more(company);
        rows(company, 3);
        assertEquals("顺通物流有限公司", text(row(company, 0), R.id.company_name));
        more(branch);
        rows(branch, 2);
    }

    @Test
    public void aRecycledRowWithoutAPhoneCallsNobody() {
        TestSupport.loggedIn();
        DBManager db = new DBManager(app);
        db.setCollect(new Object[] { "C002", "华运快线物流", "", "李经理", "杭州", "0571-88880002", "", "", TestSupport.MEMBER, "2025-01-01 00:00:00" }, "7");
        db.setCollect(new Object[] { "C010", "无电话货运", "", "钱师傅", "杭州", "", "", "", TestSupport.MEMBER, "2025-01-01 00:00:00" }, "7");
        CompanyCollectActivity collected = Robolectric.buildActivity(CompanyCollectActivity.class).setup().get();
        rows(collected, 2);
        // Passing row 0's view as convertView makes the adapter rebind a view that held a phone
        // number. The tap afterwards must start nothing, so no number from the old binding may
        // remain.
        View recycled = list(collected).getAdapter().getView(1, row(collected, 0), list(collected));
        assertEquals("钱师傅", text(recycled, R.id.company_link_man));
        recycled.findViewById(R.id.company_link_man).performClick();
        assertNull(shadowOf(collected).getNextStartedActivity());
    }

    /** Taps the list's "more" footer. */
    private static void more(Activity a) {
        ListView list = list(a);
        // The footer is the adapter's last position, so the click lands on it and not on a data
        // row.
        list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).performClick();
    }

    /** Opens the station picker from a row of the line tab and confirms the wheels turned to the city. */
    private static void pick(Activity xianlu, int station, String cityId) {
        xianlu.findViewById(station).performClick();
        ShipXianluDialog dialog = (ShipXianluDialog) ShadowDialog.getLatestDialog();
        dialog.refresh(cityId);
        dialog.findViewById(R.id.submit_btn).performClick();
    }

    /** Searches start → end on the line tab and opens the CompanyActivity it starts. */
    private static CompanyActivity companies(String start, String end) {
        return search(TestSupport.tab(TestSupport.mainTab(), "xianlu"), start, end);
    }

    private static CompanyActivity search(Activity xianlu, String start, String end) {
        pick(xianlu, R.id.start_station, start);
        pick(xianlu, R.id.end_station, end);
        xianlu.findViewById(R.id.search).performClick();
        return follow(xianlu, CompanyActivity.class);
    }

    private static <T extends Activity> T follow(Activity from, Class<T> type) {
        // Consumes the next started intent, asserts its target class, and builds and resumes that
        // activity from the same intent, so its extras arrive.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static ListView list(Activity a) {
        return ((PullDownView) a.findViewById(R.id.company_list_view)).getListView();
    }

    private static void rows(Activity a, int count) {
        // The adapter count includes the footer views, which are taken off. The count is polled
        // because rows arrive after the request answers.
        TestSupport.waitFor(() -> list(a).getAdapter().getCount() - list(a).getFooterViewsCount() == count);
    }

    private static View row(Activity a, int position) {
        // A null convertView gives a freshly bound view on every call, so each row() shows the
        // adapter's current state.
        return list(a).getAdapter().getView(position, null, list(a));
    }

    private List<Map<String, Object>> cache() {
        return new DBManager(app).getCollect(new String[] { TestSupport.MEMBER }, "7", 0, 0);
    }
}
