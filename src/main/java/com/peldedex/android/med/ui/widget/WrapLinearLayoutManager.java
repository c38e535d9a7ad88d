package com.peldedex.android.med.ui.widget;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;

/**
 * A vertical list layout that takes the height of its rows, for a list inside a scrolling
 * parent.
 */
public class WrapLinearLayoutManager extends LinearLayoutManager {

    public WrapLinearLayoutManager(Context context) {
        super(context);
        setAutoMeasureEnabled(true);
    }
}
