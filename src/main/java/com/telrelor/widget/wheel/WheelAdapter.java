/*
 * Supplies a wheel's item count and the label for each index.
 */
package com.telrelor.widget.wheel;

/** 滚轮适配器 */
public interface WheelAdapter {
    int getItemsCount();
    String getItem(int index);
}
