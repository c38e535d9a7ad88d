/*
 * Stand-in for the Support Library's android.support.v13.app.FragmentStatePagerAdapter (support-v13
 * is not served): a PagerAdapter over framework fragments (android.app.FragmentManager) that
 * removes the pages the pager lets go, keeping their saved state, and gives that state to the
 * fragment getItem makes when the page comes back.
 */
package android.support.v13.app;

import android.app.Fragment;
import android.app.FragmentManager;
import android.util.SparseArray;
import android.view.ViewGroup;

public abstract class FragmentStatePagerAdapter extends FragmentPagerBase {

    private final SparseArray<Fragment> mFragments = new SparseArray<>();
    private final SparseArray<Fragment.SavedState> mSavedStates = new SparseArray<>();

    public FragmentStatePagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment fragment = mFragments.get(position);
        if (fragment != null) {
            return fragment;
        }
        fragment = getItem(position);
        Fragment.SavedState state = mSavedStates.get(position);
        if (state != null) {
            fragment.setInitialSavedState(state);
        }
        fragment.setMenuVisibility(false);
        fragment.setUserVisibleHint(false);
        mFragments.put(position, fragment);
        transaction().add(container.getId(), fragment);
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment) object;
        if (fragment.isAdded()) {
            mSavedStates.put(position, mFragmentManager.saveFragmentInstanceState(fragment));
        }
        mFragments.remove(position);
        transaction().remove(fragment);
    }
}
