/*
 * Gives parcelable place types null-tolerant helpers that copy a list or collection, and answer
 * null or empty input with a shared empty collection.
 */
package com.google.android.gms.location.places;

import android.support.annotation.Nullable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class PlaceCollections extends AbstractSafeParcelable {

    /**
     * Duplicates collapse into the set, and the result cannot be modified.
     */
    static <E> Set<E> toSet(List<E> list) {
        return (list == null || list.isEmpty()) ? Collections.<E> emptySet()
                : Collections.unmodifiableSet(new HashSet<E>(list));
    }

    static <E> List<E> toList(@Nullable Collection<E> collection) {
        if (collection == null || collection.isEmpty()) {
            return Collections.emptyList();
        }
        // A non-empty input yields a new, mutable ArrayList.
        return new ArrayList<>(collection);
    }
}
