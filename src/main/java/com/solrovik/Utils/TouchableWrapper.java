package com.solrovik.Utils;

import android.content.Context;
import android.content.ContextWrapper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * Wraps the map in the location layout. When the user finishes dragging the map by hand (down,
 * move, up), the activity it belongs to is told through UpdateMapAfterUserInterection.
 */
public class TouchableWrapper extends FrameLayout {

    public interface UpdateMapAfterUserInterection {
        void onUpdateMapAfterDrag();
    }

    private boolean touching;
    private boolean dragged;

    public TouchableWrapper(Context context) {
        super(context);
    }

    public TouchableWrapper(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touching = true;
                dragged = false;
                break;
            case MotionEvent.ACTION_MOVE:
                dragged = touching;
                break;
            case MotionEvent.ACTION_UP:
                if (touching && dragged) {
                    UpdateMapAfterUserInterection listener = listener();
                    if (listener != null) {
                        listener.onUpdateMapAfterDrag();
                    }
                }
                touching = false;
                dragged = false;
                break;
            case MotionEvent.ACTION_CANCEL:
                touching = false;
                dragged = false;
                break;
        }
        return super.dispatchTouchEvent(event);
    }

    private UpdateMapAfterUserInterection listener() {
        Context context = getContext();
        while (!(context instanceof UpdateMapAfterUserInterection) && context instanceof ContextWrapper) {
            Context base = ((ContextWrapper) context).getBaseContext();
            if (base == context) {
                break;
            }
            context = base;
        }
        return context instanceof UpdateMapAfterUserInterection ? (UpdateMapAfterUserInterection) context : null;
    }
}
