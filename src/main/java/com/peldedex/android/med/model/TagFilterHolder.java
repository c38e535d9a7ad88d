/*
 * Tracks selected filter ids and, for each filter category, how many selected ids belong to it,
 * and travels between components as a Parcelable. add and remove keep the counters in step with
 * the set, and getCategoryCount reads the counters.
 */
package com.peldedex.android.med.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class TagFilterHolder implements Parcelable {
    private final Set<String> mSelectedFilters = new HashSet<>();
    /**
     * Indexed by categoryId, which returns 0 to 4.
     */
    private final int[] mCategories = {0, 0, 0, 0, 0, 0};
    private boolean mShowLiveStreamedSessions;

    public TagFilterHolder() {
    }

    public boolean contains (String id) {
        return mSelectedFilters.contains(id);
    }

    /**
     * The counter rises only when the id was not already selected, so adding the same id twice
     * counts once. remove must be given the same category as add, or the counters drift apart from
     * the set.
     */
    public boolean add(String id, String category) {
        boolean changed = mSelectedFilters.add(id);
        if (changed) ++mCategories[categoryId(category)];
        return changed;
    }

    public boolean remove(String id, String category) {
        boolean changed = mSelectedFilters.remove(id);
        if (changed) --mCategories[categoryId(category)];
        return changed;
    }

    public String[] toStringArray() {
        return mSelectedFilters.toArray(new String[mSelectedFilters.size()]);
    }

    /**
     * Counts the categories with at least one selected filter but never returns less than 1: two
     * ACCOUNT ids and one TOPIC id give 2, and no selection gives 1.
     */
    public int getCategoryCount() {
        return Math.max(1,
            (mCategories[0] > 0 ? 1 : 0) +
            (mCategories[1] > 0 ? 1 : 0) +
            (mCategories[2] > 0 ? 1 : 0) +
            (mCategories[3] > 0 ? 1 : 0) +
            (mCategories[4] > 0 ? 1 : 0)
        );
    }

    private static int categoryId(String category) {
        switch (category) {
            case "ACCOUNT": return 0;
            case "TYPE": return 1;
            case "SUB_TOPIC": return 2;
            case "TOPIC": return 3;
            case "CATEGORY": return 4;
            default: throw new IllegalArgumentException("Invalid category "+category);
        }
    }

        @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes the ids, then the counters, then the flag as 0 or 1; createFromParcel reads them in
     * exactly this order.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeStringArray(mSelectedFilters.toArray(new String[mSelectedFilters.size()]));
        out.writeIntArray(mCategories);
        out.writeInt(mShowLiveStreamedSessions ? 1 : 0);
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
        public TagFilterHolder createFromParcel(Parcel in) {
            TagFilterHolder result = new TagFilterHolder();
            try {
                // A failure while reading the id array is printed and ignored, leaving the set
                // empty, and reading then carries on with the counters.
                String[] selectedFilters = in.createStringArray();
                Collections.addAll(result.mSelectedFilters, selectedFilters);
            } catch (Exception e) { e.printStackTrace(); }
            int[] categories = in.createIntArray();
            System.arraycopy(categories, 0, result.mCategories, 0, categories.length);
            result.mShowLiveStreamedSessions = in.readInt() == 1;
            return result;
        }

        @Override
        public TagFilterHolder[] newArray(int size) {
            return new TagFilterHolder[size];
        }
    };
}
