/*
 * Serves a wheel from a fixed array, labelling each item by its element's toString; an index
 * outside the array gives null.
 */
package com.telrelor.widget.wheel;

/** 数组滚轮适配器 */
public class ArrayWheelAdapter<T> implements WheelAdapter {
    private T[] items;

    public ArrayWheelAdapter(T[] items) {
        this.items = items;
    }

    public int getItemsCount() {
        return items.length;
    }

    public String getItem(int index) {
        return index >= 0 && index < items.length ? items[index].toString() : null;
    }
}
