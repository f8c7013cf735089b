package com.telrelor.widget.wheel;

public interface WheelAdapter {
    int getItemsCount();
    String getItem(int index);
}
