/*
 * Lets SeekBar lay out and draw as if lying down, with width and height swapped, then turns the
 * canvas upright. It starts invisible; showHint makes it opaque and can schedule a fade.
 */
package net.prisario.camera.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.SeekBar;

//An upright SeekBar, progress growing upward; hidden until showHint
public class VerticalSeekBar extends SeekBar {
    private final Runnable fadeTask = new Runnable() {
        @Override
        public void run() {
            animate().alpha(0f).setDuration(1000);
        }
    };

    public VerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setAlpha(0f);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The base class sees the height as its width, so its track runs along the tall side.
        super.onSizeChanged(h, w, oldh, oldw);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        // Rotating by -90 and then moving left by the height sends a base-class x of 0 to the
        // bottom and x = height to the top.
        canvas.rotate(-90);
        canvas.translate(-getHeight(), 0);
        super.onDraw(canvas);
    }

    // Lays the thumb out again for the new progress
    @Override
    public synchronized void setProgress(int progress) {
        super.setProgress(progress);
        onSizeChanged(getWidth(), getHeight(), 0, 0);
    }

    //Shows the bar fully; with autoHide it fades out after 2 s
    public void showHint(boolean autoHide){
        // Dropping a pending fade and any running one keeps repeated hints from hiding the bar
        // early.
        removeCallbacks(fadeTask);
        animate().cancel();
        setAlpha(1f);
        if(autoHide){
            postDelayed(fadeTask, 2000);
        }
    }
}
