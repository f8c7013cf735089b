package com.telrelor.widget.pullDown;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.ListView;

public class PullDownView extends LinearLayout {
    public interface OnPullDownListener { void onRefresh(); void onMore(); }
    private ListView listView;
    public PullDownView(Context context, AttributeSet attrs) { super(context, attrs); listView = new ListView(context); addView(listView); }
    public void setOnPullDownListener(OnPullDownListener l) {}
    public ListView getListView() { return listView; }
    public void enableAutoFetchMore(boolean enable, int index) {}
    public void notifyDidLoad() {}
    public void notifyDidRefresh() {}
    public void notifyDidMore() {}
    public void ifShowMore(boolean show) {}
    public void setMEnableRefresh(boolean enable) {}
}
