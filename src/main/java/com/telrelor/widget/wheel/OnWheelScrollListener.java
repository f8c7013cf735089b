/*
 * Callbacks a WheelView makes when a scroll begins and when it settles.
 */
package com.telrelor.widget.wheel;

/** 滚轮滚动监听 */
public interface OnWheelScrollListener {
    void onScrollingStarted(WheelView wheel);
    void onScrollingFinished(WheelView wheel);
}
