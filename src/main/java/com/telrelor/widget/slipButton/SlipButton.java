/*
 * Draws a two-state toggle: a rounded track filled with the app's order_color2 when checked or
 * light gray when not, with a white knob at the right or left end. A click flips the state,
 * repaints, then tells the one registered listener. setCheck only sets the state and repaints, so
 * code restoring a stored state does not fire the listener.
 */
package com.telrelor.widget.slipButton;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.telrelor.handlogis.R;

/**
 * 开关按钮：开为橙色、关为灰色，滑块在右/左。点击切换并通知OnChangedListener；setCheck只改状态不通知。
 */
public class SlipButton extends View {

    public interface OnChangedListener {
        void OnChanged(boolean CheckState);
    }

    private boolean checked;
    private OnChangedListener listener;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();

    public SlipButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A plain View is not clickable, so taps would never reach performClick without this.
        setClickable(true);
    }

    public void setCheck(boolean check) {
        checked = check;
        invalidate();
    }

    public void SetOnChangedListener(OnChangedListener l) {
        listener = l;
    }

    @Override
    public boolean performClick() {
        checked = !checked;
        invalidate();
        if (listener != null) {
            listener.OnChanged(checked);
        }
        // The state is flipped and the listener told before super runs, so an OnClickListener on
        // the view already sees the new state.
        return super.performClick();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        // The default size is 52×28 dp; resolveSize lets an exact or smaller parent spec override
        // it.
        setMeasuredDimension(resolveSize((int) (52 * density), widthMeasureSpec), resolveSize((int) (28 * density), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float h = getHeight(), w = getWidth(), r = h / 2;
        rect.set(0, 0, w, h);
        paint.setColor(checked ? getResources().getColor(R.color.order_color2) : Color.LTGRAY);
        canvas.drawRoundRect(rect, r, r, paint);
        paint.setColor(Color.WHITE);
        canvas.drawCircle(checked ? w - r : r, r, r - 3, paint);
    }
}
