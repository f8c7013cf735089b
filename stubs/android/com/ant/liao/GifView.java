/*
 * Stand-in for the third-party GifView library (com.ant.liao), which no registry serves: a View that
 * plays a GIF resource at the size it is given, with android.graphics.Movie, or shows its first frame
 * where Movie cannot decode it.
 */
package com.ant.liao;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.View;

public class GifView extends View {

    private Movie movie;
    private Bitmap frame;
    private int showWidth = -1, showHeight = -1;
    private long start;

    public GifView(Context context) {
        super(context);
    }

    public void setGifImage(int resId) {
        try {
            movie = Movie.decodeStream(getResources().openRawResource(resId));
        } catch (Throwable t) {
            movie = null;
        }
        if (movie == null) {
            frame = BitmapFactory.decodeResource(getResources(), resId);
        }
        invalidate();
    }

    public void setShowDimension(int width, int height) {
        showWidth = width;
        showHeight = height;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (showWidth > 0 && showHeight > 0) {
            setMeasuredDimension(showWidth, showHeight);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth(), h = getHeight();
        if (movie != null && movie.width() > 0 && movie.height() > 0) {
            long now = SystemClock.uptimeMillis();
            if (start == 0) {
                start = now;
            }
            int duration = movie.duration() > 0 ? movie.duration() : 1000;
            movie.setTime((int) ((now - start) % duration));
            canvas.save();
            canvas.scale((float) w / movie.width(), (float) h / movie.height());
            movie.draw(canvas, 0, 0);
            canvas.restore();
            invalidate();
        } else if (frame != null) {
            canvas.drawBitmap(frame, null, new Rect(0, 0, w, h), null);
        }
    }
}
