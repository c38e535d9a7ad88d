package com.peldedex.android.med.util;

import android.support.design.bottomnavigation.LabelVisibilityMode;
import android.support.design.widget.BottomNavigationView;

/**
 * Helpers for the dashboard's bottom bar.
 */
public class BottomNavigationViewHelper {

    /**
     * Turns the bar's shift mode off: every item shows its label and keeps its place when
     * another one is selected.
     */
    public static void disableShiftMode(BottomNavigationView view) {
        view.setLabelVisibilityMode(LabelVisibilityMode.LABEL_VISIBILITY_LABELED);
        view.setItemHorizontalTranslationEnabled(false);
    }
}
