package com.peldedex.android.med.ui.widget;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;

/**
 * A vertical list layout that takes the height of its rows (a wrap_content list inside a
 * scrolling parent); LinearLayoutManager measures so by itself.
 */
public class WrapLinearLayoutManager extends LinearLayoutManager {

    public WrapLinearLayoutManager(Context context) {
        super(context);
    }
}
