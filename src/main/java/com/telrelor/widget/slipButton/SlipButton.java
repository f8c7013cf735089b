package com.telrelor.widget.slipButton;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class SlipButton extends View {
    public interface OnChangedListener { void OnChanged(boolean CheckState); }
    public SlipButton(Context context, AttributeSet attrs) { super(context, attrs); }
    public void setCheck(boolean check) {}
    public void SetOnChangedListener(OnChangedListener l) {}
}
