/*
 * Robolectric tests of the behaviour the screens expect from WheelView, SlipButton and
 * PullDownView. Each test records listener callbacks in the shared calls list and compares its
 * text. idle() runs the main looper's queued tasks, so posted scrolls and list callbacks have
 * happened before each assertion.
 */
package com.telrelor.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.telrelor.widget.pullDown.PullDownView;
import com.telrelor.widget.slipButton.SlipButton;
import com.telrelor.widget.wheel.ArrayWheelAdapter;
import com.telrelor.widget.wheel.OnWheelScrollListener;
import com.telrelor.widget.wheel.WheelView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The widget rules the screens rely on. */
@RunWith(RobolectricTestRunner.class)
public class WidgetRulesTest {

    /**
     * JUnit makes a new instance for each test, so every test starts with an empty list.
     */
    private final List<String> calls = new ArrayList<String>();
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private static void idle() {
        // Runs everything queued on the main looper, such as animation steps and scroll
        // notifications.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void wheelNotifiesOnlyAnimatedScrollsToAnotherItem() {
        WheelView wheel = new WheelView(activity, null);
        wheel.setAdapter(new ArrayWheelAdapter<String>(new String[] {"北京", "天津", "河北", "山西"}));
        wheel.addScrollingListener(new OnWheelScrollListener() {
            public void onScrollingStarted(WheelView w) {
                calls.add("started");
            }
            public void onScrollingFinished(WheelView w) {
                calls.add("finished " + w.getCurrentItem());
            }
        });
        // Setting the item without animation changes it but fires no scroll callbacks.
        wheel.setCurrentItem(2);
        idle();
        assertEquals(2, wheel.getCurrentItem());
        assertEquals("[]", calls.toString());
        // An animated move to another item reports start, then finish, with the new item already
        // current.
        wheel.setCurrentItem(3, true);
        idle();
        assertEquals("[started, finished 3]", calls.toString());
        // Animating to the item that is already current notifies nothing, so the count stays at 2.
        wheel.setCurrentItem(3, true);
        idle();
        assertEquals(2, calls.size());
    }

    @Test
    public void wheelWrapsToItsWidestItemAndMeasuresAgainForANewList() {
        WheelView wheel = new WheelView(activity, null);
        wheel.setAdapter(new ArrayWheelAdapter<String>(new String[] {"北京市", "天津市"}));
        // An UNSPECIFIED spec lets the wheel choose its own width, which comes from its widest
        // item.
        int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        wheel.measure(unspecified, unspecified);
        int narrow = wheel.getMeasuredWidth();
        wheel.layout(0, 0, narrow, wheel.getMeasuredHeight());
        // Swapping in a list with a longer item has to request a new layout, so the next measure
        // comes out wider.
        wheel.setAdapter(new ArrayWheelAdapter<String>(new String[] {"北京市", "新疆维吾尔自治区第1地区"}));
        assertTrue(wheel.isLayoutRequested());
        wheel.measure(unspecified, unspecified);
        assertTrue(wheel.getMeasuredWidth() > narrow);
    }

    @Test
    public void slipButtonNotifiesOnlyUserToggles() {
        SlipButton slip = new SlipButton(activity, null);
        slip.SetOnChangedListener(new SlipButton.OnChangedListener() {
            public void OnChanged(boolean checkState) {
                calls.add("changed " + checkState);
            }
        });
        // setCheck changes the state without notifying; only the click reports, toggling true to
        // false.
        slip.setCheck(true);
        assertEquals("[]", calls.toString());
        slip.performClick();
        assertEquals("[changed false]", calls.toString());
    }

    @Test
    public void listEndFetchesMoreOncePerLoad() {
        final PullDownView pull = new PullDownView(activity, null);
        activity.setContentView(pull);
        pull.setOnPullDownListener(new PullDownView.OnPullDownListener() {
            public void onRefresh() {
                calls.add("refresh");
            }
            public void onMore() {
                calls.add("more");
            }
        });
        pull.enableAutoFetchMore(true, 1);
        String[] rows = new String[60];
        for (int i = 0; i < rows.length; i++) rows[i] = "单据" + i;
        ListView list = pull.getListView();
        list.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, rows));
        // The first load is marked done; the list has not reached its end yet, so nothing fires.
        pull.notifyDidLoad();
        idle();
        assertEquals("[]", calls.toString());
        // Reaching the last of the 60 rows fires onMore once. Scrolling up and back down before
        // notifyDidMore fires nothing more.
        list.setSelection(59);
        idle();
        assertEquals("[more]", calls.toString());
        list.setSelection(0);
        idle();
        list.setSelection(59);
        idle();
        assertEquals("[more]", calls.toString());
        // After notifyDidMore, reaching the end again fires onMore a second time.
        pull.notifyDidMore();
        list.setSelection(0);
        idle();
        list.setSelection(59);
        idle();
        assertEquals("[more, more]", calls.toString());
    }
}
