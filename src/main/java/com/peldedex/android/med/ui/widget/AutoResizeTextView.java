package com.peldedex.android.med.ui.widget;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;

/**
 * A TextView that shrinks its text until it fits its width (down to a third of the size
 * it was given), as the calculator's display grows; {@link #resetTextSize()} goes back to that
 * size.
 */
public class AutoResizeTextView extends AppCompatTextView {

    private final float mDefaultTextSize;

    public AutoResizeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDefaultTextSize = getTextSize();
    }

    public void resetTextSize() {
        setTextSize(TypedValue.COMPLEX_UNIT_PX, mDefaultTextSize);
        requestLayout();
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        fitText(getWidth());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitText(w);
    }

    private void fitText(int width) {
        // mDefaultTextSize is unset while the super constructor sets the first text
        int available = width - getCompoundPaddingLeft() - getCompoundPaddingRight();
        if (available <= 0 || mDefaultTextSize == 0) {
            return;
        }
        TextPaint paint = new TextPaint(getPaint());
        float size = getTextSize();
        paint.setTextSize(size);
        String text = getText().toString();
        while (size > mDefaultTextSize / 3 && paint.measureText(text) > available) {
            size -= 1;
            paint.setTextSize(size);
        }
        if (size != getTextSize()) {
            setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        }
    }
}
