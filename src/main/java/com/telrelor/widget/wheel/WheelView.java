/*
 * Shows a vertical list of labels from a WheelAdapter, with the item at the centre as the
 * selection. Its position pos is a fractional item index. Dragging moves it directly, while
 * release and animated setCurrentItem set target and let a Choreographer frame callback ease pos
 * toward it. setPos keeps current as pos rounded, so current changes once the centre passes
 * halfway between two items. The scrolling flag lets startScrolling notify listeners once per
 * scroll, and the frame callback clears it before sending the finish notice.
 */
package com.telrelor.widget.wheel;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Choreographer;
import android.view.MotionEvent;
import android.view.View;

/**
 * 滚轮选择：居中项为当前项。拖动或带动画的setCurrentItem滚动时，开始和结束分别通知
 * OnWheelScrollListener；不带动画的setCurrentItem直接跳到该项，不通知。
 */
public class WheelView extends View {

    private WheelAdapter adapter;
    private final List<OnWheelScrollListener> listeners = new ArrayList<OnWheelScrollListener>();
    /**
     * visibleItems only sets the measured height; current is always Math.round(pos) after setPos;
     * target is where the frame callback stops.
     */
    private int visibleItems = 5, current, target;
    // 居中位置（项序号，可带小数），滚动时逐帧趋近target
    private float pos, lastY;
    private boolean scrolling;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float itemHeight;
    // 逐帧滚动（Choreographer帧回调，不依赖View是否已显示）
    private final Choreographer choreographer = Choreographer.getInstance();
    private final Choreographer.FrameCallback step = new Choreographer.FrameCallback() {
        public void doFrame(long frameTimeNanos) {
            float d = target - pos;
            // Within 0.05 of the target it snaps and ends, because the fractional approach below
            // would otherwise only shrink the gap.
            if (Math.abs(d) < 0.05f) {
                setPos(target);
                scrolling = false;
                // 先复位再通知，监听中可再次滚动本滚轮或其他滚轮
                for (OnWheelScrollListener l : new ArrayList<OnWheelScrollListener>(listeners)) {
                    l.onScrollingFinished(WheelView.this);
                }
            } else {
                // Each frame covers a fifth of the remaining gap, or all of it once the gap is
                // under 0.2. From pos 0 to target 3 the gap goes 3, 2.4, 1.92 and so on; when it
                // reaches 0.15 this step lands exactly on target, and the next frame finishes.
                setPos(pos + (Math.abs(d) < 0.2f ? d : d * 0.2f));
                choreographer.postFrameCallback(this);
            }
        }
    };

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        paint.setTextSize(18 * density);
        paint.setTextAlign(Paint.Align.CENTER);
        itemHeight = 40 * density;
    }

    public void setVisibleItems(int count) {
        visibleItems = count;
        requestLayout();
    }

    public void setAdapter(WheelAdapter adapter) {
        this.adapter = adapter;
        requestLayout();
        invalidate();
    }

    public WheelAdapter getAdapter() {
        return adapter;
    }

    public int getCurrentItem() {
        return current;
    }

    /** 直接跳到index，停止正在进行的滚动，不通知监听 */
    public void setCurrentItem(int index) {
        // Cancelling the pending frame first keeps an earlier animation from pulling pos away from
        // the new index on its next frame.
        choreographer.removeFrameCallback(step);
        scrolling = false;
        setPos(clamp(index));
    }

    /** animated时滚动到index，开始和结束各通知一次；已在该项则不滚动也不通知 */
    public void setCurrentItem(int index, boolean animated) {
        if (!animated) {
            setCurrentItem(index);
            return;
        }
        index = clamp(index);
        // During a scroll this compares with target rather than current. A repeated call for the
        // same target is ignored, while a call for the item just left still redirects the scroll.
        if (index == (scrolling ? target : current)) {
            return;
        }
        target = index;
        startScrolling();
        // Removing before posting leaves exactly one callback queued when an animation is already
        // running.
        choreographer.removeFrameCallback(step);
        choreographer.postFrameCallback(step);
    }

    public void addScrollingListener(OnWheelScrollListener listener) {
        listeners.add(listener);
    }

    private int count() {
        return adapter == null ? 0 : adapter.getItemsCount();
    }

    private int clamp(int index) {
        // With no adapter the count is 0: min(index, -1) is -1, and max(0, -1) gives 0.
        return Math.max(0, Math.min(index, count() - 1));
    }

    private void setPos(float p) {
        pos = p;
        current = Math.round(p);
        invalidate();
    }

    private void startScrolling() {
        // This guard makes a drag's many moves, or a redirected animation, send only one start
        // notice.
        if (scrolling) {
            return;
        }
        scrolling = true;
        // Iterating over a copy lets a listener add listeners while being notified.
        for (OnWheelScrollListener l : new ArrayList<OnWheelScrollListener>(listeners)) {
            l.onScrollingStarted(this);
        }
    }

    /** 自适应宽度为最宽一项加两侧各四分之一项高的留白 */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float width = 0;
        for (int i = 0; i < count(); i++) {
            String text = adapter.getItem(i);
            if (text != null) {
                width = Math.max(width, paint.measureText(text));
            }
        }
        // The height asks for visibleItems rows; for example, 5 × 40 dp gives 200 dp.
        setMeasuredDimension(resolveSize((int) Math.ceil(width + itemHeight / 2), widthMeasureSpec),
                resolveSize((int) (itemHeight * visibleItems), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float mid = getHeight() / 2f;
        paint.setColor(0xFFEEEEEE);
        canvas.drawRect(0, mid - itemHeight / 2, getWidth(), mid + itemHeight / 2, paint);
        Paint.FontMetrics fm = paint.getFontMetrics();
        for (int i = 0; i < count(); i++) {
            // Row i sits (i - pos) rows from the centre. With pos 2.5, row 2 is half a row above
            // the centre and row 3 half a row below it.
            float y = mid + (i - pos) * itemHeight;
            String text = adapter.getItem(i);
            // Rows more than one row beyond either edge are skipped; the slack keeps partly
            // visible text drawn.
            if (text == null || y < -itemHeight || y > getHeight() + itemHeight) {
                continue;
            }
            paint.setColor(i == current ? Color.BLACK : Color.GRAY);
            paint.setFakeBoldText(i == current);
            // Ascent is negative, so subtracting half of ascent plus descent centres the glyphs
            // vertically on y.
            canvas.drawText(text, getWidth() / 2f, y - (fm.ascent + fm.descent) / 2, paint);
        }
    }

    /** 拖动改变当前项，松开后对齐到最近一项再通知结束 */
    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // With no items the touch is refused, so a parent may handle it.
        if (count() == 0) {
            return false;
        }
        switch (e.getAction()) {
        case MotionEvent.ACTION_DOWN:
            lastY = e.getY();
            // A touch stops a running animation, leaving pos where the finger caught it; scrolling
            // stays set, so the release still snaps.
            choreographer.removeFrameCallback(step);
            if (getParent() != null) {
                // This keeps a scrolling parent from taking over the vertical drag.
                getParent().requestDisallowInterceptTouchEvent(true);
            }
            break;
        case MotionEvent.ACTION_MOVE:
            startScrolling();
            // Moving the finger up raises pos by the distance in rows, held between 0 and the last
            // index. A move of 60 px up with 40 px rows adds 1.5.
            setPos(Math.max(0, Math.min(pos + (lastY - e.getY()) / itemHeight, count() - 1)));
            lastY = e.getY();
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            if (scrolling) {
                // The release snaps to the rounded item. A tap with no move never started a
                // scroll, so it posts nothing.
                target = current;
                choreographer.postFrameCallback(step);
            }
            break;
        }
        // Returning true keeps the rest of the gesture coming to this view.
        return true;
    }
}
