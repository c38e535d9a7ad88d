/*
 * Paints a shadow drawable across the full width, over the children, starting mShadowTopOffset
 * pixels from the top with a fixed height taken from resources. The screen moves it by calling
 * setShadowTopOffset.
 */
package com.peldedex.android.med.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.peldedex.android.med.R;

/**
 * A FrameLayout that draws a shadow under the bars above its content (the action bar and tabs),
 * at the offset the screen sets.
 */
public class DrawShadowFrameLayout extends FrameLayout {

    private final Drawable mShadowDrawable;
    private final int mShadowHeight;
    private int mShadowTopOffset;

    public DrawShadowFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mShadowDrawable = ContextCompat.getDrawable(context, R.drawable.bottom_shadow);
        mShadowHeight = getResources().getDimensionPixelSize(R.dimen.bottom_shadow_height);
        // Without this, a FrameLayout with no background may skip draw(), and the shadow would
        // never be painted.
        setWillNotDraw(false);
    }

    @Override
    public void draw(Canvas canvas) {
        // Drawing after super puts the shadow on top of the children.
        super.draw(canvas);
        mShadowDrawable.setBounds(0, mShadowTopOffset, getWidth(), mShadowTopOffset + mShadowHeight);
        mShadowDrawable.draw(canvas);
    }

    public void setShadowTopOffset(int shadowTopOffset) {
        mShadowTopOffset = shadowTopOffset;
        // Redraws so the shadow appears at the new offset.
        invalidate();
    }
}
