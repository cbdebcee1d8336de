/*
 * Draws a StaticLayout page given by the dialog instead of TextView's own text, and turns a
 * finished horizontal swipe into a page change. The dialog calls setDialog and then setLayout for
 * each page; the view calls back prePage or nextPage on it.
 */
package com.netease.ntunisdk.base.protocol.view;

import android.content.Context;
import android.graphics.Canvas;
import android.text.StaticLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.TextView;

/**
 * The protocol text area: draws the page the dialog gives it and turns a horizontal swipe into
 * the dialog's previous (swipe right) or next (swipe left) page.
 */
public class ProtocolContentView extends TextView {

    private StaticLayout mLayout;
    private ProtocolDialog mDialog;
    private float mDownX;

    public ProtocolContentView(Context context) {
        super(context);
    }

    public ProtocolContentView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ProtocolContentView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setLayout(StaticLayout layout) {
        mLayout = layout;
        // Redraws at once, so the new page shows without waiting for another layout pass.
        invalidate();
    }

    public void setDialog(ProtocolDialog dialog) {
        mDialog = dialog;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Nothing is drawn until setLayout runs; super.onDraw is never called, so TextView's own
        // text never shows.
        if (mLayout != null) {
            mLayout.draw(canvas);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = event.getX();
                // Consuming the down is what lets this view receive the matching up.
                return true;
            case MotionEvent.ACTION_UP:
                float dx = event.getX() - mDownX;
                // Only the horizontal distance between down and up counts. A move within the touch
                // slop, e.g. 5 px against a slop of 8 px, counts as a tap and changes no page.
                // Nothing happens before setDialog.
                if (mDialog != null && Math.abs(dx) > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                    // Positive dx means the finger moved right, which goes back a page.
                    if (dx > 0) {
                        mDialog.prePage();
                    } else {
                        mDialog.nextPage();
                    }
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
