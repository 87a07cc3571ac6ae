/*
 * A WebView with JavaScript, DOM storage and wide-viewport overview loading turned on, whose touch
 * handling can be switched off so that its touch events go to the parent view instead.
 */
package com.welbelor.mocaa.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class OverlayWebView extends WebView {
    private boolean mTouchEnable = false;

    public OverlayWebView(Context context) {
        super(context);
        init(context);
    }
    public OverlayWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        mTouchEnable = false;

        setWebViewClient(new WebViewClient());
        getSettings().setJavaScriptEnabled(true);
        getSettings().setUseWideViewPort(true);
        getSettings().setLoadWithOverviewMode(true);
        getSettings().setDomStorageEnabled(true);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mTouchEnable) {
            return super.onTouchEvent(event);
        }else {
            // pass the touch on to the parent while touch is disabled
            ViewGroup parent = (ViewGroup)getParent();
            parent.onTouchEvent(event);

            // Returning false means this view does not take the gesture, so the rest of it is not
            // delivered here.
            return false;
        }
    }

    public void setTouchEnable(boolean touchEnable) {
        mTouchEnable = touchEnable;
    }
}
