/*
 * A web view that keeps its parent from taking multi-finger touches.
 */
package cn.elnevo.rtoaapp.view;

import android.content.Context;
import android.view.MotionEvent;
import android.webkit.WebView;

/**
 * 放在ScrollView中的WebView：双指缩放时不让外层拦截触摸事件
 */
public class TouchWebView extends WebView {

    public TouchWebView(Context context) {
        super(context);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (getParent() != null)
            getParent().requestDisallowInterceptTouchEvent(event.getPointerCount() > 1);
        return super.onTouchEvent(event);
    }
}
