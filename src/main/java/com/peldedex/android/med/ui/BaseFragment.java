/*
 * Gives subclasses do-nothing defaults for the reload, scrolling, top-clearance and
 * reload-animation hooks, so each overrides only the ones it needs.
 */
package com.peldedex.android.med.ui;

import android.app.Fragment;
import android.os.Bundle;

/**
 * Base fragment with reload, scrolling and animation hooks
 * for subclasses to override.
 */
public class BaseFragment extends Fragment {

    protected boolean mIsScrolling = false;
    protected boolean mIsPendingUpdate = true;

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    protected void reloadFromArguments(Bundle arguments) {
    }

    protected void reloadFromArguments(Bundle arguments, boolean forceSpinner) {

    }

    protected void setIsScrolling(boolean isScrolling) {
    }

    /**
     * The default of false reports the list as unable to scroll further up.
     */
    public boolean canRecyclerViewScrollUp() {
        return false;
    }

    public void animateReload() {
    }

    public void setContentTopClearance(int clearance) {
    }

}
