package net.prisario.camera.widget;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.MotionEvent;

import net.prisario.camera.data.filter.FilterLibrary;
import net.prisario.effect.FilterSettings;

//The camera preview; a horizontal swipe switches to the next or previous filter
public class SwitchGLSurfaceView extends GLSurfaceView {
    public interface SwitchFilterListener {
        void onSwitchFilter();
    }

    private SwitchFilterListener switchFilterListener;
    private float downX, downY;

    public SwitchGLSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSwitchFilter(SwitchFilterListener listener){
        switchFilterListener = listener;
    }

    // Sees the gesture before the activity's touch listener, which consumes every event.
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        switch(event.getActionMasked()){
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                break;
            case MotionEvent.ACTION_UP:
                float dx = event.getX() - downX;
                // A swipe counts when it runs over 50 dp sideways and further across than up or
                // down.
                if(Math.abs(dx) > 50 * getResources().getDisplayMetrics().density
                        && Math.abs(dx) > Math.abs(event.getY() - downY)){
                    // Swipe left for the next filter, right for the previous one
                    int step = dx < 0 ? 1 : FilterLibrary.COUNT - 1;
                    // Adding COUNT - 1 steps back by one without going negative: from 0 it gives
                    // 24.
                    FilterSettings.setFilter((FilterSettings.getFilter() + step) % FilterLibrary.COUNT);
                    // Redraws with the new filter even when no camera frame arrives.
                    requestRender();
                    if(switchFilterListener != null){
                        switchFilterListener.onSwitchFilter();
                    }
                }
                break;
            default:
                break;
        }
        // The event is still passed on, so the touch listener sees every swipe as well.
        return super.dispatchTouchEvent(event);
    }
}
