package com.telrelor.widget.wheel;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class WheelView extends View {
    private WheelAdapter adapter;
    private int current;
    public WheelView(Context context, AttributeSet attrs) { super(context, attrs); }
    public void setVisibleItems(int count) {}
    public void setAdapter(WheelAdapter adapter) { this.adapter = adapter; }
    public WheelAdapter getAdapter() { return adapter; }
    public int getCurrentItem() { return current; }
    public void setCurrentItem(int index) { current = index; }
    public void setCurrentItem(int index, boolean animated) { current = index; }
    public void addScrollingListener(OnWheelScrollListener listener) {}
}
