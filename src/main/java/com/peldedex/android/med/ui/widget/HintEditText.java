package com.peldedex.android.med.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;

/**
 * An EditText that shows a format mask (the hint text, e.g. "------- --") behind what is typed:
 * the part of the mask beyond the typed characters is drawn after them in the hint colour.
 */
public class HintEditText extends AppCompatEditText {

    private final Paint mHintPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String mHintText;
    private float mTextWidth;

    public HintEditText(Context context) {
        super(context);
    }

    public HintEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public String getHintText() {
        return mHintText;
    }

    public void setHintText(String hintText) {
        mHintText = hintText;
        onTextChange();
    }

    /**
     * Measures the typed text again, so that the mask goes on from its end.
     */
    public void onTextChange() {
        mTextWidth = getPaint().measureText(getText(), 0, length());
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mHintText != null && length() < mHintText.length()) {
            mHintPaint.set(getPaint());
            mHintPaint.setColor(getCurrentHintTextColor());
            canvas.drawText(mHintText, length(), mHintText.length(),
                    getCompoundPaddingLeft() + mTextWidth, getBaseline(), mHintPaint);
        }
    }
}
